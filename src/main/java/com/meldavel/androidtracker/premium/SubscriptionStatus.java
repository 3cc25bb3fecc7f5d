/*
 * Shows the user's premium subscription status, fetched from the server on every resume, and
 * offers a button that opens this app's store listing. getData sends the request through an
 * SPNetworkAsyncTask, and a result without "Error:" goes to processData. processData writes the
 * status message into tvStatusMsg and sets the button's visibility from a flag. Error results,
 * unsuccessful responses, non-object JSON and parse exceptions each end in an "Oops" alert dialog.
 */
package com.meldavel.androidtracker.premium;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SubscriptionStatus extends SpActivity {

    private static final String TAG = SubscriptionStatus.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;

    TextView tvStatusMsg;
    Button btnSubscriptionDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Premium Subscription Settings";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_status);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Subscription Status");

        // the details button stays hidden until the server reports a monthly Google subscription
        tvStatusMsg = (TextView) findViewById(R.id.tvStatusMsg);
        btnSubscriptionDetails = (Button) findViewById(R.id.btnSubscriptionDetails);
        btnSubscriptionDetails.setVisibility(View.GONE);
        btnSubscriptionDetails.setOnClickListener(btnSubscriptionDetails_OnClickListener);

    }

    @Override
    public void onResume() {
        super.onResume();


        // Runs on each resume, so the status is refreshed when the user comes back, for example
        // from the store page.
        getData();
    }


    private View.OnClickListener btnSubscriptionDetails_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The package name identifies this app's listing in both URIs below.
            final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
            try {
                // A market URI opens the store app. If no installed activity handles it,
                // startActivity throws ActivityNotFoundException and the web address for the same
                // listing is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };

    private void getData() {
        // Fixed parameters plus the shared query string from SPNetworkAsyncTask.getStandardQS; no
        // id for this screen is sent.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=121&rFormat=json";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        // define the task to execute when the network call is complete
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Nothing is shown or updated when isViewAttached is false.
                if (isViewAttached) {
                    // Results containing "Error:" become the dialog text without being parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        // A finishing activity gets no dialog, so a response that lands after the
                        // user has left shows nothing.
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            processData(result);
                        } catch (JSONException ex) {
                            Log.e(TAG, "json parse exception : " + ex.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                }
            }
        };
        // kickoff the network task
        spNetworkTask.execute(requestURL);
    }

    // shows the status message and toggles the subscription details button
    private void processData(String response) throws JSONException {
        // A zero-length response has no else branch, so the screen keeps its current text and
        // button state and no dialog appears.
        if (response.length() > 0) {
            JSONTokener tokener = new JSONTokener(response);
            // nextValue accepts any JSON value, so a top-level array or string reaches the "not a
            // JSONObject" branch instead of throwing; malformed text still throws JSONException to
            // the caller.
            Object objResp = tokener.nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("objPremiumStatus")) {
                        JSONObject objPremiumStatus = joResp.getJSONObject("objPremiumStatus");
                        // Absent keys leave the views untouched: the old message stays, and
                        // without flagMonthlyGoogle the button keeps whatever visibility it had.
                        if (objPremiumStatus.has("statusMsg")) {
                            String statusMsg = objPremiumStatus.getString("statusMsg");
                            tvStatusMsg.setText(statusMsg);
                        }
                        if (objPremiumStatus.has("flagMonthlyGoogle")) {
                            // The flag is read as a string and converted by
                            // Utilities.safeParseInt; only a result of 1 shows the button, for
                            // example "1", and any other result hides it again.
                            int flagMonthlyGoogle = Utilities.safeParseInt(objPremiumStatus.getString("flagMonthlyGoogle"));
                            if (flagMonthlyGoogle == 1) {
                                btnSubscriptionDetails.setVisibility(View.VISIBLE);
                            } else {
                                btnSubscriptionDetails.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // no success - look for error message
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // For example, {"success":0,"msg":"expired"} gives "Error:  expired"; with no
                    // msg or an empty one the generic text is kept.
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            } else { // not a JSONObject
                // This text differs from the connection message and marks a reply that parsed as
                // JSON but was not an object.
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            } // jsonobject check
        }
    }

}
