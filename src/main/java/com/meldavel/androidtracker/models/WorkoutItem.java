/*
 * Model of one workout: catalog details such as title, description, image, level, minutes,
 * equipment, type, time, premium flag and coach note, a calorie factor, and working fields for an
 * exercise cycle list, warm-up and cool-down exercises, seconds and calories burned; toString
 * gives the title.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class WorkoutItem {
    public long id;
    public String title;
    public String desc;
    public String imgUrl;
    public int fitnessLevel;
    public int minutes;
    public String equipmentText;
    public int type;
    public int time;
    public int premium;
    public String sCoachNote;
    public double iCalBurnPerCycleFactor;

    public int iWorkoutMinutes;
    public ArrayList<ExerciseItem> listExerciseCycle;
    public ExerciseItem eiWarmUp;
    public ExerciseItem eiCoolDown;
    public int iWorkoutSeconds;
    public double iCalsBurned;



    /**
     * Only zeroes seconds and calories; the exercise list stays null, unlike the full
     * constructor's empty list.
     */
    public WorkoutItem() {
        iWorkoutSeconds = 0;
        iCalsBurned = 0;
    }

    public WorkoutItem(long newid, String newtitle, String newdesc, String newimgUrl, int newfitnessLevel, int newminutes, String newequipmentText, int newtype, int newtime, int newpremium, String newcoachNote, double ncalPerMinFactor) {
        id = newid;
        title = newtitle;
        desc = newdesc;
        imgUrl = newimgUrl;
        fitnessLevel = newfitnessLevel;
        minutes = newminutes;
        equipmentText = newequipmentText;
        type = newtype;
        time = newtime;
        premium = newpremium;
        // The per-minute factor argument is stored in iCalBurnPerCycleFactor.
        iCalBurnPerCycleFactor = ncalPerMinFactor;
        sCoachNote = newcoachNote;

        // iWorkoutMinutes starts at 10 whatever the minutes argument is.
        iWorkoutMinutes = 10;
        listExerciseCycle = new ArrayList<ExerciseItem>();
        eiWarmUp = null;
        eiCoolDown = null;

        iWorkoutSeconds = 0;
        iCalsBurned = 0;
    }

    public String toString() {
        return title;
    }
}
