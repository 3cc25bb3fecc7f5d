/*
 * Mutable holder for one exercise entry; callers fill it through setters and read it back through
 * getters, and toString returns the exercise name so a list adapter can show it.
 */
package com.meldavel.app;

public class FitnessListItem {
    private long exerciseNumber;
    private int sectionNum;
    private int type;
    private long exerciseID;
    private int howEntered;
    private String exerciseName;
    private int weight;
    private int sets;
    private int reps;
    private int caloriesBurned;
    private String caloriesBurnedEquation;
    private int minutes;
    private int exerciseInfoID;
    private long deleteID;
    private long demoID;
    private boolean allowEdit;
    private long fitnessGoalNum;
    
    /**
     * Leaves numeric fields at 0, strings null and allowEdit false, so toString returns null until
     * setExerciseName is called.
     */
    public FitnessListItem() {
    }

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

    /**
     * Unlike the other id setters this takes and stores an int, so a caller holding a long must
     * narrow it first.
     */
    public void setExerciseInfoID(int eid) {
        exerciseInfoID = eid;
    }

    public int getExerciseInfoID() {
        return exerciseInfoID;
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
