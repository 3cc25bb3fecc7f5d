/*
 * Handles the daily reminder alarm: each firing fetches a reminder text from the server, posts it
 * as a notification and plans the next firing. In the reminder case, onReceive calls goAsync so
 * the broadcast stays open until the network task's onPostExecute calls finish. SetScheduledAlarm
 * reads the reminder time and selected weekdays from shared preferences and sets a one-shot alarm,
 * or cancels the alarm when reminders are off or no day is selected. SetAlarm, SetOnetimeAlarm,
 * CancelAlarm and IsAlarmSet all build the same broadcast PendingIntent with request code 0, so
 * they act on one shared alarm.
 */
package com.meldavel.androidtracker.extensions;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmManagerBroadcastReceiver.class.getSimpleName();

    //*** Default and Final Alarm Values ****
    public static final int DEFAULT_ALARM_INTERVAL = 24; //Hours

    //*** Types Of Actions ****
    public static final String ALARM_ACTION = "AlarmAction";
    /**
     * Value stored under the ALARM_ACTION extra in every alarm intent built below.
     */
    public static final int ACTION_DAILY_REMINDER = 1;

    /**
     * Obtained from goAsync in onReceive and finished by the reminder task's onPostExecute; it is
     * kept in a field because that callback runs after onReceive returns.
     */
    BroadcastReceiver.PendingResult _asyncPendResult;
    /**
     * Kept for processResponse, which runs after onReceive returns and takes no context parameter.
     */
    private Context _context = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {

        _context = context;

        //Handle async call to go asynchronous and allows onReceive to return
        _asyncPendResult = goAsync();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running while onReceive starts the request and schedules the next alarm.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        //Extract Bundle From Intent
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // getInt returns 0 when the extra is missing, and 0 matches no case, so no request is
            // sent.
            int alarmAction = bundle.getInt(ALARM_ACTION);
            switch (alarmAction) {
                case ACTION_DAILY_REMINDER:

                    //Initialize vars
                    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    Date currentDate = new Date();
                    Date dteFirstLaunchDate;
                    String strFirstLaunchDate;

                    //Get SpApplication from context
                    SpApplication appContext = (SpApplication)context.getApplicationContext();

                    //Get applications shared preferences, currently used to obtain date application is first launched
                    SharedPreferences settings = context.getSharedPreferences("USERINFO", 0);
                    // Falls back to today when no first launch date has been saved; the catch
                    // below also falls back to today when the saved text does not parse as
                    // MM/dd/yyyy.
                    strFirstLaunchDate = settings.getString("USER_FIRSTLAUNCHDATE", sdf.format(currentDate));

                    //Get first launch date
                    try {
                        dteFirstLaunchDate = sdf.parse(strFirstLaunchDate);
                    } catch (Exception ex) {
                        dteFirstLaunchDate = currentDate;
                    }

                    //Initialize a connection to network to retrieve users reminder message
                    String requestURL ="/iphone/local_notification_data.asp?app_type=f&notif_type=1&dt=" + sdf.format(currentDate) + "&dtFirstLaunch=" + sdf.format(dteFirstLaunchDate) + "&" + SPNetworkAsyncTask.getStandardQS(appContext, context);
                    SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

                        @Override
                        protected void onPostExecute(String result) {

                            super.onPostExecute(result);

                            // Failures from the network task arrive as text containing "Error:"
                            // and are only logged; no notification is posted.
                            if (result.contains("Error:")) {
                                Log.e(TAG, result);
                            }
                            else {
                                processResponse(result);
                            }

                            // Reached on both branches, because processResponse catches its own
                            // exceptions, so the async broadcast always completes once a reply is
                            // handled.
                            _asyncPendResult.finish();
                        }
                    };
                    spNetworkTask.execute(requestURL);

                    break;
            }
        }

        // Released as soon as the request has started. The next alarm is then planned for every
        // broadcast, whatever its action, so the chain of one-shot alarms goes on.
        wl.release();

        //Schedule the next reminder
        SetScheduledAlarm(context);

	}

    /**
     *****************************************************************************
     * make sure we have valid JSON from server and then check if expected values are there
     * if everything ok send alert message to screen
     *****************************************************************************
     *
     * @param resp  JSON response to parse
     */
    private void processResponse(String resp) {

        try {
            JSONObject joResp;
            Object objResp = new JSONTokener(resp).nextValue();
            if (objResp instanceof JSONObject) {

                String alert_message;
                String app_screen;
                joResp = (JSONObject) objResp;

                //Check if error occurred
                if (joResp.has("bIsError") && joResp.getString("bIsError").equalsIgnoreCase("1")) {
                    // An error flag of "1" ends processing silently, without a notification.
                    return;
                }

                // Without alert_message nothing is posted. With it, app_screen must also be
                // present, or getString throws and the catch below reports the error.
                if (joResp.has("alert_message")) {

                    alert_message = joResp.getString("alert_message");
                    app_screen = joResp.getString("app_screen");

                    //Create intent with proper arguments to handle redirecting to appropriate screen
                    Intent notificationIntent = new Intent(_context, Splash.class);
                    // CLEAR_TOP removes activities above an existing Splash; the extras pass
                    // notifyType 1 and the server's app_screen to Splash.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("com.meldavel.androidtracker.Splash.notifyType", 1);
                    notificationIntent.putExtra("com.meldavel.androidtracker.Splash.appScreen", app_screen);

                    //Send message
                    SendNotification(_context, notificationIntent, "MeldaVel", alert_message);

                }

            }
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Reminder response error: " + ex.getMessage());
            FirebaseCrash.report(ex);
        }

    }

    /**
     * Starts a repeating alarm now, then one every given number of hours. The interval is computed
     * in int milliseconds: 24 hours gives 86,400,000, and more than 596 hours overflows int. RTC
     * alarms do not wake the device; they fire at its next wake-up.
     */
    public void SetAlarm(Context context, int hours) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ALARM_ACTION, ACTION_DAILY_REMINDER);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), (1000 * 60 * 60 * hours), pi);
    }

    /**
     * The intent has no extras, but PendingIntent matching ignores extras, so this finds the same
     * PendingIntent the set methods use. Flags of 0 create one if none exists. Cancelling the
     * PendingIntent as well as the alarm makes IsAlarmSet return false afterwards.
     */
    public void CancelAlarm(Context context) {

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        //Cancel the alarm and the pending intent
        if (sender != null) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }

    /**
     * Picks the first selected weekday whose reminder time is still ahead and sets a one-shot
     * alarm for it; the time defaults to 13:30 and every weekday defaults to selected. The loop
     * checks today and the next seven days. If only today's weekday is selected and its time has
     * passed, the eighth check finds the same weekday next week. Example: on a Wednesday at 14:00
     * with all days selected, Wednesday 13:30 is not after now, so Thursday 13:30 is chosen.
     */
    public void SetScheduledAlarm(Context context) {

        //Is alarm active
        boolean isActive;
        int intHour;
        int intMinute;

        SharedPreferences preferences = context.getSharedPreferences("NOTIFYCOAUCHTIPS", 0);
        isActive = preferences.getBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", false);
        if (isActive) {

            //Get current hour and minute time values for notification
            intHour = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_HOURS_KEY", 13);
            intMinute = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY", 30);

            Date today = new Date();

            GregorianCalendar calToday = new GregorianCalendar();
            calToday.setTime(new Date());
            int dayOfWeek = calToday.get(Calendar.DAY_OF_WEEK);

            //Set calendar to next day reminder intended to trigger
            GregorianCalendar calRunDay = new GregorianCalendar();
            // Only year, month, day, hour and minute are set; seconds and milliseconds keep the
            // values from the current time.
            calRunDay.set(calToday.get(Calendar.YEAR), calToday.get(Calendar.MONTH), calToday.get(Calendar.DATE), intHour, intMinute);

            List<String> listDays = new ArrayList<>();
            listDays.add("Sun");
            listDays.add("Mon");
            listDays.add("Tue");
            listDays.add("Wed");
            listDays.add("Thu");
            listDays.add("Fri");
            listDays.add("Sat");

            boolean isSelected;
            String strDay;

            //Check at most eight days ahead for a selected reminder day
            boolean flagFoundDay = false;
            for (int dIdx = 0; dIdx < 8; dIdx++) {

                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
                // listDays; the name builds keys such as NOTIFYCOAUCHTIPS_DAY_Mon.
                strDay = listDays.get(dayOfWeek - 1);
                isSelected = preferences.getBoolean(("NOTIFYCOAUCHTIPS_DAY_" + strDay), true);
                if (isSelected && (calRunDay.getTime().after(today))) {
                    flagFoundDay = true;
                    break;
                }

                //Increment day to see if calendar falls on a day for which there should be no notification
                calRunDay.add(Calendar.DATE, 1);
                // add rolls over month and year ends, and the weekday is read again from the moved
                // date.
                dayOfWeek = calRunDay.get(Calendar.DAY_OF_WEEK);
            }

            if (flagFoundDay) {
                SetOnetimeAlarm(context, calRunDay.getTimeInMillis());
            }
            else {
                // Any selected weekday would be found within the eight checks, so reaching here
                // means every day is turned off.
                CancelAlarm(context);
            }
        }
        else {
            CancelAlarm(context);
        }

    }

    /**
     * Fires once at the given wall-clock time in epoch milliseconds; onReceive then calls
     * SetScheduledAlarm, which sets the next alarm.
     */
    public void SetOnetimeAlarm(Context context, long when) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ALARM_ACTION, ACTION_DAILY_REMINDER);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        alarmManager.set(AlarmManager.RTC, when, pi);
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating, so this is true only while a PendingIntent
     * for this receiver with request code 0 exists and has not been cancelled.
     */
    public boolean IsAlarmSet(Context context) {

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);

        //Check if alarm is already set
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        return (pendingIntent != null);
    }

    /**
     * Records an analytics screen view first; a failure there is reported to crash logging and
     * does not stop the notification.
     */
    public void SendNotification(Context context, Intent intent, String title, String msg) {

        //Setup Default Tracker
        try {
            SpApplication appContext = (SpApplication)context.getApplicationContext();
            Tracker tracker = appContext.getDefaultTracker();
            tracker.setScreenName("Notification Sent");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "GA send event error: " + ex.getMessage());
            FirebaseCrash.report(ex);
        }

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(msg)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so a tap opens
        // Splash with the newest app_screen.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL already covers
        // sound, vibration and lights.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The id is fixed at 1, so each reminder replaces the previous one if that is still
        // showing.
        mNotificationManager.notify(1, notification);

    }

}
