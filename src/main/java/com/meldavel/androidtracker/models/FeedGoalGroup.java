/*
 * Named group of feed goals with an icon, an open/closed toggle, an optional hashtag and prompt,
 * and a list of goal items; toString returns the name.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class FeedGoalGroup {
    public String id;
    public String name;
    public String icon;
    public ArrayList<FeedGoalItem> goalItemList;
    public boolean bToggleOpen;
    public String prompt;
    public String hashtag;

    /**
     * Leaves goalItemList null, while the other constructors start it empty.
     */
    public FeedGoalGroup() {
        bToggleOpen = false;
    }

    /**
     * hashtag and prompt stay null with this constructor.
     */
    public FeedGoalGroup(String newid, String newname, String newicon)
    {
        id = newid;
        name = newname;
        icon = newicon;
        bToggleOpen = false;
        goalItemList = new ArrayList<FeedGoalItem>();
    }

    public FeedGoalGroup(String newid, String newname, String newicon, String newhashtag, String newprompt) {
        id = newid;
        name = newname;
        icon = newicon;
        hashtag = newhashtag;
        prompt = newprompt;
        bToggleOpen = false;
        goalItemList = new ArrayList<FeedGoalItem>();
    }

    public String toString()
    {
        return name;
    }
}
