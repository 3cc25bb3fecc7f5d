/*
 * Shows a read-only calorie summary for one day in an AlertDialog, built only from values passed
 * in the fragment's arguments bundle. onCreateDialog reads the arguments, inflates the layout and
 * writes each number into its TextView. When newCalGoalFlag is 0 it hides the burned-calories and
 * original-goal rows. Nothing is computed here: the remaining-calorie range arrives precomputed
 * from the caller. OK just closes the dialog, while Manage Goals closes it and hands navigation to
 * MenuControl.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;

import java.text.DecimalFormat;

public class CalorieSummaryDialog extends AppCompatDialogFragment {

    private static final String TAG = CalorieSummaryDialog.class.getSimpleName();

    TextView lblHead;

    TextView tvDailyCalorieGoalHigh;
    TextView tvDailyCalorieGoalLow;
    TextView tvCaloriesEaten;
    TextView tvCaloriesBurned;
    TextView tvCaloriesRemainingHigh;
    TextView tvCaloriesRemainingLow;
    TextView tvLabelCaloriesBurned;
    TextView tvLabelOriginalCalorieGoal;
    TextView tvOriginalCalorieGoalHigh;
    TextView tvOriginalCalorieGoalTo;
    TextView tvOriginalCalorieGoalLow;
    Button   btnManageGoals;
    View     vDiv2;

    /**
     * Holds the AlertDialog returned by onCreateDialog so onSaveInstanceState can close it; it
     * stays null until onCreateDialog has run.
     */
    Dialog dialog;
    SpApplication appState;

    private ProgressDialog progressDialog1 = null;
    private boolean isViewAttached = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isViewAttached = false;
    }

    /**
     * Dismisses the dialog whenever the host saves state, for example on rotation or when sent to
     * the background, and writes nothing to outState; the displayed values live only in the
     * arguments bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These defaults apply when the arguments are absent or a key is missing: every number
        // shows as 0, the heading has no date, and flag 0 hides the burned and original-goal rows.
        int newCalGoalFlag = 0;
        int origCalGoalLow = 0;
        int origCalGoalHigh = 0;
        int dailyCalGoalLow  = 0;
        int dailyCalGoalHigh  = 0;
        int calEatenValue  = 0;
        int calBurnedValue  = 0;
        int calRemainRangeHigh  = 0;
        int calRemainRangeLow  = 0;
        String strCurrentDate  = "";

        // Each key is read independently, so a bundle may supply any subset; the default passed to
        // getInt is the same value the local already holds.
        if (getArguments() != null) {
            if (getArguments().containsKey("newCalGoalFlag")) {
                newCalGoalFlag = getArguments().getInt("newCalGoalFlag", newCalGoalFlag);
            }
            if (getArguments().containsKey("origCalGoalLow")) {
                origCalGoalLow   = getArguments().getInt("origCalGoalLow", origCalGoalLow);
            }
            if (getArguments().containsKey("origCalGoalHigh")) {
                origCalGoalHigh  = getArguments().getInt("origCalGoalHigh", origCalGoalHigh);
            }
            if (getArguments().containsKey("dailyCalGoalLow")) {
                dailyCalGoalLow = getArguments().getInt("dailyCalGoalLow", dailyCalGoalLow);
            }
            if (getArguments().containsKey("dailyCalGoalHigh")) {
                dailyCalGoalHigh = getArguments().getInt("dailyCalGoalHigh", dailyCalGoalHigh);
            }
            if (getArguments().containsKey("calEatenValue")) {
                calEatenValue = getArguments().getInt("calEatenValue", calEatenValue);
            }
            if (getArguments().containsKey("calBurnedValue")) {
                calBurnedValue = getArguments().getInt("calBurnedValue", calBurnedValue);
            }
            if (getArguments().containsKey("calRemainRangeHigh")) {
                calRemainRangeHigh = getArguments().getInt("calRemainRangeHigh", calRemainRangeHigh);
            }
            if (getArguments().containsKey("calRemainRangeLow")) {
                calRemainRangeLow = getArguments().getInt("calRemainRangeLow", calRemainRangeLow);
            }
            if (getArguments().containsKey("currentDate")) {
                strCurrentDate = getArguments().getString("currentDate", strCurrentDate);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called below.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.dialog_caloriesummary, null);
        rootView.setFocusable(true);

        this.lblHead = (TextView)rootView.findViewById(R.id.lblHead);

        this.tvDailyCalorieGoalHigh = (TextView)rootView.findViewById(R.id.tvDailyCalorieGoalHigh);
        this.tvDailyCalorieGoalLow = (TextView)rootView.findViewById(R.id.tvDailyCalorieGoalLow);
        this.tvCaloriesEaten = (TextView)rootView.findViewById(R.id.tvCaloriesEaten);
        this.tvCaloriesBurned = (TextView)rootView.findViewById(R.id.tvCaloriesBurned);
        this.tvCaloriesRemainingHigh = (TextView)rootView.findViewById(R.id.tvCaloriesRemainingHigh);
        this.tvCaloriesRemainingLow = (TextView)rootView.findViewById(R.id.tvCaloriesRemainingLow);
        this.tvLabelCaloriesBurned = (TextView)rootView.findViewById(R.id.tvLabelCaloriesBurned);
        this.tvLabelOriginalCalorieGoal = (TextView)rootView.findViewById(R.id.tvLabelOriginalCalorieGoal);
        this.tvOriginalCalorieGoalHigh = (TextView)rootView.findViewById(R.id.tvOriginalCalorieGoalHigh);
        this.tvOriginalCalorieGoalTo = (TextView)rootView.findViewById(R.id.tvOriginalCalorieGoalTo);
        this.tvOriginalCalorieGoalLow = (TextView)rootView.findViewById(R.id.tvOriginalCalorieGoalLow);
        this.vDiv2 = rootView.findViewById(R.id.vDiv2);

        String strHead = "Calorie Summary";
        // An empty date leaves the heading as plain "Calorie Summary"; otherwise the date string
        // is appended unchanged after " for ".
        if (!strCurrentDate.isEmpty())
            strHead += " for " + strCurrentDate;
        lblHead.setText(strHead);


        // The pattern "###0" prints whole numbers with no grouping separator, so 1850 shows as
        // "1850" rather than "1,850", and -120 shows as "-120".
        DecimalFormat noPlace = new DecimalFormat("###0");

        this.tvOriginalCalorieGoalHigh.setText(noPlace.format(origCalGoalHigh));
        this.tvOriginalCalorieGoalLow.setText(noPlace.format(origCalGoalLow));
        this.tvDailyCalorieGoalHigh.setText(noPlace.format(dailyCalGoalHigh));
        this.tvDailyCalorieGoalLow.setText(noPlace.format(dailyCalGoalLow));
        // Eaten is shown as a subtraction and burned as an addition, e.g. calEatenValue 600
        // displays "- 600" and calBurnedValue 250 displays "+ 250"; the signs are text only, and
        // the remaining range is not recalculated from these values.
        this.tvCaloriesEaten.setText("- " + noPlace.format(calEatenValue));
        this.tvCaloriesBurned.setText("+ " + noPlace.format(calBurnedValue));
        this.tvCaloriesRemainingHigh.setText(noPlace.format(calRemainRangeHigh));
        this.tvCaloriesRemainingLow.setText(noPlace.format(calRemainRangeLow));

        // Only the exact value 0 hides these rows; any other flag value, negative ones included,
        // leaves the burned amount, the original goal range and the second divider visible as laid
        // out.
        if (newCalGoalFlag == 0) {
            this.tvCaloriesBurned.setVisibility(View.GONE);
            this.tvLabelCaloriesBurned.setVisibility(View.GONE);
            this.tvLabelOriginalCalorieGoal.setVisibility(View.GONE);
            this.tvOriginalCalorieGoalHigh.setVisibility(View.GONE);
            this.tvOriginalCalorieGoalTo.setVisibility(View.GONE);
            this.tvOriginalCalorieGoalLow.setVisibility(View.GONE);
            this.vDiv2.setVisibility(View.GONE);
        }

        this.appState = (SpApplication) this.getActivity().getApplicationContext();

        builder.setView(rootView);

        // The DialogInterface passed to onClick is the AlertDialog itself; dismissing it also
        // removes the dialog fragment that owns it.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
        builder.setNegativeButton("Manage Goals", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
                // The host activity is handed to MenuControl, which is asked for screen 31 with no
                // extra arguments.
                new MenuControl(CalorieSummaryDialog.this.getActivity(), null).gotoSreen(31, null, null);
            }
        });

        this.dialog = builder.create();

        return this.dialog;
    }

}
