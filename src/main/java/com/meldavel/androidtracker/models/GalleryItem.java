package com.meldavel.androidtracker.models;

/**
 * One image offered by the gallery picker: a device image from MediaStore, or a photo from the
 * user's profile gallery on the server (bProfileImage true, img_uri is then its URL).
 */
public class GalleryItem {
    public String img_uri;
    public String id;
    public String displayName;
    public String bucketId;
    public String bucketName;
    public String sourceId;
    public String sourceType;
    public boolean bProfileImage;

    /**
     * Device image: the file path, MediaStore id, display name and bucket.
     */
    public GalleryItem(String newData, String newId, String newDisplayName, String newBucketId, String newBucketName) {
        img_uri = newData;
        id = newId;
        displayName = newDisplayName;
        bucketId = newBucketId;
        bucketName = newBucketName;
        bProfileImage = false;
    }

    /**
     * Profile gallery photo: its URL, image id and the source it was posted from.
     */
    public GalleryItem(String newPhotoUrl, String newImageId, String newDisplayName, String newSourceId, String newSourceType, boolean newProfileImage) {
        img_uri = newPhotoUrl;
        id = newImageId;
        displayName = newDisplayName;
        sourceId = newSourceId;
        sourceType = newSourceType;
        bProfileImage = newProfileImage;
    }

    public String toString() {
        return img_uri;
    }
}
