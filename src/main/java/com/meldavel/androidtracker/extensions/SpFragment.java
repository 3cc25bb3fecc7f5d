package com.meldavel.androidtracker.extensions;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meldavel.androidtracker.utils.SpAdManager;

import java.util.Date;

/**
 * Base of the app's fragments, the fragment side of SpActivity: it holds the application state,
 * the tracker and the hosting activity, reports fragmentName as a screen view on resume, and keeps
 * isViewAttached false while paused so late network replies leave the views alone.
 */
public class SpFragment extends Fragment {
    public boolean isViewAttached = true;
    public Tracker tracker;
    public SpApplication appState;
    public AppCompatActivity curActivity;
    public String fragmentName = "";
    public ProgressDialog progressDialog1 = null;
    public SpAdManager spam;
    // the date this fragment shows; starts as the app's selected date, else today
    public Date currentDate;
    public View rlMain;

    public SpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curActivity = (AppCompatActivity) getActivity();
        appState = (SpApplication) curActivity.getApplicationContext();
        tracker = appState.getDefaultTracker();
        currentDate = appState.currentDate;
        if (currentDate == null)
            currentDate = new Date();
    }

    @Override
    public void onPause() {
        super.onPause();
        isViewAttached = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isViewAttached = true;
        if (fragmentName != null && !fragmentName.isEmpty()) {
            tracker.setScreenName(fragmentName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Called by MainActivity on back; returns true when the fragment consumed the press.
     */
    public boolean fragOnBack() {
        return false;
    }
}
