/*
 * Callback reporting a glass count for a date given as String.
 */
package com.meldavel.androidtracker.listeners;

public interface OnWaterUpdate {
    void onWaterUpdate(String date, int glasses);
}
