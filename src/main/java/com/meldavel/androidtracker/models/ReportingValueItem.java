/*
 * Reporting option with a name, a default flag, a sort order and a nutrient id; toString returns
 * only the name.
 */
package com.meldavel.androidtracker.models;

public class ReportingValueItem {

	public String name;
	public int defaultFlag;
	public int order;
    public int nutrient_id;
	
	public ReportingValueItem() {
		this.name = "";
		this.defaultFlag = 0;
		this.order = 0;
        this.nutrient_id = 0;
	}
	
	/**
	 * The isDefault argument is stored in defaultFlag.
	 */
	public ReportingValueItem(String name, int isDefault,  int order, int nutrient_id) {
		this.name = name;
		this.defaultFlag = isDefault;
		this.order = order;
        this.nutrient_id = nutrient_id;
	}
	
	@Override
	public String toString(){
		return name;
	}

}
