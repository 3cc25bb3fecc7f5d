/*
 * Shows the user's weight, nutrition and exercise goals on one screen. Each time the activity
 * resumes it sends a JSON request through SPNetworkAsyncTask. When the response comes back, an
 * error reply or unparseable JSON becomes an alert; otherwise parseDataGoals fills the text views
 * and builds the summary sentences. Weights, dates and the calorie flag live in fields that each
 * parse resets before reading the new response. Tapping one of the three goal rows hands
 * navigation to MenuControl, and the resume-time reload runs again when the user comes back.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManageGoalsActivity extends SpActivity {

    /**
     * Log tag used when the goals JSON fails to parse.
     */
    private static final String TAG = ManageGoalsActivity.class.getSimpleName();
private ProgressDialog progressDialog1 = null;

    private boolean isSpark5 = false;


    private Double currentWeight = 0.0;
    private Double endWeight = 0.0;
    private Date goalTargetDate;
    private Date newGoalTargetDate = null;
    private Double startWeight = 0.0;
    private Integer height1 = 0;
    private Integer height2 = 0;
    /**
     * Starts at -1 before any load; each parse sets it to 1 and then overwrites it from the weight
     * goal block if one is present.
     */
    private int heightUnit = -1;


    private boolean isLose = false;
    /**
     * Reset to true at the start of every parse; either the nutrition block or the exercise block
     * can turn it off.
     */
    private boolean isUsingNewCalorieGoal = true;
    /**
     * Seeded from the app-wide setting; a response can switch it to true, but no code here sets it
     * back to false.
     */
    private boolean isMetric = false;
/**
 * Start of the goal period; together with goalTargetDate it gives the number of weeks used for the
 * weekly rate.
 */
private Date baselineDate;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Manage Goals";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_goals);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Goals");



        isMetric = appContext.getIsMetric();


        rlWeightGoal = (RelativeLayout) findViewById(R.id.rlWeightGoal);
        rlWeightGoal.setOnClickListener(rlWeightGoal_OnClickListener);

        rlNutritionGoal = (RelativeLayout) findViewById(R.id.rlNutritionGoal);
        rlNutritionGoal.setOnClickListener(rlNutritionGoal_OnClickListener);

        rlExerciseGoal = (RelativeLayout) findViewById(R.id.rlExerciseGoal);
        rlExerciseGoal.setOnClickListener(rlExerciseGoal_OnClickListener);


        tvWeightGoalValue = (TextView) findViewById(R.id.tvWeightGoalValue);
        tvWeightGoalValue3 = (TextView) findViewById(R.id.tvWeightGoalValue3);
        tvWeightGoalValue4 = (TextView) findViewById(R.id.tvWeightGoalValue4);
        tvWeightGoalDesc = (TextView) findViewById(R.id.tvWeightGoalDesc);

        tvNutritionGoalValue = (TextView) findViewById(R.id.tvNutritionGoalValue);
        tvNutritionGoalValue3 = (TextView) findViewById(R.id.tvNutritionGoalValue3);

        tvExerciseGoalValue = (TextView) findViewById(R.id.tvExerciseGoalValue);
        tvExerciseGoalDesc = (TextView) findViewById(R.id.tvExerciseGoalDesc);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only in onCreate, so the screen is fetched again after
        // returning from any goal screen opened by the rows.
        getThreadedHTTPDataGoals();
    }

    RelativeLayout rlWeightGoal;
    RelativeLayout rlNutritionGoal;
    RelativeLayout rlExerciseGoal;
    TextView tvWeightGoalValue;
    TextView tvWeightGoalValue3;
    TextView tvWeightGoalValue4;
    TextView tvWeightGoalDesc;
    TextView tvNutritionGoalValue;
    TextView tvNutritionGoalValue3;
    TextView tvExerciseGoalValue;
    TextView tvExerciseGoalDesc;








    /**
     * Each row listener builds a fresh MenuControl and opens a different screen by its numeric id;
     * nothing is passed along.
     */
    private View.OnClickListener rlWeightGoal_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MenuControl menuControl = new MenuControl(getActivity(), null);
            menuControl.gotoSreen(32, null, null);



        }
    };

    private View.OnClickListener rlNutritionGoal_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MenuControl menuControl = new MenuControl(getActivity(), null);
            menuControl.gotoSreen(33, null, null);



        }
    };

    private View.OnClickListener rlExerciseGoal_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MenuControl menuControl = new MenuControl(getActivity(), null);
            menuControl.gotoSreen(34, null, null);


        }
    };


    private void getThreadedHTTPDataGoals() {


        // The request path carries fixed action and format parameters, followed by the standard
        // query string that SPNetworkAsyncTask builds from appContext.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=101&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Views are only touched while isViewAttached holds, but the progress dialog below
                // is dismissed either way.
                if( isViewAttached ){
                    // A reply containing "Error:" is not parsed; its full text becomes the alert
                    // message.
                    if( result.contains("Error:")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok",  null);
                        // A dialog cannot be attached to an activity that is finishing, so the
                        // alert is skipped in that case.
                        if (!getActivity().isFinishing()) {

                            builder.show();
                        }

                    }else{
                        try {
                            parseDataGoals(result);
                        } catch (JSONException e) {

                            // This also catches getString failures on missing weight keys; by then
                            // the nutrition values have already been written to their views.
                            Log.e(TAG, "json parse exception : "+e.toString() );
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok",  null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }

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

    private void parseDataGoals(String result) throws JSONException{


        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }


        // An empty response does nothing, so the views keep whatever a previous load put there.
        if( result.length() > 0 ){

            // nextValue reads only the first JSON value; anything other than an object, such as an
            // array or a bare string, goes to the server-error alert in the else branch.
            Object objResp = new JSONTokener(result).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;

                int origCalGoalLow = 0;
                int origCalGoalHigh = 0;
                isUsingNewCalorieGoal = true;


                if( joResp.has("objCalorieGoal")){
                    JSONObject objCalorieGoal = joResp.getJSONObject("objCalorieGoal");

                    // Each calorie key is optional; a missing key leaves its value at 0.
                    if( objCalorieGoal.has("caloriegoallow")) origCalGoalLow = Utilities.safeParseInt( objCalorieGoal.getString("caloriegoallow"));
                    if( objCalorieGoal.has("caloriegoalhigh")) origCalGoalHigh =Utilities.safeParseInt( objCalorieGoal.getString("caloriegoalhigh"));
                    if( objCalorieGoal.has("isUsingNewCalorieGoal")){
                        int newCalGoalFlag = Utilities.safeParseInt( objCalorieGoal.getString("isUsingNewCalorieGoal"));

                        if( newCalGoalFlag != 1 ) isUsingNewCalorieGoal = false;



                    }

                }

                tvNutritionGoalValue.setText(origCalGoalLow+"");
                tvNutritionGoalValue3.setText(origCalGoalHigh+"");

                // Clears values from a previous load, so a response without objWeightGoal shows 0
                // to 0 with no date.
                startWeight = 0.0;
                endWeight = 0.0;
                heightUnit = 1;
                goalTargetDate = null;
                baselineDate = null;

                if( joResp.has("objWeightGoal")){
                    JSONObject objWeightGoal = joResp.getJSONObject("objWeightGoal");

                    // Unlike the other blocks, these six keys are read without has() checks; if
                    // any is absent, getString throws a JSONException that propagates to the
                    // caller's catch.
                    currentWeight = Utilities.safeParseDouble( objWeightGoal.getString("currentWeight"));
                    endWeight = Utilities.safeParseDouble(objWeightGoal.getString("endWeight"));
                    startWeight = Utilities.safeParseDouble(objWeightGoal.getString("startWeight"));

                    height1 = Utilities.safeParseInt( objWeightGoal.getString("height1"));
                    height2 = Utilities.safeParseInt(objWeightGoal.getString("height2"));
                    heightUnit = Utilities.safeParseInt( objWeightGoal.getString("heightUnit"));

                    if( objWeightGoal.has("isMetricUser") && objWeightGoal.getString("isMetricUser").equalsIgnoreCase("YES")) isMetric = true;


                    String DATE_FORMAT = "MM/dd/yyyy";
                    // Dates must come as month/day/year, for example "03/15/2024"; the pattern is
                    // parsed with the default locale.
                    SimpleDateFormat sdf  =  new SimpleDateFormat(DATE_FORMAT);
                    try {

                        // If the first parse throws, baselineDate stays null. Dates from a
                        // previous load are cleared before parsing.
                        goalTargetDate = sdf.parse(objWeightGoal.getString("goalTargetDate"));
                        baselineDate = sdf.parse(objWeightGoal.getString("baselineDate"));
                    } catch (Exception e) {
                        // missing or unparseable dates are ignored
                    }




                }





                // Formats with the configuration locale, so 1234.5 becomes "1,234.5" in a US
                // locale and "1.234,5" in a German one.
                String dispStartWeight = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(startWeight);

                String dispEndWeight = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(endWeight);

                tvWeightGoalValue.setText(dispStartWeight);

                tvWeightGoalValue3.setText(dispEndWeight);
                String dispUnit ="pounds";
                String dispUnitS ="pound";
                if(isMetric){
                    dispUnit = "kilograms";
                    dispUnitS = "kilogram";

                }
        tvWeightGoalValue4.setText(dispUnit);



                // With a start of 200 and an end of 180 this reads "Go from 200 to 180", followed
                // by " by <date>" when a target date parsed.
                String dispDesc = "Go from "+dispStartWeight+" to "+dispEndWeight;

                if( goalTargetDate != null ){

                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());


                    dispDesc += " by "+df.format(goalTargetDate);

                }

                //  calculate lose /gain
                double weightDiff = startWeight - endWeight;

                // A zero difference counts as losing.
                if( weightDiff >= 0 ) isLose=true;
                else isLose = false;


                long intervalDiff = 0;
                // Both dates are needed; if either failed to parse, the interval stays 0 and no
                // rate clause is added.
                if( goalTargetDate != null && baselineDate != null ) intervalDiff = Utilities.getTimeInterval( baselineDate, goalTargetDate);

                //convert to weeks
                double numWeeksBetween = ((((( intervalDiff / 1000L) / 60L ) / 60L ) / 24L) / 7L);

                if( numWeeksBetween < 0 ) numWeeksBetween = 0;

                // With 20 lost over 10 weeks the rate is 2.0; with no whole weeks it is 0 instead
                // of dividing by zero.
                double rate = numWeeksBetween > 0 ? weightDiff / numWeeksBetween : 0; // startWeight - endWeight

                // A gain gives a negative difference, for example 150 to 160 gives -10, so the
                // sign is dropped here and direction comes from isLose.
                if( rate < 0 ) rate = rate * -1 ;

                String weightDiffFormated = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(rate);


                // round the weekly rate to one of the offered steps
                String dispRate = "";

                // Buckets the weekly rate: below 0.7 shows 0.5, below 1.2 shows 1, below 1.7 shows
                // 1.5, and anything higher shows 2. For example, 1.3 per week displays as "1.5".
                if( rate < 0.7 ){
                    dispRate ="0.5";
                }else if( rate < 1.2 ){
                    dispRate ="1";
                }else if( rate < 1.7 ){
                    dispRate ="1.5";
                }else {
                    dispRate ="2";
                }


                // The rate clause is added only when the period is at least one whole week, so the
                // "0.5" bucket for a zero rate is never shown.
                if( numWeeksBetween > 0 ){
                dispDesc += ", ";
                if( isLose ) dispDesc += "losing"; else   dispDesc += "gaining";

                dispDesc += " "+dispRate;

                // Singular only when the displayed step is "1". A rate of exactly 1 already falls
                // in that bucket, so 200 to 180 over 10 weeks reads "losing 2 pounds per week".
                if( rate != 1 && dispRate.equals("1") == false )
                dispDesc += " "+dispUnit;
                else
                    dispDesc += " "+dispUnitS;

                dispDesc +=" per week";
                }


                tvWeightGoalDesc.setText(dispDesc);




                // Both exercise values default to 0 when objExerciseGoal or either key is absent.
                int goalWeekMinutes = 0;
                int goalWeekCalories = 0;

                if( joResp.has("objExerciseGoal")){
                    JSONObject objExerciseGoal = joResp.getJSONObject("objExerciseGoal");

                    if( objExerciseGoal.has("CardioMinutes")) goalWeekMinutes = Utilities.safeParseInt( objExerciseGoal.getString("CardioMinutes"));
                    if( objExerciseGoal.has("CaloriesBurn")) goalWeekCalories =Utilities.safeParseInt( objExerciseGoal.getString("CaloriesBurn"));
                    if( objExerciseGoal.has("isUsingNewCalorieGoal")){
                        int newCalGoalFlag = Utilities.safeParseInt( objExerciseGoal.getString("isUsingNewCalorieGoal"));

                        if( newCalGoalFlag != 1 ) isUsingNewCalorieGoal = false;



                    }

                }

                // Only calories go into the value view; minutes appear only in the description
                // sentence.
                tvExerciseGoalValue.setText(goalWeekCalories+"");


                String dispExerciseDesc = goalWeekMinutes+" minutes and "+goalWeekCalories+" calories burned per week.";

                // The extra sentence depends on the flag from both the nutrition and exercise
                // blocks; a flag other than 1 in either block suppresses it.
                if( isUsingNewCalorieGoal ) dispExerciseDesc +=  "  Calories burned are added to daily calorie goal";

                tvExerciseGoalDesc.setText(dispExerciseDesc);
            }else {

                // Reached when the response parses to a JSON value that is not an object.
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);
                if (getActivity().isFinishing()) {} else{   builder.show(); }
            }
        }


    }
}
