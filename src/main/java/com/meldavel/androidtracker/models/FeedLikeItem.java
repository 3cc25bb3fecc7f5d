/*
 * One like on a feed item: the like id, the user's number, name and profile image URL, and whether
 * that user is a friend; toString gives the username.
 */
package com.meldavel.androidtracker.models;

public class FeedLikeItem {
    public long likeid;
    public long usernumber;
    public String username;
    public String profileImgURL;
    public boolean isUserFriend = false;

    public FeedLikeItem() {

    }

    public FeedLikeItem(long newlikeid, long newusernumber, String newusername, String newprofileImgURL, boolean isNewUserFriend) {
        likeid = newlikeid;
        usernumber = newusernumber;
        username = newusername;
        profileImgURL = newprofileImgURL;
        isUserFriend = isNewUserFriend;
    }

    public String toString() {
        return username;
    }
}
