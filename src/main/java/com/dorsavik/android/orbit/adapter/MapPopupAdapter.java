/*
 * Builds the custom info window the map shows for a marker, picking one of two layouts from the
 * marker's tag. A MapTagBean tag gives an alert-style window with a coloured oval, title, message
 * and an optional close icon. Any other tag is read as a type string that picks an icon, while the
 * marker's title and snippet fill the text. getInfoContents returns null, so getInfoWindow
 * supplies the whole view.
 */
package com.dorsavik.android.orbit.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.model.MapTagBean;
import com.dorsavik.android.orbit.ui.RegularTextView;

public class MapPopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;
    private Context context;
    
    public MapPopupAdapter(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }
    
    /**
     * Maps a type string to a drawable by exact match; several listed types and any unlisted or
     * null type end on the key background, e.g. "Glasses" gives orbit_glasses_bg while "Bag" gives
     * orbit_key_bg.
     */
    private final int getIconResource(String type) {
    	int resId;
    	if ("Wallet".equals(type)) {
    		resId = R.drawable.orbit_wallet_bg;
    	}
    	else if ("Card".equals(type)) {
    		resId = R.drawable.orbit_card_bg;
    	}
    	else if ("Glasses".equals(type)) {
    		resId = R.drawable.orbit_glasses_bg;
    	}
    	else if ("Stick-On".equals(type)) {
    		resId = R.drawable.orbit_stickon_bg;
    	}
    	else if ("PowerBank".equals(type)) {
    		resId = R.drawable.orbit_powerbank_bg;
    	}
    	else if ("Key".equals(type)) {
    		resId = R.drawable.orbit_key_bg;
    	}
    	else if ("Protect".equals(type)) {
    		resId = R.drawable.orbit_protect;
    	}
    	else if ("Lighter".equals(type)) {
    		resId = R.drawable.orbit_lighter;
    	}
    	else if ("STC Tracker".equals(type)) {
    		resId = R.drawable.orbit_key_bg;
    	}
    	else if ("Renault Finder".equals(type)) {
    		resId = R.drawable.orbit_key_bg;
    	}
    	else {
    		resId = R.drawable.orbit_key_bg;
    	}
    	
    	return resId;
    	
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
    	
    	if (marker.getTag() != null && marker.getTag() instanceof MapTagBean) {
    		MapTagBean mapTagBean = (MapTagBean)marker.getTag();
    		View v = inflater.inflate(R.layout.layout_map_infowindow_protect, null);
    		FrameLayout ovalView = v.findViewById(R.id.iv_oval);
    		RegularTextView name = v.findViewById(R.id.tv_name);
        	TextView remark = (RegularTextView)v.findViewById(R.id.tv_info);
        	ImageView close = v.findViewById(R.id.iv_marker_close);
        	// Alert types other than these three leave the oval with the layout's own background.
        	if (mapTagBean.type.equals("EVENT_PROTECT_YELLOW_ALERT")) {
        		ovalView.setBackgroundResource(R.drawable.oval_protect_yellow);
        	}
        	else if (mapTagBean.type.equals("EVENT_PROTECT_CHECK_IN_ALERT")) {
        		ovalView.setBackgroundResource(R.drawable.oval_protect_green);
        	}
        	else if (mapTagBean.type.equals("EVENT_PROTECT_RED_ALERT")) {
        		ovalView.setBackgroundResource(R.drawable.oval_protect_red);
        	}
        	
        	name.setText(mapTagBean.title);
        	remark.setText(mapTagBean.messge);
        	// INVISIBLE rather than GONE keeps the close icon's space, so the text does not shift
        	// when it is hidden.
        	if (!mapTagBean.isClose) {
        		close.setVisibility(View.INVISIBLE);
        	}
        	else {
        		close.setVisibility(View.VISIBLE);
        	}
        	
        	return v;
    	}
    	
    	View v = inflater.inflate(R.layout.markoptions_popup_infowindow, null);
    	
    	ImageView iconView = v.findViewById(R.id.icon);
    	// A null tag gets through the cast and lands on the default icon; a tag that is neither a
    	// MapTagBean nor a String would throw here.
    	iconView.setImageResource(getIconResource((String)marker.getTag()));
        
        TextView title = v.findViewById(R.id.title);
        title.setText(marker.getTitle()); 
        
        TextView snippet = v.findViewById(R.id.snippet);
        ImageView navigation = v.findViewById(R.id.navigation);
        
        // A "Connected" snippet blanks the text and removes the navigation icon with GONE; every
        // other snippet shows as written with navigation visible.
        if ("Connected".equals(marker.getSnippet())) {
        	snippet.setText("");
        	navigation.setVisibility(View.GONE);
        }
        else {
        	// Snippets over 20 characters widen the text view to 160dp converted to pixels, e.g.
        	// 320 px on a display with density factor 2.0; shorter or null snippets keep the
        	// layout's width.
        	if (marker.getSnippet() != null && marker.getSnippet().length() > 20) {
        		ViewGroup.LayoutParams params = snippet.getLayoutParams();
                params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics());
        		snippet.setLayoutParams(params); 
        	}
        	snippet.setText(marker.getSnippet());
        	navigation.setVisibility(View.VISIBLE);
        }

        return v;
    }


}
