/*
 * Lists BLE connection entries by name with a single-choice check mark: choose records the picked
 * position and redraws, and getView shows the check icon only on that row. Rows are recycled
 * through a holder kept in the view tag, and only the first row shows a header divider.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.domain.BleConnStateData;
import com.dorsavik.android.orbit.ui.RegularTextView;

import java.util.List;

public class SmartDeviceListAdapter extends BaseAdapter {
	protected static final String TAG = "SmartListAdapter";
	private final Context context;
	private List<BleConnStateData> items;
	/**
	 * Starts at 0, so the first row is checked before any choice; notifyData does not reset it, so
	 * after a shorter list arrives it can point past the end and no row shows the check.
	 */
	private int selectedIndex = 0;
	
	public SmartDeviceListAdapter(Context context, List<BleConnStateData> items){
		this.context = context;
		this.items = items;
	}
	
	public void choose(int position) {
		selectedIndex = position;
		notifyDataSetChanged();
	}
	
	public int getChosenPosition() {
		return selectedIndex;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		BleConnStateData item = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_smart_device, null);
			holder.divider = convertView.findViewById(R.id.line_header);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.selectIcon = convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.nameView.setText(item.getName());
		// Only position 0 draws the top divider; every other row removes it with GONE so the rows
		// sit flush.
		if (position == 0) {
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}

		if (selectedIndex == position) {
			holder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so names line up whether or not a row is checked.
			holder.selectIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	public void notifyData(List<BleConnStateData> datas) {
		this.items = datas;
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		View divider;
		RegularTextView nameView;
		ImageView selectIcon;
	}
}
