/*
 * Callback reporting the position of a selected photo.
 */
package com.meldavel.androidtracker.listeners;

public interface OnPhotoSelected  {
    void onPhotoSelected(int position);
}
