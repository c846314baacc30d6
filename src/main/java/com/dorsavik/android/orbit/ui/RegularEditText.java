/*
 * An EditText in the regular (default) typeface, for layouts.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegularEditText extends EditText {
	public RegularEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
