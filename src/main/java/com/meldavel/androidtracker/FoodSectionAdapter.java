/*
 * Draws the Search tab's sectioned list: an upper-cased caption header per section and one text
 * row per FoodSearchItem, and it highlights items whose matchRank is 2. Filtering is handed to
 * FoodSectionFilter, which passes back a new section list through SetSectionFiltered.
 */
package com.meldavel.androidtracker;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.meldavel.androidtracker.adapters.SectionedAdapter;
import com.meldavel.androidtracker.models.FoodSearchItem;

import java.util.Date;
import java.util.List;

	class FoodSectionAdapter extends SectionedAdapter {

		/**
		 * The fragment supplies the activity for inflating rows and colors, so rows can be drawn
		 * only while it is attached.
		 */
		final AddFoodActivity.PlaceholderFragment fragment;
		
		FoodSectionAdapter(AddFoodActivity.PlaceholderFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected View getCustomView(int position, View convertView,
				ViewGroup parent, Object obj) {
			// When the item is null, convertView is returned unchanged; otherwise a new row is
			// always inflated.
			View row = convertView;
			FoodSearchItem item = (FoodSearchItem) obj;
			
			if (item != null) {
				
				LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.listview_search_result, parent, false);
	
					TextView text1 = (TextView) row.findViewById(R.id.text1);
					
					text1.setText(item.toString());

                    // highlight the exact match
                    if (item.matchRank == 2) {
						// StateListDrawable uses the first state that matches, so the accent color
						// shows while the row is neither selected nor pressed, and the primary
						// color shows while it is pressed or selected.
						StateListDrawable matchedDrawable = new StateListDrawable();
						matchedDrawable.addState(
								new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed },
								new ColorDrawable(ContextCompat.getColor(fragment.getActivity(), R.color.colorAccent500)));
						matchedDrawable.addState(
								new int[] { android.R.attr.state_pressed },
								new ColorDrawable(ContextCompat.getColor(fragment.getActivity(), R.color.colorPrimary400)));
						matchedDrawable.addState(
								new int[] { android.R.attr.state_selected },
								new ColorDrawable(ContextCompat.getColor(fragment.getActivity(), R.color.colorPrimary400)));
						row.setBackground(matchedDrawable);
						text1.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.white));
					}
			}
			
			return row;
		}

		@Override
		protected View getHeaderView(String caption, int calories, int mealID, Date dt,  int index,
				View convertView, ViewGroup parent) {
			// Only the caption is used; the calories, meal, date and index arguments are ignored.
			View row = fragment.getActivity().getLayoutInflater().inflate(R.layout.foodsearchheaderwrapper,null);
			TextView nameLabel = (TextView) row.findViewById(R.id.foodlistheadernamelabel);
			nameLabel.setText(caption.toUpperCase());
			return row;
		}

		@Override
		protected Filter getCustomFilter(List<Section> sectionsOrig) {
			List<Section> sections = this.sections;
			// The filter is built over the original sections, so each new query starts again from
			// the full lists.
			return new FoodSectionFilter(this, sectionsOrig);
		}

		@Override
		protected void SetSectionFiltered(List<Section> sectionsFiltered) {
			// Replaces the sections the adapter shows; the caller must then notify the adapter to
			// redraw.
			sections = sectionsFiltered;
		}

	}
