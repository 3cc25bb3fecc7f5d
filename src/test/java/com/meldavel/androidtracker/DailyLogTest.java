/*
 * Robolectric tests for Home, the daily log on a chosen date, meal plans, water and the points
 * wheel, driven through the screens against the test server. call sets up server data directly as
 * the demo account, and step plus answered move the log's date and wait for its requests to
 * finish. Each test works on its own past day (9, 10 to 12, 11, 13, 15 days back), so data logged
 * by one test does not land on another's day. Meal-plan tests switch plans on and back off in
 * finally.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.fragments.HomeFrag;
import com.meldavel.androidtracker.fragments.LogFrag;
import com.meldavel.androidtracker.widget.DatePickerControl;
import com.meldavel.androidtracker.widget.SparkPointsWheel;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Home, the daily log for a chosen date, the meal plan and water, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DailyLogTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** A call to the stand-in as the shipped account, for what a test sets up outside the screens. */
    static String call(String params) throws Exception {
        // The demo credentials are fixed in the query, and params follow them. Per this file's own
        // comments, a=3 logs a food, a=21 an exercise, a=86 reads a day's foods, a=104 switches
        // meal plans and a=6 reads water.
        return new String(new URL(StartApp.server().url() + "/iphone/iphone_handler2.asp?app_type=f&u=demo&p=tracker55&" + params)
                .openStream().readAllBytes(), "UTF-8");
    }

    /** The first view showing exactly this text, or null. */
    static TextView text(View v, String text) {
        // Needs an exact text match and isShown(), which also requires every ancestor to be
        // visible. The search is depth-first and the first hit wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static Predicate<Activity> showing(String text) {
        return a -> text(a.getWindow().getDecorView(), text) != null;
    }

    /** Logs in and opens the log from Home's calories eaten. */
    static Activity openLog() throws Exception {
        // Tapping Home's calories-eaten amount opens the log. The "Snack" label shows once the log
        // has drawn, and follow returns the activity then current.
        Activity main = logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        return follow(main, showing("Snack"), 20000);
    }

    /** Steps the log's date bar by days and waits for the log of that date. */
    static void step(Activity main, int days) throws Exception {
        DatePickerControl picker = main.findViewById(R.id.widDatePicker);
        // Child 0 of the date bar goes back a day and child 2 forward, one click per day; for
        // example, -9 clicks child 0 nine times. With 0 it clicks nothing but still waits.
        for (int i = 0; i < Math.abs(days); i++) {
            ((ViewGroup) picker).getChildAt(days < 0 ? 0 : 2).performClick();
        }
        answered();
    }

    /** Waits until the requests made so far (AsyncTask's serial queue) have answered on the screen. */
    static void answered() throws Exception {
        // Each round queues a no-op on AsyncTask's serial executor. It can only run after every
        // task queued earlier, and idling the main looper then runs their results on the screen.
        // Two rounds cover one follow-up request; a longer chain is not waited for.
        for (int round = 0; round < 2; round++) { // a reply may ask again (a tick reloads the log)
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A queue that never drains fails here after 20 seconds.
            assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The food's row on the log, to tap or long-press. */
    static View foodRow(Activity main, String food) {
        View row = text(main.getWindow().getDecorView(), food);
        // Climbs from the food's text to the row container with this id. If the food is not shown,
        // the search gives null and this throws.
        while (row.getId() != R.id.foodlistviewleftside) {
            row = (View) row.getParent();
        }
        return row;
    }

    static int firstNumber(String s) {
        // Keeps the first run of digits and commas and drops the commas, so "1,134 to 1,484" gives
        // 1134. A string with no digit is left whole and parseInt throws.
        return Integer.parseInt(s.replaceAll("^\\D*([\\d,]+).*$", "$1").replace(",", ""));
    }

    /** The date days from today, as the app sends it. */
    static String date(int days) {
        // Local calendar days, formatted MM/dd/yyyy as call sends them to the server.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("MM/dd/yyyy").format(c.getTime());
    }

    @Test
    public void logOfADateListsItsFoodsAndExercisesAndADeleteChangesTheTotals() throws Exception {
        // an apple (95) at breakfast, a banana (105) as a snack, 30 minutes' walk (120) nine days ago
        call("a=3&rformat=json&dteDateShowing=" + date(-9) + "&nut_id=1001&amount=1&qty=1&meal=0");
        call("a=3&rformat=json&dteDateShowing=" + date(-9) + "&nut_id=1002&amount=1&qty=1&meal=3");
        call("a=21&selDayAdded=" + date(-9) + "&selExerciseList=12&txtMinutes=30&txtCalories=120&cbFavorites=no");
        Activity main = openLog();
        // today's log (other tests may log foods today) does not show that day's breakfast
        assertFalse(shows(main).contains("Breakfast\n  95 calories\n  Apple, raw"));
        step(main, -9);
        assertTrue(shows(main).contains("Breakfast\n  95 calories\n  Apple, raw"));
        assertTrue(shows(main).contains("Snack\n  105 calories\n  Banana, raw"));
        assertTrue(shows(main).contains("Walking, 3 mph"));
        assertEquals("120", textOf(main, R.id.tvCalBurned));
        // Read before the delete so the change can be measured.
        int remaining = firstNumber(textOf(main, R.id.tvCalRemain));
        // long press, confirm: the food is deleted (a=4) and the log reloads without it
        foodRow(main, "Apple, raw").performLongClick();
        follow(main, DIALOG, 2000);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(main, a -> text(a.getWindow().getDecorView(), "Apple, raw") == null, 10000);
        assertTrue(shows(main).contains("Breakfast\n  0 calories"));
        assertTrue(shows(main).contains("Banana, raw"));
        // Removing the 95-calorie apple raises the remaining amount by exactly 95.
        assertEquals(remaining + 95, firstNumber(textOf(main, R.id.tvCalRemain)));
    }

    @Test
    public void mealPlanFoodTickedOnADateCountsThereOnly() throws Exception {
        // Plans are switched back off in finally, so other tests' logs stay without plan foods
        // even if this one fails.
        call("a=104&meal_plans=TRUE");
        try {
            Activity main = openLog();
            step(main, -10);
            int remaining = firstNumber(textOf(main, R.id.tvCalRemain));
            // A plan food is listed with 0 calories until ticked.
            assertTrue(shows(main).contains("Dinner\n  0 calories\n  Baked salmon"));
            // a tick is saved (a=14); the day's log then counts the food, that day only
            foodRow(main, "Baked salmon").performClick();
            // Gives the tick time to save before the date moves.
            follow(main, a -> false, 1500);
            // Moving away and back reloads the day from the server. The check then covers stored
            // data and not just the screen.
            step(main, -1);
            assertTrue(shows(main).contains("Dinner\n  0 calories"));
            step(main, 1);
            assertTrue(shows(main).contains("Dinner\n  233 calories"));
            // The ticked salmon (233) now counts against the remaining calories.
            assertEquals(remaining - 233, firstNumber(textOf(main, R.id.tvCalRemain)));
            // untick: out of the day's totals again
            foodRow(main, "Baked salmon").performClick();
            follow(main, a -> false, 1500);
            step(main, -1);
            step(main, 1);
            assertTrue(shows(main).contains("Dinner\n  0 calories"));
            assertEquals(remaining, firstNumber(textOf(main, R.id.tvCalRemain)));
        } finally {
            call("a=104&meal_plans=FALSE");
        }
    }

    @Test
    public void twoMealPlanFoodsTickedBeforeEitherReplyBothCountInTheirMeals() throws Exception {
        call("a=104&meal_plans=TRUE");
        try {
            Activity main = openLog();
            step(main, -12);
            foodRow(main, "Oatmeal, cooked").performClick();
            // The second tap comes before the first tick's reply. Both must still be counted in
            // their own meals.
            foodRow(main, "Turkey sandwich on whole wheat").performClick();
            follow(main, a -> false, 1500);
            assertTrue(shows(main), shows(main).contains("Breakfast\n  166 calories"));
            assertTrue(shows(main), shows(main).contains("Lunch\n  320 calories"));
        } finally {
            call("a=104&meal_plans=FALSE");
        }
    }

    static void goHome(Activity main) throws Exception {
        MainActivity m = (MainActivity) main;
        // Selects Home through the drawer's own menu item. It waits for the remaining-calories
        // label to be filled and for HomeFrag to be in the content frame.
        m.onNavigationItemSelected(((NavigationView) m.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home));
        follow(main, a -> textOf(a, R.id.tvCalRemainLabel).length() > 0 && frag(a) instanceof HomeFrag, 10000);
    }

    static Fragment frag(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void homeShowsTheDaysCaloriesAndOpensSummaryStatusAndTracking() throws Exception {
        call("a=21&selDayAdded=" + date(-11) + "&selExerciseList=12&txtMinutes=25&txtCalories=100&cbFavorites=no");
        call("a=104&meal_plans=TRUE");
        Activity main = openLog();
        try {
            step(main, -11);
            foodRow(main, "Oatmeal, cooked").performClick();
            follow(main, a -> false, 1500);
            foodRow(main, "Greek yogurt, plain").performClick();
            follow(main, a -> false, 1500);
        } finally {
            call("a=104&meal_plans=FALSE");
        }
        goHome(main);
        // the server's sums of what was logged that day (166 + 100) against the calorie goal
        follow(main, a -> "266".equals(textOf(a, R.id.tvCalEatenAmt)), 10000);
        assertEquals("Calories Remaining Today", textOf(main, R.id.tvCalRemainLabel));
        // Home shows a range for remaining calories, not a single number.
        assertEquals("1,134 to 1,484", textOf(main, R.id.tvCalRemain));
        assertEquals("100", textOf(main, R.id.tvCalBurnedAmt));
        // Tapping the remaining block shows a dialog with the sum, eaten calories as "- 266"
        // against 1484.
        main.findViewById(R.id.llCalRemain).performClick();
        follow(main, a -> false, 300);
        assertNotNull(text(dialogView(), "- 266"));
        assertNotNull(text(dialogView(), "1484"));
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.ibUpdateStatus).performClick();
        follow(main, a -> false, 300);
        assertNotNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("STATUSUPDATEDIALOG"));
        ((DialogFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("STATUSUPDATEDIALOG")).dismiss();
        // the floating button's entries
        main.findViewById(R.id.fabWeight).performClick();
        // Each floating button records an intent, taken from Robolectric in turn.
        assertEquals(WeightActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fabExercise).performClick();
        assertEquals(AddFitnessActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fabWater).performClick();
        follow(main, a -> false, 300);
        assertNotNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("WATERDIALOG"));
        ((DialogFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("WATERDIALOG")).dismiss();
        main.findViewById(R.id.fabFood).performClick();
        assertEquals(AddFoodActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The food button also switches the main screen to the log, as well as starting
        // AddFoodActivity.
        assertTrue(frag(main) instanceof LogFrag);
    }

    static String water(View v) {
        return ((TextView) v.findViewById(R.id.tvWaterValue)).getText().toString();
    }

    static Predicate<Activity> dialogWater(String text) {
        // Holds only while the latest dialog is showing and its water label reads the text.
        return a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(water(dialogView()));
    }

    @Test
    public void waterCupsSavedShowOnTheLogAndFromHome() throws Exception {
        Activity main = openLog();
        step(main, -13);
        assertEquals("0 glasses today", water(main.getWindow().getDecorView()));
        main.findViewById(R.id.ibWaterAdd).performClick();
        // Each add is waited for until the log's label shows the new count.
        follow(main, a -> "1 glass today".equals(water(a.getWindow().getDecorView())), 10000);
        main.findViewById(R.id.ibWaterAdd).performClick();
        follow(main, a -> "2 glasses today".equals(water(a.getWindow().getDecorView())), 10000);
        // the dialog reads the day's cups (a=6), a change is saved (a=7) and handed back to the log
        main.findViewById(R.id.btnAddWater).performClick();
        follow(main, dialogWater("2 glasses today"), 10000);
        dialogView().findViewById(R.id.ibWaterSubtract).performClick();
        follow(main, dialogWater("1 glass today"), 10000);
        // OK hands the count back to the log at once, so no wait is needed before the check.
        dialogView().findViewById(R.id.btnOk).performClick();
        assertEquals("1 glass today", water(main.getWindow().getDecorView()));
        // Stepping away and back reloads the day, showing the count was stored for that date only.
        step(main, -1);
        assertEquals("0 glasses today", water(main.getWindow().getDecorView()));
        step(main, 1);
        assertEquals("1 glass today", water(main.getWindow().getDecorView()));
        // Home's floating button opens the same day's water; no count goes below zero
        goHome(main);
        main.findViewById(R.id.fabWater).performClick();
        follow(main, dialogWater("1 glass today"), 10000);
        dialogView().findViewById(R.id.ibWaterSubtract).performClick();
        follow(main, dialogWater("0 glasses today"), 10000);
        dialogView().findViewById(R.id.ibWaterSubtract).performClick();
        // At zero a further subtract leaves the count at zero.
        follow(main, a -> false, 1000);
        assertEquals("0 glasses today", water(dialogView()));
        // The raw reply checks the server stored 0 for that day.
        assertEquals("{\"success\":1,\"watertoday\":\"0\",\"watergoalnum\":\"1000013\"}", call("a=6&rformat=json&dt=" + date(-13)));
    }

    @Test
    public void wheelSpunOnceADayAddsItsPointsThatHomeShowsAgain() throws Exception {
        Activity main = logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        // Waits for Home to load before reading the points.
        follow(main, a -> textOf(a, R.id.tvCalRemainLabel).length() > 0, 10000);
        int today = Integer.parseInt(textOf(main, R.id.tvSparkPointsToday));
        // Total and month are read through firstNumber because their labels carry more than the
        // number.
        int total = firstNumber(textOf(main, R.id.tvSparkPointsTotal));
        int month = firstNumber(textOf(main, R.id.tvSparkPointsMonth));
        SparkPointsWheel wheel = main.findViewById(R.id.widSparkPointsWheel);
        assertEquals("SPIN", wheel.tswSpinWheel.getText().toString());
        wheel.tswSpinWheel.performClick();
        // Lets five seconds of the spin animation pass on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        follow(main, a -> wheel.bWheelWasSpun, 10000);
        // After a spin the button reads "+N", so the sign is cut off to get the points won.
        int won = Integer.parseInt(wheel.tswSpinWheel.getText().toString().substring(1));
        assertTrue(won > 0);
        assertEquals(String.valueOf(today + won), textOf(main, R.id.tvSparkPointsToday));
        assertEquals(total + won, firstNumber(textOf(main, R.id.tvSparkPointsTotal)));
        assertEquals(month + won, firstNumber(textOf(main, R.id.tvSparkPointsMonth)));
        // stored: Home shows the win again and the wheel does not turn a second time that day
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        follow(main, showing("Snack"), 20000);
        goHome(main);
        SparkPointsWheel again = main.findViewById(R.id.widSparkPointsWheel);
        // The rebuilt Home shows the stored win again as "+N".
        follow(main, a -> ("+" + won).equals(again.tswSpinWheel.getText().toString()), 10000);
        assertEquals(String.valueOf(today + won), textOf(main, R.id.tvSparkPointsToday));
        assertEquals(month + won, firstNumber(textOf(main, R.id.tvSparkPointsMonth)));
        // A second tap the same day changes neither the label nor the points.
        again.tswSpinWheel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("+" + won, again.tswSpinWheel.getText().toString());
        assertEquals(String.valueOf(today + won), textOf(main, R.id.tvSparkPointsToday));
    }

    @Test
    public void detailScreenReturnsToTheLogOnItsOwnDate() throws Exception {
        // Two apples are logged on that day at meal=1, the entry the detail screen edits.
        call("a=3&rformat=json&dteDateShowing=" + date(-15) + "&nut_id=1001&amount=1&qty=2&meal=1");
        JSONArray foods = new JSONObject(call("a=86&rformat=json&dteDateShowing=" + date(-15)))
                .getJSONObject("nutrition_information").getJSONArray("user_entered_foods");
        // Takes the day's last entered food as the one just logged, and uses its del_id to delete
        // it.
        long delId = foods.getJSONObject(foods.length() - 1).getLong("del_id");
        // logged in (the stored account) with no date chosen on the log yet, as in a new process; the
        // food's own screen opened on that day's entry
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit()
                .putString("USERNAME", "demo").putString("PASSWORD", "tracker55").commit();
        ((SpApplication) RuntimeEnvironment.getApplication()).setUserNumber(100001);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoodDetail.class)
                .putExtra("com.meldavel.app.foodName", "Apple, raw").putExtra("com.meldavel.app.foodID", 1001L)
                .putExtra("com.meldavel.app.foodServings", 2f).putExtra("com.meldavel.app.foodServingUnits", "medium apple")
                .putExtra("com.meldavel.app.foodAmtID", 1L).putExtra("com.meldavel.app.mealName", "Lunch")
                .putExtra("com.meldavel.app.delID", delId).putExtra("com.meldavel.app.isEditMode", true)
                .putExtra("com.meldavel.app.foodDate", date(-15)).putExtra("com.meldavel.app.fromIntent", 1);
        Activity detail = follow(StartApp.launch(intent), a -> false, 1500);
        detail.findViewById(R.id.fd_deletebtn).performClick();
        follow(detail, DIALOG, 2000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting finishes into MainActivity. follow returns it once the log is drawn.
        Activity main = follow(detail, a -> a instanceof MainActivity && frag(a) instanceof LogFrag && showing("Snack").test(a), 20000);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -15);
        // The date bar shows that day in "EEE, MMM d, yyyy" form, so the log opened on the entry's
        // own date and not on today.
        assertNotNull(text(main.getWindow().getDecorView(), new SimpleDateFormat("EEE, MMM d, yyyy").format(day.getTime())));
        assertEquals(null, text(main.getWindow().getDecorView(), "Apple, raw"));
    }
}
