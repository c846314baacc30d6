/*
 * A Button in the regular (default) typeface, for layouts.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RegularButton extends Button {
	public RegularButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
