/*
 * Holds one meal or snack for display: its caption, its food items, its calorie total and a meal
 * number.
 */
package com.meldavel.app;

import java.util.ArrayList;

/** meals and snacks **/

public class Meals
{
	String caption;
	ArrayList<FoodListItem> arrList;
	int calories;
	int mealNum;
	
	Meals(String caption, int calories, int mealNum)
	{
		this.caption = caption;
		this.calories = calories;
		// This form carries no food list, so users of arrList must handle null.
		this.arrList = null;
		this.mealNum = mealNum;
	}
	
	Meals(String caption, ArrayList<FoodListItem> arrList, int calories, int mealNum)
	{
		this.caption = caption;
		this.arrList = arrList;
		this.calories = calories;
		this.mealNum = mealNum;
	}
	
	protected void setCalories(int cal) {
		calories = cal;
	}
}
