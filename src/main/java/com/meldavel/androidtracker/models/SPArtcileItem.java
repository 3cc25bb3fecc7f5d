/*
 * Article link with a title, link URL and image URL; the sole constructor always overwrites the
 * empty-string initializers.
 */
package com.meldavel.androidtracker.models;

public class SPArtcileItem {

    public String strLinkURL = "";
    public String strImageURL = "";
    public String strTitle = "";

    public SPArtcileItem(String strTitle, String strLinkURL, String strImageURL){
        this.strTitle = strTitle;
        this.strLinkURL = strLinkURL;
        this.strImageURL = strImageURL;
    }
}
