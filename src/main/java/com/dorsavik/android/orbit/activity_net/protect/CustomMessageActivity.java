/*
 * Lets the user view and edit three alert message texts (check-in, yellow and red) stored as one
 * record through ProtectAlertMessageDao. onCreate loads that record into the labels. Each row
 * opens EditAlertMessageActivity with the current text under its own request code, 10011 to 10013.
 * A returned message updates its label and is saved at once. The save button also writes the
 * labels back to the record before closing.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.model.ProtectAlertMessageBean;
import com.dorsavik.android.orbit.model.ProtectAlertMessageDao;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.DateUtil;

public class CustomMessageActivity extends BaseActivity implements View.OnClickListener {
	private ImageView ivBack;
	private RegularTextView tvSave;
	private RelativeLayout rlCheckIn;
	private RelativeLayout rlYellowAlert;
	private RelativeLayout rlRedAlert;
	private RegularTextView tvCheckInMessage;
	private RegularTextView tvYellowAlertMessage;
	private RegularTextView tvRedAlertMessage;
	/**
	 * Null until a record is found by the DAO or first created on save; the same instance is
	 * updated and re-added afterwards.
	 */
	private ProtectAlertMessageBean alertMessage;
	/**
	 * Created in loadAlertMessage, so any save path relies on onCreate having run it first.
	 */
	private ProtectAlertMessageDao alertMessageDao;

	private void loadAlertMessage() {
		alertMessageDao = new ProtectAlertMessageDao(activity);
		// If no record exists, the labels keep their layout text, and that text is what the first
		// save stores.
		alertMessage = alertMessageDao.query();
		if (alertMessage != null) {
			tvCheckInMessage.setText(alertMessage.checkInMessage);
			tvYellowAlertMessage.setText(alertMessage.yellowAlertMessage);
			tvRedAlertMessage.setText(alertMessage.redAlertMessage);
		}
	}

	private void initViews() {
		setActionBarColor(R.color.colorSettinsSafeZooBackground);
		ivBack = findViewById(R.id.iv_back);
		tvSave = findViewById(R.id.tv_save);
		rlCheckIn = findViewById(R.id.rl_check_in);
		tvCheckInMessage = findViewById(R.id.tv_check_in_message);
		rlYellowAlert = findViewById(R.id.rl_yellow_alert);
		tvYellowAlertMessage = findViewById(R.id.tv_yellow_alert_message);
		rlRedAlert = findViewById(R.id.rl_red_alert);
		tvRedAlertMessage = findViewById(R.id.tv_red_alert_message);
		ivBack.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		rlCheckIn.setOnClickListener(this);
		rlYellowAlert.setOnClickListener(this);
		rlRedAlert.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_message);
		initViews();
		loadAlertMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String message = data.getStringExtra("message");
			// An empty or missing message returns before anything changes, so clearing a text in
			// the editor never overwrites the stored one.
			if (TextUtils.isEmpty(message)) {
				return;
			}
			if (requestCode == 10011) {
				tvCheckInMessage.setText(message);
			} else if (requestCode == 10012) {
				tvYellowAlertMessage.setText(message);
			} else if (requestCode == 10013) {
				tvRedAlertMessage.setText(message);
			}
			// All three labels are copied, not only the edited one, so the saved record always
			// matches the screen. The username is set only when a new record is created here.
			if (alertMessage == null) {
				alertMessage = new ProtectAlertMessageBean();
				alertMessage.checkInMessage = tvCheckInMessage.getText().toString();
				alertMessage.yellowAlertMessage = tvYellowAlertMessage.getText().toString();
				alertMessage.redAlertMessage = tvRedAlertMessage.getText().toString();
				alertMessage.username = DateUtil.readEmailID(activity);
			} else {
				alertMessage.checkInMessage = tvCheckInMessage.getText().toString();
				alertMessage.yellowAlertMessage = tvYellowAlertMessage.getText().toString();
				alertMessage.redAlertMessage = tvRedAlertMessage.getText().toString();
			}
			alertMessageDao.add(alertMessage);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_save:
				// Same copy-and-save steps as after an edit; if the labels were not changed, this
				// writes the loaded values again.
				if (alertMessage == null) {
					alertMessage = new ProtectAlertMessageBean();
					alertMessage.checkInMessage = tvCheckInMessage.getText().toString();
					alertMessage.yellowAlertMessage = tvYellowAlertMessage.getText().toString();
					alertMessage.redAlertMessage = tvRedAlertMessage.getText().toString();
					alertMessage.username = DateUtil.readEmailID(activity);
				} else {
					alertMessage.checkInMessage = tvCheckInMessage.getText().toString();
					alertMessage.yellowAlertMessage = tvYellowAlertMessage.getText().toString();
					alertMessage.redAlertMessage = tvRedAlertMessage.getText().toString();
				}
				alertMessageDao.add(alertMessage);
				finish();
				break;
			case R.id.rl_check_in:
				Intent intent1 = new Intent(activity, EditAlertMessageActivity.class);
				// The action extra carries the localized alert-type name, matching the labels
				// ContactListActivity uses for message types.
				intent1.putExtra("action", getString(R.string.protect_6));
				intent1.putExtra("data", tvCheckInMessage.getText().toString());
				startActivityForResult(intent1, 10011);
				break;
			case R.id.rl_yellow_alert:
				Intent intent2 = new Intent(activity, EditAlertMessageActivity.class);
				intent2.putExtra("action", getString(R.string.protect_7));
				intent2.putExtra("data", tvYellowAlertMessage.getText().toString());
				startActivityForResult(intent2, 10012);
				break;
			case R.id.rl_red_alert:
				Intent intent3 = new Intent(activity, EditAlertMessageActivity.class);
				intent3.putExtra("action", getString(R.string.protect_8));
				intent3.putExtra("data", tvRedAlertMessage.getText().toString());
				startActivityForResult(intent3, 10013);
				break;
			default:
				break;
		}
	}
}
