/*
 * A titled list of workouts; toString gives the title.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class WorkoutGroup {
    /**
     * Starts with an empty title and an empty list.
     */
    public WorkoutGroup() {
        title = "";
        workoutList = new ArrayList<WorkoutItem>();
    }

    public WorkoutGroup(String newitle) {
        title = newitle;
        workoutList = new ArrayList<WorkoutItem>();
    }

    /**
     * Keeps the given list itself, so later changes to that list show in the group.
     */
    public WorkoutGroup(String newitle, ArrayList<WorkoutItem> newworkoutList) {
        title = newitle;
        workoutList = newworkoutList;
    }
    public String title;
    public ArrayList<WorkoutItem> workoutList;

    public String toString() {
        return title;
    }

}
