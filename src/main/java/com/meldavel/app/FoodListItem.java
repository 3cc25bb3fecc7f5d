/*
 * Holds one food entry's display and nutrition values as plain get/set properties, and toString
 * returns the name so an item can be shown directly in a list adapter. A field not set after
 * construction keeps its default: -1 for id, calories and servings, empty strings for names, false
 * for both flags, 0 for mealID and the remaining numbers. getIsMealPlan is the one accessor that
 * computes its result instead of returning the stored field.
 */
package com.meldavel.app;

public class FoodListItem {
	
	//Default values for properties
	private long id = -1;
	private String name = "";
	private int calories = -1;
	private String mealName = "";
	private int mealNum;
	private float numServing = -1;
	private String servingUnitName = "";
	private boolean isMealPlan = false;
	private boolean wasEaten = false;
	private long amtID;
	private long nutritionInfoID;
	private long MTGoalNum;
	private float foodWeight;
	private long MPFoodID;
	private long deleteID;
	private float fat;
	private float carbs;
	private float protein;
	/**
	 * Read by getIsMealPlan; the default of 0 counts as a meal plan.
	 */
	private int mealID = 0;
	
	public FoodListItem()
	{}
	
	/**
	 * The other fields keep their defaults, so an item built this way reports getIsMealPlan() as
	 * true, because mealID starts at 0.
	 */
	public FoodListItem(String name, int calories) {
		this.name = name;
		this.calories = calories;
	} 
	
	public void setID(long i)
	{
		id = i;
	}
	
	public long getID()
	{
		return id;
	}
	
	public void setName(String n)
	{
		name = n;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setCalories(int c)
	{
		calories = c;
	}
	
	public int getCalories()
	{
		return calories;
	}
	
	public void setMealName(String mn)
	{
		mealName = mn;
	}
	
	public String getMealName()
	{
		return mealName;
	}
	
	public void setMealNum(int mn)
	{
		mealNum = mn;
	}
	
	public int getMealNum()
	{
		return mealNum;
	}
	
	public void setNumServing(float ns)
	{
		numServing = ns;
	}
	
	public float getNumServing()
	{
		return numServing;
	}
	
	public void setServingUnitName(String suf)
	{
		servingUnitName = suf;
	}
	
	public String getServingUnitName()
	{
		return servingUnitName;
	}
	
	public void setIsMealPlan(boolean imp)
	{
		isMealPlan = imp;
	}
	
	/**
	 * Ignores the value given to setIsMealPlan. It recomputes the flag from mealID on each call,
	 * true for 0 or more and false for negatives, and overwrites the stored field. Example: after
	 * setIsMealPlan(false) with mealID 5, this still returns true.
	 */
	public boolean getIsMealPlan()
	{
		if(this.mealID < 0){
			isMealPlan = false;
		} else {
			isMealPlan = true;
		}
		
		return isMealPlan;
	}
	
	public void setWasEaten(boolean we)
	{
		wasEaten = we;
	}
	
	public boolean getWasEaten()
	{
		return wasEaten;
	}
	
	public void setAmtID(long aid)
	{
		amtID = aid;
	}
	
	public long getAmtID()
	{
		return amtID;
	}
	
	public void setNutritionInfoID(long nid)
	{
		nutritionInfoID = nid;
	}
	
	public long getNutritionInfoID()
	{
		return nutritionInfoID;
	}
	
	public void setMTGoalNum(long mtgn)
	{
		MTGoalNum = mtgn;
	}
	
	public long getMTGoalNum()
	{
		return MTGoalNum;
	}
	
	public void setFoodWeight(float fw)
	{
		foodWeight = fw;
	}
	
	public float getFoodWeight()
	{
		return foodWeight;
	}
	
	public void setMPFoodID(long mpFoodID)
	{
		MPFoodID = mpFoodID;
	}
	
	public long getMPFoodID()
	{
		return MPFoodID;
	}
	
	public void setDeleteID(long delID){
		deleteID = delID;
	}
	
	public long getDeleteID(){
		return deleteID;
	}
	
	public void setFat(float f){
		fat = f;
	}
	
	public float getFat(){
		return fat;
	}
	
	public void setCarbs(float c){
		carbs = c;
	}
	
	public float getCarbs(){
		return carbs;
	}
	
	public void setProtein(float p){
		protein = p;
	}
	
	public float getProtein(){
		return protein;
	}
		
	public void setMealID(int id)
	{
		mealID = id;
	}
	
	public int getMealID()
	{
		return mealID;
	}
	
	public String toString()
	{
		// List rows built from this class show only the name; they show nothing of calories or
		// meal.
		return getName();
	}
	
}
