/*
 * Holds a caption, a section number and an optional list of FitnessListItem entries; the
 * two-argument constructor leaves that list null.
 */
package com.meldavel.app;

import java.util.ArrayList;

public class FitnessSection {
	String caption;
	int sectionNum;
	ArrayList<FitnessListItem> arrList;

	FitnessSection(String caption, int sectionNum) {
		this.caption = caption;
		this.arrList = null;
		this.sectionNum = sectionNum;
	}
	
	FitnessSection(String caption, ArrayList<FitnessListItem> arrList, int sectionNum) {
		this.caption = caption;
		this.arrList = arrList;
		this.sectionNum = sectionNum;
	}

}
