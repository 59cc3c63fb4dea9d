/*
 * A mutable pair of integer X and Y coordinates that defaults to (0, 0); toArray returns a new
 * two-element array ordered X then Y.
 */
package com.brilabex.sdk.remoteapi.model;

public class Position {
	private int lX;
	private int lY;

	public Position()
	{
		lX = 0;
		lY = 0;
	}

	public Position(int lX, int lY)
	{
		this.lX = lX;
		this.lY = lY;
	}

	public int getX() {
		return lX;
	}

	public int getY() {
		return lY;
	}

	public void setPosition(int lX, int lY) {
		this.lX = lX;
		this.lY = lY;
	}

    public int[] toArray() {
        return new int[]{lX, lY};
    }

	@Override
	public String toString() {
		return "Position [X=" + lX + ", Y=" + lY + "]";
	}
}
