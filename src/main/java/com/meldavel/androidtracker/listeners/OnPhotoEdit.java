/*
 * Callback for editing the photo at a position, given a hashtag string.
 */
package com.meldavel.androidtracker.listeners;

public interface OnPhotoEdit {
    void OnPhotoEdit(int pos, String sHashTag);
}
