/*
 * Lets the user view and edit a weekly exercise goal: minutes of cardio, calories to burn, whether
 * the calorie goal is included, and an activity level. onCreate wires the views and starts a
 * server request (a=102) whose JSON reply fills the form and the activity-level list through
 * parseDataExerciseGoals. Saving validates the inputs, then sends them (a=103) with the chosen
 * level; parseDataSaveGoal closes the screen on success or shows an error. The fields
 * selActivityLevel, numCurrentWeight and isUsingNewCalorieGoal are shared by the loader, the list
 * click handler, the minutes text watcher and the save request.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meldavel.androidtracker.adapters.ActivityListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.ActivityItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ManageFitnessGoalActivity extends SpActivity {
    private static final String TAG = ManageFitnessGoalActivity.class.getSimpleName();
    EditText etFitnessMinute;
    EditText etCaloriesBurned;
    SwitchCompat swIncludeCaloriesBurned;
    LinearLayout llAcitvityLevel;
    ListView lvActivity;
    /**
     * Shown only while a save request runs; both network callbacks, both parse methods and
     * onDestroy dismiss it if it is still showing.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Starts true and stays true after a load unless the server sends isUsingNewCalorieGoal with a
     * value other than 1; after that only the switch changes it.
     */
    private boolean isUsingNewCalorieGoal = true;
    /**
     * Backs the activity-level ListView, so a click position indexes straight into this list.
     */
    ArrayList<ActivityItem> activeAdapterList = new ArrayList<ActivityItem>();
    /**
     * Id of the chosen activity level, 1 to 3 in the list built after loading; sent as
     * newActivityLevel when saving.
     */
    long selActivityLevel = 1;
    /**
     * Stays 0 until the goal load returns CurrentWeight, so before that the minutes watcher uses
     * its lowest weight band.
     */
    long numCurrentWeight = 0;
    FloatingActionButton fabSave;
    TextInputLayout tilFitnessMinute;
    TextInputLayout tilCaloriesBurned;

    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent when validation fails; areInputsValid has already put the error
            // message on the offending field.
            if (areInputsValid()) {
                // Hidden so a second tap cannot start another save while one is running; both save
                // paths make it visible again.
                fabSave.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                getThreadedHTTPDataSaveGoal();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        if(progressDialog1 != null){
            if(progressDialog1.isShowing()){
                progressDialog1.dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        activityName = "Manage Fitness Goal";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_fitness_goal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Exercise Goal");
        tilFitnessMinute = (TextInputLayout) findViewById(R.id.tilFitnessMinute);
        etFitnessMinute = (EditText)findViewById(R.id.etFitnessMinute);
        etFitnessMinute.addTextChangedListener(etFitnessMinute_TextChangedListener);
        tilCaloriesBurned = (TextInputLayout) findViewById(R.id.tilCaloriesBurned);
        etCaloriesBurned = (EditText)findViewById(R.id.etCaloriesBurned);
        swIncludeCaloriesBurned = (SwitchCompat)findViewById(R.id.swIncludeCaloriesBurned);
        swIncludeCaloriesBurned.setOnCheckedChangeListener(swIncludeCaloriesBurned_OnCheckedChangeListener);
        llAcitvityLevel = (LinearLayout)findViewById(R.id.llAcitvityLevel);
        lvActivity = (ListView)findViewById(R.id.lvActivity);
        lvActivity.setOnItemClickListener(lvActivity_OnItemClickListener);
        fabSave = (FloatingActionButton) findViewById(R.id.fabSave);
        fabSave.setOnClickListener(btnSave_OnClickListener);
        // Only loads the current goals; the form stays empty until the reply is parsed.
        getThreadedHTTPDataExerciseeGoals();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // The shared save menu has a delete action that means nothing for this screen, so it is
        // hidden.
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id){
            case R.id.action_save:
                // Routes the action-bar save through the same listener as the button, so
                // validation, keyboard hiding and hiding the button all happen here too, with
                // fabSave's window token used to close the keyboard.
                btnSave_OnClickListener.onClick(fabSave);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true only if minutes are in 1..1500 and calories are above 0. The checks run in
     * order and stop at the first failure, so only one error shows at a time: with 0 minutes and 0
     * calories only the minutes error appears.
     */
    private boolean areInputsValid(){
        boolean retVal = true;
        // Earlier error messages are cleared first, so a field that is now valid loses its old
        // error.
        tilFitnessMinute.setErrorEnabled(false);
        tilCaloriesBurned.setErrorEnabled(false);
        // Text that does not parse goes through Utilities.safeParseLong; whatever it returns for
        // such text must fall in the ranges below or be rejected by them.
        long numFitnessMinutes = Utilities.safeParseLong(etFitnessMinute.getText().toString());
        long numCaloriesBurned = Utilities.safeParseLong(etCaloriesBurned.getText().toString());
        if (numFitnessMinutes <= 0){
            retVal = false;
            String errMsg = "Please enter the number of minutes you want to do cardio exercise.";
            tilFitnessMinute.setError(errMsg);
            tilFitnessMinute.setErrorEnabled(true);
        } else if (numFitnessMinutes > 1500){
            retVal = false;
            String errMsg = "We recommend that you do not perform cardio exercises for more than "
                    + "1,500 minutes per week.";
            tilFitnessMinute.setError(errMsg);
            tilFitnessMinute.setErrorEnabled(true);
        } else if (numCaloriesBurned <= 0){
            retVal = false;
            String errMsg = "Please enter the number of calories you want to burn.";
            tilCaloriesBurned.setError(errMsg);
            tilCaloriesBurned.setErrorEnabled(true);
        }

        return retVal;
    }

    private void getThreadedHTTPDataExerciseeGoals(){
        String requestURL = "/iphone/iphone_handler2.asp"
                + "?app_type=f"
                + "&a=102"
                + "&rformat=json"
                + "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        //we then request the server asynchronously
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(isViewAttached){
                    // A reply containing "Error:" is shown to the user word for word instead of
                    // being parsed.
                    if(result.contains("Error:")){
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing()){
                            builder.show();
                        }
                    }else{
                        try {
                            parseDataExerciseGoals(result);
                        }catch (JSONException e){
                            Log.e(TAG, "json parse exception : " + e.toString());
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }
                        }
                    }
                }
                // Dismissal happens even when the view is no longer attached, so a dialog is not
                // left open.
                if(progressDialog1 != null){
                    if(progressDialog1.isShowing()){
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Fills the form from a reply shaped like {"objExerciseGoal": {...}}. Each key is optional; a
     * missing goal leaves 0 in its field. An empty reply changes nothing on screen.
     */
    private void parseDataExerciseGoals(String response)throws JSONException{
        if(progressDialog1 != null){
            if(progressDialog1.isShowing()){
                progressDialog1.dismiss();
            }
        }
        int goalWeekMinutes = 0;
        int goalWeekCalories = 0;
        if(response.length() > 0){
            Object objResp = new JSONTokener(response).nextValue();
            if(objResp instanceof JSONObject){
                JSONObject joResp = (JSONObject)objResp;
                if(joResp.has("objExerciseGoal")){
                    JSONObject objExerciseGoal = joResp.getJSONObject("objExerciseGoal");
                    if(objExerciseGoal.has("CardioMinutes")){
                        goalWeekMinutes = Utilities.safeParseInt(objExerciseGoal.getString("CardioMinutes"));
                    }
                    if(objExerciseGoal.has("CaloriesBurn")){
                        goalWeekCalories = Utilities.safeParseInt(objExerciseGoal.getString("CaloriesBurn"));
                    }
                    if(objExerciseGoal.has("isUsingNewCalorieGoal")){
                        // Only a value of exactly 1 keeps the new calorie goal on; any other
                        // parsed value turns it off.
                        if(Utilities.safeParseInt(objExerciseGoal.getString("isUsingNewCalorieGoal")) != 1){
                            isUsingNewCalorieGoal = false;
                        }
                    }
                    if(objExerciseGoal.has("CurActivityLevel")){
                        selActivityLevel = Utilities.safeParseLong(objExerciseGoal.getString("CurActivityLevel"));
                    }
                    if(objExerciseGoal.has("CurrentWeight")){
                        numCurrentWeight = Utilities.safeParseLong(objExerciseGoal.getString("CurrentWeight"));
                    }
                }
            } else {
                String errMsg = "A server error occurred. Please try again.";
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);
                if(!getActivity().isFinishing()){
                    builder.show();
                }
            }

            DecimalFormat noPlace = new DecimalFormat("###0");

            // Setting the minutes fires the minutes watcher, which overwrites the calories field
            // with an estimate; the next line must run after it so the saved calorie goal from the
            // server is what stays on screen.
            etFitnessMinute.setText(noPlace.format(goalWeekMinutes));
            etCaloriesBurned.setText(noPlace.format(goalWeekCalories));

            swIncludeCaloriesBurned.setChecked(isUsingNewCalorieGoal);

            // Cleared before the three fixed levels are added, so loading again never duplicates
            // rows.
            activeAdapterList.clear();

            boolean selAL = false;
            // Each item is marked selected only when its id equals the loaded level; a level
            // outside 1..3 leaves all three unselected.
            if (selActivityLevel == 1){selAL = true;} else {selAL = false;};
            ActivityItem aitem = new ActivityItem(1,"Sedentary","I have a desk job and/or sit most of the day", selAL,"(secretary, computer technician)");
            activeAdapterList.add(aitem);
            if (selActivityLevel == 2){selAL = true;} else {selAL = false;};
            ActivityItem aitem1 = new ActivityItem(2,"Lightly Active","I stand a lot of the day", selAL,"(nurse, teacher)");
            activeAdapterList.add(aitem1);
            if (selActivityLevel == 3){selAL = true;} else {selAL = false;};
            ActivityItem aitem2 = new ActivityItem(3,"Active","I move around a lot throughout the day", selAL,"(courier, waiter)");
            activeAdapterList.add(aitem2);
            lvActivity.setAdapter(new ActivityListAdapter(getActivity(), R.layout.listview_active_item, activeAdapterList));

            // The activity-level section is shown only when the new calorie goal is in use, the
            // same rule the switch listener applies.
            if (isUsingNewCalorieGoal == true)
            {
                llAcitvityLevel.setVisibility(View.VISIBLE);
            }
            else
            {
                llAcitvityLevel.setVisibility(View.GONE);
            }
        }
    }

    private void getThreadedHTTPDataSaveGoal(){
        // Starts a new non-cancelable progress dialog only if none is already showing, and never
        // while the activity is finishing.
        if ((progressDialog1 == null) || (!progressDialog1.isShowing())){
            if(!getActivity().isFinishing()){
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving...", true, false);
            }
        }


        // The raw text of both fields goes into the query string, after areInputsValid has checked
        // it.
        String strTimeCardio = etFitnessMinute.getText().toString();
        String strCaloriesBurnUser = etCaloriesBurned.getText().toString();
        int iIncludeCalsBurn = 0;
        // The switch state is sent as 1 or 0.
        if (swIncludeCaloriesBurned.isChecked()){iIncludeCalsBurn = 1;} else {iIncludeCalsBurn = 0;};

        String requestURL = "/iphone/iphone_handler2.asp"
                + "?app_type=f"
                + "&a=103"
                + "&rformat=json"
                + "&txtTimeCardio=" + strTimeCardio
                + "&txtCaloriesBurnUser=" + strCaloriesBurnUser
                + "&includeCalsBurn=" + iIncludeCalsBurn
                + "&newActivityLevel=" + selActivityLevel
                + "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        //we then request the server asynchronously
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Unlike the load callback, this one checks that the activity still exists and is
                // not finishing before touching any views.
                if(getActivity() != null && !getActivity().isFinishing()){
                    if(result.contains("Error:")){
                        // The button is restored here because this branch never reaches
                        // parseDataSaveGoal, which otherwise makes it visible again.
                        fabSave.setVisibility(View.VISIBLE);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing()){
                            builder.show();
                        }
                    }else{
                        try {
                            parseDataSaveGoal(result);
                        }catch (JSONException e){
                            Log.e(TAG, "json parse exception : " + e.toString());
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }
                        }
                    }
                    // Dismissed only while the activity is alive; if it is finishing, onDestroy
                    // takes care of the dialog.
                    if(progressDialog1 != null){
                        if(progressDialog1.isShowing()){
                            progressDialog1.dismiss();
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Closes the screen when the reply has success equal to 1. Any other reply shows an error,
     * using the server's msg when it is present and not empty.
     */
    private void parseDataSaveGoal(String response)throws JSONException{
        if(progressDialog1 != null){
            progressDialog1.dismiss();
        }
        // Restored before parsing so the user can retry after any failure, including a
        // JSONException thrown below.
        fabSave.setVisibility(View.VISIBLE);
        if(response.length() > 0){
            Object objResp = new JSONTokener(response).nextValue();
            // A reply that is valid JSON but not an object is treated as an empty object, which
            // falls through to the generic error.
            JSONObject joResp = (objResp instanceof JSONObject) ? (JSONObject)objResp : new JSONObject();
            if(joResp.has("success") && joResp.getInt("success") == 1){
                finish();
            }else{
                if(getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if(!getActivity().isFinishing()){
                builder.show();
            }

        }
    }

    private CompoundButton.OnCheckedChangeListener swIncludeCaloriesBurned_OnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the shared flag in step with the switch; the flag decides whether the
                    // activity-level section is shown.
                    isUsingNewCalorieGoal = isChecked;
                    if(isUsingNewCalorieGoal){
                        llAcitvityLevel.setVisibility(View.VISIBLE);
                    }else{
                        llAcitvityLevel.setVisibility(View.GONE);
                    }
                }
            };

    /**
     * Fills the calories field with an estimate each time the minutes change, using a per-minute
     * rate picked by band of numCurrentWeight.
     */
    TextWatcher etFitnessMinute_TextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Text that is not a number is parsed by Utilities.safeParseLong, and its result is
            // used as the minutes below.
            long numFtinessMinutes = Utilities.safeParseLong(s.toString());
            double numCaloriesBurned = Utilities.safeParseDouble(etCaloriesBurned.getText().toString());

            // estimate calories burned from minutes, scaled by the user's current weight
            if (numCurrentWeight < 120) {
                numCaloriesBurned = numFtinessMinutes * 4;
            }
            else if (numCurrentWeight < 140) {
                numCaloriesBurned = numFtinessMinutes * 5.1;
            }
            else if (numCurrentWeight < 160) {
                // For example, a weight of 150 falls in this band, so 30 minutes gives 30 * 6.2 =
                // 186 calories.
                numCaloriesBurned = numFtinessMinutes * 6.2;
            }
            else if (numCurrentWeight < 180) {
                numCaloriesBurned = numFtinessMinutes * 7.2;
            }
            else {
                numCaloriesBurned = (numFtinessMinutes * 7.2) + ((numCurrentWeight - 180) * numFtinessMinutes * 0);
            }
            numCaloriesBurned = (numCaloriesBurned / 10) * 10;

            // The "###0" pattern prints the estimate with no decimal places and no grouping
            // separator.
            DecimalFormat noPlace = new DecimalFormat("###0");

            // This sets only the calories field, so the watcher on the minutes field is not fired
            // again.
            etCaloriesBurned.setText(noPlace.format(numCaloriesBurned));
        }
    };

    private AdapterView.OnItemClickListener lvActivity_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked item's id is used rather than its position, so it is the only item left
            // marked selected.
            ActivityItem cai = activeAdapterList.get(position);
            for(ActivityItem ai : activeAdapterList){
                if(ai.id == cai.id){
                    ai.isSelected = true;
                } else{
                    ai.isSelected = false;
                }
            }
            // A new adapter is set so the list shows the changed selection.
            lvActivity.setAdapter(new ActivityListAdapter(view.getContext(), R.layout.listview_active_item,
                    activeAdapterList));
            // Stored for the next save, where it is sent as newActivityLevel.
            selActivityLevel = cai.id;
        }
    };
}
