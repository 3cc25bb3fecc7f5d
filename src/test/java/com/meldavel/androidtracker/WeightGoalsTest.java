/*
 * Robolectric tests for the weight screen's chart and for the goals overview with its weight,
 * nutrition and fitness editors. series() reads the plotted points out of the chart view by
 * reflection. error() returns a TextInputLayout's error text, or an empty string when none is set.
 * The goals test changes each goal through its editor and checks the overview, Home and the
 * server's replies. Its finally block restores the starting goal values whether or not the
 * assertions pass.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.DailyLogTest.call;
import static com.meldavel.androidtracker.DailyLogTest.goHome;
import static com.meldavel.androidtracker.DailyLogTest.openLog;
import static com.meldavel.androidtracker.DailyLogTest.step;
import static com.meldavel.androidtracker.DailyLogTest.textOf;
import static com.meldavel.androidtracker.StartApp.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Weight log with its chart, and the goals overview with its weight, nutrition and fitness screens. */
@RunWith(RobolectricTestRunner.class)
public class WeightGoalsTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** The chart's series: weights, then the goal's line. */
    static XYSeries series(Activity weight, int index) throws Exception {
        // The chart is the first child of llLineGraph. Its private dataset field is read by
        // reflection, so renaming that field inside GraphicalView breaks this helper.
        View chart = ((android.view.ViewGroup) weight.findViewById(R.id.llLineGraph)).getChildAt(0);
        Field f = GraphicalView.class.getDeclaredField("dataset");
        f.setAccessible(true);
        // As the tests use it, index 0 holds the weights and index 1 the goal line.
        return ((XYMultipleSeriesDataset) f.get(chart)).getSeriesAt(index);
    }

    static String error(Activity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? "" : e.toString();
    }

    @Test
    public void weightSavedForADateJoinsTheChartAndTheLossFollows() throws Exception {
        Activity main = openLog();
        // The log is stepped back four days before going Home, so the weight saved below carries
        // that date, as the last weigh-in check confirms.
        step(main, -4);
        goHome(main);
        main.findViewById(R.id.fabWeight).performClick();
        Activity weight = follow(main, a -> a instanceof WeightActivity && a.findViewById(R.id.llLineGraph).isShown(), 20000);
        // The number of weight points before saving; one save must add exactly one point, stored
        // at index points.
        int points = series(weight, 0).getItemCount();
        // The goal line has two points, running from 172 down to 150.
        assertEquals(2, series(weight, 1).getItemCount());
        assertEquals(172, series(weight, 1).getY(0), 0);
        assertEquals(150, series(weight, 1).getY(1), 0);
        // an empty weight is refused on the screen
        shadowOf(weight).clickMenuItem(R.id.action_save);
        assertEquals("Please enter a valid weight", error(weight, R.id.tilWeightValue));
        ((EditText) weight.findViewById(R.id.wt_currentweightedittext)).setText("163.4");
        shadowOf(weight).clickMenuItem(R.id.action_save);
        // The current-weight label reading 163.4 marks the save as done.
        follow(weight, a -> "163.4".equals(textOf(a, R.id.wt_currentweightlabel)), 10000);
        // 172 less 163.4 is 8.6, so the loss is measured from the goal line's starting 172.
        assertEquals("8.6 Pounds Lost", textOf(weight, R.id.tvWeightLost));
        assertEquals(DailyLogTest.date(-4), textOf(weight, R.id.wt_lastweighinlabel));
        assertEquals(points + 1, series(weight, 0).getItemCount());
        assertEquals(163.4, series(weight, 0).getY(points), 0);
    }

    @Test
    public void goalsSavedOnTheirScreensShowInTheOverviewAndOnHome() throws Exception {
        Activity main = openLog();
        goHome(main);
        main.findViewById(R.id.llCalRemain).performClick();
        // Tapping calories remaining shows a dialog, and its negative button leads to the
        // overview. The overview is awaited until the 1400 calorie low has loaded.
        follow(main, DIALOG, 2000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity goals = follow(main, a -> a instanceof ManageGoalsActivity && textOf(a, R.id.tvNutritionGoalValue).equals("1400"), 20000);
        assertEquals("1750", textOf(goals, R.id.tvNutritionGoalValue3));
        assertEquals("172", textOf(goals, R.id.tvWeightGoalValue));
        assertEquals("150", textOf(goals, R.id.tvWeightGoalValue3));
        assertEquals("150 minutes and 1750 calories burned per week.", textOf(goals, R.id.tvExerciseGoalDesc));
        try {
            // weight goal: empty and unrealistic goals are refused with the code's messages
            goals.findViewById(R.id.rlWeightGoal).performClick();
            Activity wg = follow(goals, a -> a instanceof ManageWeightGoalActivity && textOf(a, R.id.tvCurrentGoalDesc).length() > 0, 20000);
            assertTrue(textOf(wg, R.id.tvCurrentGoalDesc).startsWith("Go from 172 to 150 by"));
            ((EditText) wg.findViewById(R.id.etTargetWeight)).setText("");
            wg.findViewById(R.id.fabSave).performClick();
            assertEquals("Goal Weight can not be empty", error(wg, R.id.tilTargetWeight));
            ((EditText) wg.findViewById(R.id.etTargetWeight)).setText("100");
            wg.findViewById(R.id.fabSave).performClick();
            // A target of 100 is refused as too fast a loss, while 155.5 is accepted.
            assertEquals("Your weight loss rate is too high. At most, it can be 2 lbs/week.", error(wg, R.id.tilTargetWeight));
            ((EditText) wg.findViewById(R.id.etTargetWeight)).setText("155.5");
            wg.findViewById(R.id.fabSave).performClick();
            follow(wg, a -> a.isFinishing(), 10000);
            // Relaunching the overview and waiting for 155.5 shows the goal was stored, not just
            // kept on the finished screen.
            goals = follow(StartApp.launch(new android.content.Intent(goals, ManageGoalsActivity.class)),
                    a -> textOf(a, R.id.tvWeightGoalValue3).equals("155.5"), 10000);
            // where the device writes "155,5", the goal is saved again as it stands
            RuntimeEnvironment.setQualifiers("de");
            goals.findViewById(R.id.rlWeightGoal).performClick();
            wg = follow(goals, a -> a instanceof ManageWeightGoalActivity && textOf(a, R.id.tvCurrentGoalDesc).length() > 0, 20000);
            wg.findViewById(R.id.fabSave).performClick();
            assertTrue(follow(wg, a -> a.isFinishing(), 10000).isFinishing());
            // US qualifiers are set again before the server check, and the stored goal must still
            // read 155.5 with a dot.
            RuntimeEnvironment.setQualifiers("en-rUS");
            assertTrue(call("a=41").contains("|155.5|"));
            // nutrition goals: a low above its high is refused; saved calories are the new goal
            goals.findViewById(R.id.rlNutritionGoal).performClick();
            // Five table rows mark the nutrition details as built. Row 1 is calories and row 2 is
            // carbohydrates, which the name check confirms.
            Activity ng = follow(goals, a -> a instanceof ManageNutritionGoalActivity
                    && ((TableLayout) a.findViewById(R.id.tlNutDetail)).getChildCount() == 5, 20000);
            View calories = ((TableLayout) ng.findViewById(R.id.tlNutDetail)).getChildAt(1);
            View carbs = ((TableLayout) ng.findViewById(R.id.tlNutDetail)).getChildAt(2);
            assertEquals("Carbohydrates (g)", ((TextView) carbs.findViewById(R.id.tvNutName)).getText().toString());
            ((EditText) carbs.findViewById(R.id.etGoalLow)).setText("300");
            // A 300 g low sits above the carbohydrate high, so saving shows a dialog that names
            // that row.
            ng.findViewById(R.id.fabSave).performClick();
            follow(ng, DIALOG, 2000);
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                    .contains("Carbohydrates (g) has a low amount greater than the high amount."));
            // After the dialog is dismissed, the form takes corrected values: a carbohydrate low
            // of 170 and calories from 1500 to 1800.
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) carbs.findViewById(R.id.etGoalLow)).setText("170");
            ((EditText) calories.findViewById(R.id.etGoalLow)).setText("1500");
            ((EditText) calories.findViewById(R.id.etGoalHigh)).setText("1800");
            ng.findViewById(R.id.fabSave).performClick();
            follow(ng, a -> a.isFinishing(), 10000);
            // fitness goals
            goals.findViewById(R.id.rlExerciseGoal).performClick();
            // Waiting for the stored 150 minutes ensures the form has loaded before 200 and 2100
            // are typed.
            Activity fg = follow(goals, a -> a instanceof ManageFitnessGoalActivity && textOf(a, R.id.etFitnessMinute).equals("150"), 20000);
            ((EditText) fg.findViewById(R.id.etFitnessMinute)).setText("200");
            ((EditText) fg.findViewById(R.id.etCaloriesBurned)).setText("2100");
            fg.findViewById(R.id.fabSave).performClick();
            follow(fg, a -> a.isFinishing(), 10000);
            goals = follow(StartApp.launch(new android.content.Intent(goals, ManageGoalsActivity.class)),
                    a -> textOf(a, R.id.tvNutritionGoalValue).equals("1500"), 10000);
            assertEquals("1800", textOf(goals, R.id.tvNutritionGoalValue3));
            assertEquals("200 minutes and 2100 calories burned per week.", textOf(goals, R.id.tvExerciseGoalDesc));
            // what Home and the log compare against
            goHome(main);
            // the high end of what remains is the new high goal less what other tests ate today
            int eaten = new org.json.JSONObject(call("a=46&rformat=json")).getJSONObject("objCalorie").getInt("caleatentoday");
            // The high end of what remains is 1800 less today's eaten calories, formatted for the
            // default locale; for example, 300 eaten gives 1,500.
            String high = java.text.NumberFormat.getNumberInstance().format(1800 - eaten);
            assertTrue(textOf(follow(main, a -> textOf(a, R.id.tvCalRemain).endsWith(high), 10000), R.id.tvCalRemain).endsWith(high));
            // The server's goals reply must hold the new carbohydrate low of 170 and 200 weekly
            // minutes.
            assertTrue(call("a=86&rformat=json").contains("{\"nutrient\":\"Carbohydrates\",\"goal_low\":\"170\""));
            assertTrue(call("a=86&rformat=json").contains("\"iWeeklyMinuteGoal\":200"));
        } finally {
            // Restores the values asserted at the start: calories 1400 to 1750, 150 minutes and
            // 1750 calories burned, and a 150 target weight.
            call("a=104&txtTrackingWhat2=208&txtGoalLowValue2=1400&txtGoalHighValue2=1750&txtTrackingWhat3=205&txtGoalLowValue3=157&txtGoalHighValue3=284");
            call("a=103&txtTimeCardio=150&txtCaloriesBurnUser=1750&includeCalsBurn=0&newActivityLevel=2");
            call("a=42&txtTargetWeight=150&txtTargetDate=07/01/2027");
        }
    }
}
