/*
 * Shows the current month's contest screen. It first draws the progress bar and label from the
 * SparkPointData shared through appContext, creating a zero-filled one if none exists yet. It then
 * sends one asynchronous JSON request for the month of currentDate. A successful reply reveals the
 * hidden details layout, fills the texts, writes the month's points and goal back into the shared
 * object and wires the rules button. Any failure ends in an "Oops" dialog or a log entry.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.SparkPointData;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SparkpointContestActivity extends SpActivity  {
    private static final String TAG = SparkpointContestActivity.class.getSimpleName();
    TextView tvHeaderLabel;
    TextView tvContestDesc;
    Button btnContestRules;
    TextView tvSparkPointLabel;
    ProgressBar pbSparkPoints;
    TextView tvContestLabel;
    RelativeLayout rlContestDetails;
    /**
     * Same object as appContext.spd once onCreate has run, so the point values written after a
     * successful reply are also seen through the application object.
     */
    SparkPointData spd;
    private Date currentDate;
    String strChallengeMonth;
    String strChallengeDesc;
    String strChallengeGoal;
    String strMonthlyPoints;
    String strRuleUrl;
    String strMonthPreview;
    private ProgressDialog progressDialog1 = null;

    //region Activity Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "SparkPoint Contest";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sparkpoint_contest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("SparkPoint Contest");

        if (currentDate == null) {
            currentDate = new Date();
        }
        //controls
        tvHeaderLabel = (TextView) findViewById(R.id.tvHeaderLabel);
        tvContestDesc = (TextView) findViewById(R.id.tvContestDesc);
        btnContestRules = (Button) findViewById(R.id.btnContestRules);
        tvSparkPointLabel = (TextView) findViewById(R.id.tvSparkPointLabel);
        pbSparkPoints = (ProgressBar) findViewById(R.id.pbSparkPoints);
        tvContestLabel = (TextView) findViewById(R.id.tvContestLabel);
        rlContestDetails = (RelativeLayout) findViewById(R.id.rlContestDetails);
        rlContestDetails.setVisibility(View.GONE);

        // "MMMM" with the default locale gives the full month name in the device language. It is
        // used until the server's challenge_month replaces it.
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        strChallengeMonth=month_date.format(currentDate);

        // Zero-filled fallback that is stored only when the application has no SparkPointData yet.
        // Otherwise it is dropped and the shared instance is used instead.
        spd = new SparkPointData(0,0,0,0,0,"5",new ArrayList<String>());
        if (appContext.spd == null ) {
            appContext.spd=spd;
        }
        spd = appContext.spd;

        //setup the progress bar
        pbSparkPoints.setMax(spd.spPointsGoal);
        pbSparkPoints.setProgress(spd.spPointsMonth);

        // Both numbers use the configuration locale's grouping, giving for example "<month>
        // Points: 1,234 of 5,000" under a US locale.
        String strPointsMonth = strChallengeMonth +  " Points: "
                + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsMonth) + " of "
                + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsGoal) ;
        tvSparkPointLabel.setText(strPointsMonth);

        tvHeaderLabel.setText(strChallengeMonth + " SparkPoints Contest");
        // Generic preview text shown until month_preview arrives, and kept if the reply fails.
        tvContestLabel.setText("Make sure to check back each month to learn about the new contest");

        // Runs last, after every view is looked up, because the callback writes into those fields.
        getThreadedHTTPData();
    }
    //endregion

    //region Async Http Methods
    private void getThreadedHTTPData() {

        // Define the desired date format
        String DATE_FORMAT = "MM/dd/yyyy";

        // Create the SimpleDateFormat object
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Relative handler path. The date is formatted with Locale.US so the MM/dd/yyyy digits
        // stay Western whatever the device language.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f";
        requestURL +="&a=89";
        requestURL +="&dteDateShowing="+ sdf.format(currentDate);
        // The standard query string from SPNetworkAsyncTask is appended after the fixed
        // parameters.
        requestURL += "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext,getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The UI is touched only while isViewAttached is set and getActivity() is
                // non-null, so a reply that arrives after the screen is gone changes nothing.
                if (isViewAttached && getActivity() != null) {
                    // A result containing "Error:" is shown verbatim in the dialog, and any other
                    // result is parsed as JSON.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle("Oops")
                                .setMessage(result)
                                .setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            processResponse(result);
                        } catch (JSONException | ClassCastException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Does nothing on an empty response. A missing key or a non-numeric "success" throws
     * JSONException to the caller, even when some fields have already been overwritten.
     */
    private void processResponse(String response) throws JSONException {
        if (response.length() > 0) {
            JSONObject joResp = (JSONObject) new JSONTokener(response).nextValue();
            // Only an integer 1 counts as success. A success reply without "monthly_challenge"
            // changes nothing, and the details layout stays hidden.
            if (joResp.has("success") && joResp.getInt("success") == 1) {

               if (joResp.has("monthly_challenge")) {
                   JSONObject objMonthlyChallenge = joResp.getJSONObject("monthly_challenge");

                   strChallengeMonth = objMonthlyChallenge.getString("challenge_month");
                   strChallengeDesc = objMonthlyChallenge.getString("challenge_description");
                   strChallengeGoal = objMonthlyChallenge.getString("challenge_goal");
                   strMonthlyPoints = objMonthlyChallenge.getString("user_monthly_points");
                   strRuleUrl = objMonthlyChallenge.getString("rules_url");
                   strMonthPreview = objMonthlyChallenge.getString("month_preview");

                   // The details layout stays GONE from onCreate until this point, so it only ever
                   // appears once all six strings have been read.
                   rlContestDetails.setVisibility(View.VISIBLE);

                   tvHeaderLabel.setText(strChallengeMonth + " SparkPoints Contest");
                   tvContestDesc.setText(strChallengeDesc);
                   tvContestLabel.setText(strMonthPreview);

                   // These values are written into the shared SparkPointData, not a local copy.
                   spd.spPointsMonth = Utilities.safeParseInt(strMonthlyPoints);
                   spd.spPointsGoal = Utilities.safeParseInt(strChallengeGoal);

                   //setup the progress bar
                   pbSparkPoints.setMax(spd.spPointsGoal);
                   pbSparkPoints.setProgress(spd.spPointsMonth);

                   String strPointsMonth = strChallengeMonth +  " Points: "
                           + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsMonth) + " of "
                           + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsGoal) ;
                   tvSparkPointLabel.setText(strPointsMonth);

                   // The rules button has no click handler until a successful reply. strRuleUrl is
                   // read when the button is clicked, so it uses the latest value.
                   btnContestRules.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           Intent intent = new Intent();
                           intent.setAction(Intent.ACTION_VIEW);
                           intent.addCategory(Intent.CATEGORY_BROWSABLE);
                           intent.setData(Uri.parse(strRuleUrl));
                           startActivity(intent);
                       }
                   });
               }

            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // A non-empty "msg" replaces the generic text, prefixed with "Error:  ".
                    if (joResp.has("msg") && !(joResp.getString("msg").isEmpty())) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Oops")
                            .setMessage(errMsg)
                            .setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }
    //endregion
}
