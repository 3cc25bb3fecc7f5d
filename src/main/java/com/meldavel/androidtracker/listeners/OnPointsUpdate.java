/*
 * Callback passing updated SparkPointData on to its implementer, one object.
 */
package com.meldavel.androidtracker.listeners;

import com.meldavel.androidtracker.models.SparkPointData;

public interface OnPointsUpdate {
    void onPointsUpdated(SparkPointData points);
}
