/*
 * Lists a program's past days as rows reading "Day N" with the day title. Tapping a row opens
 * screen 11 through a new MenuControl, passing the day id and program id as strings in a Bundle.
 * getView stores each row's position as the tag of its clickable layout, which lets one shared
 * listener find the tapped item. The context must be an AppCompatActivity for the navigation cast
 * to succeed.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.CoachPastDayItem;

import java.util.ArrayList;

public class CoachPastDayListAdapter extends ArrayAdapter<CoachPastDayItem> {
	private final Context context;
	private ArrayList<CoachPastDayItem> cpditems;
	
	/**
	 * One listener instance serves every row. It reads the Integer tag that getView set and looks
	 * the item up in cpditems.
	 */
	private View.OnClickListener gotoDetail_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			CoachPastDayItem cpditem = CoachPastDayListAdapter.this.cpditems.get(pos);
			if (cpditem != null) {
				Bundle bundle = new Bundle();
				// dayid is turned into a String by concatenation, while programid is stored as it
				// is.
				bundle.putString("com.meldavel.androidtracker.dayid", ""+cpditem.dayid);
				bundle.putString("com.meldavel.androidtracker.programid", cpditem.programid);

				// A fresh MenuControl is built for each tap, with null as its second argument.
				MenuControl menuControl = new MenuControl(getActivity(), null);
				menuControl.gotoSreen(11, bundle, null);
			}
		}
	};

	public CoachPastDayListAdapter(Context pContext, int pTextViewResourceId, ArrayList<CoachPastDayItem> pItems) {
		super(pContext, pTextViewResourceId, pItems);
		this.context = pContext;
		this.cpditems = pItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			row = layoutInflater.inflate(R.layout.listview_coachpastday_item, parent, false);
		}  
		
		CoachPastDayItem cpditem = this.cpditems.get(position);
		if (cpditem != null) {
			RelativeLayout rlCoachPastDayItem = (RelativeLayout) row.findViewById(R.id.rlCoachPastDayItem);
			// The listener and tag are set again on every bind because rows are reused. A leftover
			// tag would open a different day.
			rlCoachPastDayItem.setOnClickListener(gotoDetail_OnClickListener);
			rlCoachPastDayItem.setTag(position);
			
			TextView tvDay = (TextView) row.findViewById(R.id.tvDay);
			// For example, daynumber 3 is shown as "Day 3".
			tvDay.setText("Day " + cpditem.daynumber);
			
			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			tvTitle.setText(cpditem.daytitle);
		}
        
		return row;

	}
	
	public AppCompatActivity getActivity() {
		return (AppCompatActivity)this.context;
	}
}
