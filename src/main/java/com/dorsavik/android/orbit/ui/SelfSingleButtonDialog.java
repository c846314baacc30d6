/*
 * A centred dialog with a title, a message and one button, which setX/setY can move off centre
 * (see MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.view.WindowManager;

public class SelfSingleButtonDialog extends MessageDialog {

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfSingleButtonDialog(Context context) {
		super(context, true, false);
	}

	@Override
	public void setTitle(CharSequence title) {
		setTitleText(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitleText(getContext().getString(titleId));
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		setYes(getContext().getString(textId), onYesOnclickListener);
	}

	/**
	 * Moves the window sideways by x pixels from the centre.
	 */
	public void setX(int x) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = x;
		getWindow().setAttributes(lp);
	}

	/**
	 * Moves the window down by y pixels from the centre; a negative y moves it up.
	 */
	public void setY(int y) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.y = y;
		getWindow().setAttributes(lp);
	}
}
