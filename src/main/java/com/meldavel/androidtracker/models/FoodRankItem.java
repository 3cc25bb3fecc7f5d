/*
 * Holds one food's nutrition id, description and whole-number calories, fat, carbohydrates and
 * protein, the values FoodRankSection sorts on. toString returns the description.
 */
package com.meldavel.androidtracker.models;

public class FoodRankItem {
	public int	nutrition_info_id	= 0;
	public String	description	= "";
	public int	calories			= 0;
	public int	fat					= 0;
	public int carbohydrates		= 0;
	public int	protein				= 0;
	
	public FoodRankItem() {
		;
	}

	public FoodRankItem(int iNiid, String strDesc, int iCal, int iFat, int iCarb, int iPro) {

		nutrition_info_id = iNiid;
		description = strDesc;
		calories = iCal;		
		fat = iFat;
		carbohydrates = iCarb;
		protein = iPro;
	}	
	
	@Override
	public String toString() {
		
		return description;
	}
}
