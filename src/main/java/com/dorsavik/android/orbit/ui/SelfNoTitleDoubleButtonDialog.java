/*
 * A centred dialog with a message and a no and a yes button, without a title (see MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;

public class SelfNoTitleDoubleButtonDialog extends MessageDialog {

	public interface onNoOnclickListener extends NoListener {
	}

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfNoTitleDoubleButtonDialog(Context context) {
		super(context, false, true);
	}

	public void setNoOnclickListener(int textId, onNoOnclickListener onNoOnclickListener) {
		setNo(getContext().getString(textId), onNoOnclickListener);
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		setYes(getContext().getString(textId), onYesOnclickListener);
	}
}
