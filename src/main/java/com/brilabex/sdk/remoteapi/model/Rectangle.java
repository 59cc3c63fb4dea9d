/*
 * Holds a rectangle as four int edges, set by a constructor or by setRectangle and exported by
 * toArray in left, top, right, bottom order.
 */
package com.brilabex.sdk.remoteapi.model;

public class Rectangle{

	private int lLeft,lTop,lRight,lBottom;

	public Rectangle() {
		//set to whole screen
		this.lLeft = 0;
		this.lTop = 0;
		// Integer.MAX_VALUE serves as an unbounded right and bottom edge, so the default spans
		// from the origin outward.
		this.lRight = Integer.MAX_VALUE;
		this.lBottom = Integer.MAX_VALUE;
	}
	
	/**
	 * No check is made that left is at most right or that top is at most bottom.
	 */
	public Rectangle(int lLeft, int lTop, int lRight, int lBottom) {
		this.lLeft = lLeft;
		this.lTop = lTop;
		this.lRight = lRight;
		this.lBottom = lBottom;
	}

	public int getBottom() {
		return lBottom;
	}

	public int getLeft() {
		return lLeft;
	}

	public int getRight() {
		return lRight;
	}

	public int getTop() {
		return lTop;
	}
	
/**
 * Set rectangle(left, top, right, bottom)
 * @param lLeft
 * @param lTop
 * @param lRight
 * @param lBottom
 */	
	public void setRectangle(int lLeft, int lTop, int lRight, int lBottom) {
		
		this.lBottom = lBottom;
		this.lLeft = lLeft;
		this.lRight = lRight;
		this.lTop = lTop;
		
	}
	
	public int[] toArray() {
		int[] rect = new int[4];
		rect[0] = lLeft;
		rect[1] = lTop;
		rect[2] = lRight;
		rect[3] = lBottom;
		
		return rect;
	}


	@Override
	public String toString() {
		return "Rectangle [Left=" + lLeft + ", Top=" + lTop + ", Right="
				+ lRight + ", Bottom=" + lBottom + "]";
	}
	
}
