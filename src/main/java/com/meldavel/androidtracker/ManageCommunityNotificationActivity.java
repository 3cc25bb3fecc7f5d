/*
 * Shows a single switch for community notifications whose state is fetched from and saved to a
 * remote handler. Each onResume sends a settings request (a=93) through SPNetworkAsyncTask, and
 * processResponse turns the switch on when any of four specific notification ids reports an
 * enabled status. Saving, from the floating button or the menu check item, sends the switch state
 * as on or off (a=92) while a progress spinner shows. processSaveResponse then closes the activity
 * on success or shows the server's message. The inherited isViewAttached flag, cleared in
 * onDestroy, keeps late network callbacks from touching a destroyed activity.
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

public class ManageCommunityNotificationActivity extends SpActivity
{
    private static final String TAG = ManageCommunityNotificationActivity.class.getSimpleName();

    FloatingActionButton fabSave;
    SwitchCompat swActive;

    /**
     * Spinner shown during a save. It is kept in a field so that both the save callback and
     * onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog1 = null;

    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            savePushNotifications();
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared so that network callbacks finishing after destruction skip their UI work. The
        // spinner is dismissed here because the save callback skips its dismissal once the
        // activity is finishing.
        isViewAttached = false;

        if( progressDialog1 != null && progressDialog1.isShowing() )
        {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        activityName = "Manage Community Notification";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_community_notification);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Notification");

        swActive = (SwitchCompat)findViewById(R.id.swActive);
        fabSave = (FloatingActionButton)findViewById(R.id.fabSave);
        fabSave.setOnClickListener(btnSave_OnClickListener);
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
                btnSave_OnClickListener.onClick(fabSave);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, not just at creation, so returning to the screen reloads the
        // switch from the server and overwrites any unsaved change.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=93&rformat=json&" +
                            SPNetworkAsyncTask.getStandardQS(appContext, getActivity() );

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                if (isViewAttached)
                {
                    // Results containing "Error:" are shown as they are; anything else is treated
                    // as JSON.
                    if (result.contains("Error:"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing())
                        {
                            builder.show();
                        }
                    }
                    else
                    {
                        try
                        {
                            processResponse(result);
                        }
                        catch (JSONException | ClassCastException e)
                        {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }

                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);

    }

    /** Parses the notification settings response and turns the switch on if any community notification is enabled.
     * @param response the JSON response of the settings request
     */
    private void processResponse(String response) throws JSONException
    {
        // An empty response does nothing, and the switch keeps its current state.
        if (response.length() > 0)
        {
            JSONTokener jt = new JSONTokener(response);
            JSONObject joResp = (JSONObject) jt.nextValue();

            // success must be present and equal 1; a missing key or any other value is handled as
            // a web error below.
            if (joResp.has("success") && (joResp.getInt("success") == 1) )
            {
                if( joResp.has("notifications"))
                {
                    JSONArray notificationList = joResp.getJSONArray("notifications");
                    swActive.setChecked(false);
                    for(int idx = 0; idx < notificationList.length(); idx++)
                    {
                        JSONObject row = notificationList.getJSONObject(idx);
                        // getInt and getBoolean throw JSONException when a row lacks notifID or
                        // bStatus. That ends the loop, and the caller catches it.
                        int notifId = row.getInt("notifID");
                        Boolean notifStatus = row.getBoolean("bStatus");
                        // Any one of these four ids being enabled turns the switch on. It is
                        // turned off before the loop, so it stays off when none of them is
                        // enabled.
                        if( (notifId == 300) || (notifId == 301) || (notifId == 302) || (notifId == 303))
                        {
                            if( notifStatus )
                            {
                                swActive.setChecked(true);
                            }
                        }
                    }
                }
            }
            else
            {
                // Web error
                if (getActivity() != null)
                {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // The server's msg is used only when it is non-empty; otherwise the generic
                    // connection message stays.
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                    {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing())
                    {
                        builder.show();
                    }
                }
            }
        }

    }

    private void savePushNotifications()
    {
        // Start progress spinner
        if( (progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing() )
        {
            progressDialog1 = ProgressDialog.show(getActivity(), "", "Syncing...", true, false);
        }

        // The switch state is sent as the literal value on or off in the setcommunity parameter.
        String strCommunityNotifications = "off";
        if( swActive.isChecked() )
        {
            strCommunityNotifications = "on";
        }
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=92&rformat=json&prefstoupdate=community&setcommunity="+
                strCommunityNotifications + "&"+
                SPNetworkAsyncTask.getStandardQS( appContext, getActivity() );

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                // If the activity is gone or finishing, nothing is shown here, and the spinner is
                // left for onDestroy to dismiss.
                if( getActivity() != null && !getActivity().isFinishing() )
                {
                    if (isViewAttached)
                    {
                        if (result.contains("Error:"))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                            {
                                builder.show();
                            }
                        }
                        else
                        {
                            try
                            {
                                processSaveResponse(result);
                            }
                            catch (JSONException | ClassCastException e)
                            {
                                Log.e(TAG, "json parse exception : " + e.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                                builder.setPositiveButton("ok", null);
                                builder.show();
                            }

                        }
                    }

                    // Close progress spinner
                    if( progressDialog1 != null && progressDialog1.isShowing() )
                    {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);

    }

    /** Parses the save response; closes the activity on success, otherwise shows the error.
     * @param response the JSON response of the save request
     */
    private void processSaveResponse(String response) throws JSONException
    {
        // An empty response neither closes the activity nor shows an alert; the caller still
        // dismisses the spinner.
        if (response.length() > 0)
        {
            JSONTokener jt = new JSONTokener(response);
            JSONObject joResp = (JSONObject) jt.nextValue();

            if (joResp.has("success") && (joResp.getInt("success") == 1) )
            {
                // Success, close activity
                finish();
            }
            else
            {
                // Web error
                if (getActivity() != null)
                {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                    {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing())
                    {
                        builder.show();
                    }
                }
            }
        }
    }

}
