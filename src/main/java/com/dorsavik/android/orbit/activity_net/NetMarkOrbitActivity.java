/*
 * Asks the user to confirm that a device should be marked lost or claimed. The device comes from a
 * BleConnStateData parcelable under the "devAddress" extra. Confirm broadcasts MARK_LOST and
 * cancel broadcasts MARK_CLAIM, each carrying the device address, and the activity then closes one
 * second later. Button text is made smaller for Spanish-language locales.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.ui.RegularButton;

import java.util.Locale;

public class NetMarkOrbitActivity extends BaseActivity{
	private Context context;
	
	protected static final String TAG = "NetMarkOrbitActivity";
	/**
	 * Must be supplied by the launching intent, because both button actions call getAddress on it.
	 */
	private BleConnStateData connStateData;
	private MarkOrbitHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netmarkorbit);
		setActionBarColor();
		handler = new MarkOrbitHandler(getMainLooper());
		
		context = this;
		
		connStateData = getIntent().getParcelableExtra("devAddress");
		AutofitRegularTextView view = findViewById(R.id.netmarkorbit_txt);
		// Caps the autofit text at 19sp, and the view may shrink it below that to fit.
		view.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		if (isSpanishLanguage()) {
			RegularButton create = findViewById(R.id.btn_net_confirm);
			create.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			RegularButton reset = findViewById(R.id.btn_net_cancel);
			reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Lowercases the default locale's language code and looks for "es" inside it, so "es" gives
	 * true and "en" gives false.
	 */
	private boolean isSpanishLanguage() {
		Locale l = Locale.getDefault();
		String ret = l.getLanguage();
		if (ret.toLowerCase().contains("es")) {
			return true;
		}
		return false;
	}
	private class MarkOrbitHandler extends Handler {
		public MarkOrbitHandler(@NonNull Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	}
	/**
	 * Each button sends the stored address under its own action and extra key. The finish is
	 * posted on the main-looper handler 1000 ms later, so the screen stays up for one second after
	 * the tap. Any other view id does nothing.
	 */
	public void onClick(View paramView) {
		Intent intent = null;
		Runnable runnable;
		switch (paramView.getId())
		{
			case R.id.btn_net_confirm:
				intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_MARK_LOST");
				Bundle bd = new Bundle();
		    	bd.putString("com.dorsavik.android.orbit.proximity.EXTRA_MARK_LOST", connStateData.getAddress());
		    	intent.putExtras(bd);
				LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
				runnable = new Runnable() {
					@Override
					public void run() {
						NetMarkOrbitActivity.this.finish();
					}
				};
				handler.postDelayed(runnable, 1000);
				break;
			case R.id.btn_net_cancel:
				intent = new Intent("com.dorsavik.android.orbit.proximity.BROADCAST_MARK_CLAIM");
				Bundle bd2 = new Bundle();
				bd2.putString("com.dorsavik.android.orbit.proximity.EXTRA_MARK_CLAIM", connStateData.getAddress());
		    	intent.putExtras(bd2);
				LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
				runnable = new Runnable() {
					@Override
					public void run() {
						NetMarkOrbitActivity.this.finish();
					}
				};
				handler.postDelayed(runnable, 1000);
				break;
		}
	}
}
