/*
 * Fills reminder rows with a title, description and status, and hides the description and status
 * lines when their text is empty so the row shrinks to what it has. A row view supplied by the
 * list is reused, and one is inflated only when none is given.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.ReminderItem;

import java.util.ArrayList;

public class ReminderListAdapter extends ArrayAdapter<ReminderItem> {

	private ArrayList<ReminderItem> items;
	private final Context context;
	private SharedPreferences preferences;


	public ReminderListAdapter(Context context, int textViewResourceId,
			ArrayList<ReminderItem> items, SharedPreferences preferences) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		this.preferences = preferences;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// convertView is a row that has scrolled off screen; reusing it avoids inflating a new
		// layout for every position.
		if (view == null) {
			LayoutInflater vi = 
				(LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.listview_reminder_item, parent, false);
		}
		
		ReminderItem i = items.get(position);
		
		if (i != null) {
			TextView reminderTitle = (TextView) view.findViewById(R.id.tvTitle);
				reminderTitle.setText(i.title);
				
			TextView reminderDesc = (TextView) view.findViewById(R.id.tvDesc);
				reminderDesc.setText(i.desc);

			TextView reminderStatus = (TextView) view.findViewById(R.id.tvStatus);
				reminderStatus.setText(i.status);
			
				// Both branches set visibility because a recycled row may arrive with this line
				// hidden by an earlier item. status and desc must be non-null here, since calling
				// isEmpty on null throws.
				if ( i.status.isEmpty() ) {
					reminderStatus.setVisibility(View.GONE);
				} else {
					reminderStatus.setVisibility(View.VISIBLE);
				}
				
				if ( i.desc.isEmpty() ) {
					reminderDesc.setVisibility(View.GONE);
				} else {
					reminderDesc.setVisibility(View.VISIBLE);
				}
			
		}
		
		return view; 
	}

}
