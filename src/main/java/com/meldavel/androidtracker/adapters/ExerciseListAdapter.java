/*
 * Builds one day's exercise log as a fixed set of views rather than a scrolling list.
 * InflateAdapter sorts the items by exercise ID and adds a section header that holds one row per
 * item, followed by a footer of goal totals. Tapping a row opens an edit screen chosen by the
 * item's type and how it was entered. Long-pressing a row asks the user to confirm, then sends the
 * delete to the server in the background. After a successful delete, the visible fragment tagged
 * "MENU_FRAGMENT" is notified through onActivityResult with request code 502. The Context passed
 * in must be an AppCompatActivity, because getActivity casts it and the constructor already relies
 * on it.
 */
package com.meldavel.androidtracker.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.CreateFitness;
import com.meldavel.androidtracker.CreateFitnessStrength;
import com.meldavel.androidtracker.FitnessDetail;
import com.meldavel.androidtracker.FitnessStrengthDetail;
import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.CopyExerciseDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FitnessListItem;
import com.meldavel.androidtracker.models.FitnessViewWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Extends ArrayAdapter, but the rows are never handed to a ListView. InflateAdapter adds them
 * straight into a ViewGroup, and getView is only used to build each row.
 */
public class ExerciseListAdapter extends ArrayAdapter<FitnessListItem> {
    private final Context context;
    private ArrayList<FitnessListItem> items;
    private Date currentDate;
    /**
     * Read only by getFooterView. Column 0 of rows 0 to 3 holds daily minutes, daily calories,
     * weekly minutes and weekly calories. Column 1 of rows 2 and 3 fills the two goal text views.
     * The constructor replaces this default array with the caller's array, which may be null.
     */
    private int[][] dailyGoalRange = new int[4][2];
    /**
     * Only decides whether the header's overflow menu button is shown.
     */
    private int intCalsBunrned = 0;
    SpApplication appState;
    boolean hasDevice = false;
    String strDeviceDistance = "";
    int numDeviceSteps = 0;
    int numDeviceStepGoal = 0;

    public ExerciseListAdapter(Context context, int textViewResourceId,
                               ArrayList<FitnessListItem> items, Date currentDate,
                               int[][] dailyGoalRange, int intCalsBunrned,
                               boolean hasDevice, String strDeviceDistance, int numDeviceSteps, int numDeviceStepGoal) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.currentDate = currentDate;
        this.dailyGoalRange = dailyGoalRange;
        this.intCalsBunrned = intCalsBunrned;
        this.hasDevice = hasDevice;
        this.strDeviceDistance = strDeviceDistance;
        this.numDeviceSteps = numDeviceSteps;
        this.numDeviceStepGoal = numDeviceStepGoal;

        // Casts the activity's application context, so construction fails with a
        // ClassCastException unless the Context is an AppCompatActivity and the application is an
        // SpApplication.
        appState = (SpApplication) getActivity().getApplicationContext();
    }

    /**
     * Rebuilds the whole view each call: it clears the parent, then adds the header with all rows
     * inside it, then the footer. Calling it twice does not duplicate views.
     */
    public void InflateAdapter(ViewGroup vgParent){
        vgParent.removeAllViews();
        // Sorts the shared list in place before any tag is set. Each click handler reads back a
        // position and calls items.get on this same list, so reordering the list after inflation
        // would make a tap act on a different item.
        Collections.sort(items, new FitnessComparator());
        // Inflate the section header for the listView.
        View seactionView = getFitnessSectionView(vgParent);
        vgParent.addView(seactionView);
        for (int idx = 0; idx < items.size();idx++){
            // A null convertView forces getView to inflate a fresh row with its own wrapper for
            // every item.
            View nRow = getView(idx, null, vgParent);
            // Replaces the FitnessViewWrapper tag that getView stored on the row with the index.
            // The click handlers read their position from the inner RelativeLayout's tag, not from
            // this one.
            nRow.setTag(idx);
            // Rows go into the header's llFitnessItems container, not into vgParent, so the footer
            // always follows the whole block of rows.
            LinearLayout llFitnessItems = (LinearLayout) seactionView.findViewById(R.id.llFitnessItems);
            llFitnessItems.addView(nRow);
        }
        vgParent.addView(getFooterView(vgParent));
    }

    /**
     * Inflates the header and wires the add button. The overflow button is shown only when
     * intCalsBunrned is above zero; with 0 it is GONE, so the copy-exercises menu cannot be
     * reached.
     */
    public View getFitnessSectionView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // With no root, the XML root's layout params are dropped, and vgParent.addView applies
        // default params instead.
        View sectionView = inflater.inflate(R.layout.fitnessviewsection, null,
                false);

        Button btnAddExercise = (Button) sectionView.findViewById(R.id.btnAddExercise);
        btnAddExercise.setOnClickListener(btnAddExercise_OnClickListener);
        ImageButton ibFootMenu = (ImageButton) sectionView.findViewById(R.id.ibFootMenu);
        if(intCalsBunrned>0){
            ibFootMenu.setVisibility(View.VISIBLE);
            ibFootMenu.setOnClickListener(ibFootMenu_OnClickListener);
        }else{
            ibFootMenu.setVisibility(View.GONE);
        }
        return sectionView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final FitnessListItem item = items.get(position);
        FitnessViewWrapper wrapper;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.fitnessviewwrapper, parent, false);
            wrapper = new FitnessViewWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (FitnessViewWrapper) row.getTag();
        }

        if (item != null) {
            RelativeLayout rlRow = (RelativeLayout) row
                    .findViewById(R.id.foodlistviewleftside);
            // This position tag is what both row listeners unbox to find the item again.
            rlRow.setTag(position);
            rlRow.setOnClickListener(row_OnClickListener);
            rlRow.setOnLongClickListener(row_OnLongClickListener);
            // Passes the app's metric setting so the wrapper can format the values for this item.
            wrapper.populateFrom(item,appState.getIsMetric());
        }
        return row;
    }

    /**
     * Fills six text views from dailyGoalRange. For example, {{30,0},{250,0},{120,150},{900,1200}}
     * shows 30 daily minutes, 250 daily calories, 120 and 900 weekly, and 150 and 1200 in the goal
     * views. When the array is null, the views keep their layout text.
     */
    public View getFooterView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View footerViewFit = inflater.inflate(R.layout.fitness_footer, null, false);
        TextView fit_footerdailyminutes = (TextView) footerViewFit.findViewById(R.id.fit_footerdailyminutes);
        TextView fit_footerdailycaloriesburned = (TextView) footerViewFit.findViewById(R.id.fit_footerdailycaloriesburned);
        TextView fit_footerweeklyminutes = (TextView) footerViewFit.findViewById(R.id.fit_footerweeklyminutes);
        TextView fit_footerweeklycaloriesburned = (TextView) footerViewFit.findViewById(R.id.fit_footerweeklycaloriesburned);
        TextView tvFitFooterGoalMinutes = (TextView)footerViewFit.findViewById(R.id.tvFitFooterGoalMinutes);
        TextView tvFitFooterGoalCalories = (TextView)footerViewFit.findViewById(R.id.tvFitFooterGoalCalories);

        if (dailyGoalRange != null) {
            fit_footerdailyminutes.setText(Integer.toString(dailyGoalRange[0][0]));
            fit_footerdailycaloriesburned.setText(Integer
                    .toString(dailyGoalRange[1][0]));
            fit_footerweeklyminutes.setText(Integer
                    .toString(dailyGoalRange[2][0]));
            fit_footerweeklycaloriesburned.setText(Integer
                    .toString(dailyGoalRange[3][0]));
            tvFitFooterGoalMinutes.setText(Integer.toString(dailyGoalRange[2][1]));
            tvFitFooterGoalCalories.setText(Integer.toString(dailyGoalRange[3][1]));
        }
        return footerViewFit;
    }

    /**
     * Routes a tap by item type. Type 1 with an exercise ID of 0 or less does nothing. A type 1
     * item with a nonzero API type that is not API-editable only shows an alert. Other type 1
     * items open FitnessDetail when howEntered is -1, otherwise CreateFitness. Type 2 opens a
     * strength screen only if editing is allowed. Any other type is ignored.
     */
    private View.OnClickListener row_OnClickListener =  new View.OnClickListener() {
        public void onClick(View view) {
            int pos1 = (Integer) view.getTag();
            // Guards against the list having shrunk since the rows were tagged.
            if (pos1 < items.size()) {
                FitnessListItem fli = items.get(pos1);
                if (fli != null) {
                    if (fli.getType() == 1) {
                        if (fli.getExerciseID() > 0) {
                            if (fli.getApiType()!=0&&!fli.getIsApiEditable()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Device Tracked Event");
                                builder.setMessage("This exercise was a device tracked event, the details cannot be edited.");
                                builder.setPositiveButton("ok", null);
                                // Showing a dialog on a finishing activity can throw, so it is
                                // skipped in that case.
                                if(!getActivity().isFinishing()) {
                                    builder.show();
                                }
                            }else {
                                // Locale.US keeps the two-digit month, two-digit day and
                                // four-digit year in ASCII digits whatever the device locale.
                                String DATE_FORMAT = "MM/dd/yyyy";
                                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                                // Only the FitnessDetail path also receives the calories-burned
                                // equation.
                                if (fli.getHowEntered() == -1) {
                                    Intent intent = new Intent(getActivity(), FitnessDetail.class);
                                    intent.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
                                    intent.putExtra("com.meldavel.app.fitnessID", fli.getExerciseID());
                                    intent.putExtra("com.meldavel.app.fitnessInfoID", fli.getExerciseInfoID());
                                    intent.putExtra("com.meldavel.app.fitnessEquation", fli.getCaloriesBurnedEquation());
                                    intent.putExtra("com.meldavel.app.isEditMode", true);
                                    intent.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
                                    intent.putExtra("com.meldavel.app.fitnessMinutes", fli.getMinutes());
                                    intent.putExtra("com.meldavel.app.fitnessCaloriesBurned", fli.getCaloriesBurned());
                                    intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_DETAIL);
                                    // The same constant serves as the fromIntent extra and the
                                    // request code. The result goes to the activity's
                                    // onActivityResult.
                                    getActivity().startActivityForResult(intent, Constants.INTENT_FITNESS_TO_FITNESS_DETAIL);
                                } else {
                                    Intent intent = new Intent(getActivity(), CreateFitness.class);
                                    intent.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
                                    intent.putExtra("com.meldavel.app.fitnessID", fli.getExerciseID());
                                    intent.putExtra("com.meldavel.app.fitnessInfoID", fli.getExerciseInfoID());
                                    intent.putExtra("com.meldavel.app.isEditMode", true);
                                    intent.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
                                    intent.putExtra("com.meldavel.app.fitnessMinutes", fli.getMinutes());
                                    intent.putExtra("com.meldavel.app.fitnessCaloriesBurned", fli.getCaloriesBurned());
                                    intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_CREATE_FITNESS);
                                    getActivity().startActivityForResult(intent, Constants.INTENT_FITNESS_TO_CREATE_FITNESS);
                                }
                            }
                        }
                    } else if (fli.getType() == 2) {
                        if(fli.getAllowEdit()) {
                            String DATE_FORMAT = "MM/dd/yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                            // The detail intent is built first and swapped for
                            // CreateFitnessStrength when howEntered is 1. Every extra below is
                            // then put on whichever intent remains.
                            Intent intent = new Intent(context, FitnessStrengthDetail.class);
                            if (fli.getHowEntered() == 1) {
                                intent = new Intent(context, CreateFitnessStrength.class);
                            }
                            intent.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
                            // Type 2 items send their exercise number as fitnessID, unlike type 1,
                            // which sends the exercise ID. The delete ID is passed as well.
                            intent.putExtra("com.meldavel.app.fitnessID", fli.getExerciseNumber());
                            intent.putExtra("com.meldavel.app.fitnessDeleteID", fli.getDeleteID());
                            intent.putExtra("com.meldavel.app.isEditMode", true);
                            intent.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
                            intent.putExtra("com.meldavel.app.fitnessSets", fli.getSets());
                            intent.putExtra("com.meldavel.app.fitnessReps", fli.getReps());
                            intent.putExtra("com.meldavel.app.fitnessWeight", fli.getWeight());
                            intent.putExtra("com.meldavel.app.fitnessMinutes", fli.getMinutes());
                            intent.putExtra("com.meldavel.app.fitnessCaloriesBurned", fli.getCaloriesBurned());
                            intent.putExtra("com.meldavel.app.fitnessDemoID", fli.getDemoID());
                            // Repeats the howEntered test so the request code matches the chosen
                            // screen.
                            if (fli.getHowEntered() == 1) {
                                intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_CREATE_FITNESS_STRENGTH);
                                getActivity().startActivityForResult(intent, Constants.INTENT_FITNESS_TO_CREATE_FITNESS_STRENGTH);
                            } else {
                                intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL);
                                getActivity().startActivityForResult(intent, Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL);
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Strength Plan Exercise");
                            builder.setMessage("This exercise was added via the website and is part of a strength plan. For that reason, details cannot be edited on the device.");
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns true, consuming the long press, whenever a delete dialog was built, even if a
     * finishing activity keeps it from being shown. Otherwise it returns false and the press is
     * not consumed.
     */
    private View.OnLongClickListener row_OnLongClickListener =  new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            int pos1 = (Integer) view.getTag();
            if (pos1 < items.size()) {
                final FitnessListItem fli = items.get(pos1);
                if (fli != null) {
                    if (fli.getType() == 1) {
                        if (fli.getExerciseID() > 0) {
                            // The exact opposite of the test that blocks editing device-tracked
                            // events on tap, so a row that can be edited can also be deleted.
                            if (fli.getApiType()==0 || fli.getIsApiEditable()) {
                                AlertDialog.Builder confirmDel = new AlertDialog.Builder(getActivity());
                                confirmDel.setTitle("Delete Entry");
                                // The exercise name is shown in bold on its own line below the
                                // question.
                                confirmDel.setMessage(Html.fromHtml("Are you sure you want to delete: <br /><b>" + fli.getExerciseName() + "</b>"));
                                confirmDel.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                confirmDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Type 1 deletes are keyed by exercise ID alone.
                                        deleteThreadedHTTPDataCardio(fli.getExerciseID());
                                    }
                                });
                                if(!getActivity().isFinishing()) {
                                    confirmDel.show();
                                }
                                return true;
                            }
                        }
                    } else if (fli.getType() == 2) {
                        // Uses the same allowEdit flag that gates editing, so plan exercises can
                        // be neither edited nor deleted.
                        if(fli.getAllowEdit()) {
                            AlertDialog.Builder confirmDel = new AlertDialog.Builder(getActivity());
                            confirmDel.setTitle("Delete Entry");
                            confirmDel.setMessage(Html.fromHtml("Are you sure you want to delete: <br /><b>" + fli.getExerciseName() + "</b>"));
                            confirmDel.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            confirmDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    String DATE_FORMAT = "MM/dd/yyyy";
                                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                                    // Strength deletes send the delete ID together with the day
                                    // being viewed.
                                    deleteThreadedHTTPDataStrength(fli.getDeleteID(), sdf.format(currentDate));
                                }
                            });
                            if(!getActivity().isFinishing()) {
                                confirmDel.show();
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Hands off to MainActivity's menu control, so this button also needs the context to be a
     * MainActivity.
     */
    private View.OnClickListener btnAddExercise_OnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ((MainActivity) getActivity()).menuControl.gotoSreen(6, null, null);
        }
    };

    /**
     * Builds the popup on every tap. Only action_copy_exercises is handled; any other item returns
     * false.
     */
    private View.OnClickListener ibFootMenu_OnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.log_exercise_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_copy_exercises:
                            // Looked up before the dialog is created so it can become the dialog's
                            // target fragment.
                            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("MENU_FRAGMENT");

                            if (getActivity()!=null && !getActivity().isFinishing()) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                CopyExerciseDialog dialogCopy = new CopyExerciseDialog();
                                dialogCopy.setDate(currentDate);
                                // Request code 502 matches the code the delete callbacks send to
                                // this same fragment on success.
                                dialogCopy.setTargetFragment(currentFragment, 502);
                                dialogCopy.show(fm, "dialogcopyexercise");
                            }
                            return true;
                    }
                    return false;
                }
            });
            if(!getActivity().isFinishing()) {
                popup.show();
            }
        }
    };

    /**
     * Casts the stored context on every call instead of caching it.
     */
    public AppCompatActivity getActivity(){
        return (AppCompatActivity)context;
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog, then requests action 23 with the
     * exercise ID plus the standard query string. Any response containing "Error:" is shown in
     * full as the alert message. Otherwise the MENU_FRAGMENT fragment is sent code 502 with
     * RESULT_OK and null data, but only if it exists and is visible.
     */
    private void deleteThreadedHTTPDataCardio(long delid){
        final ProgressDialog progressDialog1 = ProgressDialog.show(getActivity(), "", "Deleting Exercise...", true,
                false);
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=23&iDeleteID="+Long.toString(delid)+"&"+ SPNetworkAsyncTask.getStandardQS(appState, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(getActivity()!=null && !getActivity().isFinishing()) {
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("MENU_FRAGMENT");
                        if (currentFragment != null) {
                            if (currentFragment.isVisible()) {
                                // Called directly rather than through the activity, so no Intent
                                // data is delivered, only the code and result.
                                currentFragment.onActivityResult(502, Activity.RESULT_OK, null);
                            }
                        }
                    }
                }

                // Runs after either outcome, so the non-cancelable dialog never stays on screen.
                if((progressDialog1 != null) && progressDialog1.isShowing()){
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Mirrors the cardio delete, but requests action 55 with the formatted date, userEntered=1 and
     * the item's delete ID. Success and error handling are the same.
     */
    private void deleteThreadedHTTPDataStrength(long delid, String strDate){
        final ProgressDialog progressDialog1 = ProgressDialog.show(getActivity(), "", "Deleting Exercise...", true,
                false);
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=55&iGoalDate="+strDate+"&userEntered=1&delete_item="+delid+"&"+ SPNetworkAsyncTask.getStandardQS(appState, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(getActivity()!=null && !getActivity().isFinishing()) {
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("MENU_FRAGMENT");
                        if (currentFragment != null) {
                            if (currentFragment.isVisible()) {
                                currentFragment.onActivityResult(502, Activity.RESULT_OK, null);
                            }
                        }
                    }
                }
                // In the strength delete, the progress dialog is dismissed even when the
                // activity is finishing.
                if((progressDialog1 != null) && progressDialog1.isShowing()){
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Orders items by exercise ID, ascending, using explicit comparisons on the long values. Equal
     * IDs return 0, and Collections.sort is stable, so tied items keep their order. For example,
     * IDs 7, 3, 7 sort to 3, 7, 7 with the two 7s unswapped.
     */
    class FitnessComparator implements Comparator {
        public int compare(Object one, Object two) {
            int result = 0;
            // The raw Comparator casts each argument, so it works only on lists of
            // FitnessListItem.
            long fit1Num = ((FitnessListItem) one).getExerciseID();
            long fit2Num = ((FitnessListItem) two).getExerciseID();
            if( fit1Num > fit2Num ) {
                result = 1;
            }else if (fit1Num < fit2Num){
                result = -1;
            }
            return result;
        }
    }
}
