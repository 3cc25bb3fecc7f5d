/*
 * Holds one past day of a coaching program: a numeric id, the day number and title as strings, and
 * a program id. toString returns only the title, so a list built from these items shows titles.
 */
package com.meldavel.androidtracker.models;

public class CoachPastDayItem {
	public int		dayid			= 0;
	public String	daynumber		= "";
	public String	daytitle		= "";
	public String	programid		= "";

	public CoachPastDayItem() {
		;
	}

	public CoachPastDayItem(int dayid, String daynumber, String daytitle) {

		this.dayid = dayid;
		this.daynumber = daynumber;
		this.daytitle = daytitle;
	}

	public CoachPastDayItem(int dayid, String daynumber, String daytitle, String programid) {

		this.dayid = dayid;
		this.daynumber = daynumber;
		this.daytitle = daytitle;
		this.programid = programid;
	}

	@Override
	public String toString() {
		return daytitle;
	}
}
