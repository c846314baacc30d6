/*
 * Edits a device's display name and asks for the rename over EventBus. The MAC address and current
 * name arrive as intent extras. The apply button posts a "request rename orbit" event keyed by
 * MAC, and the screen closes when a "result rename orbit" event for the same MAC comes back. The
 * subscription lasts only from onStart to onStop, so replies that arrive while the screen is
 * stopped are not received here.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.utility.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetRenameActivity extends BaseActivity {
	protected static final String TAG = "NetRenameActivity";
	private Context context;
	private String macAddress, deviceName;
	private EditText nameInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renamesettings);
		setActionBarColor();
		context = this;
		
		macAddress = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS");
		deviceName = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_NAME");

		nameInput = findViewById(R.id.rename_edit);
		nameInput.setText(deviceName);

		TextView text = findViewById(R.id.rename_back);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		Button applyButton = findViewById(R.id.rename_button);
		applyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The input is trimmed first. An empty or unchanged name closes the screen without
				// posting anything.
				String newname = nameInput.getText().toString().trim();
				if ("".equals(newname) || deviceName.equals(newname)) {
					finish();
					return;
				}
				
				// The local name is updated before any reply arrives, and the screen stays open
				// waiting for the result event.
				deviceName = newname;

				MessageEvent messageEvent=new MessageEvent();
				messageEvent.setMac(macAddress);
				messageEvent.setMessage(newname);
				messageEvent.setRequest("request rename orbit");
				EventBus.getDefault().post(messageEvent); 
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		 // Registered here and unregistered in onStop, which keeps the two calls balanced across
		 // restarts.
		 EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	

	/**
	 * Runs on the main thread, so finish() can be called directly. Events without a request, or
	 * for another MAC, are dropped. This screen's own request event also arrives here, but it
	 * passes through because only the result string leads to any action.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		String request = event.getRequest();
		if (request == null) {
			return;
		}
		String mac = event.getMac();
		if (!macAddress.equals(mac)) {
			//mac地址不相同
			return;
		}

		if("result rename orbit".equals(request)) {
			//重命名
			deviceName = event.getMessage();
			finish();
		} 
	}
}
