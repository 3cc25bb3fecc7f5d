/*
 * Lets the user add a custom strength exercise for a day, or edit or delete an existing entry, by
 * sending the change to a server over HTTP. onCreate copies the launching intent's extras into
 * fields, fills the form and wires the save button; the toolbar save item uses the same listener,
 * and the delete item appears only in edit mode. Saving checks and parses the form into the sets,
 * reps, weight, minutes and calories fields, and only then does addEditCustomFitness build the
 * query from those fields, so validation must run first. Both the save and delete requests share
 * one progress dialog. On a good reply each either returns RESULT_OK to the caller or opens
 * MainActivity for the day, then finishes.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.Utilities;

import java.net.URLEncoder;

/**
 * Custom Strength Exercise add and edit screen
 *
 */
public class CreateFitnessStrength extends SpActivity {


    private static final String TAG = CreateFitnessStrength.class.getSimpleName();

    /**
     * Shared by the save and delete requests. It is created only when none is showing, so a second
     * tap during a request does not stack dialogs. It is dismissed after each reply and in
     * onDestroy.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Id of the existing entry, sent as exercise_id when editing and as delete_item when deleting.
     * It stays 0 when the extra is missing, because Bundle.getLong returns 0 for an absent key.
     */
    private long fitnessDeleteID = 0;
    private String fitnessName;
    private long fitnessNumber;
    /**
     * Values the entry had before editing, copied from the extras. They prefill the form in edit
     * mode, and minutesPassed and caloriesPassed are also sent in the edit request next to the new
     * values.
     */
    private int setsPassed = 0;
    private int repsPassed = 0;
    private int weightPassed = 0;
    private int minutesPassed = 0;
    private int caloriesPassed = 0;
    private boolean isEditMode;
    /**
     * Day the entry belongs to. It is copied unchanged into the add and delete requests and into
     * the MainActivity intent.
     */
    private String strDate;
    private Float userWeight;
    private Boolean isMetric;

    /**
     * Parsed and range-checked form values written by the save listener; addEditCustomFitness
     * reads these rather than the text fields.
     */
    private int sets = 0;
    private int reps = 0;
    private int weight = 0;
    private int minutes = 0;
    private int calories = 0;
    /**
     * Stays -1 only when the intent has no extras at all; with extras present, a missing key gives
     * 0. It decides the initial favorite state and where the screen goes after a successful save
     * or delete.
     */
    private int fromIntent = -1;
    private boolean isFitnessFavorite = false;

    EditText cfs_nameedittext;
    EditText cfs_setsvalue;
    EditText cfs_repsvalue;
    EditText cfs_weightvalue;
    EditText cfs_minutesvalue;
    TextView cfs_calorieslabel;
    EditText cfs_caloriesvalue;


    TextInputLayout tilFitnessName;
    TextInputLayout tilCaloriesBurnedValue, tilMinutesValue;
    TextInputLayout tilSetsValue, tilRepsValue, tilWeightValue;
    SwitchCompat swFavorite;
    FloatingActionButton fabSave;

    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;

        // Closes a dialog that is still showing when the screen is destroyed, for example while a
        // request is still running.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        activityName = "Add Strength Exercise";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_fitness_strength);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Exercise Detail");

        cfs_nameedittext = (EditText) findViewById(R.id.cfs_nameedittext);
        cfs_setsvalue = (EditText) findViewById(R.id.cfs_setsvalue);
        cfs_repsvalue = (EditText) findViewById(R.id.cfs_repsvalue);
        cfs_weightvalue = (EditText) findViewById(R.id.cfs_weightvalue);
        cfs_minutesvalue = (EditText) findViewById(R.id.cfs_minutesvalue);
        cfs_calorieslabel = (TextView) findViewById(R.id.cfs_calorieslabel);
        cfs_caloriesvalue = (EditText) findViewById(R.id.cfs_caloriesvalue);

        tilFitnessName = (TextInputLayout)findViewById(R.id.tilFitnessName);
        tilCaloriesBurnedValue = (TextInputLayout)findViewById(R.id.tilCaloriesBurnedValue);
        tilMinutesValue = (TextInputLayout)findViewById(R.id.tilMinutesValue);
        tilSetsValue = (TextInputLayout)findViewById(R.id.tilSetsValue);
        tilRepsValue = (TextInputLayout)findViewById(R.id.tilRepsValue);
        tilWeightValue = (TextInputLayout)findViewById(R.id.tilWeightValue);
        swFavorite = (SwitchCompat)findViewById(R.id.swFavorite);
        fabSave = (FloatingActionButton)findViewById(R.id.fabSave);

        // Sets an explicit focus order of minutes, calories, sets, reps, then weight, so the
        // keyboard's next action follows this order instead of the layout order.
        cfs_minutesvalue.setNextFocusDownId(R.id.cfs_caloriesvalue);
        cfs_caloriesvalue.setNextFocusDownId(R.id.cfs_setsvalue);
        cfs_setsvalue.setNextFocusDownId(R.id.cfs_repsvalue);
        cfs_repsvalue.setNextFocusDownId(R.id.cfs_weightvalue);

        // from previous activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Absent extras take Bundle defaults: 0 for ints and longs, null for strings, false
            // for booleans. So a plain add with no isEditMode key opens in add mode.
            fromIntent = extras
                    .getInt("com.meldavel.app.fromIntent");
            // Only arriving with the favorites constant turns the switch on; every other caller
            // starts with it off.
            if (fromIntent == Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS_STRENGTH) {
                isFitnessFavorite = true;
            }
            fitnessName = extras.getString("com.meldavel.app.fitnessName");
            fitnessNumber = extras.getLong("com.meldavel.app.fitnessID");
            fitnessDeleteID = extras
                    .getLong("com.meldavel.app.fitnessDeleteID");
            isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
            strDate = extras.getString("com.meldavel.app.fitnessDate");

            setsPassed = extras.getInt("com.meldavel.app.fitnessSets");
            repsPassed = extras.getInt("com.meldavel.app.fitnessReps");
            weightPassed = extras.getInt("com.meldavel.app.fitnessWeight");
            minutesPassed = extras
                    .getInt("com.meldavel.app.fitnessMinutes");
            caloriesPassed = extras
                    .getInt("com.meldavel.app.fitnessCaloriesBurned");
        }

        // set name
        if (fitnessName != null) {
            // The name is filled whenever one is passed, in add mode too, so a caller can preset
            // the name of a new entry.
            cfs_nameedittext.setText(fitnessName);
        }

        if (isFitnessFavorite) {
            swFavorite.setChecked(true);
        } else {
            swFavorite.setChecked(false);
        }

        //if edit mode fill in the others as passed
        if (isEditMode) {
            // Only edit mode writes the numbers, zeros included. In add mode the numeric fields
            // keep whatever the layout gives them.
            cfs_setsvalue.setText(Integer.toString(setsPassed));
            cfs_repsvalue.setText(Integer.toString(repsPassed));
            cfs_weightvalue.setText(Integer.toString(weightPassed));
            cfs_minutesvalue.setText(Integer.toString(minutesPassed));
            cfs_caloriesvalue.setText(Integer.toString(caloriesPassed));
        }

        // The floating button and the toolbar save item both end up in this one listener.
        fabSave.setOnClickListener(saveButtonListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Note: onCreateOptionMenu gets called after onCreate
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        MenuItem itemDelete = menu.findItem(R.id.action_delete);
        // Delete is offered only in edit mode, because a new entry has no id to delete yet.
        if (isEditMode) {
            itemDelete.setVisible(true);
        } else {
            itemDelete.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items return true; any other id returns whatever the superclass reports.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                deleteButtonListener();
                break;
            case R.id.action_save:
                // Calls the listener directly with fabSave as the view. The listener never reads
                // its view argument.
                saveButtonListener.onClick(fabSave);
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void deleteButtonListener() {
        // Asks for confirmation before deleting; "No" has an empty handler, so the dialog just
        // closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you wish to delete this activity for this day?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                getThreadedHTTPDataDeleteExercise();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Skips showing the dialog when the activity is already finishing.
        if (!isFinishing()) builder.show();
    }


    private View.OnClickListener saveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // errorMsg collects one line per problem for a single dialog. isError can also be set
            // by a parse exception that adds no text, which the dialog code handles later.
            String errorMsg = "";
            boolean isError = false;

            // Reset errors.
            tilFitnessName.setErrorEnabled(false);
            // Clears error states left from an earlier attempt, so only this attempt's problems
            // are shown.
            tilCaloriesBurnedValue.setErrorEnabled(false);
            tilMinutesValue.setErrorEnabled(false);
            tilSetsValue.setErrorEnabled(false);
            tilRepsValue.setErrorEnabled(false);
            tilWeightValue.setErrorEnabled(false);

            String newName = cfs_nameedittext.getText().toString();
            String newSets = cfs_setsvalue.getText().toString();
            String newReps = cfs_repsvalue.getText().toString();
            String newWeight = cfs_weightvalue.getText().toString();
            String newMinutes = cfs_minutesvalue.getText().toString();
            String newCalories = cfs_caloriesvalue.getText().toString();

            //if no name provided
            if (newName.length() < 1) {
                // A missing name is recorded, but checking goes on so every problem appears in the
                // same dialog.
                isError = true;
                errorMsg += "Must provide a name for this exercise.\n";
                tilFitnessName.setErrorEnabled(true);
                tilFitnessName.setError("Must provide a name for this exercise.");
            }

            //if empty set defaults
            if (newSets.length() < 1) {
                // A blank numeric field becomes "0" both locally and on screen. For example, blank
                // sets with reps 10 saves sets=0, reps=10.
                newSets = "0";
                cfs_setsvalue.setText("0");
            }

            if (newReps.length() < 1) {
                newReps = "0";
                cfs_repsvalue.setText("0");
            }

            if (newWeight.length() < 1) {
                newWeight = "0";
                cfs_weightvalue.setText("0");
            }

            if (newMinutes.length() < 1) {
                newMinutes = "0";
                cfs_minutesvalue.setText("0");
            }

            if (newCalories.length() < 1) {
                newCalories = "0";
                cfs_caloriesvalue.setText("0");
            }

            // The favorite switch is read at save time, so the saved flag follows the switch, not
            // the value passed in.
            isFitnessFavorite = swFavorite.isChecked();

            try {
                // Any exception thrown while parsing lands in the catch below and marks an error
                // without adding a message.
                int iSets = Utilities.safeParseInt(newSets);
                int iReps = Utilities.safeParseInt(newReps);
                int iWeight = Utilities.safeParseInt(newWeight);
                int iMinutes = Utilities.safeParseInt(newMinutes);
                int iCalories = Utilities.safeParseInt(newCalories);

                // Ranges are inclusive: sets and reps 0–500, weight 0–1000, minutes 0–1440 and
                // calories 0–5000. For example, reps 500 passes and 501 fails.
                if (iSets < 0 || iSets > 500) {
                    isError = true;
                    errorMsg += "Sets value is out of range.\n";
                }

                if (iReps < 0 || iReps > 500) {
                    isError = true;
                    errorMsg += "Reps value is out of range.\n";
                }

                if (iWeight < 0 || iWeight > 1000) {
                    isError = true;
                    errorMsg += "Weight value is out of range.\n";
                }

                if (iMinutes < 0 || iMinutes > 1440) {
                    isError = true;
                    errorMsg += "Minutes value is out of range.\n";
                    // Only minutes and calories also mark their own input field; the sets, reps
                    // and weight problems show only in the dialog.
                    tilMinutesValue.setError("Minutes value is out of range.");
                    tilMinutesValue.setErrorEnabled(true);
                }

                if (iCalories < 0 || iCalories > 5000) {
                    isError = true;
                    errorMsg += "Calories value is out of range.\n";
                    tilCaloriesBurnedValue.setError("Calories value is out of range.");
                    tilCaloriesBurnedValue.setErrorEnabled(true);
                }

                // These are assigned even when a range check failed. addEditCustomFitness runs
                // only when isError is false, so out-of-range values are never sent.
                sets = iSets;
                reps = iReps;
                weight = iWeight;
                minutes = iMinutes;
                calories = iCalories;

            } catch (Exception ex) {
                // Marks an error with no text; the dialog below then shows a generic message.
                isError = true;
            }

            // if error then display
            if (isError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
                builder.setTitle("Error");

                if (errorMsg.length() == 0) {
                    // Fallback text for a failure that added no message, such as a parse
                    // exception.
                    errorMsg = "Please fix input values";
                }

                builder.setMessage(errorMsg);
                builder.setPositiveButton("ok", null);
                if (!isFinishing()) builder.show();
            } else {
                // Reached only when every check passed and the fields above hold the parsed
                // values.
                addEditCustomFitness();
            }
        }
    };

    private void addEditCustomFitness() {
        // show spinner
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!isFinishing()) {
                progressDialog1 = ProgressDialog.show(
                        CreateFitnessStrength.this, "", "Saving...", true, false);
            }
        }

        // The name is URL-encoded so spaces or '&' cannot break the query string; "Bench Press"
        // becomes "Bench+Press". If encoding throws, the raw name is used.
        String eName = cfs_nameedittext.getText().toString();
        try {
            eName = URLEncoder.encode(eName, "UTF-8");
        } catch (Exception ex) {}

        // send exercise data to http server
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&";

        //crafting request
        if (isEditMode) {
            // (a=54)
            requestURL += "a=54&exercise_id=" + fitnessDeleteID + "&sets=" + sets
                    + "&reps=" + reps + "&weight=" + weight + "&minutes="
                    + minutes + "&exercise_minutes=" + minutesPassed + "&calories="
                    + calories + "&preeditcalories=" + caloriesPassed;
        } else {
            // (a=51)
            requestURL += "a=51&dowhat=addex&DateShowing=" + strDate
                    + "&type=2&strNewExercise=" + eName
                    + "&intNewExerciseSets=" + sets + "&intNewExerciseReps="
                    + reps + "&intNewExerciseWeight=" + weight
                    + "&intNewExerciseMinutes=" + minutes
                    + "&intNewExerciseCalories=" + calories;
            // The favorite flag is sent only in the add request, as the literal text true or
            // false.
            if (isFitnessFavorite) {
                requestURL += "&cbAddToFavorites=true";
            } else {
                requestURL += "&cbAddToFavorites=false";
            }
        }
        // The same standard query string is appended to both the add and the edit request.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // If getActivity returns null or the activity is finishing, the reply is ignored,
                // and the spinner dismissal below is skipped as well.
                if((CreateFitnessStrength.this.getActivity() != null) && !CreateFitnessStrength.this.getActivity().isFinishing()) {
                    // A reply containing "Error:" is shown to the user word for word. Any other
                    // reply goes to parseDataAddEditCustomFitness.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!isFinishing()) builder.show();
                    } else {
                        parseDataAddEditCustomFitness(result);
                    }
                    // The parse step may already have dismissed the dialog; the isShowing check
                    // makes this a no-op in that case.
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private boolean parseDataAddEditCustomFitness(String response) {

        // Success means a non-empty reply with "OK" anywhere in it. For example, "Saved OK" counts
        // as success.
        boolean retVal = false;

        //success
        if (response.length() > 0 && response.contains("OK")) {
            retVal = true;
        }

        // Dismisses whether or not the dialog is showing, so the spinner is gone before any error
        // dialog or navigation.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (retVal == false) {

            AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
            builder.setTitle("Oops");

            // A non-error reply that lacks "OK" gets this generic connection message instead of
            // the server's text.
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing()) builder.show();

        } else {
            // Arriving with the fitness-screen constant only sets RESULT_OK for the caller. Any
            // other value, including the favorites constant and -1, opens MainActivity with the
            // day and menu index 1. Both paths then finish this screen.
            switch (fromIntent) {
                case Constants.INTENT_FITNESS_TO_CREATE_FITNESS_STRENGTH:
                    setResult(RESULT_OK);
                    break;
                default:
                    Intent mainViewIntent = new Intent(CreateFitnessStrength.this,
                            MainActivity.class);
                    mainViewIntent.putExtra("com.meldavel.app.currentDate", strDate);
                    mainViewIntent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                    startActivity(mainViewIntent);
                    break;
            }
            finish();
        }
        return retVal;
    }

    private void getThreadedHTTPDataDeleteExercise() {

        // Same spinner guard as saving, with "Deleting..." as the text.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!isFinishing()) progressDialog1 = ProgressDialog.show(CreateFitnessStrength.this, "", "Deleting...", true, false);
        }

        // Uses strDate and fitnessDeleteID exactly as received; neither value is encoded.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=55&iGoalDate=" + strDate + "&userEntered=1&delete_item=" + fitnessDeleteID;
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Unlike the save callback, this one does not check whether the activity is still
                // present before handling the reply.
                if (result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!isFinishing()) builder.show();
                } else {
                    parseDataDeleteFitness(result);
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private boolean parseDataDeleteFitness(String response) {

        boolean retVal = false;

        // Stricter than the save check: the reply must begin with "OK". "Deleted OK" would fail
        // here, although it would pass the save check.
        if (response.length() > 0 && response.startsWith("OK")) {
            retVal = true;
        }

        // Closes the spinner before the error dialog or navigation, as in the save path.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (retVal == false) {

            AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing()) builder.show();

        } else {
            // Uses the same routing as a successful save: the result for the fitness-screen
            // caller, otherwise MainActivity for the same day. The screen then finishes.
            switch (fromIntent) {
                case Constants.INTENT_FITNESS_TO_CREATE_FITNESS_STRENGTH:
                    setResult(RESULT_OK);
                    break;
                default:
                    Intent mainViewIntent = new Intent(CreateFitnessStrength.this,
                            MainActivity.class);
                    mainViewIntent.putExtra("com.meldavel.app.currentDate", strDate);
                    mainViewIntent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                    startActivity(mainViewIntent);
                    break;
            }
            finish();
        }
        return retVal;
    }


}
