/*
 * Flattens a list of sections, each a caption plus a child adapter, into one list in which every
 * section gives a header row followed by its child items. getCount, getItem, getItemViewType and
 * getView all walk the sections the same way, subtracting each section's size until the position
 * falls inside one, so they must stay in step. Subclasses draw headers and items and supply the
 * filter. Filtering starts from sectionsOrig, while the rows shown come from sections.
 */
package com.meldavel.androidtracker.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter implements
		Filterable {
	private static final String TAG = "SectionedAdapter";

	public class Section {
		public String caption;
		public int calories;
		public int mealID;
		public Date dt;

		public Adapter adapter;

		public Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
			this.calories = 0;
		}

		public Section(String caption, Adapter adapter, int calories, int mealID, Date dt) {
			this.caption = caption;
			this.adapter = adapter;
			this.calories = calories;
			this.mealID = mealID;
			this.dt = dt;
		}
	}

	protected abstract View getHeaderView(String caption, int calories, int mealID, Date dt,
			int index, View convertView, ViewGroup parent);

	/**
	 * These are the sections on screen, and every position walk reads them. Only the five-argument
	 * addSection also records into sectionsOrig, and modifySectionCaption uses the same index in
	 * both lists.
	 */
	public List<Section> sections = new ArrayList<Section>();
	private static int TYPE_SECTION_HEADER = 0;
	private List<Section> sectionsOrig = new ArrayList<Section>();

	protected abstract View getCustomView(int position, View convertView,
			ViewGroup parent, Object item);

	protected abstract void SetSectionFiltered(List<Section> sections);

	protected abstract Filter getCustomFilter(List<Section> sections);

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	public void addSection(String caption, Adapter adapter, int calories,
			int mealID, Date dt) {
		sections.add(new Section(caption, adapter, calories, mealID, dt));
		// keep an unfiltered copy for the filter
		sectionsOrig.add(new Section(caption, adapter, calories, mealID, dt));
	}

	public void modifySectionCaption(String newCaption, int sectionNum) {
		sections.get(sectionNum).caption = newCaption;
		sectionsOrig.get(sectionNum).caption = newCaption;
	}

	public void modifySectionCaption(String newCaption, int sectionNum,
			int calories) {
		sections.get(sectionNum).caption = newCaption;
		sections.get(sectionNum).calories = calories;
		sectionsOrig.get(sectionNum).caption = newCaption;
		sectionsOrig.get(sectionNum).calories = calories;
	}
	
	public void clearAllSections() {
		sections.clear();
		sectionsOrig.clear();
	}

	/**
	 * Example: sections holding 2 and 3 items give position 0 header A, 1-2 A's items, 3 header B
	 * and 4-6 B's items. For position 4 the first section's size of 3 is subtracted, leaving 1,
	 * which returns B's item 0. Positions past the end return null.
	 */
	public Object getItem(int position) {
		for (Section section : this.sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;

			if (position < size)
				return section.adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		if (this.sections == null)
			return 0;

		for (Section section : this.sections)
			total += section.adapter.getCount() + 1;

		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;

		for (Section section : this.sections)
			total += section.adapter.getViewTypeCount();

		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Child types are shifted past the header type 0 and past the types of earlier sections,
		// so types from different sections never collide. getViewTypeCount reserves the same
		// total: 1 plus the sum.
		int type = 1;

		for (Section section : this.sections) {
			if (position == 0)
				return TYPE_SECTION_HEADER;

			int size = section.adapter.getCount() + 1;
			if (position < size)
				return type + section.adapter.getItemViewType(position - 1);

			position -= size;
			type += section.adapter.getViewTypeCount();
		}

		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked. Positions past the end get -1 from getItemViewType, so they
		// count as enabled.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int sectionnum = 0;

		for (Section section : this.sections) {

			if (position == 0)
				return getHeaderView(section.caption, section.calories,
						section.mealID, section.dt, sectionnum, convertView,
						parent);

			int size = section.adapter.getCount() + 1;

			// The subclass receives the index within the section, not the flat list position.
			if (position < size)
				return getCustomView(position - 1, convertView, parent,
						section.adapter.getItem(position - 1));

			position -= size;
			sectionnum++;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// interface filter

	@Override
	public Filter getFilter() {
		return getCustomFilter(sectionsOrig);
	}

}
