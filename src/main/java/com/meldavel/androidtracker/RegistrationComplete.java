/*
 * Shows the summary at the end of registration. It reads the plan and weights stored in the
 * REGINFO preferences, shows the weekly rate and a projected target date, and fetches the calorie
 * range from the server. onCreate reads the preferences and starts two asynchronous requests that
 * share fbuid: an email-preference save whose reply is ignored and a calorie-goal request. It then
 * builds the weight labels and clears REGINFO, so the stored values are used only once. The
 * calorie request shows a progress dialog, which its callback, the parser or onDestroy dismisses.
 * The floating button and the Next menu item both return to Splash.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome Screen shown on completion of Registration process
 */
public class RegistrationComplete extends SpActivity {
    private static final String TAG = RegistrationComplete.class
            .getSimpleName();

    private FloatingActionButton fab;

    RelativeLayout rlTargetDate;
    TextView tvCalorieRange, tvWeightGoal, tvTargetDate;

    private ProgressDialog progressDialog1 = null;
    /**
     * Copies of the REGINFO values; they must be read here because onCreate clears that
     * preferences file before returning.
     */
    private String measunitFromFile = null, startingweightFromFile = null, goalweightFromFile = null;
    private int planFromFile = 0;

    private String fbuid = "";
    boolean isMetric = false;

    /**
     * Set in onCreate before setWeightLossLabel, which reads them together with isMetric.
     */
    double startingWeight = 0, goalWeight = 0;

    /**
     * Performs cleanup before being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The calorie-goal callback checks this flag, so a reply arriving after destruction shows
        // no alert and parses nothing.
        isViewAttached = false;

        // Dismissed so the progress dialog does not outlive the activity's window.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }


    /**
     * Lifecycle event method called when activity is created. Method inits
     * activity
     *
     * @param savedInstanceState Bundle object containing activity's previous state,
     *                           if null then there's not previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is in place while the base class's onCreate runs.
        activityName = "Registration Finish";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_complete_activity);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(null);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistrationComplete.this, Splash.class);
                // CLEAR_TOP removes any activities above an existing Splash in the task instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        tvCalorieRange = (TextView) findViewById(R.id.tvCalorieRange);
        tvWeightGoal = (TextView) findViewById(R.id.tvWeightGoal);
        rlTargetDate = (RelativeLayout) findViewById(R.id.rlTargetDate);
        tvTargetDate = (TextView) findViewById(R.id.tvTargetDate);

        SharedPreferences settings = getSharedPreferences("REGINFO", 0);
        measunitFromFile = settings.getString("MEASUREMENTUNIT", null);
        startingweightFromFile = settings.getString("CURRENTWEIGHT", null);
        goalweightFromFile = settings.getString("GOALWEIGHT", null);
        planFromFile = settings.getInt("PLAN", 0);
        // fbuid is overwritten only when the key exists; otherwise both requests send it as an
        // empty value.
        if (settings.contains("FBUID"))
            fbuid = settings.getString("FBUID", fbuid);
        // both calls send the fbuid just read
        saveThreadedHTTPDataEmailPrefs();
        // Both requests run asynchronously, so their replies can arrive in either order and after
        // the labels below are set.
        getThreadedHTTPDataCalorieGoals();

        // Matching is case-insensitive; a missing or other unit value is treated as imperial.
        if (measunitFromFile != null && measunitFromFile.equalsIgnoreCase("metric")) isMetric = true;
        else isMetric = false;

        startingWeight = Utilities.safeParseDouble(startingweightFromFile);
        goalWeight = Utilities.safeParseDouble(goalweightFromFile);

        setWeightLossLabel(planFromFile);

        // Clearing after all reads means reopening this screen later shows default values; commit
        // writes synchronously.
        SharedPreferences.Editor editorreg = settings.edit();
        editorreg.clear();
        editorreg.commit();
    }

    /**
     * Inflates option menu
     * @param menu Menu object that options will be added to
     * @return true to display menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Performs appropriate actions for chosen option's menu
     * @param item menu item that was selected by user
     * @return true if handling item, false to pass item along to next provider
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            Intent intent = new Intent(this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }


    /**
     * Saves email preferences to svr (Weekly Updates, Best Of, Special Offers)
     */
    private void saveThreadedHTTPDataEmailPrefs() {
        // All three email preferences are always saved as enabled (1).
        int eWeekly=1, eBestOf=1, eOffers=1;

        String requestURL;
        requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=65"; //a=65 for save
        requestURL += "&bWeekly=" + eWeekly + "&bBestOf=" + eBestOf + "&bOffers=" + eOffers;
        requestURL += "&fbuid=" + fbuid;
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        // The reply is not used; only the base class's onPostExecute runs.
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * retrieves calorie goals
     */
    private void getThreadedHTTPDataCalorieGoals() {
        // A new dialog is shown only if none is showing and the activity is not finishing; it is
        // indeterminate and cannot be cancelled by the user.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && (!isFinishing()))
        {
            //show progress
            progressDialog1 = ProgressDialog.show(this, "", "Syncing...", true, false);
        }

        String requestURL;
        requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=74&rformat=json"; //a=74 for get caloriegoals
        requestURL += "&fbuid=" + fbuid;
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() != null && !getActivity().isFinishing())
                {
                    if (isViewAttached) {
                        // A reply containing "Error:" anywhere is treated as a server error and
                        // shown verbatim in an alert; anything else is parsed as calorie goals.
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationComplete.this);
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);

                            if (!isFinishing()) {
                                builder.show();
                            }
                        } else {
                            try {
                                parseDataCalorieGoals(result);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    // Dismissed here as well so the dialog closes even when the view was detached
                    // and nothing was parsed.
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Parses calorie goals and shows the calorie range
     * @param pResult json string of data
     * @throws JSONException
     */
    private void parseDataCalorieGoals(String pResult) throws JSONException {
        if (progressDialog1 != null && progressDialog1.isShowing()) { progressDialog1.dismiss(); }

        int origCalGoalLow = 0;
        int origCalGoalHigh = 0;
        // An empty reply leaves the range text unchanged. A reply without a brace is wrapped in
        // one, so "\"caloriegoallow\":\"1200\",\"caloriegoalhigh\":\"1550\"" parses as an object.
        // A missing key stays 0. With a US locale the values show as "1,200 - 1,550".
        if (pResult.length() > 0) {
            String jsonText = pResult;
            if (!jsonText.contains("{")) {
                jsonText = "{ " + jsonText + " }";
            }

            JSONObject joResp = new JSONObject(jsonText);

            if (joResp.has("caloriegoallow")) {
                origCalGoalLow = Utilities.safeParseInt(joResp.getString("caloriegoallow"));
            }

            if (joResp.has("caloriegoalhigh")) {
                origCalGoalHigh = Utilities.safeParseInt(joResp.getString("caloriegoalhigh"));
            }

            String strCalGoal = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(origCalGoalLow) + " - " + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(origCalGoalHigh);
            tvCalorieRange.setText(strCalGoal);
        }
    }

    /**
     * Set weight loss label based on planned weight loss amount chosen
     * @param planInt chosen plan (0-3 weekly loss rates, 4 maintain)
     */
    private void setWeightLossLabel(int planInt) {
        // Plans 0 to 3 map to 0.5, 1, 1.5 and 2 units per week. Plan 4 and any value above it show
        // "Maintain". A negative plan takes the loss branch with a 0 rate, which gives today's
        // date.
        double wLossRate;

        switch(planInt){
            case 0:
                wLossRate=0.5;
                break;
            case 1:
                wLossRate=1.0;
                break;
            case 2:
                wLossRate=1.5;
                break;
            case 3:
                wLossRate=2.0;
                break;
            case 4:
                wLossRate=0.0;
                break;
            default:
                wLossRate=0.0;
        }

        if (planInt < 4) {
            // A goal above the starting weight gives a negative amount; the label shows it as
            // negative, while getTargetDateStr uses its absolute value.
            double wToLose = startingWeight - goalWeight;

            String units = "pounds";
            String units2 = "pounds";
            if (isMetric) {
                units = "kgs";
                units2 = "kgs";
                // Singular units apply only to exactly 1 unit to lose and to rates of 1 or less.
                // For example, plan 0 gives "0.5 pound per week" and plan 2 gives "1.5 pounds per
                // week".
                if (wToLose == 1) units = "kg";
                if (wLossRate <= 1) units2 = "kg";
            } else {
                units = "pounds";
                units2 = "pounds";
                if (wToLose == 1) units = "pound";
                if (wLossRate <= 1) units2 = "pound";
            }
            // Shows up to two decimals without trailing zeros, for example 12.50 prints as "12.5"
            // and 12.0 as "12".
            DecimalFormat twoPlaces = new DecimalFormat("0.##");

            // Example: starting weight 180, goal 168 and plan 1 give "12 pounds by" the date 84
            // days from now, plus "1 pound per week".
            String lossText = twoPlaces.format(wToLose) + " " + units + " by " + getTargetDateStr(wToLose, wLossRate);
            tvTargetDate.setText(lossText);

            String strPlan = twoPlaces.format(wLossRate) + " " + units2 + " per week";
            tvWeightGoal.setText(strPlan);
        } else {
            tvWeightGoal.setText("Maintain");
            rlTargetDate.setVisibility(View.GONE);
            tvTargetDate.setText("");
        }
    }

    /**
     * Returns target date string based on weight to lose and weight loss rate
     * @param weightToLose target weight loss amount
     * @param weightLossRate projected weight loss rate
     * @return target date formatted as "MMM d"
     */
    private String getTargetDateStr(double weightToLose, double weightLossRate) {
        int days = 0;

        if (weightToLose < 0) weightToLose = weightToLose * -1;

        // Rates under 0.5 occur only for maintain and default plans; they give 0 days, so the
        // target date is today.
        if (weightLossRate < .5) {
            days = 0;
        } else {
            // Weeks are truncated before multiplying by 7. For example, 10 units at 1.5 per week
            // gives 6.67, truncated to 6 weeks, which is 42 days.
            days = (7 * (int) (weightToLose / weightLossRate));
        }


        // Starts from the current date and time and moves forward by the computed number of days.
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
        cal.add(Calendar.DATE, days); // minus number would decrement the days

        Date targetdate = cal.getTime();

        String DATE_FORMAT = "MMM d";
        // Formats with the device's default locale as an abbreviated month and the day with no
        // year, for example "Mar 5".
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(targetdate);
    }
}
