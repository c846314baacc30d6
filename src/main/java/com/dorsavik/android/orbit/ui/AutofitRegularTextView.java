/*
 * A TextView in the regular typeface whose text size shrinks to fit its width. The text is shown
 * at the largest size between the minimum and the maximum at which it fits within the view's
 * width and its maximum number of lines; the size is worked out again whenever the text or the
 * view's size changes. The maximum starts at the size the layout gives, the minimum at 8sp.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitRegularTextView extends TextView {
	private float minTextSize;
	private float maxTextSize;

	public AutofitRegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
		maxTextSize = getTextSize();
	}

	public void setMinTextSize(int unit, float size) {
		minTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		refitText();
	}

	public void setMaxTextSize(int unit, float size) {
		maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		refitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refitText();
	}

	/**
	 * Steps down one pixel at a time from the maximum until the text wraps into no more than
	 * getMaxLines() lines at the view's width or the minimum is reached. Before the first layout
	 * the width is unknown and the maximum is used.
	 */
	private void refitText() {
		if (maxTextSize == 0) {
			// Called by the TextView constructor before the limits are set.
			return;
		}
		float size = maxTextSize;
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		CharSequence text = getText();
		if (width > 0 && text != null && text.length() > 0) {
			TextPaint paint = new TextPaint(getPaint());
			while (size > minTextSize) {
				paint.setTextSize(size);
				StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
						getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
				if (layout.getLineCount() <= getMaxLines()) {
					break;
				}
				size = Math.max(size - 1, minTextSize);
			}
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
