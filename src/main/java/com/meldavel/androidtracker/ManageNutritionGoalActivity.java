/*
 * Loads the nutrient goal ranges and the meal-plan setting for the current date from the server,
 * shows one row per nutrient with editable low and high fields, and posts the edited values back.
 * onCreate starts the fetch, and processResponse rebuilds the table, tagging each row with its
 * goal number and tracking id. Saving, from the floating button or the menu item, goes through the
 * click listener into getThreadedHTTPDataSaveGoal, which reads the values back out of the table,
 * checks them and posts them. parseDataSaveGoal then closes the screen on success. isMealPlan
 * holds the server's meal-plan value so that the save only sends that setting when the switch
 * differs from it.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManageNutritionGoalActivity extends SpActivity {

    private static final String TAG = ManageNutritionGoalActivity.class.getSimpleName();

    /**
     * The table holds a header row followed by one row per nutrient; the save step reads the
     * edited values back out of these rows, so the views are the only place unsaved edits live.
     */
    TableLayout tlNutDetail;
    SwitchCompat swMealPlan;
    FloatingActionButton fabSave;

    /**
     * Set once per creation and used for both the showing date and the goal date of the load
     * request.
     */
    private Date currentDate;
    /**
     * Created only by the save path; the load callbacks and onDestroy dismiss it if it is showing.
     */
    private ProgressDialog progressDialog1 = null;

    /**
     * The meal-plan state last reported by the server, compared with the switch at save time.
     */
    private boolean isMealPlan = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that network callbacks finishing after destruction skip their dialog and view
        // work.
        isViewAttached = false;
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        activityName = "Manage Nutrition Goal";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_nutrition_goal);

        //enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Nutrition Goal");

        currentDate = new Date();

        tlNutDetail = findViewById(R.id.tlNutDetail);
        swMealPlan = findViewById(R.id.swMealPlan);
        // Starts unchecked; it changes only if the response carries "mealplans" with ON or OFF in
        // it.
        swMealPlan.setChecked(false);
        fabSave = findViewById(R.id.fabSave);

        fabSave.setOnClickListener(btnSave_OnClickListener);

        // Runs on every creation, so a recreated activity refetches and rebuilds the rows,
        // discarding edits held in the old views.
        getThreadedHTTPData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // The shared menu also has a delete action, which this screen hides so that only save is
        // offered.
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // Passes fabSave as the view, so the listener hides that button and uses its
                // window token to close the keyboard.
                btnSave_OnClickListener.onClick(fabSave);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getThreadedHTTPData() {

        final String DATE_FORMAT = "MM/dd/yyyy";
        // Locale.US keeps the month/day/year text in ASCII digits whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=108&dteDateShowing=" +  sdf.format(currentDate) + "&iGoalDate=" + sdf.format(currentDate) + "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (isViewAttached) {
                    // Any result containing this text takes the alert path and shows the raw text
                    // as the message, even if the rest would parse as JSON.
                    if (result.contains("Error:")) //error is returned by SPNetworkAsyncTask when server or network possible network error occurs
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        // Showing a dialog on a finishing activity can fail, so the alert is
                        // skipped in that case.
                        if (!getActivity().isFinishing()) {
                            AlertDialog ad = builder.show();
                        }
                    } else {
                        //Process the API response here
                        try {
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing() && progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };

        //kick off the async task
        spNetworkTask.execute(requestURL);
    }

    private void processResponse(String strResponse) throws JSONException {

        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }

        if (getActivity() != null) {

            //do nothing if no results returned
            if (strResponse.length() <= 0) {
                return;
            }

            // nextValue may return an array, string or number as well as an object; anything but
            // an object goes to the generic error alert.
            Object objResp = new JSONTokener(strResponse).nextValue();

            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;

                if (joResp.has("mealplans")) {
                    String strMealPlan = joResp.getString("mealplans");
                    // Matches by substring, and ON is tested first. A value holding neither leaves
                    // isMealPlan at its previous value, which is still copied to the application
                    // context below.
                    if (strMealPlan.contains("ON")) {
                        isMealPlan = true;
                        if (swMealPlan != null) {
                            swMealPlan.setChecked(true);
                        }
                    } else if (strMealPlan.contains("OFF")) {
                        isMealPlan = false;
                        if (swMealPlan != null) {
                            swMealPlan.setChecked(false);
                        }
                    }

                    appContext.isMealPlan = isMealPlan;
                }

                // Clearing first means a repeated load replaces the rows instead of appending a
                // second set. The header row gets no goal-number tag, so the save loop skips it.
                tlNutDetail.removeAllViews();

                TableRow trh = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.nutritiongoal_head, null);
                tlNutDetail.addView(trh);


                if (joResp.has("nutrients")) {
                    JSONArray listNutrientGoals = joResp.getJSONArray("nutrients");
                    for (int idx = 0; idx < listNutrientGoals.length(); idx++) {
                        JSONObject row = listNutrientGoals.getJSONObject(idx);

                        String strNutrientName = row.getString("nutrient_name");
                        String strGoalLow = row.getString("goal_low");
                        String strGoalHigh = row.getString("goal_high");
                        String strGoalUnit = row.getString("unit");
                        String strGoalNum = row.getString("goalnum");
                        String strTrackingWhat = row.getString("tracking_what");

                        //generate each row
                        TableRow tr = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.nutritiongoal_row, null);
                        // These tags link each displayed row back to the server record; at save
                        // time a row without a non-empty goal number is ignored.
                        tr.setTag(R.id.GOAL_NUMBER, strGoalNum);
                        tr.setTag(R.id.GOAL_TRACKING_WHAT, strTrackingWhat);

                        // "###0" prints whole numbers with no grouping separator, rounding
                        // half-even: 12.5 shows as "12" and 13.5 as "14".
                        DecimalFormat noPlace = new DecimalFormat("###0");

                        String strDispName = strNutrientName;
                        // An empty unit shows the bare name; a unit of "mg" turns "Sodium" into
                        // "Sodium (mg)".
                        if (!strGoalUnit.equals("")) {
                            strDispName = strDispName + " (" + strGoalUnit + ")";
                        }

                        TextView tvNutName = tr.findViewById(R.id.tvNutName);
                        tvNutName.setText(strDispName);

                        double numGoalLow = Utilities.safeParseDouble(strGoalLow);
                        double numGoalHigh = Utilities.safeParseDouble(strGoalHigh);

                        EditText etGoalLow = tr.findViewById(R.id.etGoalLow);
                        etGoalLow.setText(noPlace.format(numGoalLow));

                        EditText etGoalHigh = tr.findViewById(R.id.etGoalHigh);
                        etGoalHigh.setText(noPlace.format(numGoalHigh));

                        tlNutDetail.addView(tr);

                    }
                }

            } else {
                //should never get here, but just in case
                String errMsg = "A server error occurred. Please try again.";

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

    /**
     * The button is hidden so it cannot be tapped again while a save is pending. It reappears on a
     * validation failure, on a network error, or when parseDataSaveGoal runs.
     */
    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fabSave.setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard so it does not cover the error alert or the progress dialog.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            getThreadedHTTPDataSaveGoal();
        }
    };

    private void getThreadedHTTPDataSaveGoal() {

        // Failures accumulate rather than return early, so one alert lists every invalid row, one
        // line each.
        boolean retVal = true;
        String errMsg = "";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // The key suffix comes from the child position, header included. The first nutrient row
        // sits at position 1 and is sent as goalnum2, txtGoalLowValue2 and so on.
        for (int idx = 0; idx < tlNutDetail.getChildCount(); idx++) {
            View view = tlNutDetail.getChildAt(idx);
            if (view instanceof TableRow) {
                TableRow tr = (TableRow) view;

                if (tr.getTag(R.id.GOAL_NUMBER) != null && !tr.getTag(R.id.GOAL_NUMBER).toString().isEmpty()) {

                    String goalnum = tr.getTag(R.id.GOAL_NUMBER).toString();
                    // Rows without a tracking tag are sent with "0".
                    String trackignwhat = "0";
                    if (tr.getTag(R.id.GOAL_TRACKING_WHAT) != null && !tr.getTag(R.id.GOAL_TRACKING_WHAT).toString().isEmpty()) {
                        trackignwhat = tr.getTag(R.id.GOAL_TRACKING_WHAT).toString();
                    }

                    TextView tvNutName = tr.findViewById(R.id.tvNutName);
                    EditText etGoalLow = tr.findViewById(R.id.etGoalLow);
                    EditText etGoalHigh = tr.findViewById(R.id.etGoalHigh);

                    String strNutritionName = tvNutName.getText().toString();
                    DecimalFormat noPlace = new DecimalFormat("###0");

                    double numGoalLow = Utilities.safeParseDouble(etGoalLow.getText().toString());
                    double numGoalHigh = Utilities.safeParseDouble(etGoalHigh.getText().toString());
                    int inttrackignwhat = Utilities.safeParseInt(trackignwhat);

                    // Equal low and high values pass; only a low strictly above the high fails.
                    if (numGoalLow > numGoalHigh) {
                        errMsg += strNutritionName + " has a low amount greater than the high amount.\n";
                        retVal = false;
                    }
                    // For rows with tracking id 208 the check allows a low of exactly 1000: 999
                    // fails and 1000 passes.
                    if (inttrackignwhat == 208 && numGoalLow < 1000.0D) {
                        errMsg += strNutritionName + " must be more than 1000.\n";
                        retVal = false;
                    }

                    // Each row adds its own from_edit pair, so the list carries that key once per
                    // nutrient row. The values go through the same whole-number format as the
                    // display, so a typed 12.6 is sent as "13".
                    nameValuePairs.add(new NameValuePair("from_edit", noPlace.format(idx+1)));
                    nameValuePairs.add(new NameValuePair("goalnum" + (idx+1),goalnum));
                    nameValuePairs.add(new NameValuePair("txtTrackingWhat" + (idx+1),trackignwhat));
                    nameValuePairs.add(new NameValuePair("txtGoalLowValue" + (idx+1),noPlace.format(numGoalLow)));
                    nameValuePairs.add(new NameValuePair("txtGoalHighValue" + (idx+1),noPlace.format(numGoalHigh)));
                }
            }
        }

        // only send the meal plan setting when it was changed
        if (swMealPlan.isChecked() != isMealPlan){
            if (swMealPlan.isChecked()){
                nameValuePairs.add(new NameValuePair("meal_plans", "TRUE"));
            }
            else nameValuePairs.add(new NameValuePair("meal_plans", "FALSE"));
        }

        // The pairs are built before validation is known, but they are only sent when every row
        // passed.
        if (!retVal) {
            fabSave.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage(errMsg);
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                AlertDialog ad = builder.show();
            }
        } else {

            if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()) {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving...", true, false);
            }

            // Unlike the load, this request is sent as a POST, with the collected pairs as its
            // body.
            String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=104&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // When the activity is finishing, nothing here runs, including the progress
                    // dismissal; onDestroy dismisses the dialog in that case.
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        if (isViewAttached && getActivity() != null) {
                            if (result.contains("Error:")) //error is returned by SPNetworkAsyncTask when server or network possible network error occurs
                            {
                                fabSave.setVisibility(View.VISIBLE);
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
                                    parseDataSaveGoal(result);
                                } catch (JSONException e) {
                                    Log.e(TAG, "json parse exception : " + e.toString());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Oops");
                                    builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                                    builder.setPositiveButton("ok", null);
                                    // The outer check already confirmed the activity is not
                                    // finishing, so there is no second check here.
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
            spNetworkTask.execute(requestURL, "POST", nameValuePairs);
        }
    }

    private void parseDataSaveGoal(String strResponse) throws JSONException {
        // Dismissed as soon as a non-error response arrives, before parsing.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        // Made visible before parsing, so a JSONException thrown below still leaves the save
        // button usable.
        fabSave.setVisibility(View.VISIBLE);

        if (strResponse.length() > 0) {
            Object objResp = new JSONTokener(strResponse).nextValue();

            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // A missing success key or any value other than 1 counts as a failure. The
                // server's non-empty msg is shown when present, otherwise a generic connection
                // message.
                if (joResp.has("success") && joResp.getInt("success") == 1) {

                    // Closing the screen on success keeps the saved values from being edited again
                    // without a reload.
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
            } else {
                //should never get here, but just in case
                String errMsg = "A server error occurred. Please try again.";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);
                if (!getActivity().isFinishing()) {
                    AlertDialog ad = builder.show();
                }
            }
        } else {
            // An empty body from the save request is reported as a connection problem.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                AlertDialog ad = builder.show();
            }
        }
    }

}
