/*
 * Callback delivering a blog subject, entry text and a Bitmap photo.
 */
package com.meldavel.androidtracker.listeners;

import android.graphics.Bitmap;

public interface OnBlogUpdate {
    void onBlogUpdate(String subject, String blogentry, Bitmap photo);
}
