package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view for the GPS state on the home screen: filled with the colour that the home screen
 * sets for a fix or none.
 */
public class SatelliteSignalView extends View {

	/**
	 * Static, so every instance draws the same colour; 0 until set, which draws fully transparent.
	 */
	private static int background = 0;

	public SatelliteSignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setBackground(int color) {
		// Does not redraw; the new colour shows at the next draw.
		background = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(background);
	}
}
