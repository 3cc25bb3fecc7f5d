/*
 * A point challenge with its id, description text and daily points; all fields except id are text.
 */
package com.meldavel.androidtracker.models;

public class SparkPointItem {

    public long id;
    public String challenge;
    public String point_value_description;
    public String daily_points;

    public SparkPointItem()
    {
    }

    public SparkPointItem(long id, String challenge, String point_value_description, String daily_points) {
        this.id = id;
        this.challenge = challenge;
        this.point_value_description = point_value_description;
        this.daily_points = daily_points;
    }


     @Override
    public String toString() {
        String returnString = "";
        // id 4, "Walk", "1 pt" and "3" give "id: 4   Walk - 1 pt - 3", with three spaces after the
        // id.
        returnString = returnString + "id: " + id + "   " + challenge + " - " + point_value_description + " - " + daily_points;

        return returnString;
    }

}
