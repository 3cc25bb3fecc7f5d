/*
 * One comment on a profile photo: its id and text, the author's name, number and profile image
 * URL, and a date kept as the string given; toString returns the text.
 */
package com.meldavel.androidtracker.models;

public class ProfilePhotoCommentItem {
    public long commentId;
    public String commentText;
    public String username;
    public String commentDate;
    public long usernumber;
    public String profileImgURL;

    public ProfilePhotoCommentItem() {

    }

    public ProfilePhotoCommentItem(long newCommentId, String newCommentText, String newUsername, String newCommentDate, long newUsernumber, String newProfileImgURL) {
        commentId = newCommentId;
        commentText = newCommentText;
        username = newUsername;
        commentDate = newCommentDate;
        usernumber = newUsernumber;
        profileImgURL = newProfileImgURL;
    }

    public String toString() {
        return commentText;
    }
}
