/*
 * Lists category names, marks the selected one, and reports a tapped category on the default
 * EventBus as a "request change category" message carrying the mac value. getView builds or
 * refreshes each row and tags its views with that row's category. A row's click handler checks the
 * tapped position against selectedPosition. For an ordinary category it updates selectedCategory
 * and selectedPosition and redraws, so the marker moves. Tapping the entry equal to the
 * select_custom_category_txt string posts a prompt message instead and leaves the selection
 * unchanged.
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
import com.dorsavik.android.orbit.utility.MessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CategoryListAdapter extends BaseAdapter {
	protected static final String TAG = "CategoryListAdapter";

	private final Context context;
	private List<String> list;
    /**
     * Index of the selected row. A tap on this same index does nothing.
     */
    private int selectedPosition;
    /**
     * Name matched against each row's category to decide where the select marker shows. The
     * four-argument constructor sets it to an empty string, and the five-argument one takes it
     * from the caller.
     */
    private String selectedCategory;
    /**
     * Copied unchanged into every MessageEvent this adapter posts.
     */
    private String mac;
    
	public CategoryListAdapter(Context context, List<String> list, int selectedPosition, String mac) {
		this.context = context;
		this.list = list;
		this.selectedPosition = selectedPosition;
		this.mac = mac;
		this.selectedCategory = "";
	}


	public CategoryListAdapter(Context context, List<String> list, int selectedPosition, String mac, String category) {
		this.context = context;
		this.list = list;
		this.selectedPosition = selectedPosition;
		this.mac = mac;
		this.selectedCategory = category;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<String> getList() {
		return this.list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater listContainer = LayoutInflater.from(this.context);
		CategoryViewHolder holder;
		String category;
		
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.category_list_item, parent, false);

			holder = new CategoryViewHolder();
			// For a fresh row, the category is stored as the tag on all four views so later calls
			// can tell which category a recycled row last showed.
			category = list.get(position);
			
			holder.itemLayout = convertView.findViewById(R.id.category_item);
			holder.categoryText = convertView.findViewById(R.id.category_txt);
			holder.selectButton = convertView.findViewById(R.id.category_button);
			holder.otherButton = convertView.findViewById(R.id.category_otherbutton);
			
			holder.itemLayout.setTag(category);
			holder.categoryText.setTag(category);
			holder.selectButton.setTag(category);
			holder.otherButton.setTag(category);
			
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
			// For a recycled row, the category tagged on the text view is compared with this
			// position's category. On a mismatch the holder is rebuilt from the same views and
			// their tags are set to the new category.
			String oldKey = (String)holder.categoryText.getTag();
			category = list.get(position);
			if(!oldKey.equals(category)) {			
				category = list.get(position);
				
				holder = new CategoryViewHolder();
				holder.itemLayout = convertView.findViewById(R.id.category_item);
				holder.categoryText = convertView.findViewById(R.id.category_txt);
				holder.selectButton = convertView.findViewById(R.id.category_button);
				holder.otherButton = convertView.findViewById(R.id.category_otherbutton);
				
				holder.itemLayout.setTag(category);
				holder.categoryText.setTag(category);
				holder.selectButton.setTag(category);
				holder.otherButton.setTag(category);

				convertView.setTag(holder);
			}
		}

	    holder.categoryText.setText(category);

		// After the branches above, flag always equals this row's category.
		String flag = (String)holder.selectButton.getTag();
		// The custom-category row shows otherButton in place of the select marker, and every other
		// row hides otherButton.
		if(context.getString(R.string.select_custom_category_txt).equals(flag)) {
			holder.selectButton.setVisibility(View.INVISIBLE);
			holder.otherButton.setVisibility(View.VISIBLE);
		} else {
			holder.otherButton.setVisibility(View.INVISIBLE);
		}
		// Selection wins over the custom check. With selectedCategory "A", row "A" shows
		// selectButton and hides otherButton, while an ordinary row "B" hides both.
		if(selectedCategory.equals(category)) {
			holder.selectButton.setVisibility(View.VISIBLE);
			holder.otherButton.setVisibility(View.INVISIBLE);
		} else {
		    holder.selectButton.setVisibility(View.INVISIBLE);
		}

		// A new listener is set on each getView call and captures this row's final position.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on the already selected position are ignored. Only the constructor and
				// ordinary-category taps change selectedPosition.
				if(selectedPosition != position) {
					String tapped = list.get(position);
					if(tapped.equals(context.getString(R.string.select_custom_category_txt))) {
						MessageEvent messageEvent = new MessageEvent();
						messageEvent.setMac(mac);
						// Both branches use the same request string. The message holds either the
						// prompt text or the chosen category name.
						messageEvent.setRequest("request change category");
						messageEvent.setMessage(context.getResources().getString(R.string.select_other_category));
						EventBus.getDefault().post(messageEvent);
					} else {
						selectedCategory = tapped;
						MessageEvent messageEvent = new MessageEvent();
						messageEvent.setMac(mac);
						messageEvent.setRequest("request change category");
						messageEvent.setMessage(selectedCategory);
						EventBus.getDefault().post(messageEvent);

						// Records the new selection, then redraws every row so the marker leaves
						// the old row.
						selectedPosition = position;
						notifyDataSetChanged();
					}
				}
			}
		});
		
		return convertView;
	}
	
	private class CategoryViewHolder {
		private RelativeLayout itemLayout;
		private TextView categoryText;
		private ImageView selectButton;
		private ImageView otherButton;
	}
}
