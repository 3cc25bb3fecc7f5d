/*
 * A mutable record for one logged exercise entry, exposed only through getter/setter pairs with no
 * validation or derived values. Its fields cover ids, section and type codes, duration, calories,
 * strength values and device-source data. FitnessViewWrapper.populateFrom reads type, minutes,
 * calories, sets, reps, weight, apiType and apiName from it to fill a list row. toString returns
 * the exercise name, which stays null until setExerciseName is called.
 */
package com.meldavel.androidtracker.models;

public class FitnessListItem {
	private long	exerciseNumber;
	private int		sectionNum;
	/**
	 * FitnessViewWrapper treats type 2 as a strength entry and shows the sets, reps and weight row
	 * for it.
	 */
	private int		type;
	private long	exerciseID;
	private int		exerciseInfoID;
	private long	fitnessGoalNum;
	private int		howEntered;
	private String	exerciseName;
	private int		caloriesBurned;
	private String	caloriesBurnedEquation;
	private int		minutes;
	private long	demoID;
	private int		sets;
	private int		reps;
	/**
	 * Weight is a whole number with no stored unit. The view picks the "kgs." or "lbs." label from
	 * its own isMetric argument.
	 */
	private int		weight;
	private long	deleteID;
	private boolean	allowEdit;

	private boolean	isSAT;
	/**
	 * An apiType above 0 marks the entry as device-tracked in FitnessViewWrapper, which then hides
	 * the strength row. The default of 0 means no device.
	 */
	private int		apiType						= 0;
	private String	apiName						= "";
	private boolean	isApiEditable;
	
	public void setFitnessGoalNum(long gn) {

		fitnessGoalNum = gn;
	}

	public long getFitnessGoalNum() {

		return fitnessGoalNum;
	}

	public void setSectionNum(int num) {

		sectionNum = num;
	}

	public int getSectionNum() {

		return sectionNum;
	}

	public void setType(int c) {

		type = c;
	}

	public int getType() {

		return type;
	}

	public void setExerciseID(long id) {

		exerciseID = id;
	}

	public long getExerciseID() {

		return exerciseID;
	}

	public void setHowEntered(int he) {

		howEntered = he;
	}

	public int getHowEntered() {

		return howEntered;
	}

	public void setExerciseName(String name) {

		exerciseName = name;
	}

	public String getExerciseName() {

		return exerciseName;
	}

	public void setCaloriesBurned(int cb) {

		caloriesBurned = cb;
	}

	public int getCaloriesBurned() {

		return caloriesBurned;
	}

	public void setCaloriesBurnedEquation(String cbe) {

		caloriesBurnedEquation = cbe;
	}

	public String getCaloriesBurnedEquation() {

		return caloriesBurnedEquation;
	}

	public void setMinutes(int m) {

		minutes = m;
	}

	public int getMinutes() {

		return minutes;
	}

	public void setExerciseInfoID(int eid) {
		exerciseInfoID = eid;
	}

	public int getExerciseInfoID() {
		return exerciseInfoID;
	}
	
	public void setIsSAT(boolean bIsSAT) {
		isSAT = bIsSAT;
	}
	
	public boolean getIsSAT() {
		return isSAT;
	}
	
	public void setApiType(int intApiType) {
		apiType = intApiType;
	}
	
	public int getApiType() {
		return apiType;
	}
	
	/**
	 * If a null is set here, FitnessViewWrapper.populateFrom throws when apiType is above 0,
	 * because it calls isEmpty on this name.
	 */
	public void setApiName(String strApiName) {
		apiName = strApiName;
	}
	
	public String getApiName() {
		return apiName;
	}
	
	public void setIsApiEditable(boolean bIsApiEditable) {
		isApiEditable = bIsApiEditable;
	}
	
	public boolean getIsApiEditable() {
		return isApiEditable;
	}

	public void setDeleteID(long dID) {
		deleteID = dID;
	}

	public long getDeleteID() {
		return deleteID;
	}

	public void setExerciseNumber(long num) {
		exerciseNumber = num;
	}

	public long getExerciseNumber() {
		return exerciseNumber;
	}

	public void setDemoID(long demID) {
		demoID = demID;
	}

	public long getDemoID() {
		return demoID;
	}

	public void setSets(int iSets) {
		sets = iSets;
	}

	public int getSets() {
		return sets;
	}

	public void setReps(int iReps) {
		reps = iReps;
	}

	public int getReps() {
		return reps;
	}

	public void setWeight(int iWeight) {
		weight = iWeight;
	}

	public int getWeight() {
		return weight;
	}

	public void setAllowEdit(boolean bAllowEdit) {
		allowEdit = bAllowEdit;
	}

	public boolean getAllowEdit() {
		return allowEdit;
	}

	@Override
	public String toString() {
		return exerciseName;
	}
}
