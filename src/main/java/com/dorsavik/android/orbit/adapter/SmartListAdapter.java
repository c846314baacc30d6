/*
 * Lists smart reminders as rows of device name, a localized connector and location name, each with
 * a delete button shown only in editing mode. Deleting a row removes the reminder from the
 * in-memory list and from storage through SmartReminderDao, redraws, then posts an
 * EVENT_SMART_ALERT_REMOVE MessageEvent carrying the reminder's id on the default EventBus.
 * setEditable and notifyData both trigger a redraw.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.SmartReminderBean;
import com.dorsavik.android.orbit.model.SmartReminderDao;
import com.dorsavik.android.orbit.ui.RegularTextView;
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SmartListAdapter extends BaseAdapter {
	protected static final String TAG = "SmartListAdapter";
	private final Context context;
	private List<SmartReminderBean> items;
	private boolean editable = false;
	private SmartReminderDao dao;
	private LocationManager locationManager;
	
	public SmartListAdapter(Context context, List<SmartReminderBean> items){
		this.context = context;
		this.items = items;
		dao = new SmartReminderDao(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public boolean getEditable() {
		return editable;
	}
	
	/**
	 * Subscribers read the removed reminder's id from arg1; the delete handler narrows reminder.id
	 * with an (int) cast before passing it.
	 */
	private void postRemoveEvent(int id) {
		MessageEvent event = new MessageEvent();
		event.setRequest("EVENT_SMART_ALERT_REMOVE");
		event.setArg1(id);
		EventBus.getDefault().post(event);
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
		final SmartReminderBean reminder = items.get(position);
		// A fresh holder is made on each call, but for a recycled view it is replaced by the one
		// stored in the tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_smart_reminder, null);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.divider = convertView.findViewById(R.id.line_header);
			holder.deleteButton = convertView.findViewById(R.id.iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// E.g. deviceName "Keys" and loctionName "Home" show as "Keys", then the smart_reminder_20
		// text, then "Home", joined by single spaces.
		holder.nameView.setText(reminder.deviceName + " " + context.getString(R.string.smart_reminder_20) + " " + reminder.loctionName);
		if (position == 0) {
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}
		
		if (editable) {
			holder.deleteButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps each row's layout the same when editing is toggled.
			holder.deleteButton.setVisibility(View.INVISIBLE);
		}
		
		// A new listener is set on each bind so it captures this call's reminder, and a recycled
		// row never deletes the entry it showed before.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The entry leaves the list before notifyDataSetChanged so the redraw drops the
				// row, and the event is posted only after storage has been updated.
				items.remove(reminder);
				dao.delete(reminder);
				notifyDataSetChanged();
				postRemoveEvent((int)reminder.id);
			}
		});

		return convertView;
	}
	
	public void notifyData(List<SmartReminderBean> datas) {
		this.items = datas;
		notifyDataSetChanged();
	}
	
	public void setEditable(boolean edit) {
		editable = edit;
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		RegularTextView nameView;
		View divider;
		ImageView deleteButton;
	}
}
