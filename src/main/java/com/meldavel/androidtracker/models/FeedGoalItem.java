/*
 * Holds one feed goal with its ids, name, icon, hashtag, prompt and a save request URL; toString
 * gives the name.
 */
package com.meldavel.androidtracker.models;

public class FeedGoalItem {
    public String id;
    public String pid;
    public String name;
    public String icon;
    public String hashtag;
    public String prompt;
    public String saveReqUrl;

    public FeedGoalItem() {

    }

    public FeedGoalItem(String newid, String newpid, String newname, String newicon, String newhashtag, String newprompt) {
        id = newid;
        pid = newpid;
        name = newname;
        icon = newicon;
        hashtag = newhashtag;
        prompt = newprompt;
        // saveReqUrl is not a constructor argument and starts null.
        saveReqUrl = null;
    }

    public String toString() {
        return name;
    }
}
