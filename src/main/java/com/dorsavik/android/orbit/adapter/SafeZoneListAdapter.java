/*
 * Lists string entries, each row showing the string beside a delete button whose tag holds that
 * same string. Clicking the button hands the string to the hosting Context, which must implement
 * RemoveListener; the adapter removes nothing on click, leaving that to the listener. enabledType,
 * set through setEnabledType, switches every row's button and icon between enabled and disabled
 * drawables on the next redraw. Lookups by value go through indexOf, whose -2 and -1 results let
 * addItem, removeItem and getPosition tell a missing list from a missing entry.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

import java.util.List;

public class SafeZoneListAdapter extends BaseAdapter {

    public interface RemoveListener {
    	void onRemoveItem(String ssid);
    }
    private RemoveListener removeListener;
    
    private List<String> items;
    /**
     * STATE_NONE and STATE_DISABLED draw the same disabled look in getView.
     */
    private static int STATE_NONE = 0;
    private static int STATE_DISABLED = 1;
    private static int STATE_ENABLED = 2;
    /**
     * Compared with == against int constants, which unboxes it, so it must be non-null when
     * getView runs; a value outside 0 to 2 leaves each row with whatever button state it last had.
     */
    private Integer enabledType;
    private final Context context;
    
    public SafeZoneListAdapter(Context context) {
    	this.context = context;
    	this.enabledType = STATE_NONE;
        
        try {
        	// The Context itself serves as the listener, so a Context that does not implement
        	// RemoveListener fails here with a ClassCastException.
        	removeListener = (RemoveListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
        }
    }
    
  /**
   * Returns -2 for a null list or ssid, -1 when nothing equals ssid, else the first match; for
   * ["home","work"], indexOf("work") is 1 and indexOf("cafe") is -1.
   */
  private int indexOf(String ssid) {
	  if (items == null || ssid == null) {
		  return -2;
	  }
	  
      for (int index = 0; index < items.size(); index++) {
          if (ssid.equals(items.get(index))) return index;
      }
      return -1;
  }

  public void addItem(String ssid) {
      int index = indexOf(ssid);
      // A -2 result adds nothing, so calling addItem before setList is ignored; a found entry is
      // overwritten with an equal string, which only causes a redraw.
      if (index == -1) {
    	  items.add(ssid);
          notifyDataSetChanged();
      }
      else if (index >= 0) {
    	  items.set(index, ssid);
          notifyDataSetChanged();
      }
      
      StringBuilder sb = new StringBuilder();
      sb.append("onRemoveItem addItem ").append(index);

  }

  public void removeItem(int index) {
	  // List.remove(int) removes by position and throws when index is out of range; the String
	  // overload is the one that skips missing entries.
	  items.remove(index);
      notifyDataSetChanged();
  }

  public void removeItem(String ssid) {
      int index = indexOf(ssid);
      if (index >= 0) {
          removeItem(index);
      }
      
      StringBuilder sb = new StringBuilder();
      sb.append("onRemoveItem removeDevice ").append(index);
      sb.append("onRemoveItem removeDevice ").append(ssid);
  }

  /**
   * The old list is emptied before being replaced, so any other holder of it sees it cleared, and
   * passing in the very list already held leaves the adapter empty.
   */
  public void setList(final List<String> items) {
      if (this.items != null) {
    	  this.items.clear();
      }
      this.items = items;
      notifyDataSetChanged();
  }
  
  public void setEnabledType(final Integer type) {
	  enabledType = type;
	  notifyDataSetChanged();
  }
  
  public Integer getEnabledType() {
	  return enabledType;
  }

  @Override
  public int getCount() {
      return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(final int position) {
      // A null list gives null, but a non-null list still throws for a position past its end.
      return items != null ? items.get(position) : null;
  }
  
  public List<String> getList() {
	  return items;
  }

  @Override
  public long getItemId(final int position) {
      return position;
  }
  
  public int getPosition(final String item) {
      return indexOf(item);
  }
  
  public void clear() {
      // Needs setList to have supplied a list first.
      items.clear();
      notifyDataSetChanged();
  }
  
  private class RemoveClickListener implements View.OnClickListener {
      private ViewHolder holder;

      public RemoveClickListener(ViewHolder holder) {
          this.holder = holder;
      }

      @Override
      public void onClick(final View view) {
      	int id = view.getId();
      	if (id == R.id.gs_removewifi_button) {
      		// The string is read from the button tag at click time, so it follows the row's
      		// current entry after getView re-tags a recycled row.
      		final String ssid = (String) holder.removeButton.getTag();
      		removeListener.onRemoveItem(ssid);
      	}
      }
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
  	//Two things should be done here:
  	//1. recycle the view if the corresponding view has been created before and not in cache
  	//2. create a new View from xml resource if it is not cached

      final LayoutInflater inflater = LayoutInflater.from(context);
      View rowView = convertView; 
      ViewHolder holder;
      if (rowView == null) {
          rowView = inflater.inflate(R.layout.safezone_list_item, parent, false);
          // cache the view fields into the holder
          holder = new ViewHolder();
          holder.icon = rowView.findViewById(R.id.setting_remove_wifi_icon);
          holder.label = rowView.findViewById(R.id.settings_remove_wifi);
          holder.removeButton = rowView.findViewById(R.id.gs_removewifi_button);
          
          // Label and tag are only written here and when the entry changes, so a recycled row
          // already holding the same string keeps its text as is.
          String ssid = items.get(position);
          holder.removeButton.setTag(ssid);
          holder.label.setText(ssid);
          holder.removeButton.setOnClickListener(new RemoveClickListener(holder));
          // associate the holder with the view for later lookup
          rowView.setTag(holder);
      }
      else {
          // view should not be null, get state from the holder
          holder = (ViewHolder)rowView.getTag();
         
          String oldId = (String) holder.removeButton.getTag();
          String newId = items.get(position);
          
          // A recycled row that held a different string gets a fresh holder and listener bound to
          // the new value; newId must be non-null or equals throws.
          if (!newId.equals(oldId)) {
        	  holder = new ViewHolder();
        	  holder.icon = rowView.findViewById(R.id.setting_remove_wifi_icon);
              holder.label = rowView.findViewById(R.id.settings_remove_wifi);
              holder.removeButton = rowView.findViewById(R.id.gs_removewifi_button);
              holder.removeButton.setTag(newId);
              holder.label.setText(newId);
              holder.removeButton.setOnClickListener(new RemoveClickListener(holder));
              rowView.setTag(holder);
          }
      }
      // fill data
      
      if (enabledType == STATE_NONE) {
    	  // A disabled button does not fire its click listener, so onRemoveItem can only be
    	  // reached in STATE_ENABLED.
    	  holder.removeButton.setEnabled(false);
          holder.removeButton.setBackgroundResource(R.drawable.icon_delete_orbit_no);
          holder.icon.setBackgroundResource(R.drawable.settings_right_no);
          
      }
      else if (enabledType == STATE_DISABLED) {
    	  holder.removeButton.setEnabled(false);
          holder.removeButton.setBackgroundResource(R.drawable.icon_delete_orbit_no);
          holder.icon.setBackgroundResource(R.drawable.settings_right_no);
          
      }
      else if (enabledType == STATE_ENABLED) {
    	  holder.removeButton.setEnabled(true);
          holder.removeButton.setBackgroundResource(R.drawable.icon_delete_orbit);
          holder.icon.setBackgroundResource(R.drawable.settings_right);
          
      }

      return rowView;
  }

  private class ViewHolder {
      private ImageView icon;
      private TextView label;
      private ImageView removeButton;
  }

	public void updateItem(String ssid) {
		// Overwrites a found entry with an equal string, so the visible effect is a redraw; an
		// unknown or null ssid changes nothing.
		int index = indexOf(ssid);
        if (index >= 0) {
      	   items.set(index, ssid);
             notifyDataSetChanged();
        }
  }
}
