/*
 * A mutable record for one food entry in a day's log, built either through setters or from a JSON
 * row by getFoodFromJson. The no-argument constructor sets id, calories and servings to -1 and
 * strings to empty, so an unfilled item reads -1 rather than 0. getIsMealPlan derives its result
 * from mealID instead of returning the stored flag. The item can also hold a reference to a
 * FoodViewWrapper.
 */
package com.meldavel.androidtracker.models;

import com.meldavel.androidtracker.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodListItem {
	private long		id;
	private String		name;
	private int			calories;
	private String		mealName;
	private int			mealNum;
	private float		numServing;
	private String		servingUnitName;
	private boolean		wasEaten;
	private long		amtID;
	private long		nutritionInfoID;
	private long		MTGoalNum;
	private float		foodWeight;
	private long		MPFoodID;
	private long		deleteID;
	private float		fat;
	private float		carbs;
	private float		protein;

	private int			mealID;

	private boolean		isMealPlan					= false;

	private int			quickEntry					= 0;

	/**
	 * Stored for whatever displays the item; nothing in this class reads it.
	 */
	private FoodViewWrapper	fvw						= null;

	public FoodListItem() {

		// mealID is not set here and stays 0, which getIsMealPlan counts as a meal-plan item.
		id = -1;
		name = "";
		calories = -1;
		mealName = "";
		numServing = -1;
		servingUnitName = "";
		isMealPlan = false;
		wasEaten = false;
		quickEntry = 0;
	}

	/**
	 * Chains to the no-argument constructor first so all other defaults apply, then overrides name
	 * and calories.
	 */
	public FoodListItem(String name, int calories) {

		this();
		this.name = name;
		this.calories = calories;
	}

	public void setID(long id) {

		this.id = id;
	}

	public long getID() {

		return id;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getName() {

		return name;
	}

	public void setCalories(int calories) {

		this.calories = calories;
	}

	public int getCalories() {

		return calories;
	}

	public void setMealName(String mealName) {

		this.mealName = mealName;
	}

	public String getMealName() {

		return mealName;
	}

	public void setMealNum(int mealNum) {

		this.mealNum = mealNum;
	}

	public int getMealNum() {

		return mealNum;
	}

	public void setNumServing(float numServing) {

		this.numServing = numServing;
	}

	public float getNumServing() {

		return numServing;
	}

	public void setServingUnitName(String servingUnitName) {

		this.servingUnitName = servingUnitName;
	}

	public String getServingUnitName() {

		return servingUnitName;
	}

	public void setIsMealPlan(boolean isMealPlan) {

		this.isMealPlan = isMealPlan;
	}

	/**
	 * Recomputes isMealPlan from mealID on every call, replacing any value passed to
	 * setIsMealPlan. A mealID of -1 gives false, while 0 or any positive id gives true.
	 */
	public boolean getIsMealPlan() {

		if (this.mealID < 0) {
			isMealPlan = false;
		} else {
			isMealPlan = true;
		}

		return isMealPlan;
	}

	public void setWasEaten(boolean wasEaten) {

		this.wasEaten = wasEaten;
	}

	public boolean getWasEaten() {

		return this.wasEaten;
	}

	public void setAmtID(long amtID) {

		this.amtID = amtID;
	}

	public long getAmtID() {

		return this.amtID;
	}

	public void setNutritionInfoID(long nid) {

		this.nutritionInfoID = nid;
	}

	public long getNutritionInfoID() {

		return this.nutritionInfoID;
	}

	public void setMTGoalNum(long mtgn) {

		this.MTGoalNum = mtgn;
	}

	public long getMTGoalNum() {

		return this.MTGoalNum;
	}

	public void setFoodWeight(float foodWeight) {

		this.foodWeight = foodWeight;
	}

	public float getFoodWeight() {

		return this.foodWeight;
	}

	public void setMPFoodID(long mpFoodID) {

		this.MPFoodID = mpFoodID;
	}

	public long getMPFoodID() {

		return MPFoodID;
	}

	public void setDeleteID(long delID) {

		this.deleteID = delID;
	}

	public long getDeleteID() {

		return this.deleteID;
	}

	public void setFat(float fat) {

		this.fat = fat;
	}

	public float getFat() {

		return this.fat;
	}

	public void setCarbs(float carbs) {

		this.carbs = carbs;
	}

	public float getCarbs() {

		return this.carbs;
	}

	public void setProtein(float protein) {

		this.protein = protein;
	}

	public float getProtein() {

		return this.protein;
	}

	public void setMealID(int mealID) {

		this.mealID = mealID;
	}

	public int getMealID() {

		return this.mealID;
	}

	public void setQuickEntry(int quickEntry) {

		this.quickEntry = quickEntry;
	}

	public int getQuickEntry() {

		return this.quickEntry;
	}

	public void setFoodViewWrapper(FoodViewWrapper fvw) {
		this.fvw = fvw;
	}

	public FoodViewWrapper getFoodViewWrapper() {
		return fvw;
	}

	@Override
	public String toString() {

		return getName();
	}

	/**
	 * Every key except quick_entry is read with getString, so a missing key throws JSONException.
	 * Numeric fields arrive as strings and are converted by the Utilities safeParse helpers.
	 */
	public static FoodListItem getFoodFromJson(JSONObject row) throws JSONException {

		FoodListItem fli = new FoodListItem();
		fli.setName(row.getString("description"));
		fli.setNutritionInfoID(Utilities.safeParseLong(row.getString("nutrition_info_id")));
		fli.setMealName(row.getString("meal_name"));
		fli.setMealNum(Utilities.safeParseInt(row.getString("meal_number")));
		fli.setNumServing(Utilities.safeParseFloat(row.getString("amount_selected")));
		fli.setServingUnitName(row.getString("amt_desc"));
		fli.setCalories(Utilities.safeParseInt(row.getString("Calories")));
		fli.setMTGoalNum(Utilities.safeParseLong(row.getString("goal_num")));
		fli.setFoodWeight(Utilities.safeParseFloat(row.getString("gram_weight")));
		fli.setAmtID(Utilities.safeParseLong(row.getString("amt_id")));
		// meal_plan_id fills mealID, which is the value getIsMealPlan later reads.
		fli.setMealID(Utilities.safeParseInt(row.getString("meal_plan_id")));
		fli.setDeleteID(Utilities.safeParseLong(row.getString("del_id")));
		fli.setFat(Utilities.safeParseFloat(row.getString("Fat")));
		fli.setCarbs(Utilities.safeParseFloat(row.getString("Carbohydrates")));
		fli.setProtein(Utilities.safeParseFloat(row.getString("Protein")));
		// Any item_tracked value other than 0 counts as eaten, so 1 and 2 both set wasEaten to
		// true.
		if (Utilities.safeParseInt(row.getString("item_tracked")) == 0) {
			fli.setWasEaten(false);
		} else {
			fli.setWasEaten(true);
		}

		// quick_entry is the only optional key; when it is absent, quickEntry keeps its default of
		// 0.
		if (row.has("quick_entry")) {
			fli.setQuickEntry(Utilities.safeParseInt(row.getString("quick_entry")));
		}

		return fli;
	}
}
