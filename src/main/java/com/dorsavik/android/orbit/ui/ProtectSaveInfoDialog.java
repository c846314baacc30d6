/*
 * A centred dialog that asks whether to save a contact's details, with one yes button. The
 * callback is kept until onCreate builds the views; the button only calls it.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class ProtectSaveInfoDialog extends Dialog {
	private onYesOnclickListener yesOnclickListener;

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public ProtectSaveInfoDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_button_dialog_layout);
		findViewById(R.id.title).setVisibility(View.GONE);
		findViewById(R.id.no).setVisibility(View.GONE);
		((TextView) findViewById(R.id.message)).setText(R.string.protect_save_info_msg);
		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		yesOnclickListener = onYesOnclickListener;
	}
}
