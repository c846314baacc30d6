/*
 * An EditText in the light sans-serif typeface, for layouts.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class LightEditText extends EditText {
	public LightEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
}
