/*
 * Holds a captioned list of FoodRankItem entries and sorts it in place, highest first, by the
 * nutrient that sectionNum selects: 1 calories, 2 carbohydrates, 3 fat, 4 protein. Each inner
 * comparator returns -1 when the first value is larger, which gives descending order. On ties it
 * returns 0, and Collections.sort keeps tied items in their original order. sectionView starts
 * null and is attached later through setView.
 */
package com.meldavel.androidtracker.models;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FoodRankSection {
	public String							caption;
	public ArrayList<FoodRankItem>	arrList;
	public int								sectionNum;
	public View							sectionView;
	public boolean						showAll				= false;

	public FoodRankSection(String caption, ArrayList<FoodRankItem> arrList, int sectionNum) {

		this.caption = caption;
		this.arrList = arrList;
		this.sectionNum = sectionNum;
		this.sectionView = null;
		this.showAll = false;
		
		// The caller's list is sorted in place. Any sectionNum outside 1 to 4 leaves the list in
		// its given order, and a null list throws for sections 1 to 4.
		if (sectionNum == 1) {
			Collections.sort(arrList, new ComparatorByCalories());
		}
		else if (sectionNum == 2) {
			Collections.sort(arrList, new ComparatorByCarbohydrates());
		}
		else if (sectionNum == 3) {
			Collections.sort(arrList, new ComparatorByFat());
		}
		else if (sectionNum == 4) {
			Collections.sort(arrList, new ComparatorByProtein());
		}
	}

	public void setView(View view) {

		this.sectionView = view;
	}
	
	class ComparatorByCalories implements Comparator {
	    public int compare(Object o1, Object o2) {
	    	
	    	int cval1 = ((FoodRankItem) o1).calories;
	    	int cval2 = ((FoodRankItem) o2).calories;
	    	
	    	// A larger first value returns -1, so it sorts earlier; for example, 300 against 120
	    	// puts 300 first.
	    	if(cval1 > cval2) {
	    		return -1;
	    	}
	    	if(cval1 < cval2) {
	    		return 1;
	    	}
	    	
	        return 0;
	    }
	}

	class ComparatorByCarbohydrates implements Comparator {
	    public int compare(Object o1, Object o2) {
	    	
	    	int cval1 = ((FoodRankItem) o1).carbohydrates;
	    	int cval2 = ((FoodRankItem) o2).carbohydrates;
	    	
	    	// Same descending rule as the calorie comparator, applied to carbohydrates.
	    	if(cval1 > cval2) {
	    		return -1;
	    	}
	    	if(cval1 < cval2) {
	    		return 1;
	    	}
	    	
	        return 0;
	    }
	}
	
	class ComparatorByFat implements Comparator {
	    public int compare(Object o1, Object o2) {
	    	
	    	int cval1 = ((FoodRankItem) o1).fat;
	    	int cval2 = ((FoodRankItem) o2).fat;
	    	
	    	if(cval1 > cval2) {
	    		return -1;
	    	}
	    	if(cval1 < cval2) {
	    		return 1;
	    	}
	    	
	        return 0;
	    }
	}
	
	class ComparatorByProtein implements Comparator {
	    public int compare(Object o1, Object o2) {
	    	
	    	int cval1 = ((FoodRankItem) o1).protein;
	    	int cval2 = ((FoodRankItem) o2).protein;
	    	
	    	if(cval1 > cval2) {
	    		return -1;
	    	}
	    	if(cval1 < cval2) {
	    		return 1;
	    	}
	    	
	        return 0;
	    }
	}	
}
