/*
 * Shows the user's notification categories as a list, each with an on/off status and a short
 * summary of when it fires. Each time the screen resumes it registers a local broadcast receiver
 * and sends one network request. The reply goes through processResponse, which rebuilds the shared
 * status and description fields for the meal, community and premium rows, reads the coaching-tip
 * schedule from shared preferences, and rebinds the list. A tap on a row opens another screen
 * through MenuControl, chosen by the item's id. If the server reports no stored push token,
 * RegistrationIntentService is started after a Play Services check, and the receiver dismisses
 * progressDialog1 when a registration-complete broadcast arrives.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.meldavel.androidtracker.adapters.ReminderListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.ReminderItem;
import com.meldavel.androidtracker.services.RegistrationIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManageNotificationsActivity extends SpActivity
{
    ListView lvReminders;
    SharedPreferences preferences;
    private ProgressDialog progressDialog1 = null;
    /**
     * Backing list for the adapter, rebuilt on every response; the click listener indexes it by
     * list position, so its order must match the rows shown.
     */
    ArrayList<ReminderItem> reminderAdapterList = new ArrayList<ReminderItem>();
    /**
     * Day abbreviations in Sunday-to-Saturday order, used as suffixes of the per-day coaching-tip
     * preference keys; the week-order summary depends on this order.
     */
    List<String> listDays = new ArrayList<String>();
    /**
     * Summary and status fields for each server-driven row; processResponse resets them to empty
     * and "Off" before reading each reply.
     */
    String strRemindMealDesc = "";
    String strNotifyCommDesc = "";
    String strNotifyCoachDesc = "";
    String strRemindMealStatus = "Off";
    String strNotifyCommStatus = "Off";
    String strNotifyCoachStatus = "Off";
    /**
     * Taken from the server's bUserKeyFlag; processResponse does not reset it, so a reply without
     * that key keeps the previous value, and false triggers token registration.
     */
    boolean isUserGSMTokenSet = false;

    private static final String TAG = ManageNotificationsActivity.class.getSimpleName();
    /**
     * Request code handed to the Play Services error dialog when the problem can be resolved by
     * the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Action the receiver is registered for in onResume.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a network reply arriving after destruction is dropped in onPostExecute.
        isViewAttached = false;
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        this.activityName = "Manage Notifications";
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_manage_notifications );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Notifications");

        lvReminders = (ListView) findViewById(R.id.lvReminders);
        lvReminders.setOnItemClickListener(lvReminders_OnItemClickListener);

        // Cleared before filling so the list holds exactly seven entries in week order.
        listDays.clear();
        listDays.add("Sun");
        listDays.add("Mon");
        listDays.add("Tue");
        listDays.add("Wed");
        listDays.add("Thu");
        listDays.add("Fri");
        listDays.add("Sat");

        // Dismisses the progress dialog only while the activity is alive and the dialog is
        // showing, so a late broadcast does not touch a finished window.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null && !getActivity().isFinishing() && progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
    }    // on create


    @Override
    public void onPause() {
        // Unregistered here to pair with the registration in onResume, so the receiver is only
        // live while the screen is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        isViewAttached = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isViewAttached = true;
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(REGISTRATION_COMPLETE));

        // Request path plus the standard query string built by SPNetworkAsyncTask; a fresh request
        // is sent on every resume, so the list is refreshed after returning from any settings
        // screen.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=93&rformat=json&"
                + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute( String result )
            {
                super.onPostExecute(result);
                // The screen was paused or destroyed before the reply came back, so the result is
                // discarded.
                if (!isViewAttached || getActivity() == null) {
                    return;
                }

                // Any reply containing "Error:" is shown raw in a dialog instead of being parsed.
                if ( result.contains( "Error:" ) )
                {
                    AlertDialog.Builder ad = new AlertDialog.Builder(ManageNotificationsActivity.this.getActivity());
                    ad.setTitle( "Oops" );
                    ad.setMessage(result);
                    ad.setPositiveButton( "ok", null );
                    if ( !getActivity().isFinishing() )
                    {    // don't show the dialog if we're being destroyed
                        ad.show();
                    }
                }
                else
                {
                        try
                        {
                            processResponse(result);
                        }
                        catch ( JSONException e )
                        {
                            // A parse failure aborts processResponse before the adapter is set, so
                            // the list keeps whatever it showed before.
                            Log.e(TAG, "json parse exception : " + e.toString() );
                        }

                }
            } //  onPostExecute
        };
        spNetworkTask.execute( requestURL );
    }


    /**
     * Resets the server-driven fields, applies a JSON reply to them, then builds every row and
     * binds a new adapter. An empty string skips parsing, so all server-driven rows show "Off".
     * The preference-based coaching row is built whatever the reply held.
     */
    private void processResponse( String str ) throws JSONException
    {
        strRemindMealDesc = "";
        strNotifyCommDesc = "";
        strNotifyCoachDesc = "";

        strRemindMealStatus = "Off";
        strNotifyCommStatus = "Off";
        strNotifyCoachStatus = "Off";

        JSONObject joResp;

        if (str.length() > 0) {
            Object objResp = new JSONTokener(str).nextValue();
            // Only a top-level object is parsed; any other JSON value, such as an array, falls to
            // the generic error dialog.
            if ((objResp instanceof JSONObject)) {
                joResp = (JSONObject) objResp;

                // The reply counts as successful only when success is present and equals 1.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("bUserKeyFlag")) {
                        isUserGSMTokenSet = joResp.getBoolean("bUserKeyFlag");
                    }

                    if (joResp.has("notifications")) {
                        JSONArray notificationList = joResp.getJSONArray("notifications");
                        String delimMeal = "";
                        // Each row must carry notifID, notifDescription, bStatus and sendtime; a
                        // missing key throws JSONException and aborts the whole rebuild.
                        for (int idx = 0; idx < notificationList.length(); ++idx) {
                            JSONObject row = notificationList.getJSONObject(idx);
                            int notifId = row.getInt("notifID");
                            row.getString("notifDescription");
                            Boolean notifStatus = row.getBoolean("bStatus");
                            String ntifSendtime = row.getString("sendtime");

                            // Any enabled id from 300 to 303 switches the single community row on.
                            if ((notifId == 300 || notifId == 301 || notifId == 302 || notifId == 303) && notifStatus) {
                                strNotifyCommStatus = "On";
                            }
                            if (notifId == 304 && notifStatus) {
                                // The summary is empty only before the first enabled meal is
                                // appended, so the first enabled breakfast, lunch or dinner turns
                                // the meal row on.
                                if (strRemindMealDesc.equalsIgnoreCase("") || strRemindMealDesc.equalsIgnoreCase("Off")) {
                                    strRemindMealStatus = "On";
                                }

                                // Default 10:05 is shown if sendtime cannot be parsed, since the
                                // exception is swallowed below.
                                int intHour = 10;
                                int intMinute = 5;

                                // sendtime is read as New York time on today's date (as the meal
                                // screen saved it), and the default-zone Calendar then gives the
                                // device's local hour and minute. Example: "08:00" on a device
                                // three hours behind New York gives 5:00.
                                try {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                    format.setTimeZone(etz);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));

                                    intHour = calendar.get(Calendar.HOUR_OF_DAY);
                                    intMinute = calendar.get(Calendar.MINUTE);

                                } catch (Exception ex) {
                                }

                                // Each enabled meal is appended with a comma after the first.
                                // Example: enabled 304 at "08:00" and 306 at "18:00", on a device
                                // in New York time and an English locale, give "Breakfast 8:00 AM,
                                // Dinner 6:00 PM".
                                strRemindMealDesc += delimMeal + "Breakfast " + formatTime(intHour, intMinute);
                                delimMeal = ", ";
                            }

                            if (notifId == 305 && notifStatus) {
                                if (strRemindMealDesc.equalsIgnoreCase("") || strRemindMealDesc.equalsIgnoreCase("Off")) {
                                    strRemindMealStatus = "On";
                                }

                                // Lunch uses a default of 13:30 and goes through the same New
                                // York-to-local conversion as breakfast.
                                int intHour = 13;
                                int intMinute = 30;

                                try {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                    format.setTimeZone(etz);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));

                                    intHour = calendar.get(Calendar.HOUR_OF_DAY);
                                    intMinute = calendar.get(Calendar.MINUTE);

                                } catch (Exception ex) {
                                }

                                strRemindMealDesc += delimMeal + "Lunch " + formatTime(intHour, intMinute);
                                delimMeal = ", ";
                            }

                            if (notifId == 306 && notifStatus) {
                                if (strRemindMealDesc.equalsIgnoreCase("") || strRemindMealDesc.equalsIgnoreCase("Off")) {
                                    strRemindMealStatus = "On";
                                }

                                // Dinner uses a default of 19:45 and the same conversion.
                                int intHour = 19;
                                int intMinute = 45;

                                try {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                    format.setTimeZone(etz);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));

                                    intHour = calendar.get(Calendar.HOUR_OF_DAY);
                                    intMinute = calendar.get(Calendar.MINUTE);

                                } catch (Exception ex) {
                                }

                                strRemindMealDesc += delimMeal + "Dinner " + formatTime(intHour, intMinute);
                                delimMeal = ", ";
                            }

                            // Id 309 drives the premium row, which is added to the list only for
                            // premium users.
                            if (notifId == 309 && notifStatus) {
                                strNotifyCoachStatus = "On";
                            }
                        }
                    }

                    // The server holds no push token for this user, so registration is started.
                    if (!isUserGSMTokenSet) {
                        saveNotificationToken();
                    }
                } else if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle("Oops");
                    ad.setMessage(errMsg);
                    ad.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {    // don't show the dialog if we're being destroyed
                        ad.show();
                    }
                }
            } else {
                // The top-level value was not an object, so only the generic message can be shown.
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setTitle("Oops");
                ad.setMessage("An error occurred. Please make sure you are connected and try again.");
                ad.setPositiveButton("ok", null);
                if (!getActivity().isFinishing()) {    // don't show the dialog if we're being destroyed
                    ad.show();
                }
            }
        }

        String strRemindStatus = "";
        String strRemindDesc = "";

        // The coaching-tip row comes only from local preferences, never from the server reply.
        preferences = getActivity().getSharedPreferences("NOTIFYCOAUCHTIPS", Context.MODE_PRIVATE);
        if(preferences.getBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", false))
        {
            int cntDays = 0;
            String delim = "";
            String dayList = "";
            // Walks the days backwards and prepends each enabled one, so the text reads in week
            // order with " and " before the last day. Example: Mon, Wed and Fri enabled gives
            // "Fri", then "Wed and Fri", then "Mon, Wed and Fri". A day with no stored key counts
            // as enabled.
            for (int bIdx=listDays.size() - 1; bIdx >= 0;bIdx--) {
                String strDay = listDays.get(bIdx);
                if(preferences.getBoolean("NOTIFYCOAUCHTIPS_DAY_" + strDay, true))
                {
                    dayList = strDay + delim + dayList;
                    // The delimiter is empty only until the first day (the last one in week order)
                    // has been placed.
                    if (delim == "") {
                        delim = " and ";
                    } else {
                        delim = ", ";
                    }
                    cntDays++;
                }
            }

            if (cntDays > 0) {
                strRemindDesc = "";
                strRemindStatus = "On";
                // All seven days enabled collapse to "Everyday". With the default time this gives
                // "Everyday at 1:30 PM".
                if(cntDays == 7) {
                    strRemindDesc += "Everyday";
                } else {
                    strRemindDesc += dayList;
                }
                int intHour = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_HOURS_KEY", 13);
                int intMinute = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY", 30);
                strRemindDesc += " at "  + formatTime(intHour, intMinute);
            } else {
                strRemindStatus = "Off";
            }
        } else {
            strRemindStatus = "Off";
        }
        // Rows are built in the order coaching, meal, community, premium (premium users only),
        // then view. Navigation keys on the item id, not the position, so the optional premium row
        // does not shift the other targets.
        reminderAdapterList.clear();
        ReminderItem ri = new ReminderItem(1, "Daily Coaching Tips", strRemindDesc, strRemindStatus);
        reminderAdapterList.add(ri);

        ReminderItem riMeal = new ReminderItem(2, "Meal Reminders", strRemindMealDesc, strRemindMealStatus);
        reminderAdapterList.add(riMeal);

        ReminderItem riCommunity = new ReminderItem(3, "Community Notifications", strNotifyCommDesc, strNotifyCommStatus);
        reminderAdapterList.add(riCommunity);

        if(appContext.isPremiumUser) {
            ReminderItem riCoach = new ReminderItem(5, "Premium Program Notifications", strNotifyCoachDesc, strNotifyCoachStatus);
            reminderAdapterList.add(riCoach);
        }

        // The view row has no status or summary and only links to the notification list.
        ReminderItem riViewNotifi = new ReminderItem(4, "View Your Notifications", "", "");
        reminderAdapterList.add(riViewNotifi);

        lvReminders.clearChoices();
        // A new adapter is bound on every response and receives the coaching-tip preferences.
        lvReminders.setAdapter(new ReminderListAdapter(getActivity(), R.layout.listview_reminder_item, reminderAdapterList, preferences));
    }

    /**
     * Maps the tapped row's id to a screen number passed through unchanged to MenuControl; an id
     * not listed does nothing.
     */
    private AdapterView.OnItemClickListener lvReminders_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            MenuControl mc = new MenuControl( getActivity(), null );
            ReminderItem item = reminderAdapterList.get(i);
            if(item.id == 1) {
                mc.gotoSreen(36, null, null);
            } else if(item.id == 2) {
                mc.gotoSreen(37, null, null);
            } else if(item.id == 3) {
                mc.gotoSreen(38, null, null);
            } else if(item.id == 4) {
                mc.gotoSreen(40, null, null);
            } else if(item.id == 5) {
                mc.gotoSreen(39, null, null);
            }
        }
    };

    /**
     * Puts the given hour and minute on the current date and formats them as a 12-hour clock with
     * the default locale. Example: 13 and 30 give "1:30 PM", and 0 and 5 give "12:05 AM".
     */
    private String formatTime(int hourOfDay, int minute) {
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        String str = format.format(calendar.getTime());
        return str;
    }

    /**
     * Registration is started only when Play Services is usable; otherwise checkPlayServices has
     * already shown a dialog or logged the cause.
     */
    private void saveNotificationToken() {
        if (checkPlayServices()) {
            Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
            getActivity().startService(intent);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable problem shows the Play
     * Services error dialog, any other problem is only logged, and both cases return false so no
     * service is started.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(getActivity(), resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device does not support google play service.");
            }
            return false;
        }
        return true;
    }
}    // ManageNotificationsActivity
