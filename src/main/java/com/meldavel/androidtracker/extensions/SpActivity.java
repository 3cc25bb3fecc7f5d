/*
 * Base activity that gives its subclasses shared lifecycle behaviour. onCreate gets the
 * SpApplication and its analytics Tracker, onStart and onStop open and close a Flurry session, and
 * onPause and onResume toggle isViewAttached. onResume also sends a screen view named by
 * activityName. The home button acts as back, and alert shows a simple OK dialog.
 */
package com.meldavel.androidtracker.extensions;

import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class SpActivity extends AppCompatActivity {
    /**
     * isViewAttached starts true and is false between onPause and the next onResume.
     */
    public boolean isViewAttached = true;
    public Tracker tracker;
    public SpApplication appContext;
    public String activityName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        getWindow().getDecorView();

        super.onCreate(savedInstanceState);

        // tracker must be set here, because onResume uses it once activityName is non-empty.
        appContext = ((SpApplication)getApplicationContext());
        tracker = appContext.getDefaultTracker();
    }

    @Override
    public void onStart() {
        super.onStart();

        //Flury Analytics
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        //End Flury Analytics

    }

    @Override
    public void onStop(){
        super.onStop();

        //Flury Analytics
        FlurryAgent.onEndSession(this);
        //End Flury Analytics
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
        // A subclass must set activityName before onResume for a hit to be sent; a null or empty
        // name sends nothing.
        if (activityName != null && !activityName.isEmpty()) {
            tracker.setScreenName(activityName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // isDestroyed exists only from API 17, so older devices check isFinishing alone;
                // once the activity is going away, the default handling decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!isFinishing() && !isDestroyed()) {
                        onBackPressed();
                    } else {
                        retval = super.onOptionsItemSelected(item);
                    }
                } else {
                    if (!isFinishing()) {
                        onBackPressed();
                    } else {
                        retval = super.onOptionsItemSelected(item);
                    }
                }
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }


    /**
     * Returns this, typed as SpActivity.
     */
    public SpActivity getActivity() {
        return this;
    }

    public Locale getLocale() {
        return getResources().getConfiguration().locale;
    }


    public void complain(String message) {
        // Adds an "Error: " prefix and shows the text through alert.
        alert("Error: " + message);
    }

    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        // On a finishing activity no dialog is shown and the message is dropped.
        if (!getActivity().isFinishing())
            bld.create().show();
    }
}
