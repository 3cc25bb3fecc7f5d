/*
 * Callback delivering an uploaded photo's filename together with its Bitmap.
 */
package com.meldavel.androidtracker.listeners;

import android.graphics.Bitmap;

public interface OnPhotoUpload {
    void onPhotoUpload(String filename, Bitmap photo);
}
