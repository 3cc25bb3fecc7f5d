/*
 * Shows one row for each spark point item, with its challenge, its daily points and a description
 * of its point values, and reuses a recycled row when the list supplies one.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.SparkPointItem;

import java.util.ArrayList;

public class SparkPointListAdapter extends ArrayAdapter<SparkPointItem> {

	private ArrayList<SparkPointItem> spitems;
	private final Context context;


	public SparkPointListAdapter(Context context, int textViewResourceId,
			ArrayList<SparkPointItem> spitems) {
		super(context, textViewResourceId, spitems);
		this.context = context;
		this.spitems = spitems;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		

		
		if (view == null) {
			LayoutInflater vi = 
				(LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// With attachToRoot false the row keeps its layout parameters while the ListView
			// attaches it.
			view = vi.inflate(R.layout.listview_sparkpoint_item, parent, false);
		}
		
		// The position indexes the same list given to ArrayAdapter, so it stays within the range
		// that getCount reports.
		SparkPointItem spitem = spitems.get(position);
		
		// A null entry leaves the text fields as they were set by whichever item last used this
		// view.
		if (spitem != null) {
			TextView sp_challenge = (TextView) view.findViewById(R.id.sp_challenge);
			sp_challenge.setText(spitem.challenge);
		
			TextView sp_points = (TextView) view.findViewById(R.id.sp_points);
			sp_points.setText(spitem.daily_points);
			
			TextView sp_point_desc = (TextView) view.findViewById(R.id.sp_point_desc);
			sp_point_desc.setText(spitem.point_value_description);
			
		}
		
		
		return view; 
	
	
	}

}
