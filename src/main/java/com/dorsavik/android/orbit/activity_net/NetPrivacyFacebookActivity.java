/*
 * Shows the privacy terms after login, with separate toggles for the privacy policy and for
 * new-features consent, then continues to NetMainActivity. The login email and password arrive as
 * extras in onCreate and are forwarded unchanged by switchToNetMainActivity, whichever way the
 * user leaves. BleProfileService is bound between onResume and onPause, so the consent flags can
 * only be saved while it is connected. The back text skips saving and moves on anyway.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;

public class NetPrivacyFacebookActivity extends BaseActivity{
	private Context context;
	
	private ToggleButton policyToggle, newFeaturesToggle;
	
	/**
	 * Copies of the two toggle states, taken on each accept tap and then sent to the service.
	 */
	private boolean policyChecked, newFeaturesChecked;
	
	/**
	 * Credentials from the launching intent. They are null if the extras were missing and are
	 * passed on unchanged either way.
	 */
	private String loginEmail, loginPassword;
	
	
	private BleProfileService profileService;
	
	private boolean serviceBound;
	
	private SelfNoTitleSingleButtonDialog dialog;
	
	
	/**
	 * Dismisses any visible notice before building a new one, so only one dialog is ever on
	 * screen.
	 */
	private void showPrivacyDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = new SelfNoTitleSingleButtonDialog(this);
		dialog.setMessage(R.string.privacy_accept_msg);
		dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Unbinds only while a binding is held, so calling it twice is harmless. The null
	 * field then blocks saving until the next bind.
	 */
	private void unbindProfileService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		profileService = null;
	}
	
	/**
	 * Same span layout as the accept-only screen: the first occurrence of each phrase gets an
	 * underline, a click handler and white text over the range from indexOf to indexOf plus the
	 * phrase length.
	 */
	private SpannableString buildPrivacyText() {
		String allText = getResources().getString(R.string.privacy_accept_txt);
				
		String privacy = getResources().getString(R.string.privacy_url);
		String policy = getResources().getString(R.string.policy_rul);
		SpannableString ss = new SpannableString(allText);
		
		int index =allText.indexOf(privacy);
	    int length = privacy.length();
	    UnderlineSpan underlineSpan1 = new UnderlineSpan();
		ss.setSpan(underlineSpan1, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
				Uri uri = Uri.parse("https://vendor.example/tos/");
				if (MyApplication.isESLanguage()) {
					uri = Uri.parse("https://vendor.example/tos-es");
				}

				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
			}
		}; 
		ss.setSpan(span1, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
	    ss.setSpan(span, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		index =allText.indexOf(policy);
	    length = policy.length();
	    UnderlineSpan underlineSpan2 = new UnderlineSpan();
		ss.setSpan(underlineSpan2, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan span2 = new ClickableSpan() {
             @Override
             public void onClick(@NonNull View view) {
 				// Unlike the accept-only screen, the policy link here also switches to another
 				// address when MyApplication.isESLanguage() is true.
 				Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/8076355");
 				if (MyApplication.isESLanguage()) {
 					uri = Uri.parse("https://www.iubenda.com/privacy-policy/36981083");
 				}
 				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
 				startActivity(intent);
 			}
 		}; 
		ss.setSpan(span2, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ForegroundColorSpan span22 = new ForegroundColorSpan(Color.WHITE);
	    ss.setSpan(span22, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
		return ss;
	}
	/**
	 * Releases any earlier binding, then starts and binds the service with a buttonType extra of
	 * -1.
	 */
	private void bindProfileService() {
		unbindProfileService();
		
		Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(this, BleProfileService.class);
		startLocalService(context, intent);
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
    private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the in-process LocalBinder that BleProfileService returns.
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			profileService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			profileService = null;
		}
	};

	
	/**
	 * Adds the szeureka_blefirst_start extra set to true along with the stored credentials. It
	 * then finishes, so going back does not return to this screen.
	 */
	private void switchToNetMainActivity() {
		Intent intent = new Intent(NetPrivacyFacebookActivity.this, NetMainActivity.class);
		intent.putExtra("szeureka_blefirst_start", true);
		intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL", loginEmail);
		intent.putExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD", loginPassword);
		startActivity(intent);
		finish();
	}
	
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebookacceptprivacy);
		context = this;

		TextView tv = findViewById(R.id.facebookprivacypolicy);
		tv.setText(buildPrivacyText());
		// Without LinkMovementMethod the ClickableSpans would never receive taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		loginEmail = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_EMAIL");
		loginPassword = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_LOGIN_PASSWORD");
		
		newFeaturesToggle = findViewById(R.id.newfeatures_facebook_toggle);
		policyToggle = findViewById(R.id.privacypolicy_facebook_toggle);
	
		Button nextButton = findViewById(R.id.button_facebook_accept);
		nextButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Both toggles are read at tap time. The policy toggle must be on, while the
				// new-features one may be either way.
				newFeaturesChecked = newFeaturesToggle.isChecked();
				policyChecked = policyToggle.isChecked();
				
				if (!policyChecked) {
					showPrivacyDialog();
				} else {
                	// Without a connected service the tap does nothing: no flag is saved and the
                	// screen does not move on.
                	if (profileService != null) {
                    	// Sends (newFeaturesChecked, policyChecked). policyChecked is always true
                    	// here because the false case went to the dialog.
                    	profileService.Command29_UpDatePrivacyFlag(newFeaturesChecked, policyChecked);
                    	switchToNetMainActivity();
					}
				}
			}
		});
		
		// Going back still opens the main screen with the credentials, but no privacy flag is
		// sent.
		TextView backView = findViewById(R.id.text_facebook_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchToNetMainActivity();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bind in onResume.
		unbindProfileService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bindProfileService();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
