package com.meldavel.androidtracker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldavel.androidtracker.extensions.AlarmManagerBroadcastReceiver;

/**
 * alarms do not get preserved on reboot, so need to listen for system power on
 * then reschedule the alarms
 *
 */
public class SPBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no context, no alarm is rescheduled.
        if (context == null) return;
        // Only the context is passed on; the boot intent itself is not read.
        AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
        alarm.SetScheduledAlarm(context);
    }
}
