/*
 * A TextView in the regular (default) typeface, for layouts.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RegularTextView extends TextView {
	public RegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
