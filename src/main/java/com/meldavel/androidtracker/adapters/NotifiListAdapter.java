/*
 * Binds each notification item to a row, showing its title and its message followed by a
 * relative-date text built from the item's date string. Rows are read by position from the list
 * given to the constructor, the same list handed to ArrayAdapter.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.models.NotifiItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;

public class NotifiListAdapter extends ArrayAdapter<NotifiItem> {

	private ArrayList<NotifiItem> items;
	private final Context context;


	public NotifiListAdapter(Context context, int textViewResourceId,
			ArrayList<NotifiItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = 
				(LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent but attachToRoot false applies the row layout's own layout
			// parameters and leaves it to the ListView to attach the row.
			view = vi.inflate(R.layout.listview_multi_item, parent, false);
		}
		
		NotifiItem i = items.get(position);
		
		if (i != null) {
			TextView ntitle = (TextView) view.findViewById(R.id.tvTitle);
				ntitle.setText(i.title);
				
			TextView ndesc = (TextView) view.findViewById(R.id.tvDesc);
				ndesc.setText(i.message + " -  " + Utilities.formatDaysBack(i.strDate));
			
		}
		
		
		return view; 
	
	
	}

}
