/*
 * A centred dialog with a title, a message and a no and a yes button (see MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;

public class SelfDoubleButtonDialog extends MessageDialog {

	public interface onNoOnclickListener extends NoListener {
	}

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfDoubleButtonDialog(Context context) {
		super(context, true, true);
	}

	@Override
	public void setTitle(int titleId) {
		setTitleText(getContext().getString(titleId));
	}

	public void setNoOnclickListener(int textId, onNoOnclickListener onNoOnclickListener) {
		setNo(getContext().getString(textId), onNoOnclickListener);
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		setYes(getContext().getString(textId), onYesOnclickListener);
	}
}
