/*
 * A centred dialog that asks whether to save a contact's details, with one yes button (see
 * MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;

import com.dorsavik.android.orbit.R;

public class ProtectSaveInfoDialog extends MessageDialog {

	public interface onYesOnclickListener extends YesListener {
	}

	public ProtectSaveInfoDialog(Context context) {
		super(context, false, false);
		setMessage(R.string.protect_save_info_msg);
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		setYes(null, onYesOnclickListener);
	}
}
