/*
 * Callback delivering a status message text together with a Bitmap photo.
 */
package com.meldavel.androidtracker.listeners;

import android.graphics.Bitmap;

public interface OnStatusUpdate {
    void onStatusUpdate(String message, Bitmap photo);
}
