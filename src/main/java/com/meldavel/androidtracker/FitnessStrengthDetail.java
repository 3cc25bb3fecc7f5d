/*
 * Shows one strength exercise for a given day and lets the user add it to that day's diary or edit
 * it, with sets, reps, weight and minutes, or delete it, by sending a server request. onCreate
 * reads the launching intent's extras into fields and fills the form. The save listener validates
 * the inputs into sets/reps/weight/minutes, then addEditFitness builds the query and runs an
 * SPNetworkAsyncTask. Its onPostExecute hands the reply to a parse method, which picks the next
 * screen from fromIntent. Delete goes through a confirm dialog to the same request-then-parse
 * chain, and both paths share progressDialog1.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.Utilities;

public class FitnessStrengthDetail extends SpActivity{
	private static final String TAG = FitnessStrengthDetail.class.getSimpleName();

    TextView fitsd_namelabel;
	EditText fitsd_minutesvalue;
	EditText fitsd_setsvalue;
	EditText fitsd_repsvalue;
	EditText fitsd_weightvalue;
	Button fitsd_demobtn;

	Button fitsd_savebtn;
	Button fitsd_deletebtn;
    FloatingActionButton fabSave;

    TextInputLayout tilMinutesValue;
    TextInputLayout tilSetsValue;
    TextInputLayout tilRepsValue;
    TextInputLayout tilWeightValue;
    SwitchCompat swFavorite;
	
	/**
	 * One progress dialog shared by the save and delete requests; a new one is created only when
	 * none is showing, and it is dismissed by the parse methods, by onPostExecute and by
	 * onDestroy.
	 */
	private ProgressDialog progressDialog1 = null;
    /**
     * Day the entry belongs to, taken from the extras; sent as DateShowing when adding, as
     * iGoalDate when deleting, and passed on to MainActivity and FitnessDemo.
     */
    private String strDate;
    private boolean isEditMode;
    /**
     * Exercise id, sent as selSPExercises when adding a non-favorite and passed to the demo screen
     * for non-favorites.
     */
    private long fitnessNumber;
    /**
     * Id of the existing diary entry, sent as exercise_id when editing and as delete_item when
     * deleting; it stays 0 if the extra is absent.
     */
    private long fitnessDeleteID = 0;
    private String fitnessName;
    /**
     * Values passed in only to prefill the form in edit mode; minutesPassed is also sent as
     * exercise_minutes in the edit request.
     */
    private int setsPassed = 0;
    private int repsPassed = 0;
    private int weightPassed = 0;
    private int minutesPassed = 0;
    /**
     * Written only by the save listener after parsing the form, and read by addEditFitness to
     * build the request.
     */
    private int sets = 0;
    private int reps = 0;
    private int weight = 0;
    private int minutes = 0;
    /**
     * Defaults to -1 so that a missing extra hides the demo button; for favorites it replaces
     * fitnessNumber as the exercise id.
     */
    private long fitnessDemoID = -1;
    private int fitnessCategory = -1;//if 0, no demo button
    /**
     * Decides where the screen goes after a successful save or delete.
     */
    private int fromIntent = -1;
    /**
     * True only when the screen was opened from the favorites list.
     */
    private boolean isFitnessFavorite = false;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Dismisses a still-visible progress dialog, because a request may be running when the
        // activity is destroyed.
        isViewAttached = false;
		if (progressDialog1 != null && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the base class's
        // onCreate runs.
        activityName = "Strength Exercise Detail";
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_strength_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Exercise Detail");

        fitsd_namelabel = (TextView) findViewById(R.id.fitsd_namelabel);

        fitsd_setsvalue = (EditText) findViewById(R.id.fitsd_setsvalue);

        fitsd_repsvalue = (EditText) findViewById(R.id.fitsd_repsvalue);
        fitsd_weightvalue = (EditText) findViewById(R.id.fitsd_weightvalue);
        fitsd_minutesvalue = (EditText) findViewById(R.id.fitsd_minutesvalue);
        fitsd_demobtn = (Button) findViewById(R.id.fitsd_demobtn);
        swFavorite = (SwitchCompat) findViewById(R.id.swFavorite);

        fabSave = (FloatingActionButton) findViewById(R.id.fabSave);

        tilMinutesValue = (TextInputLayout) findViewById(R.id.tilMinutesValue);
        tilSetsValue = (TextInputLayout) findViewById(R.id.tilSetsValue);
        tilRepsValue = (TextInputLayout) findViewById(R.id.tilRepsValue);
        tilWeightValue = (TextInputLayout) findViewById(R.id.tilWeightValue);

        //set keyboard next navigation
        fitsd_setsvalue.setNextFocusDownId(R.id.fitsd_repsvalue);
        fitsd_repsvalue.setNextFocusDownId(R.id.fitsd_weightvalue);
        fitsd_weightvalue.setNextFocusDownId(R.id.fitsd_minutesvalue);


        //get variables from passed in bundle
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt without a default yields 0 when the key is absent, so an unknown caller falls
			// into the default navigation branch.
			fromIntent = extras.getInt("com.meldavel.app.fromIntent");
            if (fromIntent == Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_STRENGTH_DETAIL)
                isFitnessFavorite = true;
			fitnessName = extras.getString("com.meldavel.app.fitnessName");
			fitnessNumber = extras.getLong("com.meldavel.app.fitnessID");
			fitnessDeleteID = extras.getLong("com.meldavel.app.fitnessDeleteID");
			isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
			strDate = extras.getString("com.meldavel.app.fitnessDate");
			setsPassed = extras.getInt("com.meldavel.app.fitnessSets");
			repsPassed = extras.getInt("com.meldavel.app.fitnessReps");
			weightPassed = extras.getInt("com.meldavel.app.fitnessWeight");
            // Uses an explicit -1 default so an absent demo id fails the fitnessDemoID <= 0 test
            // below.
            fitnessDemoID = extras.getLong("com.meldavel.app.fitnessDemoID", -1);
			//set exercises also get passed minutes for when someone edits and doesn't change it
			minutesPassed = extras.getInt("com.meldavel.app.fitnessMinutes");
			fitnessCategory = extras.getInt("com.meldavel.app.fitnessCategory", -1);

		}
        fitsd_namelabel.setText(fitnessName);

        if (isFitnessFavorite)
            swFavorite.setChecked(true);
        else
            swFavorite.setChecked(false);

		// Only edit mode prefills the form; in add mode the fields start blank, and the save
		// listener treats blank as 0.
		if (isEditMode) {
			fitsd_setsvalue.setText(Integer.toString(setsPassed));
			fitsd_repsvalue.setText(Integer.toString(repsPassed));
			fitsd_weightvalue.setText(Integer.toString(weightPassed));
			fitsd_minutesvalue.setText(Integer.toString(minutesPassed));
		}

        fabSave.setOnClickListener(saveButtonListener);
        fitsd_demobtn.setOnClickListener(demoButtonListener);

        // Hides the demo button when there is no demo id, when the screen was opened from
        // favorites, or when the category is 0. Example: demo id 12, not a favorite, category 3
        // shows the button.
        if (fitnessDemoID <= 0 || isFitnessFavorite || (fitnessCategory == 0)) {
            fitsd_demobtn.setVisibility(View.GONE);
		}
	}

    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean isError = false;
            String errorMsg = "";

            // Clears the error left by the previous attempt, so only the current problems stay
            // marked.
            tilMinutesValue.setErrorEnabled(false);
            tilSetsValue.setErrorEnabled(false);
            tilRepsValue.setErrorEnabled(false);
            tilWeightValue.setErrorEnabled(false);

            String newSets = fitsd_setsvalue.getText().toString();
            String newReps = fitsd_repsvalue.getText().toString();
            String newWeight = fitsd_weightvalue.getText().toString();
            String newMinutes = fitsd_minutesvalue.getText().toString();

            // Blank fields are written back as "0", so the form shows exactly the value that will
            // be sent.
            if (newSets.length() < 1) {
                newSets = "0";
                fitsd_setsvalue.setText("0");
            }
            if (newReps.length() < 1) {
                newReps = "0";
                fitsd_repsvalue.setText("0");
            }
            if (newWeight.length() < 1) {
                newWeight = "0";
                fitsd_weightvalue.setText("0");
            }
            if (newMinutes.length() < 1) {
                newMinutes = "0";
                fitsd_minutesvalue.setText("0");
            }
            try {
                // Each field is parsed separately, and a parse exception lands in the catch below.
                int iSets = Utilities.safeParseInt(newSets);
                int iReps = Utilities.safeParseInt(newReps);
                int iWeight = Utilities.safeParseInt(newWeight);
                int iMinutes = Utilities.safeParseInt(newMinutes);
                // Allowed ranges are 0–500 for sets and reps, 0–1000 for weight and 0–1440 for
                // minutes, the number of minutes in a day. Messages are joined with no separator,
                // e.g. sets 600 and weight 1200 give "Sets value is out of range.Weight value is
                // out of range.".
                if (iSets < 0 || iSets > 500) {
                    isError = true;
                    errorMsg = errorMsg + "Sets value is out of range.";
                }
                if (iReps < 0 || iReps > 500) {
                    isError = true;
                    errorMsg = errorMsg + "Reps value is out of range.";
                }
                if (iWeight < 0 || iWeight > 1000) {
                    isError = true;
                    errorMsg = errorMsg + "Weight value is out of range.";
                }
                if (iMinutes < 0 || iMinutes > 1440) {
                    isError = true;
                    errorMsg = errorMsg + "Minutes value is out of range.";

                    // Only minutes also gets an inline error on its TextInputLayout; the other
                    // fields are reported in the dialog alone.
                    tilMinutesValue.setError("Minutes value is out of range.");
                    tilMinutesValue.setErrorEnabled(true);
                }

                // These assignments run even when a range check failed, but addEditFitness is
                // called only when isError is false, so such values are never sent.
                sets = iSets;
                reps = iReps;
                weight = iWeight;
                minutes = iMinutes;
            } catch (Exception e) {
                // errorMsg stays empty on this path, so the dialog falls back to the generic
                // message.
                isError = true;
            }

            if (isError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
                builder.setTitle("Error");
                if (errorMsg.length() == 0)
                    errorMsg = "Please fix input values";
                builder.setMessage(errorMsg);
                builder.setPositiveButton("ok", null);
                // Skips showing a dialog on an activity that is finishing.
                if (!isFinishing())
                    builder.show();
            } else {
                addEditFitness();
            }
        }
    };
	
	private View.OnClickListener demoButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		        Intent newIntent = new Intent(FitnessStrengthDetail.this, FitnessDemo.class);
		        newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_STRENGTH_DETAIL_TO_FITNESS_DEMO);//come back here
		        newIntent.putExtra("com.meldavel.app.fitnessName", fitnessName);
				// A favorite sends its demo id as the exercise id, and any other entry sends
				// fitnessNumber; the demo screen is told to come back here.
				if (isFitnessFavorite)
					newIntent.putExtra("com.meldavel.app.fitnessID", fitnessDemoID);
				else
					newIntent.putExtra("com.meldavel.app.fitnessID", fitnessNumber);
				newIntent.putExtra("com.meldavel.app.isEditMode", false);
		        newIntent.putExtra("com.meldavel.app.fitnessDate", strDate);
		        startActivity(newIntent);

		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        MenuItem itemDelete = menu.findItem(R.id.action_delete);

        // Delete is offered only in edit mode, where an existing entry and its fitnessDeleteID are
        // known.
        if (isEditMode)
            itemDelete.setVisible(true);
        else
            itemDelete.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                // The save menu item calls the floating button's listener, so both paths validate
                // the same way.
                saveButtonListener.onClick(fabSave);
                break;
            case R.id.action_delete:
                deleteButtonListener();
                break;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void deleteButtonListener() {

        // Asks for confirmation first; only Yes starts the delete request, and No just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you wish to delete this activity for this day?");
        builder.setPositiveButton("Yes", null);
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
        if (!isFinishing())
            builder.show();
    }
	
	private void addEditFitness() {

        // Shows the dialog only when none is visible, so repeated saves don't stack dialogs; it is
        // indeterminate and can't be cancelled.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
            progressDialog1 = ProgressDialog.show(FitnessStrengthDetail.this, "", "Saving...", true, false);
        }

		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
		if (isEditMode) {
			// Edit request: action 54 with the entry id, the new values and the original minutes.
			// Example: entry 9 with 3 sets, 10 reps, weight 50, minutes 0 and minutesPassed 15
			// appends a=54&exercise_id=9&sets=3&reps=10&weight=50&minutes=0&exercise_minutes=15.
			requestURL += "a=" + 54 + "&exercise_id=" + fitnessDeleteID + "&sets=" + sets + "&reps=" + reps + "&weight=" + weight + "&minutes=" + minutes + "&exercise_minutes=" + minutesPassed;
		} else {
			// Add request: action 51 for the day, followed by the exercise id, the values and the
			// add-to-favorites choice from the switch.
			requestURL += "a=" + 51 + "&dowhat=addex&DateShowing=" + strDate;

            if (isFitnessFavorite) {
                requestURL += "&type=1&selSPExercises=" + fitnessDemoID + "&intSPSets=" + sets + "&intSPReps=" + reps + "&intSPWeight=" + weight + "&intSPMinutes="+minutes;
            }
            else {
                requestURL += "&type=1&selSPExercises=" + fitnessNumber + "&intSPSets=" + sets + "&intSPReps=" + reps + "&intSPWeight=" + weight + "&intSPMinutes="+minutes;
            }
            if (swFavorite.isChecked())
                requestURL += "&cbAddToFavorites=true";
            else
                requestURL += "&cbAddToFavorites=false";
		}
        // The standard parameters go after the action parameters, joined by one more '&'.
        requestURL += ("&" + SPNetworkAsyncTask.getStandardQS(appContext, this));//append core params

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Does no UI work at all when the activity is unavailable or finishing.
				if (FitnessStrengthDetail.this.getActivity() == null || FitnessStrengthDetail.this.getActivity().isFinishing()) return;

				// A reply containing "Error:" is shown to the user as is; any other reply goes to
				// the parser to decide success.
				if (result.contains("Error:")) {//show error dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
					builder.setTitle("Oops");
					builder.setMessage(result);
					builder.setPositiveButton("ok", null);
                    if (!isFinishing())
					    builder.show();
				} else parseDataAddEditFitness(result);

                // Guarded by isShowing because the parser may already have dismissed the dialog.
                if (progressDialog1 != null && progressDialog1.isShowing())
                    progressDialog1.dismiss();
			}
		};
		spNetworkTask.execute(requestURL);
	}

    /**
     * Success means the reply contains "OK" anywhere; delete is stricter and needs the reply to
     * start with it. For example, "Saved OK" passes here but would fail the delete check.
     */
    private boolean parseDataAddEditFitness(String result) {
        boolean retVal = false;

        if (result.length() > 0 && result.contains("OK")) {
            retVal = true;
        }

        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (!retVal) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing())
                builder.show();
        } else {
            //refresh diary screen if changes made
            appContext.setShouldUpdateTodayScreen(true);

            // Opened from the fitness list: the caller gets RESULT_OK and is shown again after
            // finish. From the demo screen or anywhere else: MainActivity is started on the same
            // day with menu index 1.
            switch (fromIntent) {
                case Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL://set result ok
                    setResult(RESULT_OK);
                    break;
                case Constants.INTENT_FITNESS_DEMO_TO_FITNESS_STRENGTH_DETAIL:
                    Intent intent = new Intent(FitnessStrengthDetail.this, MainActivity.class);
                    intent.putExtra("com.meldavel.app.currentDate", strDate);
                    intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);//TODAY
                    startActivity(intent);

                    break;
                default://stuff was edited, return to diary screen
                    Intent intent2 = new Intent(FitnessStrengthDetail.this, MainActivity.class);
                    intent2.putExtra("com.meldavel.app.currentDate", strDate);
                    intent2.putExtra("com.meldavel.androidtracker.menuIndex", 1);//TODAY
                    startActivity(intent2);

                    break;
            }

            // Runs on every success path, after the result is set or MainActivity is started, so
            // this screen is not left on the back stack.
            finish();
        }
        return retVal;
    }
	
	private void getThreadedHTTPDataDeleteExercise() {

        if ((progressDialog1 == null || !progressDialog1.isShowing())&& !isFinishing()) {
            progressDialog1 = ProgressDialog.show(FitnessStrengthDetail.this, "", "Deleting...", true, false);
        }

		// Delete request: action 55 for the day, with userEntered=1 and the entry id as
		// delete_item, plus the standard parameters.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=" + 55 + "&iGoalDate=" + strDate  + "&userEntered=1&delete_item=" + fitnessDeleteID;
        requestURL += ("&" + SPNetworkAsyncTask.getStandardQS(appContext, this));//append core params

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
                // Same early return as the save task: with no usable activity, neither dialogs nor
                // navigation are attempted.
                if (FitnessStrengthDetail.this.getActivity() == null || FitnessStrengthDetail.this.getActivity().isFinishing()) return;

				// As with saving, server text containing "Error:" is shown as is instead of being
				// parsed.
				if (result.contains("Error:")) {//show error dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
					builder.setTitle("Oops");
					builder.setMessage(result);
					builder.setPositiveButton("ok", null);
                    if (!isFinishing())
					    builder.show();
				} else parseDataDeleteFitness(result);

                if (progressDialog1 != null && progressDialog1.isShowing())
                    progressDialog1.dismiss();
			}
		};
		spNetworkTask.execute(requestURL);
	}

    /**
     * Treats the delete as successful only when the reply begins with "OK"; an empty reply fails
     * and shows the connection message.
     */
    private boolean parseDataDeleteFitness(String result) {
        boolean retVal = false;

        if (result.length() > 0 && result.startsWith("OK")) {
            retVal = true;
        }

        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }

        if (!retVal) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing())
                builder.show();
        } else {
            // A caller from the fitness list gets RESULT_OK back; any other origin, including the
            // favorites list, is sent to MainActivity on the same day.
            if (fromIntent == Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL)//comes back here when finish deleting, set result ok
                setResult(RESULT_OK);
            else {//stuff was deleted, return to diary screen
                Intent intent = new Intent(FitnessStrengthDetail.this, MainActivity.class);
                intent.putExtra("com.meldavel.app.currentDate", strDate);
                intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);//TODAY
                startActivity(intent);
            }

            // Closes this screen after a successful delete, because the entry it showed no longer
            // exists.
            finish();
        }
        return retVal;
    }
	    
}
