/*
 * Callback delivering a display name, location and a Bitmap photo.
 */
package com.meldavel.androidtracker.listeners;

import android.graphics.Bitmap;

public interface OnProfileUpdate {
    void onProfileUpdate(String displayname, String location, Bitmap photo);
}
