/*
 * Requests a password reset by email through BleProfileService. Each onResume binds the service,
 * fills in the saved email and registers for the forgot-password state broadcast, and onPause
 * undoes both. Tapping the button calls Command21_ForgotPassword, and a return of 0 locks the
 * input until the next resume. Any arriving state broadcast opens the sign-in screen and closes
 * this one.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;

public class NetForgotpasswordActivity extends BaseActivity {

	protected static final String TAG = "NetForgot";
	
	private Context context;
	private EditText emailEdit;
	private Button forgotButton;
	private MyApplication app;
	private String email;
	private boolean inputLocked;

	/**
	 * Only the action is checked, so any forgot-password state broadcast, whatever its extras,
	 * sends the user to sign-in.
	 */
	private BroadcastReceiver resetStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dorsavik.android.orbit.proximity.BROADCAST_FORGOTPASSOWRD_STATE"))
			{
				Intent i = new Intent(NetForgotpasswordActivity.this,NetSignInActivity.class);
				i.putExtra("szeureka_blefirst_start",false);
				startActivity(i);
				finish();
			}
		}
	};

	private BleProfileService profileService;
	private boolean serviceBound;
	
	/**
	 * profileService is only cleared when it is non-null, and unbindService depends on the
	 * serviceBound flag, not on the service reference.
	 */
	private void unbindProfileService() {
		if (profileService != null) {
			profileService.setCurrActivity(false);
			profileService = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * 锁定用户输入
	 * 
	 * @param isInputLocked true 时锁定输入
	 */
	private void setInputLocked(boolean isInputLocked) {
		if (isInputLocked) {
			inputLocked = true;
			forgotButton.setClickable(false);
			emailEdit.setClickable(false);
		} else {
			inputLocked = false;
			forgotButton.setClickable(true);
			emailEdit.setClickable(true);
		}
	}

	private static IntentFilter createResetStateFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_FORGOTPASSOWRD_STATE");
		return filter;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpassword);
		setActionBarColor();
		
		context = this;
		app = (MyApplication) getApplication();
		
		emailEdit = findViewById(R.id.forgot_email);
		forgotButton = findViewById(R.id.button_forgot);
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetForgotpasswordActivity.this.doClick(v);
			}
		});
		inputLocked = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume unlocks the form, so a lock left by an earlier submit is lifted when the
		// user comes back.
		inputLocked = false;
		setInputLocked(false);
		
		// Binding is redone on every resume and released in onPause, so the service can only be
		// reached while this screen is in the foreground.
		startProfileService();
		emailEdit.setText(DateUtil.readEmailID(context));
		emailEdit.requestFocus();
	    LocalBroadcastManager.getInstance(this).registerReceiver(resetStateReceiver,createResetStateFilter());
	}
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resetStateReceiver);
		unbindProfileService();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Binding is asynchronous, so a tap that comes before onServiceConnected finds profileService
	 * null and does nothing.
	 */
	protected void doClick(View v) {
		switch (v.getId()) {
		case R.id.button_forgot:// 提交按钮
			email = emailEdit.getText().toString().trim();
			if (profileService != null) {
				int reV = profileService.Command21_ForgotPassword(email);
				// Only a return of 0 locks the form; any other value leaves it editable for
				// another try.
				if (reV == 0) {
					setInputLocked(true);
				}
			}
			break;
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			profileService = (BleProfileService) ((BleProfileService.LocalBinder) service).getService();
			profileService.setSelectIndex(-2);
			// Marks this activity as current once connected; unbindProfileService clears the flag
			// with setCurrActivity(false).
			profileService.setCurrActivity(true);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			profileService = null;
		}
	};
		
	/**
	 * Unbinds any earlier connection first, so resuming again does not stack bindings, then starts
	 * and binds the service.
	 */
	private void startProfileService() {
		unbindProfileService();
		Intent i = new Intent();
		i.putExtra("buttonType", -1);
		i.setClass(context, BleProfileService.class);
		startLocalService(context, i);
		serviceBound = bindService(i, this.serviceConnection, BIND_AUTO_CREATE);
	}
}
