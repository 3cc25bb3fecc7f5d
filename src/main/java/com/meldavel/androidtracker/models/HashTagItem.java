/*
 * Hashtag entry with a count and a link flag; itemList starts empty for every instance and holds
 * further HashTagItem entries.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class HashTagItem {
    public String tagName;
    public int count;
    public int isLink;
    public ArrayList<HashTagItem> itemList = new ArrayList<HashTagItem>();

    public HashTagItem()
    {
    }

    /**
     * The two-argument form sets isLink to 1, while the no-arg form leaves it 0.
     */
    public HashTagItem(String tagName, int count) {
        this.tagName = tagName;
        this.count = count;
        this.isLink = 1;
    }

    public HashTagItem(String tagName, int count, int isLink) {
        this.tagName = tagName;
        this.count = count;
        this.isLink = isLink;
    }

     @Override
    public String toString() {

        return tagName;
    }

}
