/*
 * Shows the user's protect contacts fetched from the server and lets them add or edit contacts,
 * either typed in or picked from the phone's address book. onCreate must run initViews before
 * initList, because initList binds the adapter to the list view and reads the later button, both
 * of which initViews looks up. loadContacts replaces the shared data list on each successful
 * fetch, and the item click handler and getContactsInfo both read that list. Adding goes through a
 * permission request (10087), then the system picker (10088), then the editor (10085). Edits use
 * request 10086, and a successful add or edit triggers a reload.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.XUtil;
import com.dorsavik.android.orbit.Xutils.inteface.MyCallBack;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.ContactListAdapter;
import com.dorsavik.android.orbit.model.ContactsBean;
import com.dorsavik.android.orbit.ui.ActionSheetDialog;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ContactListActivity extends BaseActivity {
	private ImageView ivBack;
	private ListView lvContacts;
	private ContactListAdapter contactAdapter;
	/**
	 * Starts empty and is swapped for a new list by each successful loadContacts, so code holding
	 * the old reference will not see later data.
	 */
	private List<ContactsBean> data = new ArrayList<>();
	private RegularTextView tvLater;
	/**
	 * Read from the launching intent in initList; it controls whether tvLater is shown and whether
	 * its label is updated after a load.
	 */
	private boolean isFirstAdd = false;
	private View footerView;
	private String[] sheetItems;

	/**
	 * Builds a flag per alert type (check-in, yellow, red) that is true only when more than one
	 * confirmed contact (confirmed flag 1) has that message type. For example, two confirmed
	 * contacts both listing check-in give checkin=2 and a true flag, while one gives false. A null
	 * or empty list yields all three false. Unconfirmed contacts are never counted.
	 */
	private Map<String, Boolean> getContactsInfo() {
		Map<String, Boolean> map = new HashMap<>();
		int checkin, yellow, red;
		checkin = 0;
		yellow = 0;
		red = 0;
		if (data != null && data.size() > 0) {
			for (ContactsBean contactsBean : data) {
				if (contactsBean.getConfirmedFlag() == 1) {
					for (String messageType : contactsBean.getMessageType()) {
						if (messageType.equals(getString(R.string.protect_6))) {
							checkin++;
						} else if (messageType.equals(getString(R.string.protect_7))) {
							yellow++;
						} else if (messageType.equals(getString(R.string.protect_8))) {
							red++;
						}
					}
				}
			}

			if (checkin <= 1) {
				map.put(getString(R.string.protect_6), false);
			} else {
				map.put(getString(R.string.protect_6), true);
			}
			if (yellow <= 1) {
				map.put(getString(R.string.protect_7), false);
			} else {
				map.put(getString(R.string.protect_7), true);
			}
			if (red <= 1) {
				map.put(getString(R.string.protect_8), false);
			} else {
				map.put(getString(R.string.protect_8), true);
			}

		} else {
			map.put(getString(R.string.protect_6), false);
			map.put(getString(R.string.protect_7), false);
			map.put(getString(R.string.protect_8), false);
		}
		return map;
	}

	/**
	 * On API 23 and later, the picker is opened right away only if READ_CONTACTS is already
	 * granted. Otherwise the request is made and onRequestPermissionsResult continues the flow.
	 * Older versions grant at install, so they go straight to the picker.
	 */
	private void requestReadContacts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager
					.PERMISSION_GRANTED) {
				// 申请READ_CONTACTS权限
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 10087);
			} else {
				pickContact();
			}
		} else {
			pickContact();
		}
	}

	/**
	 * Fetches the current user from the host chosen by the stored httpflag, sending the stored
	 * Cookie both to XUtil.Get and as a header. Cancel, error and finish callbacks do nothing, so
	 * a failed request leaves the list as it was.
	 */
	private void loadContacts() {
		SharedPreferences sp = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
		boolean httpflag = sp.getBoolean("httpflag", false);
		String cookie = sp.getString("Cookie", null);
		String URL = XUtil.getOrbitHost(httpflag);
		URL = URL + "/users/me";
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json, text/plain, */*");
		headers.put("Cookie", cookie);

		XUtil.Get(cookie, URL, headers, new MyCallBack<String>() {
			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String result) {
				try {
					// The response's contacts field is held as a JSON string and parsed by Gson
					// into a list. A missing field throws JSONException, which is only printed,
					// leaving data and the UI unchanged.
					JSONObject object = new JSONObject(result);
					String contactStr = object.getString("contacts");

					Gson gson = new Gson();
					data = gson.fromJson(contactStr,
							new TypeToken<ArrayList<ContactsBean>>() {
							}.getType());
					// Gson returns null for a JSON null. In that case the adapter and listeners
					// are not notified, but the data field is still set to null.
					if (data != null) {
						contactAdapter.notifyData(data);
						MessageEvent event = new MessageEvent();
						event.setRequest("EVENT_REFRESH_PROTECT_CONTACT_SUCCESS");
						// Other screens subscribed on EventBus receive the raw contacts JSON, not
						// the parsed list.
						event.setMessage(contactStr);
						EventBus.getDefault().post(event);
					}

					// In the first-add flow the later button reads "continue" once at least one
					// contact exists, and otherwise shows the protect_120 text.
					if (isFirstAdd) {
						if (data != null && data.size() > 0) {
							tvLater.setText(getString(R.string.button_continue));
						} else {
							tvLater.setText(getString(R.string.protect_120));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads the two action-sheet labels before the footer can be tapped, since the footer's click
	 * handler indexes sheetItems[0] and sheetItems[1].
	 */
	private void initList() {
		sheetItems = new String[]{
				getString(R.string.protect_56),
				getString(R.string.protect_57)
		};
		contactAdapter = new ContactListAdapter(activity, data);
		lvContacts.setAdapter(contactAdapter);
		isFirstAdd = getIntent().getBooleanExtra("isFirstAdd", false);
		if (isFirstAdd) {
			tvLater.setVisibility(View.VISIBLE);
		} else {
			tvLater.setVisibility(View.GONE);
		}
		loadContacts();
	}

	private void initViews() {
		setActionBarColor(R.color.colorSettinsSafeZooBackground);
		ivBack = findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		lvContacts = findViewById(R.id.lv_sm);
		// The footer row is added after the contact rows and opens the add-contact action sheet
		// instead of the editor for an existing contact.
		footerView = LayoutInflater.from(activity).inflate(R.layout.list_item_protect_contact_2, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new ActionSheetDialog(activity).builder().setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem(sheetItems[0], ActionSheetDialog.SheetItemColor.Blue,
								sheetItemListener)
						.addSheetItem(sheetItems[1], ActionSheetDialog.SheetItemColor.Blue,
								sheetItemListener).show();
			}
		});
		footerView.setVisibility(View.VISIBLE);
		lvContacts.addFooterView(footerView);
		// Opens the editor in edit mode (action 1) for the tapped contact, together with the
		// current per-type counts, under request 10086 so a successful save reloads the list.
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(activity, EditContactActivity.class);
				intent.putExtra("action", 1);
				intent.putExtra("bean", (Serializable) data.get(position));
				intent.putExtra("alertInfo", (Serializable) getContactsInfo());
				startActivityForResult(intent, 10086);
			}
		});
		tvLater = findViewById(R.id.tv_later);
		tvLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posts an open-dialog request for listeners elsewhere and then closes this
				// screen; nothing is saved here.
				MessageEvent event = new MessageEvent();
				event.setRequest("EVENT_OPEN_NOONLIGHT_DIALOG");
				EventBus.getDefault().post(event);
				finish();
			}
		});
	}

	private ActionSheetDialog.OnSheetItemClickListener sheetItemListener = new ActionSheetDialog
			.OnSheetItemClickListener() {
		@Override
		public void onClick(int which) {
			// Option 1 goes through the permission check to the address-book picker. Option 2
			// opens the editor in add mode (action 0) with empty fields under request 10085.
			if (which == 1) {
				requestReadContacts();
			}
			if (which == 2) {
				Intent intent = new Intent(activity, EditContactActivity.class);
				intent.putExtra("action", 0);
				intent.putExtra("alertInfo", (Serializable) getContactsInfo());
				startActivityForResult(intent, 10085);
			}
		}
	};

	private void pickContact() {
		// Restricting the type to phone entries makes the picker return a phone-data URI, which
		// can be queried for NUMBER and DISPLAY_NAME.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, 10088);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10088 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			Cursor contactCursor = null;
			String[] contact = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
			// With no URI or no matching row, phone and name stay null and the editor still opens
			// in add mode with empty fields.
			if (uri != null) {
				contactCursor = getContentResolver().query(uri, contact, null,
						null, null);
			}
			String phoneNum = null;
			String name = null;
			if (contactCursor != null && contactCursor.moveToFirst()) {
				int phoneIndex = contactCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int nameIndex = contactCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

				phoneNum = contactCursor.getString(phoneIndex);

				name = contactCursor.getString(nameIndex);
				contactCursor.close();
			} else {
				if (contactCursor != null) contactCursor.close();
				phoneNum = null;
				name = null;
			}
			if (!TextUtils.isEmpty(phoneNum)) {
				// Dashes and spaces are removed, so "555-123 4567" becomes "5551234567"; the name
				// only loses spaces.
				phoneNum = phoneNum.replaceAll("-", "");
				phoneNum = phoneNum.replaceAll(" ", "");
			}
			if (!TextUtils.isEmpty(name)) {
				name = name.replaceAll(" ", "");
			}
			Intent intent1 = new Intent(activity, EditContactActivity.class);
			intent1.putExtra("action", 0);
			intent1.putExtra("phone", phoneNum);
			intent1.putExtra("name", name);
			intent1.putExtra("alertInfo", (Serializable) getContactsInfo());
			// Picked contacts go through the same request code (10085) as manual adds, so saving
			// either one reloads the list and posts the add-success event.
			startActivityForResult(intent1, 10085);
		} else if (resultCode == RESULT_OK && (requestCode == 10085 || requestCode == 10086)) {//添加联系人成功和修改成功
			loadContacts();
			if (requestCode == 10085) {
				MessageEvent messageEvent = new MessageEvent();
				messageEvent.setRequest("EVENT_ADD_PROTECT_CONTACT_SUCCESS");
				EventBus.getDefault().post(messageEvent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		initViews();
		initList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only a granted READ_CONTACTS for request 10087 continues to the picker. A denial ends
		// the add flow silently.
		if (requestCode == 10087 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			pickContact();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
