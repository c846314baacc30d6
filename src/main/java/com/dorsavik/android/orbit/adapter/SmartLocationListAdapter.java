/*
 * Backs a list of saved smart-reminder locations. Each row shows the location name, a divider
 * above the first row only, a select icon on the one chosen row, and a delete button in edit mode.
 * Callers drive it through choose, setEditable and notifyData; each stores state and triggers a
 * rebind. A delete from inside getView removes the item from both the held list and the location
 * DAO, and shifts the chosen index so it follows the same item.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.SmartReminderLocationBean;
import com.dorsavik.android.orbit.model.SmartReminderLocationDao;
import com.dorsavik.android.orbit.ui.RegularTextView;

import java.util.List;

public class SmartLocationListAdapter extends BaseAdapter {

    protected static final String TAG = "SmartListAdapter";

    private final Context context;

    private List<SmartReminderLocationBean> locations;

    private boolean editable = false;

    /**
     * Index of the selected row. It starts at 0, so the first row is selected until choose is
     * called, and notifyData does not reset it when it swaps the list.
     */
    private int chosenPosition = 0;

    private SmartReminderLocationDao locationDao;

    public SmartLocationListAdapter(Context context, List<SmartReminderLocationBean> data) {
        this.context = context;
        // The caller's list is kept by reference, so rows deleted in getView also disappear from
        // the caller's list.
        locations = data;
        locationDao = new SmartReminderLocationDao(context);
    }

    public void choose(int position) {
             chosenPosition = position;
             notifyDataSetChanged();
    }

    public int getChosenPosition() {
        return chosenPosition;
    }

    @Override
    public int getCount() {
          // Null-checked here, while getItem and getView index the list directly.
          return locations != null ? locations.size() : 0;
    }

    public boolean getEditable() {
         return editable;
    }

    @Override
    public Object getItem(int position) {
          return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
         return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final SmartReminderLocationBean location = locations.get(position);
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
             convertView = inflater.inflate(R.layout.list_item_smart_location, null);
             viewHolder.nameText = convertView.findViewById(R.id.tv_name);
             viewHolder.headerLine = convertView.findViewById(R.id.line_header);
             viewHolder.deleteButton = convertView.findViewById(R.id.iv_delete);
             viewHolder.selectIcon = convertView.findViewById(R.id.iv_select);
             convertView.setTag(viewHolder);
        } else {
             viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameText.setText(location.loctionName);

        if (position == 0) {
            viewHolder.headerLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.headerLine.setVisibility(View.GONE);
        }
        if (editable) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the row text does not shift
            // when edit mode toggles.
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        }
        // The listener captures this bind's position and item. Every rebind after
        // notifyDataSetChanged installs a new one, so the captured index matches the current list.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                           // Keeps the selection on the same item: deleting row 1 while row 3 is
                           // chosen moves chosenPosition to 2. Deleting the chosen row falls back
                           // to row 0, and deleting a later row leaves it unchanged.
                           if (position == chosenPosition) {
                               chosenPosition = 0;
                           } else if (position < chosenPosition){
                               chosenPosition--;
                           }
                        // Removes by object, not by index, so the first element equal to this item
                        // is the one removed.
                        locations.remove(location);
                        locationDao.delete(location);
                        notifyDataSetChanged();
                    }
        }
        );
        if (chosenPosition == position) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void notifyData(List<SmartReminderLocationBean> list) {
            this.locations = list;
            notifyDataSetChanged();
    }

    public void setEditable(boolean bool) {
          this.editable = bool;
          notifyDataSetChanged();
    }

    private class ViewHolder {
        RegularTextView nameText;
        View headerLine;
        ImageView deleteButton;
        ImageView selectIcon;
    }
}
