/*
 * Callback handing an implementer a Date to refresh its data for.
 */
package com.meldavel.androidtracker.listeners;

import java.util.Date;

public interface InterfaceUpdateFrag {
    void updateFragmentData(Date date);
}
