/*
 * Shows and saves whether one premium-message notification is enabled. onResume fetches the
 * notification list each time the screen comes to the front, and processResponse checks the switch
 * only when the entry with id 309 reports true. Saving, from the floating button or the menu item,
 * sends the switch state as an on or off query value, and processSaveResponse closes the screen
 * when the server reports success. progressDialog1 is shown only while saving, and isViewAttached,
 * cleared in onDestroy, stops late callbacks from touching the UI.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManagePremiumNotificationActivity extends SpActivity {

    private static final String TAG = ManagePremiumNotificationActivity.class.getSimpleName();

    FloatingActionButton fabSave;
    SwitchCompat swActive;

    /**
     * Created only by the save path and dismissed when the save returns or the activity is
     * destroyed.
     */
    private ProgressDialog progressDialog1 = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that late network callbacks skip their dialogs and view updates.
        isViewAttached = false;
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        activityName = "Manage Premium Notification";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_premium_notification);

        //enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Notification");

        // No initial state is set here; the fetched state in onResume decides it.
        swActive = findViewById(R.id.swActive);

        fabSave = findViewById(R.id.fabSave);
        fabSave.setOnClickListener(btnSave_OnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // The shared menu's delete action is hidden, so save is the only action.
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // The listener ignores the view it is given, so passing fabSave only satisfies the
                // signature.
                btnSave_OnClickListener.onClick(fabSave);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Because this runs on every resume, coming back to the screen refetches and overwrites any
     * unsaved switch change.
     */
    @Override
    public void onResume() {
        super.onResume();

        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=93&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Skips all UI work when the activity was destroyed before the response arrived.
                if (isViewAttached) {
                    // Any result containing this text is shown as-is in the alert.
                    if (result.contains("Error:")) //error is returned by SPNetworkAsyncTask when server or network possible network error occurs
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            AlertDialog ad = builder.show();
                        }
                    } else {
                        //Process the API response here
                        try {
                            processResponse(result);
                        } catch (JSONException | ClassCastException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
            }
        };

        //kick off the async task
        spNetworkTask.execute(requestURL);
    }

    private void processResponse(String strResponse) throws JSONException {
        //do nothing if no results returned
        if (strResponse.length() > 0) {

            Object objResp = new JSONTokener(strResponse).nextValue();
            // Casts without a type check, so an array or string response throws
            // ClassCastException, which the caller catches.
            JSONObject joResp = (JSONObject) objResp;

            if (joResp.has("success") && joResp.getInt("success") == 1) {
                if (joResp.has("notifications")) {
                    JSONArray notificationList = joResp.getJSONArray("notifications");
                    swActive.setChecked(false);
                    for (int idx = 0; idx < notificationList.length(); idx++){
                        JSONObject row = notificationList.getJSONObject(idx);

                        // getInt and getBoolean throw JSONException if a field is missing, which
                        // ends the loop early. Entries already read stay applied, and the switch
                        // stays off unless id 309 came before the bad entry.
                        int notifId = row.getInt("notifID");
                        Boolean notifStatus = row.getBoolean("bStatus");

                        // The switch is turned off before the loop, so a false status or a
                        // missing entry leaves it off, whatever the user set before leaving and
                        // returning.
                        if (notifId == 309 && notifStatus){ //premium msgs notif id
                            swActive.setChecked(true);
                        }
                    }
                }
            } else {
                // A missing success key or any other value counts as a failure. A non-empty server
                // msg replaces the generic text.
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        AlertDialog ad = builder.show();
                    }
                }
            }
        }
    }

    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() { //save and finish
        @Override
        public void onClick(View v) {
            savePushNotifications();
        }
    };

    private void savePushNotifications() {
        // Shown only if none is already showing, so repeated taps do not stack dialogs.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()) {
            progressDialog1 =  ProgressDialog.show(getActivity(), "", "Syncing...", true, false);
        }

        // Any unchecked state is sent as "off"; only a checked switch sends "on".
        String strPremiumNotifications = "off";
        if (swActive.isChecked()){
            strPremiumNotifications = "on";
        }

        // The setting travels in the query string, with prefstoupdate limiting the update to the
        // premium preference.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=92&rformat=json&prefstoupdate=premium&setcoachreply=" + strPremiumNotifications + "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // When the activity is finishing, even the progress dismissal is skipped;
                // onDestroy dismisses it instead.
                if (getActivity() != null && !getActivity().isFinishing()) {

                    if (isViewAttached) {
                        if (result.contains("Error:")) //error is returned by SPNetworkAsyncTask when server or network possible network error occurs
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                AlertDialog ad = builder.show();
                            }
                        } else {
                            //Process the API response here
                            try {
                                // A failure here, unlike the load path, also shows an alert, so
                                // the user knows the save did not go through.
                                processSaveResponse(result);
                            } catch (JSONException | ClassCastException e) {
                                Log.e(TAG, "json parse exception : " + e.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                                builder.setPositiveButton("ok", null);
                                builder.show();
                            }
                        }
                    }

                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }

            }
        };
        //kick off the async task
        spNetworkTask.execute(requestURL);
    }

    /**
     * An empty body does nothing: no alert and no finish, leaving the user on the screen.
     */
    private void processSaveResponse(String strResponse) throws JSONException {
        //do nothing if no results returned
        if (strResponse.length() > 0) {
            Object objResp = new JSONTokener(strResponse).nextValue();
            JSONObject joResp = (JSONObject) objResp;

            // A missing success key or any value other than 1 shows the server's msg when present.
            // Only success closes the screen.
            if (joResp.has("success") && joResp.getInt("success") == 1) {
                finish();
            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        AlertDialog ad = builder.show();
                    }
                }
            }
        }
    }
}
