/*
 * Shows the post-sign-up onboarding as four fragments stacked in one container, then moves on once
 * the user confirms the verify-email dialog. onCreate adds all four fragments with only the first
 * visible, and switchFragment then flips visibility by tag. The activity binds BleProfileService
 * in onResume and unbinds in onPause. The bound service, together with the Facebook token read in
 * onCreate, decides in switchToNetMainActivity which screen follows. The login email and password
 * arrive as intent extras and are passed on unchanged.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.fragment.LaunchingFragment1;
import com.dorsavik.android.orbit.fragment.LaunchingFragment2;
import com.dorsavik.android.orbit.fragment.LaunchingFragment3;
import com.dorsavik.android.orbit.fragment.LaunchingFragment4;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;

public class CreatedAccountActivity extends BaseFragmentActivity {
	protected static final String TAG = "CreatedAccountActivity";
	private Context context;
	/**
	 * Null until the first switchFragment call, so the first switch always runs.
	 */
	private Fragment currentFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private String loginEmail;
	private String loginPassword;
	/**
	 * Kept so that a dialog already showing can be dismissed before a new one replaces it.
	 */
	private SelfNoTitleSingleButtonDialog verifyEmailDialog;
	/**
	 * Set only while connected, and cleared on disconnect or unbind, so every use must check for
	 * null.
	 */
	private BleProfileService bleService;
	/**
	 * True from bindService until unbindService, whether or not the connection callback has arrived.
	 */
	private boolean bleBound;
	private AccessToken accessToken;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cast relies on BleProfileService returning its LocalBinder from onBind.
			final BleProfileService.LocalBinder bleServiceBinder = (BleProfileService.LocalBinder) service;
			bleService = bleServiceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			bleService = null;
		}
	};

	private void unbindBleService() {
		// Unbinding is skipped when no binding has been made.
		if (bleBound) {
			unbindService(serviceConnection);
			bleBound = false;
		}
		bleService = null;
	}


	private void bindBleService() {
		// If service was already connected, release it first
		unbindBleService();

		final Intent bleIntent = new Intent();

		// This extra reaches a started service only on the pre-O path, because startLocalService
		// builds its own intent from O onward; bindService still receives this intent.
		bleIntent.putExtra("buttonType", -1);
		bleIntent.setClass(this, BleProfileService.class);
		startLocalService(context, bleIntent);
		// BIND_AUTO_CREATE creates the service if the start call did not, so binding works even
		// when startLocalService started nothing.
		bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		bleBound = true;
	}



	public boolean getFBLogin() {
		// True only for a non-null, unexpired token captured in onCreate; a token that changes
		// afterwards is not seen here.
		if (accessToken != null && !accessToken.isExpired()) {
			return true;
		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createdaccount);
		setActionBarColor();
		context =this;
		Intent intent = getIntent();
		// Either extra may be null; both are forwarded unchanged to whichever screen follows.
		loginEmail = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL");
		loginPassword = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD");
		// 创建fragment管理器对象
		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		LaunchingFragment1 LaunchingFragment1 = new LaunchingFragment1();
		LaunchingFragment2 LaunchingFragment2 = new LaunchingFragment2();
		LaunchingFragment3 LaunchingFragment3 = new LaunchingFragment3();
		LaunchingFragment4 LaunchingFragment4 = new LaunchingFragment4();
		accessToken = AccessToken.getCurrentAccessToken();
		// All four fragments share R.id.fl_main, and their tags fragment1 to fragment4 are the
		// keys switchFragment looks up.
		fragmentTransaction
		// 四个fragment都添加，除第一个外都hide掉，否则依然会显示
		.add(R.id.fl_main, LaunchingFragment1, "fragment1").add(R.id.fl_main, LaunchingFragment2, "fragment2")
				.hide(LaunchingFragment2).add(R.id.fl_main, LaunchingFragment3, "fragment3").hide(LaunchingFragment3)
				.add(R.id.fl_main, LaunchingFragment4, "fragment4").hide(LaunchingFragment4).commit();

	}


	@Override
	protected void onDestroy() {
		if (verifyEmailDialog != null) verifyEmailDialog.dismiss();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with bindBleService in onResume, so each visible period holds at most one
		// binding.
		unbindBleService();
	}
	@Override
	protected void onResume() {
		super.onResume();
		bindBleService();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	public void showVerifyEmailDialog() {
		// Dismissing an open dialog first keeps repeated calls from stacking dialogs.
		if (verifyEmailDialog != null && verifyEmailDialog.isShowing()) {
			verifyEmailDialog.dismiss();
		}
		verifyEmailDialog = new SelfNoTitleSingleButtonDialog(context);
		verifyEmailDialog.setMessage(R.string.please_verify_youremail_firstinfo);
		verifyEmailDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {

			@Override
			public void onYesClick() {
				// Confirming closes the dialog and leaves onboarding through
				// switchToNetMainActivity.
				verifyEmailDialog.dismiss();
				switchToNetMainActivity();
			}
		});
		verifyEmailDialog.show();
	}

	/*
	 * 切换fragment
	 */
	public void switchFragment(String fragmentHide, String fragmentShow) {
		// Both tags must name fragments added in onCreate, because an unknown show tag yields null
		// and isAdded throws. For example, switchFragment("fragment1", "fragment2") hides the
		// first page and shows the second.
		Fragment hide = fragmentManager.findFragmentByTag(fragmentHide);
		Fragment show = fragmentManager.findFragmentByTag(fragmentShow);

		// Switching to the fragment that is already current is skipped, so repeated taps commit no
		// extra transactions.
		if (currentFragment != show) {
			currentFragment = show;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (!show.isAdded()) {    // 先判断是否被add过
				transaction.hide(hide).add(R.id.fl_main, show).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(hide).show(show).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	public void switchToNetMainActivity() {
		// If the service is not yet bound, bleService is null and even a Facebook user goes to the
		// main screen. Both branches finish this activity, so back navigation does not return to
		// onboarding.
		Intent intent;
		// Facebook users whose privacy setting is still at its initial value (-200) go to the privacy screen first
		if (getFBLogin() && bleService != null && bleService.privacyEmailID() == -200) {
			intent = new Intent(context, NetPrivacyFacebookActivity.class);
			intent.putExtra("szeureka_blefirst_start", true);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", loginEmail);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", loginPassword);
			startActivity(intent);
			finish();
		} else {
			intent = new Intent(context, NetMainActivity.class);
			intent.putExtra("szeureka_blefirst_start", true);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", loginEmail);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", loginPassword);
			startActivity(intent);
			finish();
		}
	}
}
