/*
 * A notification entry with ids, title, message, page user name and date text.
 */
package com.meldavel.androidtracker.models;

public class NotifiItem {

    public int promptid;
    public long detailid;
    public String title;
    public String message;
    public String pageUserName;
    public String strDate;

    public NotifiItem()
    {
    }

    public NotifiItem(int promptid, long detailid, String title,String message, String pageUserName,  String strDate) {
        this.promptid = promptid;
        this.detailid = detailid;
        this.title = title;
        this.message = message;
        this.pageUserName = pageUserName;
        this.strDate = strDate;
    }


     @Override
    public String toString() {
        // Joins title and message with a dash: "Goal met" and "Great job" give "Goal met - Great
        // job"; a null part prints as the word null.
        String returnString = "";
        returnString = returnString + title + " - " + message;
        return returnString;
    }

}
