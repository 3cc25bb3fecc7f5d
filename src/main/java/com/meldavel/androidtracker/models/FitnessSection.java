/*
 * Groups a caption and a list of FitnessListItem entries under a section number.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class FitnessSection {
	public String					caption;
	public ArrayList<FitnessListItem>	arrList;
	public int						sectionNum;

    /**
     * This package-private constructor leaves arrList null, so a list must be assigned before
     * anything iterates it.
     */
    FitnessSection(String caption, int sectionNum) {
	
		this.caption = caption;
		arrList = null;
		this.sectionNum = sectionNum;
	}

	public FitnessSection(String caption, ArrayList<FitnessListItem> arrList, int sectionNum) {

		this.caption = caption;
		this.arrList = arrList;
		this.sectionNum = sectionNum;		
	}
}
