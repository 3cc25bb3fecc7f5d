/*
 * Lets the user choose community, meal-reminder and coaching-tip notifications and submits the
 * choices. onCreate sets up the switches, restores the coaching-tips flag from SharedPreferences
 * and, when Google Play services are available, starts RegistrationIntentService. A local
 * receiver, active only between onResume and onPause, dismisses any showing progress dialog on
 * REGISTRATION_COMPLETE. Confirming through the floating button or the action_next menu item
 * stores the coaching-tips flag, schedules the alarm and sends the community and meal settings,
 * with three fixed meal times, to the server. It then opens MainActivity and finishes.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.meldavel.androidtracker.extensions.AlarmManagerBroadcastReceiver;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.services.RegistrationIntentService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationOptionsActivity extends SpActivity {

    FloatingActionButton fab;

    SwitchCompat swMealReminders;
    SwitchCompat swCommunityNotifications;
    SwitchCompat swCoachingTips;

    /**
     * Registered only between onResume and onPause, for the REGISTRATION_COMPLETE local broadcast.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = NotificationOptionsActivity.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private ProgressDialog progressDialog1 = null;

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared here as well as in onPause, so the flag reads false once the activity is
        // destroyed.
        isViewAttached = false;

        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        activityName = "Notification Options";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_options_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Get More Support");

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(btnContinue_OnClickListener);

        swMealReminders = (SwitchCompat) findViewById(R.id.swMealReminders);
        // Meal and community switches always start checked. Only the coaching-tips switch is
        // restored from preferences, defaulting to true when nothing is stored.
        swMealReminders.setChecked(true);

        swCommunityNotifications = (SwitchCompat) findViewById(R.id.swCommunityNotifications);
        swCommunityNotifications.setChecked(true);

        swCoachingTips = (SwitchCompat) findViewById(R.id.swCoachingTips);
        swCoachingTips.setChecked(true);

        SharedPreferences sp = getSharedPreferences("NOTIFYCOAUCHTIPS", 0);
        boolean isActive = sp.getBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", true);
        swCoachingTips.setChecked(isActive);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (getActivity() != null && getActivity().isFinishing() == false) {

                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };

        // Registration starts only when checkPlayServices returns true. Otherwise the screen still
        // works, and the settings can still be sent.
        if (checkPlayServices()) {
            // Start IntentService to register this device for push notifications.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        menu.findItem(R.id.action_next).setIcon(R.drawable.ic_check_white_24dp);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.action_next) {
            // Routes the toolbar check item through the same listener as the floating button, so
            // both paths save identically.
            fab.callOnClick();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


    View.OnClickListener btnContinue_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences sp = getSharedPreferences("NOTIFYCOAUCHTIPS", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", swCoachingTips.isChecked());
            // commit writes synchronously, so the stored coaching-tips flag is in place before the
            // alarm is scheduled on the next line.
            editor.commit();

            AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
            alarm.SetScheduledAlarm(getApplicationContext());

            savePushNotifications();
        }
    };


    private void savePushNotifications() {

        // Meal reminder times are sent in Eastern time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        TimeZone etz = TimeZone.getTimeZone("America/New_York");
        simpleDateFormat.setTimeZone(etz);
        Calendar calendar = GregorianCalendar.getInstance();

        String strCommunityNotifications = "off";
        if (swCommunityNotifications.isChecked()) {
            strCommunityNotifications = "on";
        }

        String strMealNotifications = "off";
        if(swMealReminders.isChecked()){
            strMealNotifications = "on";
        }

        // Each time keeps today's date, sets the device-local hour and minute, then formats the
        // result in New York time. On a device set to UTC in January, 10:05 becomes "05:05"
        // (UTC-5), while a device already on New York time sends "10:05". Only hours and minutes
        // are sent.
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 5);
        String strBreakfastTime = simpleDateFormat.format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 30);
        String strLunchTime = simpleDateFormat.format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 45);
        String strDinnerTime = simpleDateFormat.format(calendar.getTime());

        // Need to send notification settings to server
        String StrWeb = "/iphone/iphone_handler2.asp?" +
                "app_type=f&a=92&rformat=json&" +
                "prefstoupdate=both&" +
                "setcommunity=" + strCommunityNotifications + "&" +
                "setmealall=" + strMealNotifications + "&" +
                "timebreakfast=" + strBreakfastTime + "&" +
                "timelunch=" + strLunchTime + "&" +
                "timedinner=" + strDinnerTime + "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        // Opens MainActivity and finishes once the request completes, regardless of what the
        // result string contains.
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                Intent intent = new Intent(NotificationOptionsActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };

        spNetworkTask.execute(StrWeb);
    }


    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is only
        // active while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        isViewAttached = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        isViewAttached = true;

        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(REGISTRATION_COMPLETE));
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable problem shows the Play
     * services error dialog with request code 9000, and any other failure is only logged. Both
     * failure paths return false, so no registration service is started.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device does not support google play service.");
            }
            return false;
        }
        return true;
    }

}
