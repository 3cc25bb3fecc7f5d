/*
 * Time span made of a value and a unit, with a default flag and a sort order.
 */
package com.meldavel.androidtracker.models;

public class TimeFrameItem {

	public int time_value;
	public String time_unit;
	public int defaultFlag;
	public int order;
	
	public TimeFrameItem() {
		this.time_value = 0;
		this.time_unit = "";
		this.defaultFlag = 0;
		this.order = 0;
	}
	
	public TimeFrameItem(int time_value, String time_unit, int isDefault,  int order) {
		this.time_value = time_value;
		this.time_unit = time_unit;
		this.defaultFlag = isDefault;
		this.order = order;
	}
	
	@Override
	public String toString() {
        // Uppercases only the first letter: 2 and "weeks" give "2 Weeks"; time_unit must be
        // non-empty, as charAt(0) throws on an empty string.
        String upperCase = String.valueOf(time_unit.charAt(0)).toUpperCase()+time_unit.substring(1,time_unit.length());
        return time_value + " " + upperCase;
    }
}
