/*
 * Filters the sectioned list on a case-insensitive substring of each item's text. Every section
 * with at least one match is rebuilt around a new SearchArrayAdapter, and sections with no matches
 * are dropped. Filter runs performFiltering off the main thread and then publishResults on it.
 */
package com.meldavel.androidtracker;

import android.widget.Filter;

import com.meldavel.androidtracker.adapters.SectionedAdapter;
import com.meldavel.androidtracker.models.FoodSearchItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

	class FoodSectionFilter extends Filter {

		final FoodSectionAdapter sectionAdapter;
		final List sectionsOrig;

		FoodSectionFilter(FoodSectionAdapter sectionAdapter,
				List sectionsOrig) {
			this.sectionAdapter = sectionAdapter;
			this.sectionsOrig = sectionsOrig;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// Example: " Egg " becomes "egg", which matches "Egg White" and "Scrambled eggs"; an
			// empty string matches every item.
			String filterString = constraint.toString().toLowerCase().trim();

			FilterResults results = new FilterResults();
			
			// iterate over all sections and filter out based on keyword searches
			@SuppressWarnings("unchecked")
			List<SectionedAdapter.Section> list = sectionsOrig;

			int count = list.size();
			final ArrayList<SectionedAdapter.Section> nlist = new ArrayList<SectionedAdapter.Section>(count);

			String filterableString;

			SectionedAdapter.Section section;
			for (Iterator iterator = sectionsOrig.iterator(); iterator.hasNext();) {
				section = (SectionedAdapter.Section) iterator.next();
				
				 ArrayList<FoodSearchItem> adapterListFiltered = new ArrayList<>();
				 
				 for (int i = 0; i < section.adapter.getCount(); i++) {
					 FoodSearchItem fsi = (FoodSearchItem)section.adapter.getItem(i);
					 filterableString = fsi.toString();
					 // Matches against toString, which is the same text that the rows display.
					 if (filterableString.toLowerCase().contains(filterString)) {
						 adapterListFiltered.add(fsi);
					 }
				 }
				 
				 // Keeps the caption, calories, meal and date of the original section.
				 if (adapterListFiltered.size() > 0) {
					 // add this section to the list
					 nlist.add(sectionAdapter.new Section(section.caption, sectionAdapter.fragment.new SearchArrayAdapter(sectionAdapter.fragment.getActivity(), R.layout.foodsearchheaderwrapper, adapterListFiltered), section.calories,section.mealID, section.dt));
				 }
			}

			results.values = nlist;
			// The count is the number of sections kept, not the number of items, so the fragment's
			// zero check means that nothing matched anywhere.
			results.count = nlist.size();

			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			ArrayList<SectionedAdapter.Section> values = ((ArrayList<SectionedAdapter.Section>) results.values);

			// Swaps the adapter's section list and redraws it; the sections in sectionsOrig stay
			// untouched for later queries.
			sectionAdapter.SetSectionFiltered(values);
			sectionAdapter.notifyDataSetChanged();
		}

	}
