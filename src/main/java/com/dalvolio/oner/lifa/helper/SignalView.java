package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view for the mobile signal on the home screen.
 */
public class SignalView extends View {

	/**
	 * This constructor lets the layout inflater build the view from XML.
	 */
	public SignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
