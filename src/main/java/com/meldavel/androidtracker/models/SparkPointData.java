/*
 * Point totals for a user, plus the point values in listSparkPoints and a winner string. The
 * five-argument constructor fills that list with a fixed set of twelve values and an empty winner,
 * while the seven-argument one takes both from the caller.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class SparkPointData {

    public int spWheelPoints = 0;
    public int spPointsToday = 0;
    public int spPointsTotal = 0;
    public int spPointsMonth = 0;
    public int spPointsGoal = 0;
    public String strPointWinner;
    public ArrayList<String> listSparkPoints = new ArrayList<String>();

    public SparkPointData(int spWheelPoints, int spPointsToday, int spPointsTotal, int spPointsMonth, int spPointsGoal){
        this.spWheelPoints = spWheelPoints;
        this.spPointsToday = spPointsToday;
        this.spPointsTotal = spPointsTotal;
        this.spPointsMonth = spPointsMonth;
        this.spPointsGoal = spPointsGoal;
        this.strPointWinner = "";

        // Appends in this order, so the list holds twelve strings with repeats: 3 and 5 appear
        // three times each, and 7 appears five times.
        this.listSparkPoints.add("5");
        this.listSparkPoints.add("10");
        this.listSparkPoints.add("3");
        this.listSparkPoints.add("5");
        this.listSparkPoints.add("7");
        this.listSparkPoints.add("7");
        this.listSparkPoints.add("3");
        this.listSparkPoints.add("7");
        this.listSparkPoints.add("7");
        this.listSparkPoints.add("5");
        this.listSparkPoints.add("7");
        this.listSparkPoints.add("3");
    }

    public SparkPointData(int spWheelPoints, int spPointsToday, int spPointsTotal, int spPointsMonth, int spPointsGoal, String strPointWinner, ArrayList<String> listSparkPoints){
        this.spWheelPoints = spWheelPoints;
        this.spPointsToday = spPointsToday;
        this.spPointsTotal = spPointsTotal;
        this.spPointsMonth = spPointsMonth;
        this.spPointsGoal = spPointsGoal;
        this.strPointWinner = strPointWinner;
        // Stores the caller's list itself in place of the empty initializer list, so later changes
        // to it show here; null is kept as null.
        this.listSparkPoints = listSparkPoints;
    }

}
