/*
 * Shown once after login or sign-up while the permission flag is unset. It asks for the location
 * permissions that PermissionUtils.checkOpenNBPermission tests, sets the flag, and passes the
 * extras it was started with on to the next screen: CreatedAccountActivity after a sign-up
 * (szeureka_blefirst_start) or a new Facebook ID ("Create ID"), NetMainActivity otherwise.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.runtimepermissions.PermissionUtils;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

public class NBPermissionActivity extends BaseActivity {
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nbpermission);
		setActionBarColor();
		context = this;
		Button nextButton = findViewById(R.id.nbpermission_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PermissionUtils.checkOpenNBPermission(context)) {
					openNextActivity();
				} else {
					ActivityCompat.requestPermissions(NBPermissionActivity.this,
							PermissionUtils.openAppRequestPermissionsArray, PermissionUtils.CODE_OPEN_APP_PERMISSION);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The user moves on whatever the answer; NetMainActivity asks again for what is missing.
		openNextActivity();
	}

	private void openNextActivity() {
		SharedPreferencesHelper.getInstance().setPermissionFlag(true);
		Intent intent = new Intent();
		if (getIntent().getBooleanExtra("szeureka_blefirst_start", false) || getIntent().getBooleanExtra("Create ID", false)) {
			intent.setClass(context, CreatedAccountActivity.class);
		} else {
			intent.setClass(context, NetMainActivity.class);
		}
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
