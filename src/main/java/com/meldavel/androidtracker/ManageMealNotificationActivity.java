/*
 * Lets the user turn breakfast, lunch and dinner reminders on or off and pick a time for each,
 * loading the current settings from the server and sending edits back. Each onResume starts a
 * request (a=93) whose reply goes through processResponse, which fills the shared hour and minute
 * fields, the time labels and the switches for notification IDs 304, 305 and 306. Time pickers
 * write to the same fields, and savePushNotifications reads them, converts each to New York
 * "HH:mm", sends a=92 and lets processSaveResponse close the screen on success. Hours and minutes
 * are kept in device-local time, and conversion to New York time happens in processResponse and
 * savePushNotifications.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManageMealNotificationActivity extends SpActivity {

    private static final String TAG = ManageMealNotificationActivity.class.getSimpleName();

    /**
     * Created in savePushNotifications and dismissed in the save callback or in onDestroy, so the
     * dialog does not outlive the window.
     */
    private ProgressDialog progressDialog1 = null;

    FloatingActionButton fabSave;

    SwitchCompat swBreakfastActive;
    SwitchCompat swLunchActive;
    SwitchCompat swDinnerActive;

    TextView tvBreakfastTimeSelected;
    TextView tvLunchTimeSelected;
    TextView tvDinnerTimeSelected;

    TextView tvBreakfastTimeLabel;
    TextView tvLunchTimeLabel;
    TextView tvDinnerTimeLabel;

    /**
     * Device-local defaults (hour 0–23, as Calendar.HOUR_OF_DAY and the pickers use it) shown
     * until a server reply overwrites them; the three pairs are read by savePushNotifications.
     */
    int intHourBreakfast=10;
    int intMinuteBreakfast=5;

    int intHourLunch=13;
    int intMinuteLunch=30;

    int intHourDinner=19;
    int intMinuteDinner=45;

    /**
     * One listener serves both the floating button and the menu's action_save item, so both take
     * the same save path.
     */
    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            savePushNotifications();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The network callbacks below check this flag before touching views or showing dialogs, so
        // a reply that arrives after destroy does nothing visible.
        this.isViewAttached = false;
        // Dismissing here avoids leaving a dialog attached to a destroyed window when the save
        // reply never arrives or arrives too late.
        if (this.progressDialog1 != null && this.progressDialog1.isShowing())
            this.progressDialog1.dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.activityName = "Manage Meal Notification";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_meal_notification);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Notification");

        this.fabSave = (FloatingActionButton)findViewById(R.id.fabSave);
        this.fabSave.setOnClickListener(btnSave_OnClickListener);

        tvBreakfastTimeSelected = (TextView)findViewById(R.id.tvBreakfastTimeSelected);
        tvBreakfastTimeLabel = (TextView)findViewById(R.id.tvBreakfastTimeLabel);
        // The label and time stay hidden until the switch is on; processResponse later calls
        // setChecked, which runs the listener below and reveals them when the server status is
        // true.
        tvBreakfastTimeLabel.setVisibility(View.GONE);
        tvBreakfastTimeSelected.setVisibility(View.GONE);

        swBreakfastActive = (SwitchCompat)findViewById(R.id.swBreakfastActive);
        swBreakfastActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked switch shows the breakfast label and time, and an unchecked one hides
                // them; the switch state itself is what savePushNotifications sends as on or off.
                if (isChecked) {
                    tvBreakfastTimeLabel.setVisibility(View.VISIBLE);
                    tvBreakfastTimeSelected.setVisibility(View.VISIBLE);
                } else {
                    tvBreakfastTimeLabel.setVisibility(View.GONE);
                    tvBreakfastTimeSelected.setVisibility(View.GONE);
                }
            }
        });

        // Starts with the default 10:05 until the server reply replaces it.
        tvBreakfastTimeSelected.setText(formatTimeSelected(intHourBreakfast,intMinuteBreakfast));
        tvBreakfastTimeSelected.setOnClickListener(new View.OnClickListener() {
            // The dialog is built once, when this listener object is created during onCreate, so
            // its constructor sees only the defaults; false selects 12-hour mode.
            TimePickerDialog tpdBreakfast = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {
                            // Writing to the shared fields is what makes the chosen time reach
                            // savePushNotifications and the next updateTime call.
                            intHourBreakfast = hourOfDay;
                            intMinuteBreakfast = minute;
                            tvBreakfastTimeSelected.setText(formatTimeSelected(intHourBreakfast,intMinuteBreakfast));
                        }
                    }, intHourBreakfast, intMinuteBreakfast, false);

            @Override
            public void onClick(View v){
                // updateTime is needed because the dialog was built with the defaults; it makes
                // the picker open at the latest values, including ones loaded from the server.
                tpdBreakfast.updateTime(intHourBreakfast,intMinuteBreakfast);
                tpdBreakfast.show();
            }
        });

        tvLunchTimeSelected = (TextView)findViewById(R.id.tvLunchTimeSelected);
        tvLunchTimeLabel = (TextView)findViewById(R.id.tvLunchTimeLabel);
        tvLunchTimeLabel.setVisibility(View.GONE);
        tvLunchTimeSelected.setVisibility(View.GONE);

        swLunchActive = (SwitchCompat)findViewById(R.id.swLunchActive);
        swLunchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvLunchTimeLabel.setVisibility(View.VISIBLE);
                    tvLunchTimeSelected.setVisibility(View.VISIBLE);
                } else {
                    tvLunchTimeLabel.setVisibility(View.GONE);
                    tvLunchTimeSelected.setVisibility(View.GONE);
                }
            }
        });

        // Same pattern as breakfast: the dialog is built once with the defaults, and updateTime on
        // each click opens it at the current lunch fields.
        tvLunchTimeSelected.setText(formatTimeSelected(intHourLunch,intMinuteLunch));
        tvLunchTimeSelected.setOnClickListener(new View.OnClickListener() {
            TimePickerDialog tpdLunch = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    // Stores the picked lunch time in the fields that savePushNotifications later
                    // converts and sends.
                    intHourLunch = hourOfDay;
                    intMinuteLunch = minute;
                    tvLunchTimeSelected.setText(formatTimeSelected(intHourLunch,intMinuteLunch));
                }
            }, intHourLunch, intMinuteLunch, false);

            @Override
            public void onClick(View v){
                tpdLunch.updateTime(intHourLunch,intMinuteLunch);
                tpdLunch.show();
            }
        });

        tvDinnerTimeSelected = (TextView)findViewById(R.id.tvDinnerTimeSelected);
        tvDinnerTimeLabel = (TextView)findViewById(R.id.tvDinnerTimeLabel);
        tvDinnerTimeLabel.setVisibility(View.GONE);
        tvDinnerTimeSelected.setVisibility(View.GONE);

        swDinnerActive = (SwitchCompat)findViewById(R.id.swDinnerActive);
        swDinnerActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvDinnerTimeLabel.setVisibility(View.VISIBLE);
                    tvDinnerTimeSelected.setVisibility(View.VISIBLE);
                } else {
                    tvDinnerTimeLabel.setVisibility(View.GONE);
                    tvDinnerTimeSelected.setVisibility(View.GONE);
                }
            }
        });
        // Same pattern as breakfast, using the dinner fields.
        tvDinnerTimeSelected.setText(formatTimeSelected(intHourDinner,intMinuteDinner));
        tvDinnerTimeSelected.setOnClickListener(new View.OnClickListener() {
            TimePickerDialog tpdDinner = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    // Stores the picked dinner time in the fields that savePushNotifications later
                    // converts and sends.
                    intHourDinner = hourOfDay;
                    intMinuteDinner = minute;
                    tvDinnerTimeSelected.setText(formatTimeSelected(intHourDinner,intMinuteDinner));
                }
            }, intHourDinner, intMinuteDinner, false);

            @Override
            public void onClick(View v){
                tpdDinner.updateTime(intHourDinner,intMinuteDinner);
                tpdDinner.show();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // The inflated menu also holds a delete item, which has no use on this screen.
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtnVal;
        switch (item.getItemId()) {
            case R.id.action_save:
                // Passing fabSave only fills the parameter; the listener ignores its View and
                // calls savePushNotifications.
                btnSave_OnClickListener.onClick(fabSave);
                rtnVal = true;
                break;
            default:
                rtnVal = super.onOptionsItemSelected(item);
                break;
        }
        return rtnVal;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs on every resume, so returning to the screen reloads the server settings
        // and overwrites any edits that were not saved.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=93&rformat=json&" + SPNetworkAsyncTask.getStandardQS(this.appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A reply containing "Error:" is shown as raw text in the dialog; anything else is
                // parsed.
                if (isViewAttached) {
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            processResponse(result);
                        } catch (JSONException e) {
                            // Parse failures are only logged, so the screen keeps its defaults or
                            // earlier values and the user sees no message.
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);

    }

    private void processResponse(String str) throws JSONException {

        // An empty reply is ignored without any alert.
        if (str.length() > 0) {

            JSONObject joResp = new JSONObject(str);
            // Only success == 1 fills the fields; a missing key or any other value falls to the
            // alert branch below.
            if (joResp.has("success") && joResp.getInt("success") == 1) {
                if (joResp.has("notifications")) {
                    JSONArray notificationList = joResp.getJSONArray("notifications");
                    // Rows with IDs other than 304, 305 and 306 are read but change nothing; if an
                    // ID repeats, the last row for it wins.
                    for (int idx = 0; idx < notificationList.length(); idx++) {
                        JSONObject row = notificationList.getJSONObject(idx);
                        int notifId = row.getInt("notifID");
                        row.getString("notifDescription");
                        // getBoolean throws JSONException when bStatus is missing or not a
                        // boolean, which aborts the remaining rows and reaches the log in
                        // onPostExecute.
                        Boolean notifStatus = row.getBoolean("bStatus");
                        String ntifSendtime = row.getString("sendtime");

                        //Breakfast
                        if (notifId==304){
                            // A bad sendtime is swallowed here, so the earlier breakfast time
                            // stays while the switch below is still set from bStatus.
                            try {
                                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
                                TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                format.setTimeZone(etz);
                                Calendar calendar = GregorianCalendar.getInstance();
                                // The "HH:mm" text is read as New York time on today's date, as it
                                // was saved, so the offset is today's. Calendar then reports it in
                                // the device zone. For example, "10:05" becomes 9:05 on a device
                                // one hour behind New York.
                                calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));
                                intHourBreakfast = calendar.get(Calendar.HOUR_OF_DAY);
                                intMinuteBreakfast = calendar.get(Calendar.MINUTE);
                                tvBreakfastTimeSelected.setText(formatTimeSelected(intHourBreakfast,intMinuteBreakfast));

                            }catch(Exception e){}
                            // setChecked runs the switch listener, which shows or hides the
                            // breakfast label and time; setting false on an already unchecked
                            // switch changes nothing because the views start hidden.
                            swBreakfastActive.setChecked(notifStatus);
                        }

                        //Lunch
                        if (notifId==305){
                            // Same conversion as breakfast: New York "HH:mm" on today's date read
                            // into device-local lunch hour and minute; a parse failure keeps the
                            // old lunch time.
                            try {
                                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
                                TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                format.setTimeZone(etz);
                                Calendar calendar = GregorianCalendar.getInstance();
                                calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));
                                intHourLunch = calendar.get(Calendar.HOUR_OF_DAY);
                                intMinuteLunch = calendar.get(Calendar.MINUTE);
                                tvLunchTimeSelected.setText(formatTimeSelected(intHourLunch,intMinuteLunch));

                            }catch(Exception e){}
                            // setChecked runs the switch listener, which shows or hides the lunch
                            // label and time.
                            swLunchActive.setChecked(notifStatus);

                        }

                        //Dinner
                        if (notifId==306){
                            // Same conversion as breakfast, applied to the dinner fields; a parse
                            // failure keeps the old dinner time.
                            try {
                                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
                                TimeZone etz = TimeZone.getTimeZone("America/New_York");
                                format.setTimeZone(etz);
                                Calendar calendar = GregorianCalendar.getInstance();
                                calendar.setTime(format.parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + ntifSendtime));
                                intHourDinner = calendar.get(Calendar.HOUR_OF_DAY);
                                intMinuteDinner = calendar.get(Calendar.MINUTE);
                                tvDinnerTimeSelected.setText(formatTimeSelected(intHourDinner,intMinuteDinner));

                            }catch(Exception e){}
                            // setChecked runs the switch listener, which shows or hides the dinner
                            // label and time.
                            swDinnerActive.setChecked(notifStatus);

                        }


                    }
                }

            } else {
                //show alert
                if (getActivity()!=null){
                    // The fallback is used when msg is absent or empty; a msg of "x" becomes
                    // "Error:  x", with two spaces.
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                        errMsg = "Error:  " + joResp.getString("msg");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()){
                        builder.show();
                    }
                }
            }
        }
    }

    private void savePushNotifications(){
        // The dialog is shown only when none is already visible, so repeated taps do not stack
        // dialogs, though each tap still sends its own request.
        if ((this.progressDialog1 == null || !this.progressDialog1.isShowing()) && !getActivity().isFinishing()) {
            this.progressDialog1 = ProgressDialog.show(getActivity(), "", "Syncing...", true, false);
        }

        // Locale.US keeps the digits ASCII in the query string whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat ("HH:mm", Locale.US);
        TimeZone etz = TimeZone.getTimeZone("America/New_York");
        format.setTimeZone(etz);
        // The calendar starts at the current instant, so the day used for the time zone offset is
        // today.
        Calendar calendar = GregorianCalendar.getInstance();

        // Each reminder is sent as "on" or "off" from the switch state, whether or not its time is
        // visible.
        String strBreakfastReminder = "off";
        if (swBreakfastActive.isChecked()) {
            strBreakfastReminder="on";
        }

        String strLunchReminder = "off";
        if (swLunchActive.isChecked()) {
            strLunchReminder="on";
        }

        String strDinnerReminder = "off";
        if (swDinnerActive.isChecked()) {
            strDinnerReminder="on";
        }

        // Local hour and minute are set on today's date and then formatted in New York time (read
        // back on today's date too). For example, 19:45 on a Los Angeles device is sent as "22:45".
        calendar.set(Calendar.HOUR_OF_DAY,intHourBreakfast);
        calendar.set(Calendar.MINUTE,intMinuteBreakfast);
        // The seconds and milliseconds left over from the current instant do not matter because
        // the pattern prints only hours and minutes.
        String strBreakfastTime = format.format(calendar.getTime());

        // The same calendar is reused; setting both fields again means no value carries over from
        // breakfast.
        calendar.set(Calendar.HOUR_OF_DAY,intHourLunch);
        calendar.set(Calendar.MINUTE,intMinuteLunch);
        String strLunchTime = format.format(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY,intHourDinner);
        calendar.set(Calendar.MINUTE,intMinuteDinner);
        String strDinnerTime = format.format(calendar.getTime());

        // a=92 is the save action; all three times are always sent, including those for reminders
        // that are switched off.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=92&rformat=json&"
                +"prefstoupdate=meal&setbreakfast=" + strBreakfastReminder + "&setlunch=" + strLunchReminder + "&setdinner=" + strDinnerReminder
                +"&timebreakfast=" + strBreakfastTime + "&timelunch=" + strLunchTime + "&timedinner=" + strDinnerTime + "&"
                + SPNetworkAsyncTask.getStandardQS(this.appContext, getActivity());


        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // When the activity is finishing or gone, nothing here runs, including the dismiss
                // below; onDestroy dismisses the dialog instead.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (isViewAttached) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        } else {
                            try {
                                processSaveResponse(result);
                            } catch (JSONException e) {
                                Log.e(TAG, "json parse exception : " + e.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                                builder.setPositiveButton("ok", null);
                                // No separate isFinishing check is needed here because the outer
                                // condition already requires the activity not to be finishing.
                                builder.show();
                            }
                        }
                    }
                    // Runs after either branch, so the progress dialog closes whether the save
                    // worked or failed.
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);

    }

    private void processSaveResponse(String str) throws JSONException {

        if (str.length() > 0) {

            // nextValue lets a reply that is valid JSON but not an object pass silently instead of
            // throwing; malformed text still throws JSONException and reaches the alert in
            // onPostExecute.
            Object objResp = new JSONTokener(str).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    // Success closes the screen; on failure it stays open with the user's choices,
                    // so the user can retry.
                    finish();
                } else {
                    //show alert
                    if (getActivity() != null) {
                        // The fallback is used when msg is absent or empty; a msg of "x" becomes
                        // "Error:  x", with two spaces.
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                            errMsg = "Error:  " + joResp.getString("msg");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                }
            }

        } else {
            // An empty save reply is treated as a failure, unlike processResponse, which ignores
            // an empty reply.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()){
                builder.show();
            }
        }
    }

    /**
     * Builds display text in the device zone and default locale, for example (19, 45) gives "7:45
     * PM" and (0, 5) gives "12:05 AM"; the calendar keeps today's date, and the seconds do not
     * show.
     */
    private String formatTimeSelected(int hourOfDay,int minute){
        SimpleDateFormat format = new SimpleDateFormat ("h:mm a");
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
        calendar.set(Calendar.MINUTE,minute);
        String strTimeFormatted = format.format(calendar.getTime());

        return strTimeFormatted;

    }

}
