/*
 * One profile gallery photo with caption, URL, image id, source type and id, a comment count and
 * comments; toString joins caption, URL and id into one labelled string.
 */
package com.meldavel.androidtracker.models;

import java.util.ArrayList;

public class ProfileGalleryItem {
    public String caption;
    public String photoUrl;
    public String imageId;
    public int commentCnt;
    public ArrayList<ProfilePhotoCommentItem> commentList;
    public int sourceType;
    public String sourceId;

    public ProfileGalleryItem() {

    }

    /**
     * commentList is not set here and stays null until assigned; commentCnt is stored apart from
     * it.
     */
    public ProfileGalleryItem(String newPhotoUrl, String newCaption, String newImageId, int newSourceType, String newSourceId, int newCommentCnt) {
        photoUrl = newPhotoUrl;
        caption = newCaption;
        imageId = newImageId;
        sourceType = newSourceType;
        sourceId = newSourceId;
        commentCnt = newCommentCnt;
    }

    public String toString() {
        return "caption: " + caption + " uri: " + photoUrl + " id: " + imageId;
    }
}
