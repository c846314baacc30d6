/*
 * Shows contacts as a list of names, each followed in parentheses by one of two status strings
 * chosen by the contact's confirmed flag. A header line appears above only the first row.
 * notifyData swaps in a new list and redraws, and a null list shows as empty.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.ContactsBean;
import com.dorsavik.android.orbit.ui.RegularTextView;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {
	protected static final String TAG = "SmartListAdapter";

	private final Context context;
	private List<ContactsBean> contacts;
	public ContactListAdapter(Context context, List<ContactsBean> list) {
		this.context = context;
		this.contacts = list;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the adapter can exist before contacts are loaded.
		if(contacts != null) {
			return this.contacts.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater listContainer = LayoutInflater.from(this.context);
		ContactViewHolder holder;

		ContactsBean bean = contacts.get(position);

		if (convertView == null) {
			holder = new ContactViewHolder();

			convertView = listContainer.inflate(R.layout.list_item_protect_contact, null);

			holder.lineHeader = convertView.findViewById(R.id.line_header);
			holder.nameText = convertView.findViewById(R.id.tv_name);
			holder.selectIcon = convertView.findViewById(R.id.iv_select);

			convertView.setTag(holder);

		} else {
			// A recycled view keeps its holder. Name text and header visibility are both set again
			// below on every call.
			holder = (ContactViewHolder) convertView.getTag();
		}

		// A flag of exactly 1 picks protect_58, and any other value, such as 0 or 2, picks
		// protect_59. For example, "Ann" with flag 1 shows "Ann(" plus the protect_58 text plus
		// ")".
		if(bean.getConfirmedFlag() == 1) {
			String name = bean.getName() + "("+context.getString(R.string.protect_58)+")";

			holder.nameText.setText(name);
		} else {
			String name = bean.getName() + "("+context.getString(R.string.protect_59)+")";

			holder.nameText.setText(name);
		}

		// Only position 0 shows lineHeader. It is hidden explicitly elsewhere because a recycled
		// first-row view would otherwise keep it visible.
		if(position == 0) {
			holder.lineHeader.setVisibility(View.VISIBLE);
		} else {
			holder.lineHeader.setVisibility(View.GONE);
		}

		return convertView;
	}




    /**
     * Stores the given list reference itself and redraws. Passing null gives zero rows.
     */
    public void notifyData(List<ContactsBean> list) {
	    this.contacts = list;
		notifyDataSetChanged();	
	}

	private class ContactViewHolder {
		private View lineHeader;
		private RegularTextView nameText;
		private ImageView selectIcon;
	}
}
