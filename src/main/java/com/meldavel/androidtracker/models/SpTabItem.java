/*
 * A tab's title and layout resource; tabFrag stays null until a caller assigns it.
 */
package com.meldavel.androidtracker.models;

public class SpTabItem {

    public int layoutRes;
    public String title;
    public androidx.fragment.app.Fragment tabFrag;

    public SpTabItem(String pTitle, int pLayoutRes) {
        this.title = pTitle;
        this.layoutRes = pLayoutRes;
    }
}
