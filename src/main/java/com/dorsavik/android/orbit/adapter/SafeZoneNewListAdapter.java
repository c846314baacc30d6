/*
 * Shows SafeZoneLocationBean entries in the same row layout as the string list: the label shows
 * placeName and the delete button's tag holds the bean. The hosting Context must implement
 * RemoveListener; tapping the delete button reports onRemoveItem, tapping the label or the row
 * layout reports onEnterItem, and the adapter changes nothing itself on either click. enabledType,
 * set through setEnabledType, switches every row's delete button between enabled and disabled
 * drawables, and the side icon stays hidden on each row.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.SafeZoneLocationBean;

import java.util.List;

public class SafeZoneNewListAdapter extends BaseAdapter {

    public interface RemoveListener {
    	void onRemoveItem(SafeZoneLocationBean place);
    	void onEnterItem(SafeZoneLocationBean place);
    }
    private RemoveListener removeListener;
    
    private List<SafeZoneLocationBean> items;
    private static int STATE_NONE = 0;
    private static int STATE_DISABLED = 1;
    private static int STATE_ENABLED = 2;
    /**
     * Unboxed by the == tests in getView, so it must stay non-null; values outside 0 to 2 leave
     * each row's button as it was last drawn.
     */
    private Integer enabledType;
    private final Context context;
    
    public SafeZoneNewListAdapter(Context context) {
    	this.context = context;
    	this.enabledType = STATE_NONE;
        
        try {
        	// Construction fails with a ClassCastException unless the Context implements
        	// RemoveListener.
        	removeListener = (RemoveListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement onDeviceSettings");
        }
    }

  public void removeItem(SafeZoneLocationBean bean) {
	  // List.remove(Object) drops the first element equal to bean by its equals method; with no
	  // match the list is unchanged but the view still redraws.
	  items.remove(bean);
      notifyDataSetChanged();
  }

  public void setList(final List<SafeZoneLocationBean> items) {
      // Emptying the old list also empties it for any other holder, and passing the list already
      // held leaves the adapter with no rows.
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
      // A null list gives null; a position past the end of a non-null list still throws.
      return items != null ? items.get(position) : null;
  }
  
  public List<SafeZoneLocationBean> getList() {
	  return items;
  }

  @Override
  public long getItemId(final int position) {
      return position;
  }
  
  public void clear() {
      // Needs setList to have supplied a list first.
      items.clear();
      notifyDataSetChanged();
  }
  
  private class ClickListener implements View.OnClickListener {
      private ViewHolder holder;

      public ClickListener(ViewHolder holder) {
          this.holder = holder;
      }

      @Override
      public void onClick(final View view) {
    	int id = view.getId();
      	if (id == R.id.gs_removewifi_button) {
      		// Each click path reads the bean from the delete button's tag instead of a captured
      		// position, so after a rebind the callback receives the row's current bean.
      		final SafeZoneLocationBean safeZone = (SafeZoneLocationBean) holder.removeButton.getTag();
      		removeListener.onRemoveItem(safeZone);
      	}
      	else if (id == R.id.map_scrolldevice_layout || id == R.id.settings_remove_wifi) {
      		final SafeZoneLocationBean safeZone = (SafeZoneLocationBean) holder.removeButton.getTag();
      		removeListener.onEnterItem(safeZone);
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
          holder.layout = rowView.findViewById(R.id.map_scrolldevice_layout);
          
          final SafeZoneLocationBean safeZone = items.get(position);
          // INVISIBLE keeps the icon's space so the label does not shift, though getView still
          // sets its background below.
          holder.icon.setVisibility(View.INVISIBLE);
          holder.label.setOnClickListener(new ClickListener(holder));
          holder.removeButton.setOnClickListener(new ClickListener(holder));
          holder.layout.setOnClickListener(new ClickListener(holder));
          holder.label.setText(safeZone.placeName);
          holder.removeButton.setTag(safeZone);
          
          // associate the holder with the view for later lookup
          rowView.setTag(holder);
      }
      else {
          // view should not be null, get state from the holder
          holder = (ViewHolder)rowView.getTag();
         
          SafeZoneLocationBean oldOne = (SafeZoneLocationBean) holder.removeButton.getTag();
          SafeZoneLocationBean newOne = items.get(position);
          
          // Rebuilds the holder when the old tag is missing or any of id, placeName, lat, lon,
          // loctionName or radius differs under !=; otherwise the row keeps its label and tag.
          // E.g. a row recycled from id 3 to id 7 gets a new tag and listeners bound to bean 7.
          if (oldOne == null || newOne.id != oldOne.id || newOne.placeName != oldOne.placeName || newOne.lat != oldOne.lat || newOne.lon != oldOne.lon || newOne.loctionName != oldOne.loctionName || newOne.radius != oldOne.radius) {
        	  holder = new ViewHolder();
        	  holder.icon = rowView.findViewById(R.id.setting_remove_wifi_icon);
              holder.label = rowView.findViewById(R.id.settings_remove_wifi);
              holder.removeButton = rowView.findViewById(R.id.gs_removewifi_button);
              holder.layout = rowView.findViewById(R.id.map_scrolldevice_layout);
              
              holder.removeButton.setTag(newOne);
              holder.label.setText(newOne.placeName);
              holder.label.setOnClickListener(new ClickListener(holder));
              holder.removeButton.setOnClickListener(new ClickListener(holder));
              holder.layout.setOnClickListener(new ClickListener(holder));
              
              rowView.setTag(holder);
              // A rebuilt row needs the same hidden icon as a newly inflated one.
              holder.icon.setVisibility(View.INVISIBLE);

          }
      }
      // fill data
      
      if (enabledType == STATE_NONE) {
    	  // A disabled button ignores clicks, so onRemoveItem only fires in STATE_ENABLED, while
    	  // the label and layout stay clickable in every state.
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
      private RelativeLayout layout;
  }

}
