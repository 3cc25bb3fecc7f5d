/*
 * Shows a list of hashtag entries: link rows display the tag with a leading hash sign and open a
 * screen for it when tapped, and the other rows act as group labels. Each link row stores its
 * position as its view tag, so one shared click listener can find the item and pass its name in a
 * bundle to MenuControl. The context must be an AppCompatActivity, because getActivity casts it.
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
import com.meldavel.androidtracker.models.HashTagItem;

import java.util.ArrayList;

public class TopicTagListAdapter extends ArrayAdapter<HashTagItem> {
	@SuppressWarnings("unused")
	private static final String TAG = TopicTagListAdapter.class
			.getSimpleName();

	private ArrayList<HashTagItem> htitems;
	private final Context context;

	public TopicTagListAdapter(Context context, int textViewResourceId,
			ArrayList<HashTagItem> htitems) {
		super(context, textViewResourceId, htitems);
		this.context = context;
		this.htitems = htitems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = vi.inflate(R.layout.listview_topictag_item, parent, false);
		}

		HashTagItem htitem = htitems.get(position);

		if (htitem != null) {
			
			final RelativeLayout rlMainSection = (RelativeLayout) view.findViewById(R.id.rlMainSection);
			final RelativeLayout rlGroupSection = (RelativeLayout) view.findViewById(R.id.rlGroupSection);
			
			// link rows show a clickable tag, other rows a group label
			if(htitem.isLink==1){
				// Both sections get an explicit visibility because a recycled view may come from
				// the other kind of row.
				rlMainSection.setVisibility(View.VISIBLE);
				rlGroupSection.setVisibility(View.GONE);
				
				TextView tvTag = (TextView) view.findViewById(R.id.tvTag);
				tvTag.setText("#" + htitem.tagName);
				
				final RelativeLayout rlHashTagItem = (RelativeLayout) view.findViewById(R.id.rlHashTagItem);
				rlHashTagItem.setOnClickListener(gotoTag_OnClickListener);
				// The tag is set again on every bind, so a recycled row points at its current
				// position and not at the one it showed before.
				rlHashTagItem.setTag(position);
			}else{
				rlMainSection.setVisibility(View.GONE);
				rlGroupSection.setVisibility(View.VISIBLE);
				
				TextView tvGroupLabel = (TextView) view.findViewById(R.id.tvGroupLabel);
				tvGroupLabel.setText(htitem.tagName);
			}
			
			
		}

		return view;

	}
	
	public AppCompatActivity getActivity() {
		return (AppCompatActivity) context;
	}

	/**
	 * One listener instance serves every link row. It relies on the Integer tag set in getView,
	 * and a view without that tag would fail when the tag is unboxed.
	 */
	private View.OnClickListener gotoTag_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			HashTagItem hti = htitems.get(pos);
			if (hti != null) {
				Bundle bundle = new Bundle();
				bundle.putString("com.meldavel.androidtracker.hashtag",
						hti.tagName);

				new MenuControl(getActivity(), null).gotoSreen(
						22, bundle,
						"MOBILECHATTAG");
			}
		}
	};
}
