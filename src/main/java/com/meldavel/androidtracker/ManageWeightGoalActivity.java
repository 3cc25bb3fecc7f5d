/*
 * Lets the user edit their weight goal. On creation it requests the current goal from the server
 * (a=41) and fills the fields and a summary line from the pipe-separated reply. The user then
 * picks a new target weight and date. Saving checks the weight against bounds for the unit system
 * and a realism test, posts the goal (a=42), and closes the activity once a non-empty reply
 * arrives. The load and save steps share the weight, date and height fields, so the save form
 * sends back the start date and heights received at load time.
 */
package com.meldavel.androidtracker;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ManageWeightGoalActivity extends SpActivity {
    @SuppressWarnings("unused")
    private static final String TAG = ManageWeightGoalActivity.class.getSimpleName();

    Button btnChooseDate;
    EditText etTargetWeight;
    /**
     * Shown while saving and dismissed by either network callback or parse method, whichever runs
     * first.
     */
    private ProgressDialog progressDialog1 = null;
    FloatingActionButton fabSave;
    /**
     * currentWeight is the latest weight from the server and drives validation. endWeight is the
     * loaded goal weight and also prefills the target field.
     */
    private Double currentWeight = (double) 0, endWeight = (double) 0;
    /**
     * Date posted on save. It starts as the loaded goal's target date and is replaced whenever the
     * picker sets a date.
     */
    private Date newGoalTargetDate = null;
    /**
     * Start weight of the loaded goal, used only for the summary text.
     */
    private Double startWeight = (double) 0;
    /**
     * Heights from the load reply, posted back unchanged as iHeight and iHeight2.
     */
    private Integer height1 = 0, height2 = 0;
    private int heightUnit = -1;
    private boolean isLose = false;
    /**
     * Starts from the app-wide setting. A load reply whose field 10 is YES switches it on, but
     * nothing here switches it off.
     */
    private boolean isMetric = false;
    TextView tvCurrentWeight;
    TextView tvCurrentGoalDesc;
    TextView tvNewDateDisp;
    /**
     * Picker state; the month is zero-based as in Calendar. It is filled from the loaded goal's
     * target date.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /*
     * Variables we get back from the first call, get current goal
     */

    private Date goalTargetDate;
    /**
     * Goal start date, sent back as strStartMonth, strStartDay and strStartYear.
     */
    private Date baselineDate;
    TextInputLayout tilTargetWeight;

    private DatePickerDialog.OnDateSetListener dpTargetDate_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // The picker's month is zero-based like GregorianCalendar's, so the values pass straight
        // through. The resulting time is midnight of that day in the default time zone.
        public void onDateSet(DatePicker dpTargetDate, int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
            Calendar newCal = new GregorianCalendar(mYear, mMonth, mDay);
            newGoalTargetDate = newCal.getTime();
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            tvNewDateDisp.setText(df.format(newGoalTargetDate));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Manage Weight Goal";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_weight_goal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Weight Goal");

        isMetric = appContext.getIsMetric();
        tvCurrentWeight = (TextView) findViewById(R.id.tvCurrentWeight);
        etTargetWeight = (EditText) findViewById(R.id.etTargetWeight);
        tvCurrentGoalDesc = (TextView) findViewById(R.id.tvCurrentGoalDesc);
        btnChooseDate = (Button) findViewById(R.id.btnChooseDate);
        tvNewDateDisp = (TextView) findViewById(R.id.tvNewDateDisp);
        tilTargetWeight = (TextInputLayout) findViewById(R.id.tilTargetWeight);

        fabSave = (FloatingActionButton) findViewById(R.id.fabSave);
        fabSave.setOnClickListener(saveButtonListener);
        btnChooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Bundle args = new Bundle();
                args.putInt("mYear", mYear);
                args.putInt("mMonth", mMonth);
                args.putInt("mDay", mDay);
                // The picker opens on the stored date fields, which parseDataCurrentGoal sets from
                // the current goal.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dpTargetDate_OnDateSetListener, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        // Today's date stands in until the load reply supplies the goal's start date. The save
        // form formats this value, so it must not be null.
        baselineDate = new Date();

        // Loading starts at once. The fields stay empty until the reply is parsed.
        getThreadedHTTPDataCurrentGoal();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        MenuItem miDelete = menu.findItem(R.id.action_delete);
        // The shared menu also contains a delete action, which this screen hides.
        miDelete.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_save:
                // The toolbar save goes through the same path as the floating button.
                saveButtonListener.onClick(fabSave);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hidden while validating. isWeightLossRateValid makes it visible again on every path
            // it takes.
            fabSave.setVisibility(View.INVISIBLE);
            if (isWeightLossRateValid()) {
                getThreadedHTTPDataSaveGoal();
            }
        }
    };

    /**
     * Returns true only when a target weight and a target date are present, the weight is within
     * the bounds for the unit system, and Utilities.isGoalRealistic returns an empty message.
     * Otherwise it puts the message on the target field's layout. It also sets isLose.
     */
    private boolean isWeightLossRateValid() {
        boolean retVal = true;
        tilTargetWeight.setErrorEnabled(false);
        String errStr = "";
        // Whether the weight is empty or the date is missing, the same empty-weight message is
        // shown.
        if (etTargetWeight.getText().toString().length() > 0 && newGoalTargetDate != null) {
            double inputWeight = Utilities.safeParseDouble(etTargetWeight.getText().toString());
            // Bounds are inclusive: 30 to 225 kg or 70 to 500 lb. A value of 25 kg fails only the
            // low check.
            if (isMetric) {
                double lowVal = 30, highVal = 225;
                if (inputWeight < lowVal) {
                    retVal = false;
                    errStr += "Goal Weight is invalid, it cannot be below 30 kilograms.\n";
                }
                if (inputWeight > highVal) {
                    retVal = false;
                    errStr += "Goal Weight is invalid, it cannot be above 225 kilograms.\n";
                }
            } else {
                double lowVal = 70, highVal = 500;
                if (inputWeight < lowVal) {
                    retVal = false;
                    errStr += "Goal Weight is invalid, it cannot be below 70 pounds.\n";
                }
                if (inputWeight > highVal) {
                    retVal = false;
                    errStr += "Goal Weight is invalid, it cannot be above 500 pounds.\n";
                }
            }
            if (retVal) {
                // This compares against the latest weight rather than the goal's start weight, and
                // a difference of zero counts as losing. For example, current 180 and target 165
                // give 15, which is a loss.
                double weightDiff = currentWeight - inputWeight;

                if (weightDiff >= 0) {
                    isLose = true;
                } else {
                    isLose = false;
                }
                // The span is divided by 1000, 60, 60, 24 and 7, turning milliseconds into weeks.
                // A target 70 days ahead gives 6,048,000,000 ms, which becomes 10 weeks.
                double numWeeksBetween = Utilities.getTimeInterval(new Date(), newGoalTargetDate) / 1000L / 60L / 60L / 24L / 7L;
                if (numWeeksBetween < 0) numWeeksBetween = (double) 0;
                double weightLossRate = weightDiff / numWeeksBetween;
                if (weightLossRate < 0) weightLossRate *= -1;


                // The range checks passed, so errStr is simply replaced. A non-empty result
                // becomes the error shown on the field.
                errStr = Utilities.isGoalRealistic(currentWeight, inputWeight, isMetric, newGoalTargetDate);
                if (!errStr.isEmpty()) {
                    retVal = false;
                }
                if (retVal) {
                    String unitsStr = "lbs";
                    if (isMetric) unitsStr = "kgs";
                    String s;

                    if (isLose) {
                        s = "Weight loss pace: " + Double.toString(weightLossRate) + " " + unitsStr + "/week. (" + Double.toString(numWeeksBetween) + " wks)";
                    } else {
                        s = "Weight gain pace: " + Double.toString(weightLossRate) + " " + unitsStr + "/week. (" + Double.toString(numWeeksBetween) + " wks)";
                    }

                }
            }
            fabSave.setVisibility(View.VISIBLE);
        } else {
            fabSave.setVisibility(View.VISIBLE);
            errStr = "Goal Weight can not be empty";
            retVal = false;
        }
        // On success the error stays cleared, because setErrorEnabled(false) ran at the start.
        if (!retVal) {
            tilTargetWeight.setError(errStr);
            tilTargetWeight.setErrorEnabled(true);
        }
        return retVal;
    }


    /*
     * The functions below this line are for getting the data the activity
     * needs to display the data
     */

    private void getThreadedHTTPDataCurrentGoal() {


        // Query with action 41 plus the standard query string from SPNetworkAsyncTask.
        final String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=41&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // If the view is no longer attached the reply is dropped, but the progress dialog
                // below is still dismissed.
                if (isViewAttached) {
                    // A reply containing "Error:" is shown word for word in an alert instead of
                    // being parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!isFinishing()) {
                            builder.show();
                        }
                    } else {

                        parseDataCurrentGoal(result);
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
     * Fills the weight fields, the picker date and the summary line from the load reply. An empty
     * reply only shows a connection alert.
     */
    private void parseDataCurrentGoal(String result) {

        if (progressDialog1 != null) progressDialog1.dismiss();
        if (result.length() > 0) {
            startWeight = (double) 0;
            endWeight = (double) 0;
            // Defaults are reset before parsing, so a reply with no goal leaves zero weights.
            heightUnit = 1;
            // A reply starting with NO or ERROR means there is no goal. The display below then
            // shows zeros.
            if (!result.startsWith("NO") && !result.startsWith("ERROR")) {
                // Fields by index: 1 current weight, 2 goal weight, 3 target date, 4 start weight,
                // 5 start date (both dates MM/dd/yyyy), 6 and 7 heights, 8 height unit, optional 9
                // goal number, optional 10 metric flag. Index 0 is not read.
                String[] tmpArr = result.split("\\|");
                final String DATE_FORMAT = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                try {
                    currentWeight = Utilities.safeParseDouble(tmpArr[1]);
                    endWeight = Utilities.safeParseDouble(tmpArr[2]);
                    goalTargetDate = sdf.parse(tmpArr[3]);
                    startWeight = Utilities.safeParseDouble(tmpArr[4]);
                    baselineDate = sdf.parse(tmpArr[5]);
                    height1 = Utilities.safeParseInt(tmpArr[6]);
                    height2 = Utilities.safeParseInt(tmpArr[7]);
                    heightUnit = Utilities.safeParseInt(tmpArr[8]);
                    if (tmpArr.length > 9) {
                        String weightGoalNum = tmpArr[9];
                        // it won't over write anything if we have already set it
                        if (appContext.getMTGoalNum() <= 0 && Utilities.safeParseLong(weightGoalNum) > 0) {
                            appContext.setMTGoalNum( Utilities.safeParseLong(weightGoalNum));
                        }
                    }
					if (tmpArr.length > 10) {
						if (tmpArr[10]
								.equalsIgnoreCase("YES"))
							isMetric = true;
					}
                } catch (Exception e) {
                    // malformed response: keep whatever values were parsed so far
                }
            } else {
                startWeight = (double) 0;
                endWeight = (double) 0;
            }

            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
               // The current weight is shown in the device locale. The target field is written in
               // US form, e.g. "72.5", as it is later parsed by safeParseDouble and sent unchanged
               // as txtTargetWeight.
               tvCurrentWeight.setText(java.text.NumberFormat.getNumberInstance(
                        this.getResources().getConfiguration().locale).format(
                        currentWeight));

                etTargetWeight.setText(java.text.NumberFormat.getNumberInstance(
                        Locale.US).format(
                        endWeight));

            // Seeds both the picker and the save date from the loaded goal, so saving without
            // picking a date keeps the old target date.
            if (goalTargetDate!= null) {
                Calendar uCal = new GregorianCalendar();
                uCal.setTime(goalTargetDate);
                mYear = uCal.get(Calendar.YEAR);
                mMonth = uCal.get(Calendar.MONTH);
                mDay = uCal.get(Calendar.DAY_OF_MONTH);
                newGoalTargetDate = uCal.getTime();
            }

            String dispStartWeight = java.text.NumberFormat.getNumberInstance(
                    this.getResources().getConfiguration().locale).format(
                    startWeight);
            String dispEndWeight = java.text.NumberFormat.getNumberInstance(
                    this.getResources().getConfiguration().locale).format(
                    endWeight);
            String dispUnitS = "pound";
            String dispUnit = "pounds";
            if (isMetric) {
                dispUnit = "kilograms";
                dispUnitS = "kilogram";
            }
            // The summary is HTML, for example "Go from <strong>200 to 180</strong>", followed by
            // the date and the pace when they are known.
            String dispDesc = "Go from <strong>"
                    + dispStartWeight + " to " + dispEndWeight
                    + "</strong>";
            if (goalTargetDate != null)
                dispDesc += " by "
                        + df.format(goalTargetDate);
            // Here the direction comes from the goal's own start and end weights, not from the
            // current weight.
            double weightDiff = startWeight - endWeight;
            if (weightDiff >= 0) {
                isLose = true;
            } else {
                isLose = false;
            }
            // Weeks run from the goal's start date to its target date, using the same
            // millisecond-to-week division as validation.
            double numWeeksBetween = Utilities.getTimeInterval(baselineDate, goalTargetDate) / 1000L / 60L / 60L / 24L / 7L;
            if (numWeeksBetween < 0) numWeeksBetween = (double) 0;
            // With 0 weeks (dates under a week apart) the rate is 0 and no weekly rate is shown.
            double weightLossRate = numWeeksBetween > 0 ? weightDiff / numWeeksBetween : 0;
            if (weightLossRate < 0) weightLossRate *= -1;
            String dispNumber = java.text.NumberFormat.getNumberInstance(
                    this.getResources().getConfiguration().locale).format(
                    weightLossRate);
            String dispRate;
            // The pace is rounded to a bucket for display. For example, 20 lb over 16 weeks is
            // 1.25 a week, which falls in the 1.5 bucket, and 2.5 a week shows as 2.
            if (weightLossRate < .7) {
                dispRate = "0.5";
            } else if (weightLossRate < 1.2) {
                dispRate = "1";
            } else if (weightLossRate < 1.7) {
                dispRate = "1.5";
            } else {
                dispRate = "2";
            }
            if (numWeeksBetween > 0) {
            dispDesc += ", ";
            if (isLose) {
                dispDesc += "losing";
            } else {
                dispDesc += "gaining";
            }
            dispDesc += " " + dispRate;
            // The singular unit is used for a pace of one, giving "1 pound" rather than "1
            // pounds".
            if (weightLossRate == 1 || dispRate.equals("1") ) {
                dispDesc += " " + dispUnitS;
            } else {
                dispDesc += " " + dispUnit;
            }
            dispDesc += " per week";
            }
            // Html.fromHtml renders the strong tags as bold text.
            tvCurrentGoalDesc.setText(Html.fromHtml(dispDesc));

        } else {
            // An empty reply is treated as a connection failure.
            startWeight = (double) 0;
            endWeight = (double)0;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    private void getThreadedHTTPDataSaveGoal() {

        // An already-showing dialog is reused, and none is created while the activity is
        // finishing.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!isFinishing()) {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving...", true, false);
            }
        }


        // format the dates as needed
        SimpleDateFormat sdfm = new SimpleDateFormat("M", Locale.US);
        // Month and day are written without leading zeros, for example "3" and "5". Locale.US
        // keeps the digits Latin whatever the device locale is.
        SimpleDateFormat sdfd = new SimpleDateFormat("d", Locale.US);
        SimpleDateFormat sdfy = new SimpleDateFormat("yyyy", Locale.US);
        final String DATE_FORMAT_LONG = "MM/dd/yyyy";
        // The full target date is also sent as one MM/dd/yyyy string in txtTargetDate.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG, Locale.US);

        // Posted form fields. The action code 42 appears both here and in the URL.
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(22);
        nameValuePairs.add(new NameValuePair("a", Integer.toString(42)));
        nameValuePairs.add(new NameValuePair("txtCurrentWeight", Double.toString(currentWeight)));
        // The unit labels sent follow isMetric, which the load reply can have switched on.
        if (!isMetric) {
            nameValuePairs.add(new NameValuePair("selMeasure", "Pounds"));
            nameValuePairs.add(new NameValuePair("selMeasure2", "pounds"));
            nameValuePairs.add(new NameValuePair("strHeightMeas", "Feet"));
        } else {
            nameValuePairs.add(new NameValuePair("selMeasure", "Kilograms"));
            nameValuePairs.add(new NameValuePair("selMeasure2", "kilograms"));
            nameValuePairs.add(new NameValuePair("strHeightMeas", "Meters"));
        }
        // The target weight is sent exactly as typed, the same text that validation parsed.
        nameValuePairs.add(new NameValuePair("txtTargetWeight", etTargetWeight.getText().toString()));
        // Not null at this point, because this method runs only after validation has confirmed a
        // target date.
        nameValuePairs.add(new NameValuePair("strMonth", sdfm.format(newGoalTargetDate)));
        nameValuePairs.add(new NameValuePair("strDay", sdfd.format(newGoalTargetDate)));
        nameValuePairs.add(new NameValuePair("strYear", sdfy.format(newGoalTargetDate)));
        nameValuePairs.add(new NameValuePair("iStartWeight", "android"));
        nameValuePairs.add(new NameValuePair("strStartMonth", sdfm.format(baselineDate)));
        nameValuePairs.add(new NameValuePair("strStartDay", sdfd.format(baselineDate)));
        nameValuePairs.add(new NameValuePair("strStartYear", sdfy.format(baselineDate)));
        nameValuePairs.add(new NameValuePair("iHeight", Integer.toString(height1)));
        nameValuePairs.add(new NameValuePair("iHeight2", Integer.toString(height2)));
        nameValuePairs.add(new NameValuePair("txtAlreadyQuesitoned", "no"));
        nameValuePairs.add(new NameValuePair("txtEditOld", "yes"));
        // Goal number from the app context, which field 9 of the load reply may have set.
        nameValuePairs.add(new NameValuePair("editgoalnum", Long.toString(appContext.getMTGoalNum())));
        nameValuePairs.add(new NameValuePair("txtTargetDate", sdf.format(newGoalTargetDate)));
        nameValuePairs.add(new NameValuePair("did", "android"));

        final String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=42&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!isFinishing()) {
                        builder.show();
                    }
                } else {

                    parseDataSaveGoal(result);
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };

        // Sent as a POST with the form fields above.
        spNetworkTask.execute(requestURL, "POST", nameValuePairs);

    }

    /**
     * Any non-empty reply counts as success and closes the screen. An empty reply shows the
     * connection alert and leaves the user on the form.
     */
    private void parseDataSaveGoal(String result) {
        fabSave.setVisibility(View.VISIBLE);
        if (progressDialog1 != null) progressDialog1.dismiss();
        if (result.length() > 0) {

            this.finish(); // Return to previous activity
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing()) {
                builder.show();
            }
        }
    }
}
