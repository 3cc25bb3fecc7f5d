package com.meldavel.androidtracker.models;

/**
 * One row of the reminders screen: its id picks the screen it opens, and the description and
 * status lines are hidden when empty.
 */
public class ReminderItem {
    public int id;
    public String title;
    public String desc;
    public String status;

    public ReminderItem(int newid, String newtitle, String newdesc, String newstatus) {
        id = newid;
        title = newtitle;
        desc = newdesc;
        status = newstatus;
    }

    public String toString() {
        return title;
    }
}
