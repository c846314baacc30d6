/*
 * Shows a Facebook login screen, with buttons leading to account creation and email sign-in as
 * alternatives. A successful Facebook SDK login sends the raw token out as a local broadcast. A
 * separate login-state broadcast, handled by loginStateReceiver, then decides the next step:
 * status 0 opens a follow-up screen, records success in shared preferences and finishes. Any other
 * status posts a message to a main-thread handler, which shows a dialog. BleProfileService is
 * bound in onCreate and released in onDestroy, while the state receiver is only registered between
 * onResume and onPause.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfSingleButtonDialog;
import com.dorsavik.android.orbit.utility.LogUtils;
import com.dorsavik.android.orbit.utility.NetworkUtils;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

import java.util.Arrays;

public class NetFaceBookLogInActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared at the end of onDestroy, so this public static field is null
	 * whenever no instance is alive.
	 */
	public static NetFaceBookLogInActivity _instance;
	
	private Context context;
	
	private TextView powerOnText;
	private TextView createEmailHintView;
	private SelfSingleButtonDialog singleButtonDialog;
	
	/**
	 * Assigned by serviceConnection once the bind completes, so it stays null for a short time
	 * after startProfileService returns.
	 */
	private BleProfileService profileService;
	/**
	 * Holds the result of bindService, and unbindService is only called while it is true.
	 */
	private boolean serviceBound;
	
	/**
	 * Refreshed from the SDK in onCancel and in handler case 2, rather than kept in step with the
	 * login button.
	 */
	private AccessToken accessToken;
	/**
	 * Built on the main looper, so the dialogs shown from handleMessage run on the UI thread.
	 */
	private FaceBookLoginHandler handler;

	/**
	 * Created in onCreate before any result can arrive, because onActivityResult passes every
	 * result straight into it.
	 */
	private CallbackManager callbackManager;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result on lets the Facebook SDK finish the login flow and call the
		// onSuccess, onCancel or onError callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The bound flag makes repeated calls harmless, since unbindService only runs while bound.
	 */
	private void unbindProfileService() {
		// The service's current-activity flag is cleared first, while the reference is still held.
		if (profileService != null) {
			profileService.setCurrActivity(false);
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		// Cleared even when no binding existed, so a later call or click sees no service.
		profileService = null;
	}

	/**
	 * Logs out when there is no current token or it has expired; a valid token is left in place.
	 */
	private void logOutIfExpired() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if(token == null)
			LoginManager.getInstance().logOut();
		else if (token.isExpired()) {
			LoginManager.getInstance().logOut();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		_instance = this;
		
		setContentView(R.layout.activity_net_facebooklogin);

		handler = new FaceBookLoginHandler(getMainLooper());

		// Logging out on creation clears the SDK's current session, so the login button starts
		// from a logged-out state.
		LoginManager.getInstance().logOut();
		powerOnText = findViewById(R.id.poweron_txt);

		Button btn_create = findViewById(R.id.facebooklogin_signup);
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent create = new Intent(context, NetCreateAccountActivity.class);
				startActivity(create);
			}
		});
		Button btn_login = findViewById(R.id.facebooklogin_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent login = new Intent(context, NetSignInActivity.class);
				startActivity(login);
			}
		});

		createEmailHintView = findViewById(R.id.how_to_create_facebook_email);
		// LinkMovementMethod is what sends taps on the text to its ClickableSpan; without it the
		// link would not respond.
		createEmailHintView.setText(buildCreateEmailSpan());
		createEmailHintView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView privacy = findViewById(R.id.facebooklogin_privacy);
		privacy.setText(buildPrivacySpan());
		privacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		accessToken = AccessToken.getCurrentAccessToken();
		LoginButton loginButton = findViewById(R.id.login_button);
		// Asks for the public profile and email permissions; the "rerequest" auth type makes the
		// SDK ask again for permissions the user declined before.
		loginButton.setPermissions(Arrays.asList("public_profile", "email"));
		loginButton.setAuthType("rerequest");

		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The token leaves this screen only as a local broadcast; this activity reacts
				// later only to the separate login-state broadcast through loginStateReceiver.
				Intent intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN");
				intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_WITH_FACEBOOK_TOKEN",loginResult.getAccessToken().getToken());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// A valid session is kept here, so handler case 2 can still find it and log it out
				// if the login later fails.
				logOutIfExpired();
			}


			@Override
			public void onCancel() {
				LogUtils.i("facebooklogin","FaceBook onCancel");
				// A cancel only refreshes and logs the cached token; the screen is left unchanged.
				accessToken = AccessToken.getCurrentAccessToken();
				LogUtils.i("facebooklogin","FaceBookaccessToken=" + accessToken);
			}

			@Override
			public void onError(FacebookException exception) {
				// Only errors that happen with no network connected are posted to the handler, as
				// message 1; other errors go no further here.
				if (!NetworkUtils.isNetworkConnected(context)) {
					handler.sendEmptyMessage(1);
				}
			}
		});

		// Started once here and released in onDestroy, so the service binding lasts for the whole
		// life of the activity.
		startProfileService();
	}

	/**
	 * Makes the whole create-email hint text underlined, white and clickable, and a tap opens a
	 * help page through an ACTION_VIEW intent.
	 */
	private SpannableString buildCreateEmailSpan() {
		String way = getResources().getString(R.string.create_facebook_email_txt);
		SpannableString ss = new SpannableString(way);
		// The three spans share the range from 0 to the text length; for a 20-character string
		// they cover 0 to 20.
		int underlineEnd = way.length();
		ss.setSpan(new UnderlineSpan(), 0, 0 + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("https://www.facebook.com/help/162801153783275?helpref=faq_content");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}, 0, 0 + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 0xffffffff is opaque white in ARGB.
		ss.setSpan(new ForegroundColorSpan(0xffffffff), 0, 0 + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ss;
	}

	/**
	 * Finds the terms and privacy phrases inside the full sentence and gives each its own
	 * underline, white color and link.
	 */
	private SpannableString buildPrivacySpan() {
		String content = getResources().getString(R.string.facebook_login_privacy_txt);
		String terms = getResources().getString(R.string.facebook_login_terms);
		String privacy = getResources().getString(R.string.facebook_login_privacy);

		SpannableString span = new SpannableString(content);
		// Both phrases must occur inside the content string for their spans to land on them, and
		// only the first occurrence is styled; for content "Read Terms and Privacy" with terms
		// "Terms", start is 5 and the span ends at 10.
		int start = content.indexOf(terms);
		int underlineEnd = terms.length();
		span.setSpan(new UnderlineSpan(), start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("https://findorbit.com/orbittos/");
				// A Spanish-language setting switches to a second address; every other language
				// uses the first.
				if (MyApplication.isESLanguage()) {
					uri = Uri.parse("https://findorbit.com/orbittoses");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}, start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(0xffffffff), start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// start and underlineEnd are reused for the second phrase, found the same way.
		start = content.indexOf(privacy);
		underlineEnd = privacy.length();
		span.setSpan(new UnderlineSpan(), start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/8076355");
				if (MyApplication.isESLanguage()) {
					uri = Uri.parse("https://www.iubenda.com/privacy-policy/36981083");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}, start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(0xffffffff), start, start + underlineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return span;
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes away, so its window does not outlive
		// it.
		if (singleButtonDialog != null) singleButtonDialog.dismiss();
		unbindProfileService();
		super.onDestroy();
		_instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered only while resumed, so a state broadcast that arrives while
		// paused is not seen by this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginStateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(loginStateReceiver, createLoginStateFilter());
	}

	private static IntentFilter createLoginStateFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_STATE");
		return filter;
	}

	/**
	 * Turns receiver outcomes into UI on the main thread: 2 means a failed login, which logs out
	 * any valid session and shows the no-email dialog; 3 shows the same message under the
	 * host-down title.
	 */
	private class FaceBookLoginHandler extends Handler {
		public FaceBookLoginHandler(@NonNull Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				break;
			case 2:
				boolean logoed = false;
				// This checks the current token, including the one from the latest onSuccess.
				accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null && !accessToken.isExpired()) {
					logoed = true;
				}
				// Dropping the still-valid session means the next tap on the login button starts a
				// fresh login.
				if (logoed) {
					LoginManager.getInstance().logOut();
				}
				showNoEmailDialog(R.string.facebook_login_no_email_title, R.string.facebook_login_no_email_msg, R.string.facebook_login_no_email_yes);
				break;
			case 3:
				showNoEmailDialog(R.string.host_request_down, R.string.facebook_login_no_email_msg, R.string.facebook_login_no_email_yes);
				break;
			}
		}
	}

	/**
	 * Keeps at most one dialog by dismissing any showing one before making a new one; Yes closes
	 * it and opens account creation.
	 */
	private final void showNoEmailDialog(int title, int text, int yesId) {
		if (singleButtonDialog != null && singleButtonDialog.isShowing()) {
			singleButtonDialog.dismiss();
		}
		singleButtonDialog = new SelfSingleButtonDialog(context);
		singleButtonDialog.setTitle(title);
		singleButtonDialog.setMessage(text);
		singleButtonDialog.setX(0);
		singleButtonDialog.setY(-200);
		singleButtonDialog.setYesOnclickListener(yesId, new SelfSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				singleButtonDialog.dismiss();
				Intent intent = new Intent(context, NetCreateAccountActivity.class);
				startActivity(intent);
			}
		});

		singleButtonDialog.show();

		// The create-email help link is made visible each time this dialog is shown.
		createEmailHintView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sorts the status: 0 means success, 502 posts message 3, and anything else, including -1 when
	 * the extra is missing, posts message 2.
	 */
	private BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_STATE".equals(intent.getAction())) {
				final int status = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_WITH_FACEBOOK_STATE", -1);
				if (status == 0) {
					// Without the permission flag the permission screen opens with an extra
					// "Create ID" marker; otherwise the created-account screen opens. Both get the
					// broadcast's email, an empty password and autologin true.
					if (!SharedPreferencesHelper.getInstance().getPermissionFlag()) {
						Intent createIntent = new Intent(NetFaceBookLogInActivity.this.context, NBPermissionActivity.class);
						createIntent.putExtra("szeureka_blefirst_start", false);
						createIntent.putExtra("autologin", true);
						createIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL"));
			            createIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", "");
						createIntent.putExtra("Create ID", true);
						NetFaceBookLogInActivity.this.startActivity(createIntent);
					} else {
						Intent createIntent = new Intent(NetFaceBookLogInActivity.this.context, CreatedAccountActivity.class);
						createIntent.putExtra("szeureka_blefirst_start", false);
						createIntent.putExtra("autologin", true);
						createIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL"));
			            createIntent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", "");
						NetFaceBookLogInActivity.this.startActivity(createIntent);
					}
					// Success is saved before finishing, and finishing takes this screen off the
					// back stack.
					saveFacebookLoginState(true);
					NetFaceBookLogInActivity.this.finish();
				} else {
					// Pending failure messages are removed first, so a burst of failure broadcasts
					// leaves only the latest one queued.
					handler.removeMessages(2);
					handler.removeMessages(3);
					if (status == 502) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			}
		}
	};
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is cast to BleProfileService.LocalBinder, so this connection works only
			// with that in-process service.
			profileService = (BleProfileService) ((BleProfileService.LocalBinder) iBinder).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			profileService = null;
		}
	};
	/**
	 * Writes the flag to the "szeureka_bleinstall" file in private mode (0); apply saves it in the
	 * background without blocking.
	 */
	private void saveFacebookLoginState(boolean success) {
		SharedPreferences settings = this.context.getSharedPreferences("szeureka_bleinstall", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("facebookloginsuccess", success);
		editor.apply();
	}
	/**
	 * Unbinding first means a repeat call does not leave a second binding. The service is started
	 * as well as bound, so it can keep running after the binding ends.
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
