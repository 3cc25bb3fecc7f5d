/*
 * Shows one cardio exercise for a day, lets the user enter minutes, estimates calories from the
 * exercise's equation string and the user's weight, and saves, edits or deletes the entry through
 * a remote handler. onCreate reads the exercise and entry data from the launching Intent, starts a
 * weight request and, unless opened from favorites, a favorite-status request. Each change in the
 * minutes field reruns the calorie estimate with whatever weight and unit flag are current at that
 * moment. Save and delete each build a query string, run it on an SPNetworkAsyncTask, and on a
 * successful reply finish the screen, either returning RESULT_OK or opening MainActivity depending
 * on which screen launched this one.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.Utilities;

public class FitnessDetail extends SpActivity {
    //------------------------------------------------------------------------------------
    //-------------------Private Variables
    //------------------------------------------------------------------------------------
    private final static String TAG = FitnessDetail.class.getSimpleName();

    /**
     * Shared by the save and delete requests; each shows it only when it isn't already showing,
     * and onDestroy and the response handlers dismiss it.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Holds whatever progressDialog1 refers to when the weight request starts, so the weight
     * response dismisses that dialog and not one created later.
     */
    private ProgressDialog weightRequestDialog = null;

    /**
     * Exercise-type ID: sent as exerciseID when asking whether the exercise is a favorite, and as
     * iExerciseInfoID when editing an entry.
     */
    private int fitnessInfoID = 0;
    private int caloriesBurnedPassed = 0;
    private int minutesPassed = 0;
    /**
     * Which screen opened this one, compared against Constants values; stays -1 when the Intent
     * carries no extras, which sends saves and deletes down the default branch to MainActivity.
     */
    private int fromIntent = -1;

    private boolean isEditMode;
    /**
     * Sent as iExEditID when editing, as selExerciseList when adding and as iDeleteID when
     * deleting, so what it identifies depends on isEditMode.
     */
    private long fitnessID;
    private String fitnessName;
    private String strDate;
    /**
     * Calorie formula text parsed in onTextChanged; its length is read on every edit of the
     * minutes field, so it must be set before the user types.
     */
    private String fitnessEquation;
    /**
     * Weight in pounds or kilograms depending on isMetric; onCreate replaces null or values below
     * 1 with 150.
     */
    private Float userWeight;
    private boolean isFitnessFavorite = false;
    /**
     * Last estimate from onTextChanged; the save request sends the calories TextView's text rather
     * than this field.
     */
    private int caloriesBurnedCalculated;
    private Boolean isMetric;

    //------------------------------------------------------------------------------------
    //-------------------UI Components
    //------------------------------------------------------------------------------------
    TextView fitd_namelabel;

    /**
     * Shows the minutes validation message produced by the save listener.
     */
    TextInputLayout tilMinutesValue;

    EditText fitd_minutesvalue;

    TextView fitd_caloriesburnedvalue;

    SwitchCompat swFavorite;

    TextView fitd_favoritelabel;

    FloatingActionButton fabSave;

    //------------------------------------------------------------------------------------
    //-------------------Initial Load
    //------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Cardio Exercise Detail";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_detail); //layout

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Exercise Detail");

        fitd_namelabel = (TextView) findViewById(R.id.fitd_namelabel);//exercise name
        tilMinutesValue = (TextInputLayout) findViewById(R.id.tilMinutesValue);
        fitd_minutesvalue = (EditText) findViewById(R.id.fitd_minutesvalue);//minutes
        fitd_caloriesburnedvalue = (TextView) findViewById(R.id.fitd_caloriesburnedvalue);//calories
        swFavorite = (SwitchCompat) findViewById(R.id.swFavorite);
        fitd_favoritelabel = (TextView) findViewById(R.id.fitd_favoritelabel);//favorites checker
        fabSave = (FloatingActionButton) findViewById(R.id.fabSave);

        //saved item from last screen
        Bundle extras = getIntent().getExtras();
        // Keys missing from the extras come back from Bundle as 0, false or null.
        if (extras != null) {
            fromIntent = extras.getInt("com.meldavel.app.fromIntent");
            fitnessName = extras.getString("com.meldavel.app.fitnessName");
            fitnessID = extras.getLong("com.meldavel.app.fitnessID");
            fitnessInfoID = extras.getInt("com.meldavel.app.fitnessInfoID");
            fitnessEquation = extras.getString("com.meldavel.app.fitnessEquation");
            isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");

            strDate = extras.getString("com.meldavel.app.fitnessDate");
            minutesPassed = extras.getInt("com.meldavel.app.fitnessMinutes");
            caloriesBurnedPassed = extras.getInt("com.meldavel.app.fitnessCaloriesBurned");
        }

        fitd_namelabel.setText(fitnessName);
        // Prefill happens only in edit mode, and the entry's stored calories are shown exactly as
        // passed in.
        if (isEditMode) {
            fitd_minutesvalue.setText(Integer.toString(minutesPassed));
            fitd_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedPassed));
        }

        // Attached after the edit-mode prefill, so setting the minutes text above does not trigger
        // a recalculation and the stored calorie value stays on screen until the user edits
        // minutes.
        fitd_minutesvalue.addTextChangedListener(filterTextWatcher);
        fabSave.setOnClickListener(saveButtonListener);

        // Cached values from the app context let the estimate work before the weight response
        // arrives; 150 and imperial units are the fallbacks when nothing usable is cached.
        userWeight = appContext.getUserWeight();
        isMetric = appContext.getIsMetric();
        if (userWeight == null || userWeight < 1)
            userWeight = 150f;
        if (isMetric == null)
            isMetric = false;

        // Refreshes weight and unit setting from the server; the calorie estimate only picks up
        // the new values on the next edit of the minutes field.
        getThreadedHTTPDataGetWeight();

        //show favorite status
        if (fromIntent == Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_DETAIL) {//favorite so checked and hide box
            // Coming from the favorites list means the exercise is already a favorite, so the
            // switch is checked and hidden and no favorite-status request is made.
            fitd_favoritelabel.setText("This is a Favorite Exercise");
            swFavorite.setChecked(true);
            swFavorite.setVisibility(View.GONE);
        } else {
            // Every other source asks the server; parseDataIsFitnessFavorite sets the switch and
            // label when the reply comes.
            getThreadedHTTPDataIsFitnessFavorite();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // Delete is offered only for an existing entry, that is in edit mode.
        MenuItem itemDelete = menu.findItem(R.id.action_delete);
        if (isEditMode) {
            itemDelete.setVisible(true);
        } else {
            itemDelete.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home behaves like back; items not handled here go to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                deleteButtonListener();
                break;
            case R.id.action_save:
                // The menu save action reuses the floating button's listener so both paths run the
                // same validation and request.
                saveButtonListener.onClick(fabSave);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the favorite-status callback, which checks this flag, skips touching views of
        // a destroyed activity.
        isViewAttached = false;
        fitd_minutesvalue.removeTextChangedListener(filterTextWatcher);
        // Dismissing a still-showing dialog here keeps it from outliving the activity window.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    //------------------------------------------------------------------------------------
    //-------------------Text Input Checker
    //------------------------------------------------------------------------------------
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Recomputes calories on every change. The text before '*', minus its first character, is
        // the per-pound multiplier (1 when there is no '*'); the text after the first '+' is
        // added, otherwise the text after the first '-' is subtracted. For example 'x0.05*W+1'
        // gives multiplier 0.05 and offset 1.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double multiplier, ffactor, minutes;
            String[] multArr, ffArrPlus, ffArrMinus;
            double calsburned;
            double intermediateCalc;
            Float calcUserWeight;
            String strTxtValue;

            strTxtValue = s.toString();

            // An empty equation, a non-positive weight or an empty minutes field all show 0
            // calories.
            if (fitnessEquation.length() > 0 && userWeight > 0 && strTxtValue.length() > 0) {
                calcUserWeight = userWeight;//get user's weight
                multiplier = 1;//init to 1 factor, will replace if there is one in equation
                multArr = fitnessEquation.split("\\*");
                if (multArr.length > 1) {
                    // substring(1) drops the first character of the part before '*'; for 'x0.05'
                    // that leaves '0.05'.
                    multiplier = Utilities.safeParseDouble(multArr[0].trim().substring(1));//trim and drop x off front
                }

                ffactor = 0;
                ffArrPlus = fitnessEquation.split("\\+");
                ffArrMinus = fitnessEquation.split("\\-");
                // Only the second piece of each split is read, and '+' is checked before '-', so
                // an equation with both uses only the '+' offset.
                if (ffArrPlus.length > 1) {
                    ffactor = Utilities.safeParseDouble(ffArrPlus[1].trim());
                } else if (ffArrMinus.length > 1) {
                    ffactor = Utilities.safeParseDouble(ffArrMinus[1].trim()) * -1;
                }

                minutes = 0;//a leading . counts as 0 minutes
                if (!strTxtValue.startsWith("."))
                    minutes = Utilities.safeParseDouble(strTxtValue);

                // Metric weights are converted to pounds by 2.2 and then capped at 275, so the
                // formula always sees pounds. Example: 70 kg becomes about 154 lb, while 130 kg
                // would be about 286 and is capped at 275.
                if (isMetric)
                    calcUserWeight *= 2.2f;
                if (calcUserWeight > 275)
                    calcUserWeight = 275f;//max user weight allowed
                // Per-minute rate rounded to two decimals: 154 * 0.05 + 1 = 8.7; then 30 minutes
                // gives round(261.0) = 261 calories shown.
                intermediateCalc = Math.round(((calcUserWeight * multiplier) + ffactor) * 100) / 100.0;

                calsburned = (Math.round(minutes * intermediateCalc));//round results to int
                caloriesBurnedCalculated = (int) calsburned;
                fitd_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedCalculated));
            } else {
                fitd_caloriesburnedvalue.setText("0");
            }
        }
    };

    //------------------------------------------------------------------------------------
    //-------------------Save Button
    //------------------------------------------------------------------------------------
    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        // Validates minutes before sending: blank is rejected first, then values below 1 or above
        // 500. For example '0.5' and '501' both fail the range check, while '1' and '500' pass.
        public void onClick(View v) {
            double min;
            boolean isError;
            String errorMsg;

            // Clears any earlier error so a corrected value doesn't keep showing the old message.
            tilMinutesValue.setErrorEnabled(false);
            errorMsg = "";
            isError = false;

            String newMinutes = fitd_minutesvalue.getText().toString();
            fitd_caloriesburnedvalue.getText().toString();
            if (newMinutes.length() < 1) {
                isError = true;
                errorMsg += "Minutes must not be blank.\n";
            }
            if (!isError) {
                try {
                    min = Utilities.safeParseDouble(newMinutes);
                    if (min < 1 || min > 500) {
                        isError = true;
                        errorMsg += "Minutes value is out of range.";
                    }
                } catch (Exception e) {
                    isError = true;
                }
            }
            if (isError) {
                // A parse exception leaves errorMsg empty, so the generic message is shown in that
                // case.
                if (errorMsg.length() == 0) {
                    errorMsg = "Please fix input values";
                }
                tilMinutesValue.setError(errorMsg);
                tilMinutesValue.setErrorEnabled(true);
            } else {
                // Only input that passed both checks reaches the network call; the calories sent
                // are whatever the calories view currently shows.
                getThreadedHTTPDataAddFitnessItem();
            }
        }
    };

    //------------------------------------------------------------------------------------
    //-------------------Delete Button Activated
    //------------------------------------------------------------------------------------
    private void deleteButtonListener() {
        // Asks for confirmation; only Yes starts the delete request, while No just closes the
        // dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you wish to delete this activity for this day?");
        builder.setPositiveButton("Yes", null);
        // This second setPositiveButton call replaces the null listener set just above, so Yes
        // runs this listener.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getThreadedHTTPDataDeleteActivity();//call to delete exercise data
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Skipped while the activity is finishing, since the dialog would attach to a window that
        // is going away.
        if (!isFinishing())
            builder.show();
    }

    //------------------------------------------------------------------------------------
    //-------------------HTTP Functions Add Fitness Item
    //------------------------------------------------------------------------------------
    private void getThreadedHTTPDataAddFitnessItem() {
        SPNetworkAsyncTask spNetworkTask;
        String requestURL;

        //ProgressDialog and threading
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
            // Created only when none is showing, so a second save reuses the visible dialog;
            // cancelable is false, so back press can't dismiss it while the request runs.
            progressDialog1 = ProgressDialog.show(this, "", "Syncing...", true, false);
        }

        // Editing sends action 22 with fitnessID as iExEditID plus the exercise-type ID; a new
        // entry sends action 21 with fitnessID as selExerciseList. Both take minutes and calories
        // straight from the views and send strDate as both the showing date and the day added.
        if (isEditMode) {
            requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
            requestURL += "a=22&dteDateShowing=" + strDate;
            requestURL += "&iGoalNum=";
            requestURL += "&isFavorite=no&iExEditID=" + fitnessID + "&iExerciseInfoID=" + fitnessInfoID + "&txtMinutes=" + fitd_minutesvalue.getText().toString() + "&txtCalories=" + fitd_caloriesburnedvalue.getText().toString() + "&extype=&selDayAdded=" + strDate;
            // cbFavorites mirrors the switch; when the exercise is already a favorite the switch
            // is hidden but checked, so yes is sent.
            if (swFavorite.isChecked()) {
                requestURL += "&cbFavorites=yes";
            } else {
                requestURL += "&cbFavorites=no";
            }
        } else {
            requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
            requestURL += "a=21&dteDateShowing=" + strDate;
            requestURL += "&iGoalNum=";
            requestURL += "&isFavorite=no&selExerciseList=" + fitnessID + "&txtMinutes=" + fitd_minutesvalue.getText().toString() + "&txtCalories=" + fitd_caloriesburnedvalue.getText().toString() + "&extype=&selDayAdded=" + strDate;
            if (swFavorite.isChecked()) {
                requestURL += "&cbFavorites=yes";
            } else {
                requestURL += "&cbFavorites=no";
            }
        }
        // The standard query parameters from SPNetworkAsyncTask are appended last, as in every
        // request this class builds.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Skips all handling if the activity is gone or finishing, so no dialog or
                // navigation runs against a closed screen; onDestroy takes care of the progress
                // dialog then.
                if (FitnessDetail.this.getActivity() != null && !FitnessDetail.this.getActivity().isFinishing()) {
                    // Any reply containing 'Error:' is shown verbatim and not parsed.
                    if (result.contains("Error:")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!FitnessDetail.this.isFinishing())
                            builder.show();
                    } else {
                        parseDataAddFitnessItem(result);
                    }
                    // On the parse path parseDataAddFitnessItem has already dismissed the dialog,
                    // so the isShowing check makes this a no-op there.
                    if (progressDialog1 != null && progressDialog1.isShowing())
                        progressDialog1.dismiss();
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * Success means the reply starts with 'OK'; anything else, including an empty reply, shows a
     * connection error and keeps the screen open so the user can retry. Returns that success flag.
     */
    private boolean parseDataAddFitnessItem(String response) {
        Intent myIntent;
        boolean retVal = false;

        if (response.length() > 0) {
            if (response.startsWith("OK")) {
                retVal = true;
            }
        }
        if (progressDialog1 != null)
            progressDialog1.dismiss();

        if (!retVal) {
            //failed
            final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing())
                builder.show();
        } else {
            //success
            appContext.setShouldUpdateTodayScreen(true);
            // From search, MainActivity opens on menu index 1 for strDate and is told it came from
            // this screen; from the fitness list the caller just gets RESULT_OK; every other
            // source, including -1, opens MainActivity without the fromIntent extra.
            switch (fromIntent) {
                case Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_DETAIL:
                    myIntent = new Intent(this, MainActivity.class);
                    myIntent.putExtra("com.meldavel.app.currentDate", strDate);
                    myIntent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                    myIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_DETAIL_TO_FITNESS);
                    startActivity(myIntent);
                    break;
                case Constants.INTENT_FITNESS_TO_FITNESS_DETAIL://just close with a result
                    setResult(RESULT_OK);
                    break;
                default://send to main screen
                    myIntent = new Intent(this, MainActivity.class);
                    myIntent.putExtra("com.meldavel.app.currentDate", strDate);
                    myIntent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                    startActivity(myIntent);
                    break;
            }
            finish();//close this activity
        }
        return retVal;
    }

    //------------------------------------------------------------------------------------
    //-------------------HTTP Functions Is Fitness Favorite
    //------------------------------------------------------------------------------------
    private void getThreadedHTTPDataIsFitnessFavorite() {
        SPNetworkAsyncTask spNetworkTask;
        String requestURL;

        // Action 30 asks about the exercise-type ID, fitnessInfoID, and this request shows no
        // progress dialog.
        requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
        requestURL += "a=30&exerciseID=" + Integer.toString(fitnessInfoID) + "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Guarded by isViewAttached, which onDestroy clears, so a late reply does not
                // update views of a destroyed activity.
                if (FitnessDetail.this.isViewAttached) {
                    if (result.contains("Error:")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!FitnessDetail.this.isFinishing())
                            builder.show();
                    } else {
                        parseDataIsFitnessFavorite(result);
                    }
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * Only a reply starting with 'YES' counts as a favorite; an empty or any other reply shows the
     * switch unchecked with 'Add to favorites'.
     */
    private void parseDataIsFitnessFavorite(String response) {
        boolean isFavorite = false;

        if (response.length() > 0) {
            if (response.startsWith("YES")) {
                isFavorite = true;
            }
        }
        isFitnessFavorite = isFavorite;
        if (isFitnessFavorite) {
            swFavorite.setChecked(true);
            // Already a favorite, so there is nothing to toggle and the switch is hidden.
            swFavorite.setVisibility(View.GONE);
            fitd_favoritelabel.setText("This is a Favorite Exercise");
        } else {
            swFavorite.setChecked(false);
            swFavorite.setVisibility(View.VISIBLE);
            fitd_favoritelabel.setText("Add to favorites");//change label
        }
    }

    //------------------------------------------------------------------------------------
    //-------------------HTTP Functions Delete Fitness Item from Calendar
    //------------------------------------------------------------------------------------
    private void getThreadedHTTPDataDeleteActivity() {
        SPNetworkAsyncTask spNetworkTask;
        String requestURL;

        //ProgressDialog and threading
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
            // Same show-once rule as the save request; both requests share progressDialog1.
            progressDialog1 = ProgressDialog.show(FitnessDetail.this, "", "Deleting Activity...", true, false);
        }

        requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
        // Action 23 deletes the day's entry identified by fitnessID.
        requestURL += "a=23&iDeleteID=" + Long.toString(fitnessID);
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (FitnessDetail.this.getActivity() != null && !FitnessDetail.this.getActivity().isFinishing()) {
                    if (result.contains("Error:")) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!FitnessDetail.this.isFinishing())
                            builder.show();
                    } else {
                        processDeleteFitness(result);
                    }
                    if (progressDialog1 != null && progressDialog1.isShowing())
                        progressDialog1.dismiss();
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * Any non-empty reply counts as success here, unlike the save path, which requires 'OK'. On
     * success a caller from the fitness list gets RESULT_OK, every other source opens MainActivity
     * on menu index 1 for strDate, and the screen closes; an empty reply shows a connection error
     * instead.
     */
    private void processDeleteFitness(String strResponseDelete) {//process deleted
        Intent myIntent;
        //dismiss dialog
        if (progressDialog1 != null)
            progressDialog1.dismiss();
        if (strResponseDelete.length() > 0) {//success
            if (fromIntent == Constants.INTENT_FITNESS_TO_FITNESS_DETAIL) {
                setResult(RESULT_OK);//just close with a result
            } else {
                //send to main screen
                myIntent = new Intent(this, MainActivity.class);
                myIntent.putExtra("com.meldavel.app.currentDate", strDate);
                myIntent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
                startActivity(myIntent);
            }
            finish();//close this activity
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing())
                builder.show();
        }
    }

    //------------------------------------------------------------------------------------
    //-------------------HTTP Functions Get Weight
    //------------------------------------------------------------------------------------
    private void getThreadedHTTPDataGetWeight() {
        SPNetworkAsyncTask spNetworkTask;
        String requestURL;

        requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
        requestURL += "a=27&";
        requestURL += SPNetworkAsyncTask.getStandardQS(appContext, this);
        // Captured at request time so the callback and parseDataWeight dismiss this dialog even if
        // progressDialog1 is replaced later.
        weightRequestDialog = progressDialog1;

        spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Error replies are shown verbatim; any other reply updates the weight and unit
                // setting.
                if (result.contains("Error:")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!FitnessDetail.this.isFinishing())
                        builder.show();
                } else {
                    parseDataWeight(result);
                }
                if (weightRequestDialog != null && weightRequestDialog.isShowing())
                    weightRequestDialog.dismiss();
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * Reads a '|'-separated reply. Field 0 sets the weight and field 4, if present, overwrites it;
     * field 7 sets the unit flag both here and in the app context, and field 8, if present,
     * overrides only the local flag. Example: with nine fields and field 8 equal to '1', isMetric
     * ends true whatever field 7 says.
     */
    private void parseDataWeight(String response) {
        //read weight and metric setting from the pipe-separated response
        if (response.length() > 0) {
            String[] tmpArr = response.split("\\|");
            if (tmpArr.length > 0) {
                try {
                    // Also stored in the app context, which is where onCreate reads the cached
                    // weight on the next launch.
                    userWeight = Utilities.safeParseFloat(tmpArr[0]);
                    appContext.setUserWeight(userWeight);
                } catch (Exception e) {
                }
            }
            if (tmpArr.length > 4) {
                try {
                    userWeight = Utilities.safeParseFloat(tmpArr[4]);
                    appContext.setUserWeight(userWeight);
                } catch (Exception e) {
                }
            }
            if (tmpArr.length > 7) {
                try {
                    if (tmpArr[7].equals("1")) {
                        appContext.setIsMetric(true);
                        isMetric = true;
                    } else {
                        appContext.setIsMetric(false);
                        isMetric = false;
                    }
                } catch (Exception e) {
                }
            }
            if (tmpArr.length > 8) {
                try {
                    if (tmpArr[8].equals("1")) {
                        isMetric = true;
                    } else {
                        isMetric = false;
                    }
                } catch (Exception e) {
                }
            }
        }
        // The callback dismisses weightRequestDialog again afterwards but checks isShowing first,
        // so that second call does nothing.
        if (weightRequestDialog != null)
            weightRequestDialog.dismiss();
    }
}
