/*
 * Runs the email sign-up screen. It collects email, password, full name and two toggle states,
 * checks privacy acceptance and the name, splits the name, and passes everything to the bound
 * BleProfileService. The outcome comes back later as a local broadcast to stateReceiver: success
 * opens the next screen, and failures show a dialog. The service is bound and the receiver
 * registered in onResume, and both are released in onPause, so requests and results are handled
 * only while the screen is in the foreground. Every message goes through one shared dialog field,
 * and each new dialog dismisses the one before it.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.LightEditText;
import com.dorsavik.android.orbit.ui.LightTextView;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.SharedPreferencesHelper;

public class NetCreateAccountActivity extends BaseActivity {

	protected static final String TAG = "NetCreateAccount";
	private BleProfileService profileService;
	private boolean serviceBound;

	private EditText emailInput;
	private EditText passwordInput;
	private ToggleButton newFeaturesToggle;
	private ToggleButton privacyPolicyToggle;

	private LightTextView nameTitleView;
	private LightEditText nameInput;

	private TextView privacyPolicyView;

	/**
	 * Snapshot of the inputs taken when the create button is pressed; showErrorForCode uses the
	 * trimmed email and password to refill the fields, and openNextActivity passes them on as
	 * extras.
	 */
	private String emailText;
	private String passwordText;
	private boolean newFeaturesChecked;
	private boolean privacyPolicyChecked;

	/**
	 * Points at the live activity from onCreate until onDestroy clears it, so it is null whenever
	 * no instance exists.
	 */
	public static NetCreateAccountActivity _instance;

	private Context activityContext;
	/**
	 * The one dialog slot shared by every show method and by the receiver; at most one dialog is
	 * kept showing at a time.
	 */
	private SelfNoTitleSingleButtonDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netcreateaccount);
		setActionBarColor();
		activityContext = this;
		_instance = this;
		emailInput = findViewById(R.id.createaccount_email);
		passwordInput = findViewById(R.id.createaccount_password);

		newFeaturesToggle = findViewById(R.id.newfeatures_create_toggle);
		privacyPolicyToggle = findViewById(R.id.privacypolicy_create_toggle);

		nameTitleView = findViewById(R.id.edite_name_title);
		nameInput = findViewById(R.id.createaccount_name);

		privacyPolicyView = findViewById(R.id.create_privacypolicy);
		SpannableString spannablePrivacy = buildPrivacyPolicyText();
		privacyPolicyView.setText(spannablePrivacy);
		// Without LinkMovementMethod the ClickableSpans built above would draw but would not react
		// to taps.
		privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());

		Button newacountButton=findViewById(R.id.button_createaccount);
		// Both buttons forward to doClick, which tells them apart by view id.
		newacountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetCreateAccountActivity.this.doClick(v);
			}
		});
		TextView backButton=findViewById(R.id.button_createaccount_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetCreateAccountActivity.this.doClick(v);
			}

		});

	}

	/**
	 * Handles the back and create buttons; other ids fall through to default and are ignored.
	 */
	protected void doClick(View v) {
		switch (v.getId()) {
			case R.id.button_createaccount_back:
				startActivity(new Intent(activityContext, NetFaceBookLogInActivity.class));
				finish();
				break;
			case R.id.button_createaccount:
				showErrorForCode(0);
				emailText = emailInput.getText().toString().trim();
				passwordText = passwordInput.getText().toString().trim();
				newFeaturesChecked = newFeaturesToggle.isChecked();
				privacyPolicyChecked  = privacyPolicyToggle.isChecked();
				String name =nameInput.getText().toString();
				// Privacy acceptance is checked before the name, so an empty name with the toggle
				// off only shows the privacy dialog. Email and password are not checked here; the
				// service reports problems with them as negative codes.
				if (!privacyPolicyChecked){
					showPrivacyAcceptDialog();
					return;
				}
				if (TextUtils.isEmpty(name))
				{
					showMessageRes(R.string.name_format_incorrect);
					return;
				}
				String firstname="";
				String lastname="";
				// Example: "Ana Maria Cruz" gives firstname "Ana" and lastname " Maria Cruz". A
				// name without a space leaves lastname empty.
				if (name.contains(" ")){
					 firstname =name.substring(0,name.indexOf(" "));//text before the first space
					 lastname =name.substring(name.indexOf(" "));//rest of the name, starting at the first space
				}
				else{
					firstname=name;
				}
				// If the service has not connected yet, the click ends with no request and no
				// message.
				if (profileService!=null) {
					// Zero means the request was accepted and the real result will arrive as a
					// sign-up broadcast. Any other code is a local rejection and is turned into a
					// message.
					int signUpCode = profileService.Command1_PostEmailSignUp(emailText, passwordText, firstname,lastname,newFeaturesChecked,privacyPolicyChecked);
					if (signUpCode == 0)
						break;
					showErrorForCode(signUpCode);

				}
				break;
			default:
				break;
		}
	}

	private void showPrivacyAcceptDialog()
	{
		// Replaces any visible dialog so two dialogs never stack.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new SelfNoTitleSingleButtonDialog(activityContext);
		dialog.setMessage(R.string.privacy_accept_msg);
		dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so the dialog's window does not outlive the activity.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();

		_instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume; broadcasts sent while paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
		unbindProfileService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding starts before the receiver is registered, but profileService stays null until
		// onServiceConnected runs, so early clicks can still find no service.
		bindProfileService();
		emailInput.requestFocus();
		LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, createStateFilter());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Bind to profile service
	 */
	private void bindProfileService()
	{
		// Releases any earlier binding first, so calling this twice never leaves two connections
		// open.
		unbindProfileService();

		Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(activityContext, BleProfileService.class);
		startLocalService(activityContext,intent);
		// Records only whether binding was accepted; the service reference arrives later through
		// serviceConnection.
		serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Unbind to profile service
	 */
	private void unbindProfileService()
	{
		// serviceBound is true from a successful bindService until this call, so unbinding
		// happens even when the connection has not yet been made.
		if (serviceBound)
		{
			// Reverses setCurrActivity(true) from onServiceConnected; it is skipped if the
			// connection never completed.
			if (profileService != null)
				profileService.setCurrActivity(false);
			unbindService(serviceConnection);
			serviceBound = false;
			profileService = null;
		}
	}

	private SpannableString buildPrivacyPolicyText() {
		String provisionString = getResources().getString(R.string.privacy_accept_txt);
		String termsOfUseTip = getResources().getString(R.string.privacy_url);
		String privacyTip = getResources().getString(R.string.policy_rul);
		SpannableString provisionSpannableString = new SpannableString(provisionString);
		// Finds the terms phrase inside the full sentence. The sentence must contain it: if
		// indexOf returns -1, setSpan gets a negative start and throws IndexOutOfBoundsException.
		int urlIndex = provisionString.indexOf(termsOfUseTip);
		int urlLength = termsOfUseTip.length();
		UnderlineSpan span = new UnderlineSpan();
		provisionSpannableString.setSpan(span, urlIndex, urlIndex + urlLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Underline, click handler and white colour all cover the same range, so the phrase looks
		// and acts as one link.
		provisionSpannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				String url="";
				// The page opened depends on the language reported by MyApplication.isESLanguage.
				if (MyApplication.isESLanguage()) {
					url = "https://orbit-app.example/tos-es";
				}else{
					url="https://orbit-app.example/tos/";
				}
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			}
		}, urlIndex, urlIndex + urlLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		provisionSpannableString.setSpan(
				new ForegroundColorSpan(Color.WHITE), urlIndex, urlIndex + urlLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Same three spans for the privacy phrase, with the same need for it to be present in the
		// sentence.
		int privacyIndex = provisionString.indexOf(privacyTip);
		int privacyLength = privacyTip.length();
		UnderlineSpan span1 = new UnderlineSpan();
		provisionSpannableString.setSpan(span1, privacyIndex, privacyIndex + privacyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		provisionSpannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				String url="";
				if (MyApplication.isESLanguage()) {
					url = "https://www.iubenda.com/privacy-policy/36981083";
				}else{
					url="https://www.iubenda.com/privacy-policy/8076355";
				}
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			}
		}, privacyIndex, privacyIndex + privacyLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		provisionSpannableString.setSpan(
				new ForegroundColorSpan(Color.WHITE), privacyIndex,
				privacyIndex + privacyLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return  provisionSpannableString;
	}

	/**
	 * Called only for sign-up state 0. It moves on to the next screen and carries the credentials
	 * with it.
	 */
	private void openNextActivity()
	{
		SharedPreferences preferences  = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears this flag in the named preferences file before leaving; apply writes it in the
		// background.
		editor.putBoolean("DoubleKey Update", false);
		editor.apply();

		Intent intent = new Intent();
		// Without the permission flag the user goes to the permission screen first, otherwise
		// straight to the created-account screen; both get the same three extras.
		if (!SharedPreferencesHelper.getInstance().getPermissionFlag()){
			intent.setClass(activityContext,NBPermissionActivity.class);
			intent.putExtra("szeureka_blefirst_start",true);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", emailText);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", passwordText);
		}
		else {
			intent.setClass(activityContext,CreatedAccountActivity.class);
			intent.putExtra("szeureka_blefirst_start",true);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", emailText);
			intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", passwordText);
		}
		startActivity(intent);
		// Finishing stops back navigation from returning to the filled-in form.
		finish();
	}


	private BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// The action is never null here, because the filter only admits the two actions tested
			// below.
			if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_SIGNUP_STATE"))
			{

				// A missing state extra becomes -1, which goes to the default failure branch like
				// any non-zero state.
				final int state = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_STATE", -1);
				final String data = intent.getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_SIGNUP_MSG");


				switch (state)
				{
					case 0:
						openNextActivity();
						break;
					default:
						// A server message containing this phrase is replaced by a localized
						// dialog; any other message is shown as received.
						if (data.contains("email already exists")) {
							if (null != dialog && dialog.isShowing()) {
								dialog.dismiss();
							}
							dialog = new SelfNoTitleSingleButtonDialog(activityContext);
							dialog.setMessage(R.string.createaccount_emailexits);
							dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
								@Override
								public void onYesClick() {
									dialog.dismiss();
								}
							});
							dialog.show();
						}else {
							showMessageText(data);
						}
						break;
				}

			}
			else if (action.equals("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE")) {
				// -200 covers both an explicit -200 and a missing extra. Either way it is shown as
				// no network, and the pending sign-up is cancelled.
				final int state = intent.getIntExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_STATE", -200);
				if (state == -200){
					showMessageWithButton(R.string.network_not_connected,R.string.ok);
					if (profileService != null)
						profileService.Command1_PostEmailSignUp_Cancel();
				}

			}
		}
	};

	/**
	 * Shows a server-supplied text; the next two helpers show a string resource instead, and one
	 * of them also takes a custom button label.
	 */
	final void showMessageText(String str){

		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = new SelfNoTitleSingleButtonDialog(activityContext);
		dialog.setMessage(str);
		dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	final void showMessageWithButton(int messageRes, int buttonSrc) {
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new SelfNoTitleSingleButtonDialog(activityContext);
		dialog.setMessage(messageRes);

		dialog.setYesOnclickListener(buttonSrc, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	final void showMessageRes(int messageRes) {
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new SelfNoTitleSingleButtonDialog(activityContext);
		dialog.setMessage(messageRes);

		dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * IntentFilter for the sign-up and login state broadcasts.
	 */
	private static IntentFilter createStateFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_SIGNUP_STATE");

		intentFilter.addAction("com.dorsavik.android.orbit.proximity.BROADCAST_LOGIN_STATE");
		return intentFilter;
	}



	/**
	 * Maps rejection codes from Command1_PostEmailSignUp to messages. Codes -3 to -5 refill both
	 * fields with the trimmed snapshot, codes -100 to -102 refill only the email, and -1, -2 and
	 * -103 refill neither. Unlisted codes show nothing.
	 */
	private void showErrorForCode(int code) {
		switch (code) {
			/* No error */
			case 0:
				break;
			case -1:
				showMessageRes(R.string.network_not_connected);
				break;
			case -2:
				showMessageRes(R.string.email_empty);
				break;
			case -3:
				emailInput.setText(emailText);
				passwordInput.setText(passwordText);
				showMessageRes(R.string.email_format_incorrect);
				break;
			case -4:
				emailInput.setText(emailText);
				passwordInput.setText(passwordText);
				showMessageRes(R.string.password_empty);
				break;
			case -5:
				emailInput.setText(emailText);
				passwordInput.setText(passwordText);
				showMessageRes(R.string.password_less_length);
				break;

			case -100:
				emailInput.setText(emailText);
				showMessageRes(R.string.please_verify_youremail);
				break;
			case -101:
				emailInput.setText(emailText);
				showMessageRes(R.string.youremail_locked);
				break;
			case -102:
				emailInput.setText(emailText);
				showMessageRes(R.string.please_verify_youremail_firstinfo);
				break;
			case -103:
				showMessageRes(R.string.please_verify_youremail_firstinfo);
				break;

			/* Unknown error */
			default:
				break;
		}
	}
	/**
	 * ServiceConnection for the BleProfileService.
	 * When the service is connected, this activity is registered with it.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// This cast works only because the service returns its LocalBinder for this in-process
			// binding.
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			profileService = binder.getService();
			profileService.setSelectIndex(-2);
			// Tells the service this activity is now current; unbindProfileService reverses it.
			profileService.setCurrActivity(true);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// serviceBound stays true here, so unbindProfileService still calls unbindService in
			// onPause.
			profileService = null;
		}
	};

}
