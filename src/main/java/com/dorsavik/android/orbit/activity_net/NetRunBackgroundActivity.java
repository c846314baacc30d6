/*
 * Lets the user allow or forbid running in the background, and shows battery-optimization guidance
 * chosen by device brand, with a button that opens system settings. On API 26 and above, the
 * switch state is saved through DateUtil, the service's foreground mode is started or stopped, and
 * phone info is posted. These calls use the BleProfileService that is bound between onResume and
 * onPause. The guide text is chosen once in onCreate, and the back key sets RESULT_OK for the
 * caller.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.ui.SelfNoTitleSingleButtonDialog;
import com.dorsavik.android.orbit.utility.DateUtil;

public class NetRunBackgroundActivity extends BaseActivity {
	protected static final String TAG = "ZoneSettingsActivity";
	private Context context;
	
	
	private BleProfileService profileService;
	
	private boolean serviceBound;
	
	private SelfNoTitleSingleButtonDialog dialog;
	
	
	/**
	 * Clears the service's current-activity flag while a reference is held, then releases the
	 * binding whenever one exists.
	 */
	private void unbindProfileService() {
		if (profileService != null) {
			profileService.setCurrActivity(false);
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		profileService = null;
	}
	
	/**
	 * Picks the guide string by testing lowercase substrings of Build.BRAND in a fixed order,
	 * using API 28, and for one brand API 24, as version cut-offs. The first match wins, so the
	 * order matters when one brand name contains another. Brands that match nothing get the
	 * generic text, and one brand also falls back to it below API 28. For example, a first-branch
	 * brand on API 26 gets the middle string, because 26 is at least 24 but below 28.
	 */
	private int getBatteryGuideStringId() {
		String brand = Build.BRAND;
		int vession = Build.VERSION.SDK_INT;
		
		if (brand.toLowerCase().contains("samsung")){
			if(vession >= 28) {
				return R.string.notbatteryoptimize_guide_samsung_api_28;
			} else if(vession >= 24) {
				return R.string.notbatteryoptimize_guide_samsung_7080;
			} else {
				return R.string.notbatteryoptimize_guide_samsung_60;
			}     
		} else if (brand.toLowerCase().contains("lge")){
			return R.string.notbatteryoptimize_guide_lg;           
		} else if (brand.toLowerCase().contains("htc")){
			return R.string.notbatteryoptimize_guide_htc;       
		} else if (brand.toLowerCase().contains("oneplus")){
			return R.string.notbatteryoptimize_guide_onepluse;     
		} else if (brand.toLowerCase().contains("moto")){
			return R.string.notbatteryoptimize_guide_moto;      
		} else if (brand.toLowerCase().contains("google")){
        	if(vession >= 28) {
        		return R.string.notbatteryoptimize_guide_google_api_28;
        	}
			return R.string.notbatteryoptimize_guide_google;                     
		} else if (brand.toLowerCase().contains("asus")){
			return R.string.notbatteryoptimize_guide_asus;       
		} else if (brand.toLowerCase().contains("huawei")) {
	        if(vession >= 28) {
				return R.string.notbatteryoptimize_guide_huawei_api_28;
			} else {
				return R.string.notbatteryoptimize_guide_huawei;
			}         
		} else if (brand.toLowerCase().contains("sony")){
			return R.string.notbatteryoptimize_guide_sony;        
		} else if (brand.toLowerCase().contains("oppo")) {
			if(vession >= 28) {
				return R.string.notbatteryoptimize_guide_oppo_api_28;
			} else {
				return R.string.notbatteryoptimize_guide_oppo;
			}             
		} else if (brand.toLowerCase().contains("vivo")){
			if(vession >= 28) {
				return R.string.notbatteryoptimize_guide_vivo_api_28;
			} else {
				return R.string.notbatteryoptimize_guide_other;
			}  
		} else if (brand.toLowerCase().contains("xiaomi")) {
			if(vession >= 28) {
				return R.string.notbatteryoptimize_guide_vivo_xiaomi_28;
			} else {
				return R.string.notbatteryoptimize_guide_vivo_xiaomi;
			} 
		} else {
			return R.string.notbatteryoptimize_guide_other;
		}
	}
	
	/**
	 * Reacts only to the run-background switch. Below API 26 a change is neither saved nor passed
	 * to the service.
	 */
	private class BatterySwitchListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch (button.getId()){
			case R.id.runbackground_switcher:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	
					// The order is: save the flag, switch the service's foreground mode, post
					// phone info, and then, only when the switch was turned off, explain the
					// consequence in a dialog.
					DateUtil.saveRunBackgroundFlag(context, isChecked);
					if (profileService != null) {
						if (!isChecked) {
							profileService.cancelLocalForegroundService();
						} else {
							profileService.startLocalForegroundService();
						}
						profileService.Command35_PostPhoneInfo();
					}
					
                   if (!isChecked) {
	                   //不允許後台運行，则彈窗提示
	        		   showGuideMessage(R.string.runbackground_switch_off_descript);
	    		   }
				}
				break;
			}
		}
	}
	/**
	 * Turns the resource id into text and shows it through the single shared dialog.
	 */
	private final void showGuideMessage(int guideResId){
		String message = getResources().getString(guideResId);
		showMessageDialog(message);
	}

	/**
	 * Dismisses any visible dialog first, so only one is ever on screen.
	 */
	private final void showMessageDialog(String message){
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		dialog = new SelfNoTitleSingleButtonDialog(context);
		dialog.setMessage(message);
		dialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Releases any earlier binding, then starts and binds the service with a buttonType extra of
	 * -1.
	 */
	private void bindProfileService() {
		unbindProfileService();
		
		Intent intent = new Intent();
		intent.putExtra("buttonType", -1);
		intent.setClass(context, BleProfileService.class);
		startLocalService(context, intent);
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

    private final ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			profileService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			profileService = null;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_runbackground);
		setActionBarColor();
		context = this;
		
		BatterySwitchListener batterySwitchListener = new BatterySwitchListener();
		ToggleButton batteryToggleButton = findViewById(R.id.runbackground_switcher);
		// The saved state is applied before the listener is attached, so restoring it does not
		// fire onCheckedChanged and repeat the service calls.
		batteryToggleButton.setChecked(DateUtil.readRunBackgroundFlag(context));
		batteryToggleButton.setOnCheckedChangeListener(batterySwitchListener);


		TextView text = findViewById(R.id.runbackground_back);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		 Button button = findViewById(R.id.button_gotosettings);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the general system settings screen, not a specific page.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}
		});

		TextView stringText = findViewById(R.id.notbatteryoptimize_text);
		// getBatteryGuideStringId returns a resource id, so the setText(int) overload loads the
		// string.
		stringText.setText(getBatteryGuideStringId());
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Sets RESULT_OK before the default back handling runs, so the caller receives OK on a
	    // back press.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	        setResult(RESULT_OK,new Intent());
	     }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bind in onResume, so the foreground-mode calls are only possible while
		// the screen is resumed.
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
