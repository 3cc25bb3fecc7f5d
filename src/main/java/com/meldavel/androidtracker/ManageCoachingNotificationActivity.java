/*
 * Lets the user pick days of the week and a time of day for coaching tip notifications, plus an
 * on/off switch, and stores them in the "NOTIFYCOAUCHTIPS" shared preferences. onCreate wires
 * seven day toggle buttons, each tagged with a short day name that becomes part of its preference
 * key. It then loads the saved switch, time and day states into the views. Toggling a day or
 * picking a time refreshes the summary text views through updateDaysSelected and
 * updateTimeSelected. Saving, from the floating button or the menu check item, writes every value,
 * schedules the alarm through AlarmManagerBroadcastReceiver and closes the activity.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldavel.androidtracker.extensions.AlarmManagerBroadcastReceiver;
import com.meldavel.androidtracker.extensions.SpActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManageCoachingNotificationActivity extends SpActivity
{
    private static final String TAG = ManageCoachingNotificationActivity.class.getSimpleName();

    Button btnDaySun;
    Button btnDayMon;
    Button btnDayTue;
    Button btnDayWed;
    Button btnDayThu;
    Button btnDayFri;
    Button btnDaySat;

    FloatingActionButton fabSave;
    SwitchCompat swActive;

    TextView tvDaysSelected;
    TextView tvTimeSelected;

    private ProgressDialog progressDialog1 = null;
    /**
     * Holds the day buttons in Sunday-to-Saturday order, as added in onCreate. updateDaysSelected
     * relies on this order to list days in week order, and both the load and save loops use each
     * button's tag to build its key.
     */
    List<Button> listDayButtons = new ArrayList<Button>();

    /**
     * Selected time in 24-hour form. 13:30 is only the starting value: onCreate replaces it with
     * the saved time or the same default, and the time picker updates it.
     */
    int intHour = 13;
    int intMinute = 30;

    private View.OnClickListener btnDay_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Button btnC = (Button)v;
            // The activated state is the only selection flag for a day, so no separate list of
            // days is kept. It is read back when saving and when rebuilding the summary.
            btnC.setActivated( !btnC.isActivated() );
            updateDaysSelected();
        }
    };

    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            SharedPreferences preferences = getActivity().getSharedPreferences("NOTIFYCOAUCHTIPS", getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", swActive.isChecked() );
            editor.putInt("NOTIFYCOAUCHTIPS_TIME_HOURS_KEY", intHour);
            editor.putInt("NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY", intMinute);
            for(Button btnDay :  listDayButtons)
            {
                // The key is the prefix plus the button tag, for example
                // "NOTIFYCOAUCHTIPS_DAY_Mon". onCreate reads the same keys, so the tags and the
                // prefix must match in both places.
                editor.putBoolean("NOTIFYCOAUCHTIPS_DAY_"+btnDay.getTag(), btnDay.isActivated() );
            }
            // Once saved here, never show the opt-in prompt again
            editor.putBoolean("OPTIN_NEVERSHOW_PROMPT", true );
            // commit writes synchronously, so the new values are stored before the alarm is
            // scheduled on the next lines.
            editor.commit();

            AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
            alarm.SetScheduledAlarm(getActivity().getApplicationContext());

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        activityName = "Manage Coaching Notification";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_coaching_notification);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Notification");

        tvDaysSelected = (TextView)findViewById(R.id.tvDaysSelected);
        tvTimeSelected = (TextView)findViewById(R.id.tvTimeSelected);
        swActive = (SwitchCompat)findViewById(R.id.swActive);

        btnDaySun = (Button)findViewById(R.id.btnDaySun);
        btnDaySun.setTag("Sun");
        btnDaySun.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDaySun);

        btnDayMon = (Button)findViewById(R.id.btnDayMon);
        btnDayMon.setTag("Mon");
        btnDayMon.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDayMon);

        btnDayTue = (Button)findViewById(R.id.btnDayTue);
        btnDayTue.setTag("Tue");
        btnDayTue.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDayTue);

        btnDayWed = (Button)findViewById(R.id.btnDayWed);
        btnDayWed.setTag("Wed");
        btnDayWed.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDayWed);

        btnDayThu = (Button)findViewById(R.id.btnDayThu);
        btnDayThu.setTag("Thu");
        btnDayThu.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDayThu);

        btnDayFri = (Button)findViewById(R.id.btnDayFri);
        btnDayFri.setTag("Fri");
        btnDayFri.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDayFri);

        btnDaySat = (Button)findViewById(R.id.btnDaySat);
        btnDaySat.setTag("Sat");
        btnDaySat.setOnClickListener(btnDay_OnClickListener);
        listDayButtons.add(btnDaySat);


        fabSave = (FloatingActionButton)findViewById(R.id.fabSave);
        fabSave.setOnClickListener(btnSave_OnClickListener);

        // Load saved settings; inactive by default
        SharedPreferences preferences = getActivity().getSharedPreferences("NOTIFYCOAUCHTIPS", getActivity().MODE_PRIVATE);
        boolean isActive = preferences.getBoolean("NOTIFYCOAUCHTIPS_ACTIVE_KEY", false);
        swActive.setChecked(isActive);

        // These defaults match the field initialisers, so a first run shows 13:30, formatted as
        // 01:30 PM in an English locale.
        intHour = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_HOURS_KEY", 13);
        intMinute = preferences.getInt("NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY", 30);

        updateTimeSelected( intHour, intMinute );

        tvTimeSelected.setOnClickListener(new View.OnClickListener() {

            // The dialog is built once, when this listener is created, after the saved time has
            // been loaded, so it first opens at the saved time. Each pick updates the fields that
            // the save handler writes and the summary text.
            TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    intHour = hourOfDay;
                    intMinute = minute;
                    updateTimeSelected(hourOfDay, minute);

                }
            }, intHour, intMinute, false);
            @Override
            public void onClick(View v) {
                tpd.show();
            }
        });
        // Set the buttons; all days are on by default
        for(Button btnDay :  listDayButtons)
        {
            boolean isSelected = preferences.getBoolean("NOTIFYCOAUCHTIPS_DAY_"+btnDay.getTag(), true);
            btnDay.setActivated(isSelected);
        }

        // This call is needed once after loading because setActivated does not go through the
        // click listener that normally refreshes the summary.
        updateDaysSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // Hide the delete button, delete is not supported here
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.action_save:
            {
                // The menu check item reuses the floating button's save handler, passing the
                // button as the view; the handler does not use the view.
                btnSave_OnClickListener.onClick(fabSave);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void updateDaysSelected()
    {
        String delim = "";
        String dayList = "";
        // Walks from Saturday back to Sunday, prepending each active day, so the separator before
        // the last listed day is " and " and earlier separators are ", ". Example with Mon, Wed
        // and Fri active: Fri gives "Fri", Wed gives "Wed and Fri", and Mon gives "Mon, Wed and
        // Fri". With no day active, the text is empty.
        for(int bIdx = listDayButtons.size()-1; bIdx >= 0; bIdx--)
        {
            Button btnL = listDayButtons.get(bIdx);
            if( btnL.isActivated() )
            {
                dayList = btnL.getTag() + delim + dayList;
                if( delim == "")
                {
                    delim = " and ";
                }
                else
                {
                    delim = ", ";

                }
            }
        }
        tvDaysSelected.setText( dayList );
    }

    private void updateTimeSelected(int hourOfDay, int minute)
    {
        // Only the hour and minute of the current date are changed, then shown in 12-hour form
        // with an AM/PM marker; for example, 13 and 30 give 01:30 PM.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        tvTimeSelected.setText(timeFormat.format(calendar.getTime()));
    }
}
