/*
 * Picks a tracker's category. The MAC address and the current category arrive as intent extras.
 * Tapping a category in the list makes CategoryListAdapter post a "request change category" event
 * keyed by MAC; this screen closes when that request is seen, and the new value reaches the
 * settings sheet as a "result change category" event from the service.
 */
package com.dorsavik.android.orbit.activity_net;

import android.os.Bundle;
import android.widget.ListView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.adapter.CategoryListAdapter;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetAlexaSettingsActivity extends BaseActivity {
	protected static final String TAG = "NetAlexaSettingsActivity";
	private String macAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alexasettings);
		setActionBarColor();

		macAddress = getIntent().getStringExtra("com.dorsavik.android.orbit.proximity.EXTRA_DEVICE_MAC_ADDRESS");
		String category = getIntent().getStringExtra("category");

		// The current category gets the tick; a null one is passed as "", as the adapter's
		// four-argument constructor does.
		List<String> list = Arrays.asList(getResources().getStringArray(R.array.category_entries));
		ListView listView = findViewById(R.id.alexa_category_list);
		listView.setAdapter(new CategoryListAdapter(this, list, list.indexOf(category), macAddress,
				category == null ? "" : category));
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		if ("request change category".equals(event.getRequest()) && macAddress.equals(event.getMac())) {
			finish();
		}
	}
}
