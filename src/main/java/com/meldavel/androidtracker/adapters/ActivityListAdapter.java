/*
 * Binds a list of ActivityItem objects to ListView rows. Each row shows the item's title and a
 * radio button that mirrors the item's isSelected flag. Row views are reused when the list passes
 * one in; otherwise they are inflated from listview_active_item.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.ActivityItem;

import java.util.ArrayList;

public class ActivityListAdapter extends ArrayAdapter<ActivityItem> {
	public final Context context;
	/**
	 * The same list object is handed to the superclass and kept here, and getView reads it
	 * directly by position.
	 */
	public ArrayList<ActivityItem> items;

	public ActivityListAdapter(Context pContext, int pTextViewResourceId, ArrayList<ActivityItem> pItems) {
		super(pContext, pTextViewResourceId, pItems);
		this.context = pContext;
		this.items = pItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			row = layoutInflater.inflate(R.layout.listview_active_item, parent, false);
		}  
		
		ActivityItem item = this.items.get(position);
		// A null item returns the row without rebinding it, so a reused row keeps whatever it last
		// showed.
		if (item != null) {
			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			tvTitle.setText(item.title);
			
			AppCompatRadioButton rbChecked = (AppCompatRadioButton) row.findViewById(R.id.rbChecked);
			// Turning off clicks makes the button display only: it shows isSelected, and a tap on
			// it does not toggle it.
			rbChecked.setClickable(false);
            // Both branches set the state explicitly because a reused row may still be checked
            // from the item it showed before.
            if (item.isSelected) {
            	rbChecked.setChecked(true);
            } else {
            	rbChecked.setChecked(false);
            }
		}
        
		return row;

	}
}
