/*
 * One meal's section: caption, calorie total, food list and macro totals, plus the list section
 * View once setView is called.
 */
package com.meldavel.androidtracker.models;

import android.view.View;

import java.util.ArrayList;

public class Meals {

	public String caption;
	public int calories = 0;
	public ArrayList<FoodListItem> arrList;
	public int mealNum;
	public int cntUserEnteredFood = 0;
	public int cntMealPlanFood = 0;
	/**
	 * Macro totals start at 0; FoodViewHeaderWrapper passes them to the nutrient dialog.
	 */
	public float carbs = 0;
	public float fat = 0;
	public float protein = 0;
    public View sectionView;
	
	public Meals(String caption, int calories, int mealNum) {
		super();
		this.caption = caption;
		this.calories  = calories;
		// Left null here, so code that reads arrList must handle a meal built without foods.
		this.arrList = null;
		this.mealNum = mealNum;
        this.sectionView = null;
	}

    public Meals(String caption, ArrayList<FoodListItem> arrList, int calories, int mealNum) {
        super();
        this.caption = caption;
        this.arrList = arrList;
        this.calories = calories;
        this.mealNum = mealNum;
        this.sectionView = null;
    }

    protected void setCalories(int cal) {
		this.calories = cal;
	}

    public void setView(View sectionView) {
        this.sectionView = sectionView;
    }
}
