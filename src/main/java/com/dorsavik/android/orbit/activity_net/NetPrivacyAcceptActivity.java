/*
 * Shows the privacy terms with two tappable link phrases and an accept toggle, and saves
 * acceptance through the bound BleProfileService. The service is bound in onResume and unbound in
 * onPause, so profileService is non-null only while the screen is in the foreground and after
 * onServiceConnected has run. Tapping accept with the toggle off only shows a one-button notice;
 * with it on, the privacy flag is sent to the service and the screen closes.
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

public class NetPrivacyAcceptActivity extends BaseActivity{
	private Context context;
	
	private ToggleButton acceptToggle;
	
	private BleProfileService profileService;
	
	private boolean serviceBound;
	
	/**
	 * The one notice dialog this screen uses; showPrivacyDialog dismisses any visible instance
	 * before replacing it, so two never stack.
	 */
	private SelfNoTitleSingleButtonDialog dialog;
	
	
	private void showPrivacyDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = new SelfNoTitleSingleButtonDialog(NetPrivacyAcceptActivity.this);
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
	 * Unbinds only while a binding is held, so a repeated call does not call
	 * unbindService twice. Clearing the field makes accept taps do nothing until onResume binds
	 * again.
	 */
	private void unbindProfileService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		profileService = null;
	}
	
	/**
	 * Marks the first occurrence of each link phrase inside privacy_accept_txt with an underline,
	 * a click handler and white text. Each range runs from indexOf to indexOf plus the phrase
	 * length, so a phrase found at 40 with length 14 covers characters 40 to 53.
	 */
	private SpannableString buildPrivacyText() {
		String allText = getResources().getString(R.string.privacy_accept_txt);
				
		String privacy = getResources().getString(R.string.privacy_url);
		String policy = getResources().getString(R.string.policy_rul);
		SpannableString ss = new SpannableString(allText);
		
		int index =allText.indexOf(privacy);
	    int length = privacy.length();
	    UnderlineSpan underlineSpan1 = new UnderlineSpan();
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the styling from spreading to text inserted at either
		// edge of the phrase.
		ss.setSpan(underlineSpan1, index, index + length,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
				// The terms address depends on MyApplication.isESLanguage(), which is checked at
				// tap time rather than when the text is built.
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
 				// This link has no language variant and always opens the same policy address.
 				Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/8076355");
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
	 * Drops any earlier binding first, so repeated onResume calls keep a single connection. The
	 * service is then started through startLocalService and bound with the same intent, which
	 * carries a buttonType extra of -1.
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
			// The cast assumes the binder is the service's own LocalBinder, which holds for an
			// in-process binding.
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			profileService = binder.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			profileService = null;
		}
	};
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_updateacceptprivacy);	
		
		acceptToggle = findViewById(R.id.updateprivacy_toggle);
		
		TextView tv = findViewById(R.id.updateprivacy_msg);

		tv.setText(buildPrivacyText());
		// LinkMovementMethod routes taps to the ClickableSpans; without it the phrases are styled
		// but do nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button nextButton = findViewById(R.id.accept_button);
		nextButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				
				// With the toggle off only the reminder dialog is shown, and nothing is sent.
				if (!acceptToggle.isChecked()) {
					showPrivacyDialog();
				} else {
                	// If the service has not connected yet, the tap is ignored and the screen
                	// stays open, so the user has to tap again.
                	if (profileService != null) {
                    	// The first argument is fixed to false and the second to true; finish()
                    	// runs only after the flag has been handed to the service.
                    	profileService.Command29_UpDatePrivacyFlag(false, true);
    					finish();
					}
				}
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
		// Pairs with the bind in onResume, so the binding is never kept while the screen is
		// paused.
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
