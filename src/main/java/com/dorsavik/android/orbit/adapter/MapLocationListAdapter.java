/*
 * Feeds a ListView with one text row per Address, the shown text coming from
 * StringUtils.decodeAddress. Rows reuse recycled views through a holder kept in the view tag, and
 * notifyData swaps in a new list and redraws.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.StringUtils;

import java.util.List;

public class MapLocationListAdapter extends BaseAdapter{
	protected static final String TAG = "SmartListAdapter";
	private final Context context;
	private int selectedIndex = 0;
	/**
	 * May be null, in which case getCount reports zero rows and the list asks for none.
	 */
	private List<Address> addresses;
	
	public MapLocationListAdapter(Context context, List<Address> addresses){
		this.context = context;
		this.addresses = addresses;
	}
	
	public void choose(int position) {
		selectedIndex = position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return addresses != null ? addresses.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		Address address = addresses.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the root's layout attributes are not resolved against
			// the list; storing the holder in the tag lets recycled rows skip the findViewById
			// lookup.
			convertView = inflater.inflate(R.layout.list_item_map_location, null);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		String name = StringUtils.decodeAddress(address);
		holder.nameView.setText(name);

		return convertView;
	}
	
	/**
	 * Keeps the caller's list reference instead of copying it, so later changes the caller makes
	 * to datas show on the next redraw.
	 */
	public void notifyData(List<Address> datas) {
		this.addresses = datas;
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		RegularTextView nameView;
	}
}
