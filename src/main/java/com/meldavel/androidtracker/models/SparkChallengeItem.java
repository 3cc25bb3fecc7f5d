/*
 * Holds an id, title, link URL and image URL; toString gives the title.
 */
package com.meldavel.androidtracker.models;

public class SparkChallengeItem {
    public long id;
    public String strTitle = "";
    public String strLinkURL = "";
    public String strImageURL = "";

    /**
     * The empty-string initializers are overwritten here, so null arguments stay null.
     */
    public SparkChallengeItem(long newid, String newstrTitle, String newstrLinkURL, String newstrImageURL) {
        id = newid;
        strTitle = newstrTitle;
        strLinkURL = newstrLinkURL;
        strImageURL = newstrImageURL;
    }

    public String toString() {
        return strTitle;
    }
}
