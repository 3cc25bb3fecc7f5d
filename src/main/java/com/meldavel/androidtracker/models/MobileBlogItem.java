/*
 * Blog-post summary row with author and image URLs and a comment count; toString returns the title
 * for display.
 */
package com.meldavel.androidtracker.models;

public class MobileBlogItem {
    public long blogid;
    public String blogtitle;
    public String blogsummary;
    public String profileImgURL;
    public String username;
    public String blogdate;
    public String blogImgUrl;
    public int comments;

    /**
     * Leaves every string null and blogid and comments at 0, so toString returns null until
     * blogtitle is set.
     */
    public MobileBlogItem()
    {
    }

    public MobileBlogItem(long blogid, String blogtitle, String blogsummary, String profileImgURL, String username, String blogdate, String blogImgUrl, int comments) {
        this.blogid = blogid;
        this.blogtitle = blogtitle;
        this.blogsummary = blogsummary;
        this.profileImgURL = profileImgURL;
        this.username = username;
        this.blogdate = blogdate;
        this.blogImgUrl = blogImgUrl;
        this.comments = comments;
    }


     @Override
    public String toString() {

        return blogtitle;
    }


}
