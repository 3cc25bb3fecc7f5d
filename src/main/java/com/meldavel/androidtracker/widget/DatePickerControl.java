package com.meldavel.androidtracker.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.listeners.OnDateChangeListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date bar placed in a layout: a back button, the date the host screen shows and a forward
 * button. The host activity implements OnDateChangeListener; a step moves its date one day and
 * hands the new date to setCurrentDate, and the label is then read back from getCurrentDate.
 */
public class DatePickerControl extends LinearLayout {

    private final TextView tvDate;

    public DatePickerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button btnPrevDay = new Button(context);
        btnPrevDay.setText("<");
        btnPrevDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stepDays(-1);
            }
        });

        tvDate = new TextView(context);
        tvDate.setGravity(Gravity.CENTER);

        Button btnNextDay = new Button(context);
        btnNextDay.setText(">");
        btnNextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stepDays(1);
            }
        });

        addView(btnPrevDay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvDate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(btnNextDay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the host's current date again, for when the host changed it itself.
     */
    public void refreshAppDate() {
        tvDate.setText(new SimpleDateFormat("EEE, MMM d, yyyy").format(getHostDate()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The host sets its date in onCreate, after the layout was inflated.
        refreshAppDate();
    }

    private void stepDays(int days) {
        OnDateChangeListener host = getHost();
        if (host == null) return;

        Calendar cal = Calendar.getInstance();
        cal.setTime(getHostDate());
        cal.add(Calendar.DAY_OF_MONTH, days);
        host.setCurrentDate(cal.getTime());
        refreshAppDate();
    }

    /**
     * The host's date; today while the host has none yet.
     */
    private Date getHostDate() {
        OnDateChangeListener host = getHost();
        Date date = (host != null) ? host.getCurrentDate() : null;
        return (date != null) ? date : new Date();
    }

    private OnDateChangeListener getHost() {
        Context ctx = getContext();
        // Themed inflation wraps the activity, so the wrappers are unwound to reach it.
        while (!(ctx instanceof OnDateChangeListener) && ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return (ctx instanceof OnDateChangeListener) ? (OnDateChangeListener) ctx : null;
    }
}
