/*
 * A centred dialog with a message and one button, without a title (see MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;

public class SelfNoTitleSingleButtonDialog extends MessageDialog {

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfNoTitleSingleButtonDialog(Context context) {
		super(context, false, false);
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		setYes(getContext().getString(textId), onYesOnclickListener);
	}
}
