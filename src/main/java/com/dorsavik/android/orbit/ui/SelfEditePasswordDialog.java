/*
 * A centred dialog for changing the password: fields for the current password, the new one and
 * the new one again, and a no and a yes button (see ButtonDialog). The getters return the fields'
 * texts as typed.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.dorsavik.android.orbit.R;

public class SelfEditePasswordDialog extends ButtonDialog {
	private EditText currPassword;
	private EditText newPassword;
	private EditText verifyPassword;

	public interface onNoOnclickListener extends NoListener {
	}

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfEditePasswordDialog(Context context) {
		super(context, R.layout.self_edite_password_dialog_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currPassword = findViewById(R.id.current_password);
		newPassword = findViewById(R.id.new_password);
		verifyPassword = findViewById(R.id.verify_password);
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
		setNo(null, onNoOnclickListener);
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		setYes(null, onYesOnclickListener);
	}
}
