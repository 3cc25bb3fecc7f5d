/*
 * Getter and setter pair for one shared current Date value.
 */
package com.meldavel.androidtracker.listeners;

import java.util.Date;

public interface OnDateChangeListener {

    Date getCurrentDate();

    void setCurrentDate(Date date);
}
