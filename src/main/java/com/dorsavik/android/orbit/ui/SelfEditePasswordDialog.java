/*
 * A centred dialog for changing the password: fields for the current password, the new one and
 * the new one again, and a no and a yes button. The callbacks are kept until onCreate builds the
 * views; each button only calls its callback, and the getters return the fields' texts as typed.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorsavik.android.orbit.R;

public class SelfEditePasswordDialog extends Dialog {
	private EditText currPassword;
	private EditText newPassword;
	private EditText verifyPassword;
	private Button no;
	private Button yes;
	private onNoOnclickListener noOnclickListener;
	private onYesOnclickListener yesOnclickListener;

	public interface onNoOnclickListener {
		public void onNoClick();
	}

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public SelfEditePasswordDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edite_password_dialog_layout);
		initView();
		initEvent();
	}

	private void initView() {
		currPassword = (EditText) findViewById(R.id.current_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		verifyPassword = (EditText) findViewById(R.id.verify_password);
		no = (Button) findViewById(R.id.no);
		yes = (Button) findViewById(R.id.yes);
	}

	// The buttons only call their callbacks; closing the dialog is left to them.
	private void initEvent() {
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
	}

	public String getCurrPassword() {
		return currPassword.getText().toString();
	}

	public String getNewPassword() {
		return newPassword.getText().toString();
	}

	public String getVerifyPassword() {
		return verifyPassword.getText().toString();
	}

	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
		noOnclickListener = onNoOnclickListener;
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		yesOnclickListener = onYesOnclickListener;
	}
}
