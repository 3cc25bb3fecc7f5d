/*
 * Lets the user enter a cardio exercise's name, minutes and calories, then creates it on the
 * server, or in edit mode updates or deletes an existing entry. Launch extras fill the text fields
 * and set the mode, record id, date and caller code. Saving from the floating button or the menu
 * runs one validator. When validation passes, a query string is built and sent through an
 * SPNetworkAsyncTask, whose callback either shows an alert or closes the screen. Deleting follows
 * the same request-and-callback path after a confirmation dialog, and both paths share one
 * progress dialog.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.Utilities;

import java.net.URLEncoder;

public class CreateFitness extends SpActivity {
    private static final String TAG = CreateFitness.class.getSimpleName();

    /**
     * Loaded from appContext in onCreate, and set to false when that returns null.
     */
    private Boolean isMetric;

    /**
     * Shared by the save and delete requests. It is created only when none is showing, and
     * dismissed by the request callbacks and by onDestroy.
     */
    private ProgressDialog progressDialog1 = null;

    private String strDate;
    private String fitnessName;

    /**
     * Minutes and calories from the launch extras; they are written into the text fields only in
     * edit mode.
     */
    private int caloriesBurnedPassed = 0;
    private int minutesPassed = 0;
    /**
     * Caller code from the launch extras. It stays -1 only when no extras were passed, since
     * Bundle.getInt returns 0 for a missing key. It picks the favorites flag on create and where
     * to go after success.
     */
    private int fromIntent = -1;

    /**
     * Loaded in onCreate; null or any value below 1 becomes 150.
     */
    private Float userWeight;

    /**
     * Server id of the entry, sent as iExEditID when editing and as iDeleteID when deleting.
     */
    private long fitnessID;
    /**
     * When true, shows the delete menu item, prefills all three fields and switches the save
     * request to the update form.
     */
    private boolean isEditMode;

    FloatingActionButton fabSave;

    TextInputLayout tilFitnessName;
    TextInputLayout tilMinutesValue;
    TextInputLayout tilCaloriesBurnedValue;

    EditText fitc_nameedittext;
    EditText fitc_minutesvalue;
    EditText fitc_caloriesburnedvalue;

    /**
     * Dismisses a still-showing progress dialog so it is not left attached to a destroyed window,
     * and clears isViewAttached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        if(progressDialog1 != null && progressDialog1.isShowing())
            progressDialog1.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Add Cardio Exercise";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_fitness);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Exercise Detail");

        fitc_nameedittext = (EditText)findViewById(R.id.fitc_nameedittext);
        fitc_minutesvalue = (EditText)findViewById(R.id.fitc_minutesvalue);
        fitc_caloriesburnedvalue = (EditText)findViewById(R.id.fitc_caloriesburnedvalue);

        tilFitnessName = (TextInputLayout) findViewById(R.id.tilFitnessName);
        tilMinutesValue = (TextInputLayout) findViewById(R.id.tilMinutesValue);
        tilCaloriesBurnedValue = (TextInputLayout) findViewById(R.id.tilCaloriesBurnedValue);

        fabSave = (FloatingActionButton)findViewById(R.id.fabSave);

        // Missing keys fall back to Bundle defaults: 0 for ints and longs, false for the edit flag
        // and null for strings.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            fromIntent = extras.getInt("com.meldavel.app.fromIntent");
            fitnessName = extras.getString("com.meldavel.app.fitnessName");
            fitnessID = extras.getLong("com.meldavel.app.fitnessID");
            isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
            strDate = extras.getString("com.meldavel.app.fitnessDate");
            minutesPassed = extras.getInt("com.meldavel.app.fitnessMinutes");
            caloriesBurnedPassed = extras.getInt("com.meldavel.app.fitnessCaloriesBurned");
        }

        if(fitnessName != null)
            fitc_nameedittext.setText(fitnessName);

        if(isEditMode)
        {
            fitc_nameedittext.setText(fitnessName);
            // The passed ints are written as text, so 30 minutes shows as "30".
            fitc_minutesvalue.setText(Integer.toString(minutesPassed));
            fitc_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedPassed));
        }

        fabSave.setOnClickListener(saveButtonListener);

        userWeight = appContext.getUserWeight();
        isMetric = appContext.getIsMetric();

        // Fallbacks keep later reads from meeting null or a non-positive weight.
        if(userWeight == null || userWeight < 1)
            userWeight = 150f;
        if(isMetric == null)
            isMetric = false;

        if(fromIntent == Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS) {
            fitc_nameedittext.setText(fitnessName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);

        // The delete action exists in the menu resource but is shown only for an existing entry.
        MenuItem itemDelete = menu.findItem(R.id.action_delete);
        if(isEditMode) {
            itemDelete.setVisible(true);
        } else {
            itemDelete.setVisible(false);
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks every field before deciding, so all invalid fields show their errors at once. A
     * request is sent only when no check failed.
     */
    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String errorMsg = "";
            boolean isError = false;

            // Clears errors left over from an earlier tap before the fields are checked again.
            tilFitnessName.setErrorEnabled(false);
            tilMinutesValue.setErrorEnabled(false);
            tilCaloriesBurnedValue.setErrorEnabled(false);

            String newName = fitc_nameedittext.getText().toString();
            String newMinutes = fitc_minutesvalue.getText().toString();
            String newCaloriesBurned = fitc_caloriesburnedvalue.getText().toString();


            if(newName.length() < 1) {
                isError = true;
                errorMsg = "Exercise Name must not be blank.\n";
                tilFitnessName.setErrorEnabled(true);
                tilFitnessName.setError("Exercise Name must not be blank.");
            }

            try {
                // Minutes must lie from 1 to 500 inclusive: 45 passes, while 0 or 501 flags the
                // field. If the parse throws, the field is marked invalid instead.
                double min = Utilities.safeParseDouble(newMinutes);
                if(min < 1 || min > 500) {
                    isError = true;
                    errorMsg += "Minuts value is out of range.\n";
                    tilMinutesValue.setErrorEnabled(true);
                    tilMinutesValue.setError("Minuts value is out of range.");
                }
            } catch(Exception e) {
                isError = true;
                tilMinutesValue.setErrorEnabled(true);
                tilMinutesValue.setError("Minuts value is invalid.");
            }

            // A blank calories field becomes 0, both in the string checked below and in the view.
            // The request reads the view, so it sends 0 rather than an empty value.
            if(newCaloriesBurned.toString().length() < 1) {
                newCaloriesBurned = "0";
                fitc_caloriesburnedvalue.setText("0");
            }

            try {
                // Calories must lie from 0 to 5000 inclusive, so 0 passes and 5001 is flagged.
                double cb = Utilities.safeParseDouble(newCaloriesBurned);
                if(cb < 0 || cb > 5000) {
                    isError = true;
                    String s = errorMsg + "Calories Burned value is out of range.\n";
                    tilCaloriesBurnedValue.setErrorEnabled(true);
                    tilCaloriesBurnedValue.setError("Calories Burned value is out of range.");
                }
            } catch(Exception e) {
                isError = true;
                tilCaloriesBurnedValue.setErrorEnabled(true);
                tilCaloriesBurnedValue.setError("Calories Burned value is invalid.");
            }

            // The request reads the text fields again rather than these local strings.
            if(!isError)
                getThreadedHTTPDataAddFitnessItem();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                // The menu save action reuses the button listener, so both run the same checks.
                saveButtonListener.onClick(fabSave);
                return true;
            case R.id.action_delete:
                deleteButtonListener();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getThreadedHTTPDataAddFitnessItem() {

        // Shown as indeterminate and not cancelable. It is created only if no dialog is up and the
        // activity is not finishing, so a second save reuses it.
        if((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing())
            progressDialog1 = ProgressDialog.show(this, "", "Saving...", true, false);

        // The date and name start as raw copies, so they are sent unencoded if encoding throws.
        String estrDate = strDate;
        String eName = fitc_nameedittext.getText().toString();
        try {
            estrDate = URLEncoder.encode(strDate, "UTF-8");
            eName = URLEncoder.encode(eName, "UTF-8");
        } catch(Exception e) {
        }

        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&";

        // Editing sends the entry id and the minutes and calories as parsed doubles, so 30 goes
        // out as 30.0. This branch always sets cbFavorites=no.
        if(isEditMode) {
            requestURL += "a=22&dteDateShowing=" + estrDate;
            requestURL += "&iGoalNum=";
            requestURL += "&iExEditID=" + fitnessID
                    + "&txtMinutes=" + Utilities.safeParseDouble(fitc_minutesvalue.getText().toString())
                    + "&txtCalories=" + Utilities.safeParseDouble(fitc_caloriesburnedvalue.getText().toString())
                    + "&extype=manual&txtUserDescription=" + eName
                    + "&selDayAdded=" + estrDate
                    + "&cbFavorites=no";
        } else {
            // Creating sends the field text as typed. cbFavorites is yes unless the screen was
            // opened from favorites.
            requestURL += "a=26&dteDateShowing=" + estrDate;
            requestURL += "&iGoalNum=";
            requestURL += "&txtUserDescription=" + eName + "&txtMinutes=" + fitc_minutesvalue.getText().toString()
                    + "&txtCalories=" + fitc_caloriesburnedvalue.getText().toString()
                    + "&selDayAdded=" + estrDate;
            if(fromIntent == Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS) {
                requestURL += "&cbFavorites=no";
            } else {
                requestURL += "&cbFavorites=yes";
            }
        }
        // getStandardQS adds the shared request parameters after one more ampersand.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // Returns early if the activity is gone or finishing, so no dialog is built on a
                // dead window. The progress dialog is then left for onDestroy to dismiss.
                if(CreateFitness.this.getActivity() == null || CreateFitness.this.getActivity().isFinishing())
                    return;
                // A reply containing "Error:" is shown to the user as-is; any other reply goes to
                // parseDataAddFitnessItem.
                if(result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if(!isFinishing())
                        builder.show();
                }
                else
                    parseDataAddFitnessItem(result);

                // parseDataAddFitnessItem already dismisses the dialog, so this check matters
                // mainly on the error branch.
                if(progressDialog1 != null && progressDialog1.isShowing())
                    progressDialog1.dismiss();
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Only a reply starting with "OK" counts as success, so "OK 123" succeeds while "Saved" fails.
     * It returns that outcome after showing an alert or closing the screen.
     */
    private boolean parseDataAddFitnessItem(String str) {
        boolean retVal = false;

        if(str.length() > 0 && str.startsWith("OK"))
            retVal = true;

        if(progressDialog1 != null)
            progressDialog1.dismiss();

        if(retVal == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if(!isFinishing())
                builder.show();
        }else {

            // When opened from the fitness list, the caller receives RESULT_OK. Any other caller
            // code opens MainActivity on the same date with menuIndex 1. Either way this screen
            // then finishes.
            switch(fromIntent) {
                case Constants.INTENT_FITNESS_TO_CREATE_FITNESS:
                    setResult(RESULT_OK);
                    break;
                default:
                    Intent intent = new Intent(CreateFitness.this, MainActivity.class);
                    intent.putExtra("com.meldavel.app.currentDate", strDate);
                    intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                    startActivity(intent);
                    break;
            }
            finish();
        }
        return retVal;
    }

    private void deleteButtonListener(){
        // Yes starts the delete request and No does nothing. The second setPositiveButton call
        // replaces the first, so Yes keeps the delete listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you wish to delete this activity for this day?");
        builder.setPositiveButton("Yes", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                getThreadedHTTPDataDeleteActivity();

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        if(!isFinishing())
            builder.show();
    }

    private void getThreadedHTTPDataDeleteActivity() {

        if((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing())
            progressDialog1 = ProgressDialog.show(this, "", "Deleting Activity...", true, false);

        // A delete needs only the entry id plus the standard parameters.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=23&iDeleteID=" + Long.toString(fitnessID) +
                "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);

                // A reply containing "Error:" is shown as-is; any other reply is judged by
                // processDeleteFitness.
                if(result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if(!isFinishing())
                        builder.show();
                }
                else
                    processDeleteFitness(result);

                if(progressDialog1 != null && progressDialog1.isShowing())
                    progressDialog1.dismiss();
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void processDeleteFitness(String strResponseDelete) {
        if(progressDialog1 != null)
            progressDialog1.dismiss();
        // Any non-empty reply counts as success here, unlike the save path, which needs a leading
        // "OK".
        if(strResponseDelete.length() > 0) {

            // Caller code 8 gets RESULT_OK and the screen closes. Any other code first opens
            // MainActivity on the same date with menuIndex 1.
            if(fromIntent == 8) {
                CreateFitness.this.setResult(RESULT_OK);
            }
            else {
                Intent intent = new Intent(CreateFitness.this, MainActivity.class);
                intent.putExtra("com.meldavel.app.currentDate", strDate);
                intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                startActivity(intent);
            }
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if(!isFinishing())
                builder.show();
        }
    }
}
