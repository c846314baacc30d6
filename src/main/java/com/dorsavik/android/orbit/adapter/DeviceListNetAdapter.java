/*
 * Shows tracker entries in a list. Each row carries a name, a product icon that blinks while an
 * alarm flag is set, a signal bar or connecting spinner, a battery or marker image, a recharge
 * badge and a last-seen time. Entries are identified by address: addItem, updateItem, getPosition
 * and row recycling all match on getAddress. The creating Context must implement DeviceListener,
 * which receives the address when a row's settings icon or area is tapped. setList supplies the
 * list and must come before addItem, clear or removeDevice, since those use it directly.
 * clickPosition marks the highlighted row, and setClickPosition saves the previous one in
 * backClickPosition.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.application.MyApplication;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.ui.AutofitRegularTextView;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.DateUtil;

import java.util.List;

public class DeviceListNetAdapter extends BaseAdapter {
    
	private final Context context;
	
	/**
	 * Both start at -1, meaning no row is selected.
	 */
	private int clickPosition, backClickPosition;
	
	/**
	 * Battery image width as inflated, captured once from the first row built. Later sizes are
	 * derived from this fixed value, so repeated resizing in getView never compounds.
	 */
	private int markWidth;
	
	private List<BleConnStateData> devices;
	
	/**
	 * One animation object shared by every alarmed row. It fades alpha from 1 to 0 over 500 ms,
	 * then reverses, repeating without end.
	 */
	private Animation blinkAnimation;

	private DeviceListener listener;
	
	public DeviceListNetAdapter(Context context) {
		this.context = context;
		this.clickPosition = -1;
		this.backClickPosition = -1;
		this.markWidth = 0;

		try {
			// Fails at construction if the Context does not implement DeviceListener, with a
			// message naming the required callback.
			listener = (DeviceListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
		}

		blinkAnimation = new AlphaAnimation((float) 1, (float) 0.0);
		blinkAnimation.setDuration(500);	//设置动画持续时间
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
	}
	
	/**
	 * Returns -2 when the list, the device or its address is null, -1 when no entry has that
	 * address, and otherwise the first matching index. Callers treat -2 and -1 differently.
	 */
	private int indexOfDevice(BleConnStateData device) {
		if (devices == null || device == null) return -2;
		if (device.getAddress() == null) return -2;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getAddress().equals(device.getAddress())) return i;
		}
		return -1;
	}

	/**
	 * Uses the same return codes as indexOfDevice, but matches a raw address string.
	 */
	private int indexOfAddress(String address) {
		if (devices == null || address == null) return -2;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getAddress().equals(address)) return i;
		}
		return -1;
	}
	
	/**
	 * Linear search by address that returns the first matching entry, or null if none matches.
	 */
	private BleConnStateData findDevice(String address) {
		for (int i = 0; i < devices.size(); i++) {
			if (address.equals(devices.get(i).getAddress())) {
				return devices.get(i);
			}
		}
		return null;
	}

	/**
	 * Maps product-type strings to drawables. Types without their own icon, including a null type,
	 * fall back to icon_key.
	 */
	private final int iconForProductType(BleConnStateData data) {
		if ("Wallet".equals(data.getProductType())) {
			return R.drawable.icon_wallet;
		}
		if ("Card".equals(data.getProductType())) {
			return R.drawable.icon_card;
		}
		if ("Glasses".equals(data.getProductType())) {
			return R.drawable.icon_glasses;
		}
		if ("Stick-On".equals(data.getProductType())) {
			return R.drawable.icon_stick_on;
		}
		if ("PowerBank".equals(data.getProductType())) {
			return R.drawable.icon_powerbank;
		}
		if ("Key".equals(data.getProductType())) {
			return R.drawable.icon_key;
		}
		if ("Protect".equals(data.getProductType())) {	
			return R.drawable.icon_protect;
		}
		if ("Lighter".equals(data.getProductType())) {	
			return R.drawable.icon_lighter;
		}
		if ("STC Tracker".equals(data.getProductType())) {
			return R.drawable.icon_key;
		}
		if ("Renault Finder".equals(data.getProductType())) {
			return R.drawable.icon_key;
		}
		return R.drawable.icon_key;
	}
	
	/**
	 * Insert or replace by address. -1 appends, a found index replaces the entry in place, and -2
	 * (a null list, device or address) is silently ignored.
	 */
	public void addItem(BleConnStateData item) {
		int position = indexOfDevice(item);
		if (position == -1) {
			this.devices.add(item);
			notifyDataSetChanged();
		} else if (position >= 0) {
			this.devices.set(position, item);
			notifyDataSetChanged();
		}
	}
	
	public void clear() {
		this.devices.clear();
		notifyDataSetChanged();
	}
	
	public int getBackClickPosition() {
		return backClickPosition;
	}

	public int getClickPosition() {
		return clickPosition;
	}

	@Override
	public int getCount() {
		return this.devices == null ? 0 : this.devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices == null ? null : devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<BleConnStateData> getList() {
		return this.devices;
	}

	public int getPosition(BleConnStateData device) {
		return indexOfDevice(device);
	}
	
	public int getPosition(String address) {
		return indexOfAddress(address);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater listContainer = LayoutInflater.from(context);
		DeviceViewHolder holder;
		BleConnStateData device;
		
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.device_list_item_net, parent, false);

			holder = new DeviceViewHolder();
			holder.progressBar = convertView.findViewById(R.id.map_listproductprocess);
			holder.connectingProgressBar = convertView.findViewById(R.id.map_listproductprocess_connecting);
			holder.productImage = convertView.findViewById(R.id.map_listproductimage);
			holder.nameText = convertView.findViewById(R.id.map_listproductname);
			holder.lastTimeText = convertView.findViewById(R.id.map_listlasttime);
			holder.batteryImage = convertView.findViewById(R.id.map_listbatteryviews);
			holder.rechargeImage = convertView.findViewById(R.id.map_rechargeviews);
			holder.settingsImage = convertView.findViewById(R.id.map_listsettingsviews);
			holder.settingsLayout = convertView.findViewById(R.id.map_setingslayout);
			holder.nameText.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.nameText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

	        if(markWidth == 0) {
	        	markWidth = holder.batteryImage.getLayoutParams().width;
	        }

			// For a fresh row, both settings views are tagged with the device address, which the
			// click listener later passes to onDeviceSettings.
			String address = devices.get(position).getAddress();
			device = devices.get(position);
			holder.settingsLayout.setTag(address);
			holder.settingsImage.setTag(address);
			holder.settingsLayout.setOnClickListener(new SettingsClickListener(holder));
			holder.settingsImage.setOnClickListener(new SettingsClickListener(holder));

			convertView.setTag(holder);
		} else {
			// For a recycled row, the device is looked up by its tagged address. If that address
			// is not the one at this position, the holder, tags and listeners are rebuilt for the
			// device now at this position.
			holder = (DeviceViewHolder)convertView.getTag();
			String address = (String)holder.settingsImage.getTag();
			device = findDevice(address);
			if(!address.equals(devices.get(position).getAddress())) {
				holder = new DeviceViewHolder();
				holder.progressBar = convertView.findViewById(R.id.map_listproductprocess);
				holder.connectingProgressBar = convertView.findViewById(R.id.map_listproductprocess_connecting);
				holder.productImage = convertView.findViewById(R.id.map_listproductimage);
				holder.nameText = convertView.findViewById(R.id.map_listproductname);
				holder.lastTimeText = convertView.findViewById(R.id.map_listlasttime);
				holder.batteryImage = convertView.findViewById(R.id.map_listbatteryviews);
				holder.rechargeImage = convertView.findViewById(R.id.map_rechargeviews);
				holder.settingsImage = convertView.findViewById(R.id.map_listsettingsviews);
				holder.settingsLayout = convertView.findViewById(R.id.map_setingslayout);
				holder.nameText.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.nameText.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

		        if(markWidth == 0) {
		        	markWidth = holder.batteryImage.getLayoutParams().width;
		        }

				address = devices.get(position).getAddress();
				device = devices.get(position);
				holder.settingsLayout.setTag(address);
				holder.settingsImage.setTag(address);
				holder.settingsLayout.setOnClickListener(new SettingsClickListener(holder));
				holder.settingsImage.setOnClickListener(new SettingsClickListener(holder));

				convertView.setTag(holder);
			}
		}
	    // After either branch above, device is the entry for this position.
	    holder.nameText.setText(device.getName());
	    holder.productImage.setImageResource(iconForProductType(device));
	    // Any positive alarm flag starts the blink. Otherwise clearAnimation stops a blink that a
	    // recycled view may still carry.
	    if (device.getAlarmFlag() > 0) {
	    	holder.productImage.startAnimation(blinkAnimation);
	    } else {
	    	holder.productImage.clearAnimation();
	    }
  
	    // Only clickPosition gets the highlight, and every other row is reset to the default
	    // background.
	    if(position == clickPosition) {
			convertView.setBackgroundResource(R.color.device_list_selected_color);
	    } else {
	    	convertView.setBackgroundResource(R.color.prox_black);
	    	
	    }
	    
		int connState = Constant.getRssiLevel(device), batteryStata = Constant.getBattaryLevel(device);
		// With Bluetooth off, both levels are forced to -1. The row then shows signal image 0 and
		// takes the marker-battery branch.
		if (!MyApplication.isBLEEnabled()) {
			batteryStata = -1;
			connState = -1;
		}

	    // 如果 RSSI state > 0 表示 ON, 如果 RSSI state == 0 表示 Connecting, 其它都 Disconnect
		if (connState > 0) {
			holder.connectingProgressBar.setVisibility(View.GONE);
			// connState indexes RssiStateImage directly, so a positive level must stay within that
			// array. One drawable serves as both the indeterminate and the progress drawable.
			Drawable drawable = context.getResources().getDrawable(Constant.RssiStateImage[connState]);
			holder.progressBar.setIndeterminateDrawable(drawable);
			holder.progressBar.setProgressDrawable(drawable);

			holder.progressBar.setVisibility(View.VISIBLE);
		} else if (connState == 0) {
			holder.progressBar.setVisibility(View.GONE);
			holder.connectingProgressBar.setVisibility(View.VISIBLE);
		} else {
			holder.connectingProgressBar.setVisibility(View.GONE);
			// Any negative level, including the Bluetooth-off case, shows RssiStateImage[0].
			Drawable drawable = context.getResources().getDrawable(Constant.RssiStateImage[0]);
			holder.progressBar.setIndeterminateDrawable(drawable);
			holder.progressBar.setProgressDrawable(drawable);

			holder.progressBar.setVisibility(View.VISIBLE);
		}
		
		// 获得并显示电量
		if (batteryStata < 0) {		// Marker Battery state flag
			// A negative phone battery level falls back to the marker state image. A marker state
			// of -1 hides both the battery image and the recharge badge.
			int markerStata = Constant.getMarkStateImage(device);
			if (markerStata == -1) {
				holder.batteryImage.setVisibility(View.INVISIBLE);
				holder.rechargeImage.setVisibility(View.INVISIBLE);
			} else {
				holder.batteryImage.setVisibility(View.VISIBLE);
				holder.batteryImage.setImageResource(Constant.MarkStateImage[markerStata]);
				
				ViewGroup.LayoutParams params = holder.batteryImage.getLayoutParams();
				// The marker image is square at two thirds of markWidth, using integer division. A
				// markWidth of 60 gives 40, and 50 gives 16 * 2 = 32.
				params.height = markWidth / 3 * 2;
			    params.width = markWidth / 3 * 2;
				holder.batteryImage.setLayoutParams(params);
				if(device.getIsRecharge() == 1) {
					 holder.rechargeImage.setVisibility(View.VISIBLE);
				} else {
					 holder.rechargeImage.setVisibility(View.INVISIBLE);
				}
			}
		} else {				// Mobile Battery state flag 
			holder.batteryImage.setVisibility(View.VISIBLE);
			holder.batteryImage.setImageResource(Constant.BatteryStateImage[batteryStata]);
			
			ViewGroup.LayoutParams params = holder.batteryImage.getLayoutParams();
			// The battery image is the full markWidth wide and half as tall, so a markWidth of 60
			// gives 60 by 30.
			params.height = markWidth / 2;
		    params.width = markWidth;
			holder.batteryImage.setLayoutParams(params);
		 
			if(device.getIsRecharge() == 1) {
				 holder.rechargeImage.setVisibility(View.VISIBLE);
			} else {
				 holder.rechargeImage.setVisibility(View.INVISIBLE);
			}
		}
	    
		// A connected tracker is shown as "just now". A last-location stamp of 0 means there is no
		// last-seen time, so the text is blank.
		if(device.getConnState() == Constant.STATE_CONNECTED) {
			holder.lastTimeText.setText(R.string.last_seen_just_now);
		} else {
			if(device.getLastLocationStamp() == 0) {
				holder.lastTimeText.setText("");
			} else {
				// The difference is treated as minutes and split into days, hours and minutes. For
				// example, 1565 gives 26 total hours, which becomes 1 day, 2 hours and 5 minutes.
				long currentStamp = DateUtil.UTC2DataMin(DateUtil.getUTCTime());
				long elapsedMinutes = currentStamp - device.getLastLocationStamp();
				long totalHours = elapsedMinutes / 60;
				long days = totalHours / 24;
				long hours = totalHours % 24;
				long minutes = elapsedMinutes % 60;

				String dayText = context.getResources().getString(R.string.last_seen_day);
				String hourText = context.getResources().getString(R.string.last_seen_hour);
				String minuteText = context.getResources().getString(R.string.last_seen_min);

				if (days > 0) {
					// "XXX", "YYY" and "ZZZ" in the string resources are replaced with days, hours
					// and minutes. The day form leaves out minutes, and the hour form leaves out
					// days.
					dayText = dayText.replace("XXX", Long.toString(days)).replace("YYY", Long.toString(hours));
					holder.lastTimeText.setText(dayText);
				} else if (hours > 0) {
					hourText = hourText.replace("YYY", Long.toString(hours)).replace("ZZZ", Long.toString(minutes));
					holder.lastTimeText.setText(hourText);
				} else {
					// Less than one minute is shown as 1, so the text never reads zero minutes.
					if (minutes == 0)
						minutes += 1;
					minuteText = minuteText.replace("ZZZ", Long.toString(minutes));
					holder.lastTimeText.setText(minuteText);
				}
			}
		}
		
		return convertView;
	}
	
	public boolean isAllConnected() {
		// An empty or null list counts as all connected. Otherwise every device must have
		// STATE_CONNECTED.
		if (this.devices == null || this.devices.size() == 0) return true;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getConnState() != Constant.STATE_CONNECTED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Negative positions, such as -1 or -2 from getPosition, are ignored.
	 */
	public void removeDevice(int position) {
		if (position >= 0) {
			this.devices.remove(position);
			this.notifyDataSetChanged();
		}
	}
	
	public void setBackClickPosition(int backClickPosition) {
		this.backClickPosition = backClickPosition;
	}
	
	/**
	 * Saves the previous selection in backClickPosition before moving the highlight and redrawing.
	 */
	public void setClickPosition(int clickPosition) {
		this.backClickPosition = this.clickPosition;
		this.clickPosition = clickPosition;
		notifyDataSetChanged();
	}
	
	public void setList(List<BleConnStateData> list) {
		this.devices = list;
		notifyDataSetChanged();
	}

	/**
	 * Unlike addItem, an address not already in the list is not appended.
	 */
	public void updateItem(BleConnStateData item) {
		int position = indexOfDevice(item);
		if (position >= 0) {
			this.devices.set(position, item);
			notifyDataSetChanged();
		}
	}

	private class DeviceViewHolder {
		private ProgressBar progressBar;
		private ProgressBar connectingProgressBar;
		private ImageView productImage;
		private AutofitRegularTextView nameText;
		private TextView lastTimeText;
	    private ImageView batteryImage;
		private ImageView rechargeImage;
		private ImageView settingsImage;
		private RelativeLayout settingsLayout;
	}

	public interface DeviceListener {
		public void onDeviceSettings(String address);
	}

	/**
	 * Serves both the settings image and its surrounding layout. The view id picks which view's
	 * tag supplies the address for onDeviceSettings.
	 */
	private class SettingsClickListener implements View.OnClickListener {
		private DeviceViewHolder holder;

		public SettingsClickListener(DeviceViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			String address;
			switch (v.getId()) {
				case R.id.map_listsettingsviews:
					address = (String)holder.settingsImage.getTag();
					listener.onDeviceSettings(address);
					break;
				case R.id.map_setingslayout:
					address = (String)holder.settingsLayout.getTag();
					listener.onDeviceSettings(address);
					break;
				default:
					break;
			}
		}
	}
}
