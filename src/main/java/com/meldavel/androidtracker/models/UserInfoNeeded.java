/*
 * Five int values, one each for birthdate, country, zip, gender and username.
 */
package com.meldavel.androidtracker.models;

public class UserInfoNeeded {
    public int birthdate;
    public int country;
    public int zip;
    public int gender;
    public int username;

    public UserInfoNeeded() {

    }

    public UserInfoNeeded(int newbirthdate, int newcountry, int newzip, int newgender, int newusername) {
        birthdate = newbirthdate;
        country = newcountry;
        zip = newzip;
        gender = newgender;
        username = newusername;
    }

    /**
     * Joins the values with pipes in field order, so 1, 0, 1, 0, 1 becomes "1|0|1|0|1".
     */
    public String toString() {
        return birthdate + "|" + country + "|" + zip + "|" + gender + "|" + username;
    }
}
