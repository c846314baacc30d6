/*
 * Offers a choice between signing in and creating an account, then replaces itself with the chosen
 * screen.
 */
package com.dorsavik.android.orbit.activity_net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class NetReadyCreateSignInActivity extends BaseActivity {

	/**
	 * Static handle that points at the live instance from onCreate until onDestroy, and is null at
	 * all other times.
	 */
	public static NetReadyCreateSignInActivity _instance;
	protected static final String TAG = "NeCreateSignIn";
	private Context context;
	
	/**
	 * One listener serves both texts and dispatches by view id; any other id is ignored. Calling
	 * finish() after startActivity takes this screen off the back stack.
	 */
	protected void doClick(View v) {
		switch (v.getId()) {
		case R.id.createsignin_signin:
			startActivity(new Intent(context, NetSignInActivity.class));
			finish();
			break;
		case R.id.createsignin_create:
			startActivity(new Intent(context, NetCreateAccountActivity.class));	
			finish();
			break;
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netreadycreatesignin);
		setActionBarColor();
		context = this;
		_instance = this;
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick(v);
			}
		};
		
		TextView text = findViewById(R.id.createsignin_signin);
		text.setOnClickListener(clickListener);
		text = findViewById(R.id.createsignin_create);
		text.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handle here keeps it from pointing at a destroyed activity.
		_instance = null;
	}
		
}
