/*
 * One reply in a chat thread; toString returns the reply text.
 */
package com.meldavel.androidtracker.models;

public class MobileChatReplyItem {
    public long replyid;
    public String replyentry;
    public String username;
    public String replydate;

    /**
     * Only the longer constructors fill these; the no-arg one leaves them null or 0.
     */
    public String editdate;
    public long usernumber;
    public int forumid;
    public String profileImgURL;

    public MobileChatReplyItem()
    {
    }

    /**
     * Short form: empty edit date, user number 0 and forum 0, while profileImgURL stays null.
     */
    public MobileChatReplyItem(long replyid, String replyentry, String username, String replydate) {
        this.replyid = replyid;
        this.replyentry = replyentry;
        this.username = username;
        this.replydate = replydate;

        this.editdate = "";
        this.usernumber = 0;
        this.forumid = 0;
    }

    public MobileChatReplyItem(long replyid, String replyentry, String username, String replydate, String editddate, long usernumber, int forumid) {
        this.replyid = replyid;
        this.replyentry = replyentry;
        this.username = username;
        this.replydate = replydate;

        this.editdate = editddate;
        this.usernumber = usernumber;
        this.forumid = forumid;
    }

    /**
     * Delegates to the seven-argument form, then adds the profile image URL; it is the only
     * constructor that sets it.
     */
    public MobileChatReplyItem(long replyid, String replyentry, String username, String replydate, String editddate, long usernumber, int forumid, String profileImgURL) {
        this(replyid, replyentry, username, replydate, editddate, usernumber, forumid);
        this.profileImgURL = profileImgURL;
    }

 @Override
    public String toString() {

        return replyentry;
    }


}
