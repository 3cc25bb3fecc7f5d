/*
 * A forum thread post or reply row, also used for feed posts that carry photo, goal and like data.
 * viewType selects between the two row constants. The constructors differ in which optional fields
 * they fill: each one that takes arguments creates a fresh replyList, and only the
 * sixteen-argument form sets the feed fields.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class MobileChatItem {
    public long threadid;
    public String threadentry;
    public String profileImgURL;
    public String username;
    public String threaddate;
    public int replies;
    public int forumid;
    public int viewType;
    /**
     * Null after the no-arg constructor; the other constructors start it as an empty list.
     */
    public ArrayList<MobileChatReplyItem> replyList;

    public String editdate;
    public long usernumber;

    public long feedpostid;
    public String feedPhotoUrl, goaltext, feedGoalIcon, feedPostType, goalImgUrl;
    public int likes;
    public boolean isUserFriend, isPostLiked;

    /**
     * Values stored in viewType to tell a main thread post from a reply row.
     */
    public static final int VIEW_TYPE_MAINTHREAD = 1;
    public static final int VIEW_TYPE_REPLY = 2;

    public MobileChatItem()
    {
    }

    /**
     * Defaults to a main-thread row with an empty edit date and user number 0.
     */
    public MobileChatItem(long threadid, String threadentry, String profileImgURL, String username, String threaddate, int replies, int forumid) {
        this.threadid = threadid;
        this.threadentry = threadentry;
        this.profileImgURL = profileImgURL;
        this.username = username;
        this.threaddate = threaddate;
        this.replies = replies;
        this.forumid = forumid;

        this.replyList = new ArrayList<MobileChatReplyItem>();
        this.viewType = VIEW_TYPE_MAINTHREAD;

        this.editdate = "";
        this.usernumber = 0;
    }

    /**
     * Same as the form above, but with the row type supplied, for example VIEW_TYPE_REPLY.
     */
    public MobileChatItem(long threadid, String threadentry, String profileImgURL, String username, String threaddate, int replies, int forumid, int viewType) {
        this.threadid = threadid;
        this.threadentry = threadentry;
        this.profileImgURL = profileImgURL;
        this.username = username;
        this.threaddate = threaddate;
        this.replies = replies;
        this.forumid = forumid;

        this.replyList = new ArrayList<MobileChatReplyItem>();
        this.viewType = viewType;

        this.editdate = "";
        this.usernumber = 0;
    }

    /**
     * Full form that the feed constructor delegates to; the edit date is taken from editddate.
     */
    public MobileChatItem(long threadid, String threadentry, String profileImgURL, String username, String threaddate, int replies, int forumid, int viewType, String editddate, long usernumber) {
        this.threadid = threadid;
        this.threadentry = threadentry;
        this.profileImgURL = profileImgURL;
        this.username = username;
        this.threaddate = threaddate;
        this.replies = replies;
        this.forumid = forumid;

        this.replyList = new ArrayList<MobileChatReplyItem>();
        this.viewType = viewType;

        this.editdate = editddate;
        this.usernumber = usernumber;
    }

    public MobileChatItem(long threadid, String threadentry, String profileImgURL, String username, String threaddate, int replies, long usernumber, long feedpostid, String feedPhotoUrl, String goaltext, String feedGoalIcon, int likes, boolean isUserFriend, boolean isPostLiked, String feedPostType, String goalImgUrl) {
        // Feed posts have no forum, so forumid is 0, the row is a main-thread row and the edit
        // date is empty before the feed fields are set.
        this(threadid, threadentry, profileImgURL, username, threaddate, replies, 0, VIEW_TYPE_MAINTHREAD, "", usernumber);
        this.feedpostid = feedpostid;
        this.feedPhotoUrl = feedPhotoUrl;
        this.goaltext = goaltext;
        this.feedGoalIcon = feedGoalIcon;
        this.likes = likes;
        this.isUserFriend = isUserFriend;
        this.isPostLiked = isPostLiked;
        this.feedPostType = feedPostType;
        this.goalImgUrl = goalImgUrl;
    }

     @Override
    public String toString() {

        return threadentry;
    }


}
