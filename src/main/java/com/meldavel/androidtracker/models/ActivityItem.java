/*
 * A plain data holder for a selectable list entry. It has an id, a title, a description and
 * optional extra text, and toString joins these for display.
 */
package com.meldavel.androidtracker.models;

public class ActivityItem {
	public long	id;
	public String	title;
	public String	desc;
	public boolean	isSelected;
	public String	extra;

	public ActivityItem() {

	}

	public ActivityItem(long id, String name, String description, boolean selected) {

		this.id = id;
		title = name;
		desc = description;
		this.isSelected = selected;
	}

	public ActivityItem(long id, String name, String description, boolean selected, String extra) {

		this.id = id;
		title = name;
		desc = description;
		this.isSelected = selected;
		this.extra = extra;
	}

	@Override
	public String toString() {

		String et = "";
		// Extra text is added after a space only when it is non-null and non-empty. For example,
		// "Run", "30 min" and "x" give "Run - 30 min x", while an empty extra gives "Run - 30
		// min".
		if (extra != null && !extra.isEmpty()) {
			et = " " + extra;
		}
		return title + " - " + desc + et;
	}
}
