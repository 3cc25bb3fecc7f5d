/*
 * Callback reporting the position to switch photos to.
 */
package com.meldavel.androidtracker.listeners;

public interface OnPhotoSwitch  {
    void onPhotoSwitch(int position);
}
