/*
 * Robolectric tests that drive the exercise screens end to end and check what reached the server.
 * Each test first logs in, either through search(day, tab) or directly, and then moves between
 * activities with launch and follow, which poll until a predicate on the current screen holds.
 * search(day, tab) also sets the application's currentDate, and later calls to search(tab) keep
 * that login and date, so search(day, tab) must come before them. Most tests then compare the
 * totals that cardio() reads from the handler's home call with the minutes and calories typed on
 * the forms.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.dialogs.ExerciseItemDialog;
import com.meldavel.androidtracker.dialogs.WorkoutOverlay;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.ExerciseItem;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Exercise: cardio and strength logging, own exercises, demo, copy and the workout finder. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
    /**
     * Runs before every test, so the app's requests and the direct reads in cardio() have a server
     * to reach.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** Logs in and opens the exercise search on a day of the test's own (as the log's date picker sets it). */
    static AddFitnessActivity search(String day, int tab) throws Exception {
        // The predicate makes logIn wait until the main log is on screen, so the date set next
        // isn't overwritten by a later login step.
        logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        ((SpApplication) RuntimeEnvironment.getApplication()).currentDate = new SimpleDateFormat("MM/dd/yyyy").parse(day);
        // Delegates, so the date set above applies to the tab that opens.
        return search(tab);
    }

    /** Opens the exercise search on the tab (0 All, 1 Cardio, 2 Strength, 3 Favorites). */
    static AddFitnessActivity search(int tab) throws Exception {
        // The extra picks the tab the search activity opens on; tests pass 0, 2 or 3 here.
        Activity a = launch(new Intent(RuntimeEnvironment.getApplication(), AddFitnessActivity.class)
                .putExtra("com.meldavel.androidtracker.tabIndex", tab));
        // Polls with a limit of 20000 until the tab's fragment has an adapter, because the list
        // loads asynchronously; the cast assumes follow returns the search activity itself.
        return (AddFitnessActivity) follow(a, x -> list(x, tab) != null, 20000);
    }

    /** The search's tab, once it shows the loaded exercises. */
    static AddFitnessActivity.PlaceholderFragment tab(Activity a, int n) {
        // Scans every attached fragment because the tabs are separate fragment instances that can
        // only be told apart by the section_number argument.
        for (Fragment f : ((AddFitnessActivity) a).getSupportFragmentManager().getFragments()) {
            // A fragment whose adapter is still null counts as not loaded, so this returns null
            // and follow keeps polling; the tests pass the same index used for the tabIndex extra.
            if (f instanceof AddFitnessActivity.PlaceholderFragment && f.getArguments().getInt("section_number") == n
                    && ((AddFitnessActivity.PlaceholderFragment) f).adapter != null) {
                return (AddFitnessActivity.PlaceholderFragment) f;
            }
        }
        // Null while the tab is missing or still loading; list() and the polling predicates depend
        // on that.
        return null;
    }

    /**
     * Null-safe lookup of the tab's list, used both to find rows and as a readiness check.
     */
    static ListView list(Activity a, int n) {
        return tab(a, n) != null ? tab(a, n).lvSearchList : null;
    }

    /** Clicks the row of the list that shows the name; returns the screen it opens. */
    static Activity open(Activity a, ListView list, String name, Predicate<Activity> until) throws Exception {
        // Looks the row up by its text rather than a fixed index, so the test is not tied to the
        // order the server returns.
        int i = position(list, name);
        assertTrue(name + " is not listed", i >= 0);
        // Passes the position as both position and id, which is what the list's item click
        // listener receives.
        list.performItemClick(list, i, i);
        // Returns whichever screen satisfies until within the limit, usually the detail form the
        // row opens.
        return follow(a, until, 20000);
    }

    /**
     * Matches case-insensitively against String.valueOf of each adapter item, so an item's
     * toString must be the name the row shows.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        // -1 when no row matches; the favorites test relies on it to prove a removal.
        return -1;
    }

    /** The home call's cardio totals for a day (what the stand-in stored). */
    static JSONObject cardio(String day) throws Exception {
        // Reads the server directly, outside the app, so the totals reflect what was saved rather
        // than what the screen shows; day goes into the query unpadded, as in "2/3/2025", and
        // try-with-resources closes the stream.
        try (InputStream in = new URL(StartApp.server().url() + "/iphone/iphone_handler2.asp?app_type=f&a=46&u=demo&p=tracker55&dteDateShowing=" + day).openStream()) {
            // Reads the whole body at once and decodes it as UTF-8 before parsing.
            String r = new String(in.readAllBytes(), "UTF-8");
            // getJSONObject throws if objCardio is absent, which fails the test with a
            // JSONException.
            return new JSONObject(r).getJSONObject("objCardio");
        }
    }

    @Test
    public void searchLogsCardioWithCaloriesFromTheMinutesAndMakesItAFavorite() throws Exception {
        // Tab 0 is All; the day is 3 February 2025.
        AddFitnessActivity search = search("02/03/2025", 0);
        // calories: 30 minutes at the exercise's x0.075*w+0.5 a minute, w the account's weight (a=27)
        float w = Float.parseFloat(DailyLogTest.call("a=27").split("\\|")[4]);
        // Waits until the application holds that same weight, so the calories below are computed
        // from it and not from an earlier value.
        FitnessDetail detail = (FitnessDetail) open(search, list(search, 0), "Running, 6 mph",
                a -> a instanceof FitnessDetail && Float.valueOf(w).equals(((SpApplication) a.getApplication()).getUserWeight()));
        ((EditText) detail.findViewById(R.id.fitd_minutesvalue)).setText("30");
        // Read straight after setting the minutes, so the form must recompute calories
        // synchronously on the text change.
        String calories = ((TextView) detail.findViewById(R.id.fitd_caloriesburnedvalue)).getText().toString();
        // The per-minute rate is rounded to two decimals before it is multiplied: with w = 163,
        // 163*0.075+0.5 = 12.725, rounded to 12.73, times 30 is 381.9, so 382.
        assertEquals(Math.round(30 * (Math.round((w * 0.075 + 0.5) * 100) / 100.0)), Long.parseLong(calories));
        ((SwitchCompat) detail.findViewById(R.id.swFavorite)).setChecked(true);
        // Saving with the switch on also makes the exercise a favorite, which the favorites tab
        // checks at the end.
        detail.findViewById(R.id.fabSave).performClick();
        // Waits until the log is back and shows the new row before querying totals.
        Activity main = follow(detail, a -> a instanceof MainActivity && DailyLogTest.showing("Running, 6 mph").test(a), 20000);
        // The server's totals must match the form: 30 minutes and the calories shown on screen.
        assertEquals(30, cardio("2/3/2025").getInt("iDailyMinuteTotal"));
        assertEquals(Integer.parseInt(calories), cardio("2/3/2025").getInt("iDailyCalorieTotal"));
        // on the log: tap to edit the minutes (a=22), the calories follow
        DailyLogTest.foodRow(main, "Running, 6 mph").performClick();
        // The favorite label containing "Favorite" shows the edit form has loaded the saved entry.
        Activity edit = follow(main, a -> a instanceof FitnessDetail && text(a, R.id.fitd_favoritelabel).contains("Favorite"), 20000);
        assertEquals("This is a Favorite Exercise", text(edit, R.id.fitd_favoritelabel));
        assertEquals(calories, text(edit, R.id.fitd_caloriesburnedvalue));
        ((EditText) edit.findViewById(R.id.fitd_minutesvalue)).setText("45");
        String edited = text(edit, R.id.fitd_caloriesburnedvalue);
        // 45 minutes is 1.5 times 30, so calories scale by 1.5 with a tolerance of 1 for rounding:
        // 382*1.5 = 573, and 45*12.73 = 572.85 also rounds to 573.
        assertEquals(Math.round(Integer.parseInt(calories) * 1.5), Integer.parseInt(edited), 1);
        edit.findViewById(R.id.fabSave).performClick();
        // Waits for the form to close so the update has been sent before the server is read.
        follow(edit, Activity::isFinishing, 20000);
        assertEquals(45, cardio("2/3/2025").getInt("iDailyMinuteTotal"));
        assertEquals(Integer.parseInt(edited), cardio("2/3/2025").getInt("iDailyCalorieTotal"));
        // long press, confirm: deleted (a=23), and the log reloads without it
        DailyLogTest.foodRow(main, "Running, 6 mph").performLongClick();
        // Waits for the confirmation dialog before pressing its positive button.
        follow(main, DIALOG, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the row's text no longer appears anywhere in the log's view tree.
        follow(main, a -> DailyLogTest.text(a.getWindow().getDecorView(), "Running, 6 mph") == null, 20000);
        assertEquals(0, cardio("2/3/2025").getInt("iDailyMinuteTotal"));
        // the favorites tab lists it until a long press removes it (a=123)
        search = search(3);
        ListView favorites = list(search, 3);
        int at = position(favorites, "Running, 6 mph");
        // Calls the long-click listener directly with a null view, so the listener must work from
        // the position alone.
        favorites.getOnItemLongClickListener().onItemLongClick(favorites, null, at, at);
        follow(search, DIALOG, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the reloaded favorites tab no longer lists the exercise.
        follow(search, a -> list(a, 3) != null && position(list(a, 3), "Running, 6 mph") < 0, 20000);
        assertEquals(-1, position(list(search, 3), "Running, 6 mph"));
    }

    @Test
    public void ownCardioExerciseIsLoggedAndSearchThenFindsIt() throws Exception {
        // Day is 10 February 2025, tab All.
        AddFitnessActivity search = search("02/10/2025", 0);
        // The query typed here is carried into the create form as its name, which the next
        // assertion checks.
        tab(search, 0).svSearch.setQuery("Hill hike with poles", false);
        tab(search, 0).btnAddNewCardio.performClick();
        CreateFitness create = (CreateFitness) follow(search, a -> a instanceof CreateFitness, 20000);
        assertEquals("Hill hike with poles", ((EditText) create.findViewById(R.id.fitc_nameedittext)).getText().toString());
        ((EditText) create.findViewById(R.id.fitc_minutesvalue)).setText("40");
        ((EditText) create.findViewById(R.id.fitc_caloriesburnedvalue)).setText("260");
        create.findViewById(R.id.fabSave).performClick();
        // Saving an own exercise returns to the main log.
        assertTrue(follow(create, a -> a instanceof MainActivity, 20000) instanceof MainActivity);
        // The calories typed are stored as entered: 260 for 40 minutes.
        assertEquals(260, cardio("2/10/2025").getInt("iDailyCalorieTotal"));
        // search lists it now; logging it again computes its 6.5 calories a minute
        search = search(0);
        FitnessDetail detail = (FitnessDetail) open(search, list(search, 0), "Hill hike with poles", a -> a instanceof FitnessDetail);
        ((EditText) detail.findViewById(R.id.fitd_minutesvalue)).setText("20");
        // The stored rate is 260/40 = 6.5 calories a minute, so 20 minutes gives 130.
        assertEquals("130", ((TextView) detail.findViewById(R.id.fitd_caloriesburnedvalue)).getText().toString());
        detail.findViewById(R.id.fabSave).performClick();
        Activity main = follow(detail, a -> a instanceof MainActivity && DailyLogTest.showing("Hill hike with poles").test(a), 20000);
        // The day now holds both entries: 40+20 = 60 minutes and 260+130 = 390 calories.
        assertEquals(60, cardio("2/10/2025").getInt("iDailyMinuteTotal"));
        assertEquals(390, cardio("2/10/2025").getInt("iDailyCalorieTotal"));
        // the log's exercise menu copies the day's exercises (a=98) to the next day
        main.findViewById(R.id.ibFootMenu).performClick();
        // The footer menu opens as a popup window, so this polls the shadow application for it.
        follow(main, a -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 5000);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container holding it as its first
        // child.
        ListView items = popup instanceof ListView ? (ListView) popup : (ListView) ((ViewGroup) popup).getChildAt(0);
        // The first menu item opens the copy dialog checked below.
        items.performItemClick(items, 0, 0);
        // Waits for a dialog that is actually showing, not just the last one created.
        follow(main, a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog copy = ShadowDialog.getLatestDialog();
        assertEquals("Copy Exercise(s) To:", ((TextView) copy.findViewById(R.id.copymeal_line1)).getText().toString());
        copy.findViewById(R.id.copymeal_copy_btn).performClick();
        // The dialog closes once the copy is done, so its closing marks when the server can be
        // read.
        follow(main, a -> !copy.isShowing(), 20000);
        // The next day, 11 February, gets the same 60 minutes and 390 calories as the source day.
        assertEquals(60, cardio("2/11/2025").getInt("iDailyMinuteTotal"));
        assertEquals(390, cardio("2/11/2025").getInt("iDailyCalorieTotal"));
        // the own exercise's row opens its own form: a new name and minutes (a=22, extype manual)
        DailyLogTest.foodRow(main, "Hill hike with poles").performClick();
        // An own exercise's row opens the create form instead of the search detail.
        Activity edit = follow(main, a -> a instanceof CreateFitness, 20000);
        ((EditText) edit.findViewById(R.id.fitc_nameedittext)).setText("Steep hill hike");
        ((EditText) edit.findViewById(R.id.fitc_minutesvalue)).setText("50");
        edit.findViewById(R.id.fabSave).performClick();
        follow(edit, Activity::isFinishing, 20000);
        // The edited entry now has 50 minutes, so the day totals 50+20 = 70.
        assertEquals(70, cardio("2/10/2025").getInt("iDailyMinuteTotal"));
        // Stepping a day forward and back makes the log reload, so the renamed entry is read fresh
        // from the server.
        DailyLogTest.step(main, 1);
        DailyLogTest.step(main, -1);
        assertTrue(StartApp.shows(main).contains("Steep hill hike"));
    }

    @Test
    public void strengthIsLoggedFromItsDemoWithCaloriesFromTheMinutes() throws Exception {
        // Tab 2 is Strength; the day is 5 February 2025.
        AddFitnessActivity search = search("02/05/2025", 2);
        Activity detail = open(search, list(search, 2), "Push-ups", a -> a instanceof FitnessStrengthDetail);
        // The demo button leaves the strength detail for the demo screen.
        detail.findViewById(R.id.fitsd_demobtn).performClick();
        // A non-empty action label shows the demo's text has loaded.
        Activity demo = follow(detail, a -> a instanceof FitnessDemo && text(a, R.id.fitdemo_actionlabel).length() > 0, 20000);
        assertEquals("Hands on the floor a little wider than your shoulders, body straight.", text(demo, R.id.fitdemo_startingpositionlabel));
        assertEquals("Bend your elbows to lower your chest, then press back up.", text(demo, R.id.fitdemo_actionlabel));
        assertEquals("Chest, shoulders and triceps", text(demo, R.id.fitdemo_musclesworkedlabel));
        // Tracking from the demo opens a new strength detail for the same exercise, as its name
        // label shows.
        demo.findViewById(R.id.fitdemo_trackbtn).performClick();
        Activity track = follow(demo, a -> a instanceof FitnessStrengthDetail, 20000);
        assertEquals("Push-ups", text(track, R.id.fitsd_namelabel));
        ((EditText) track.findViewById(R.id.fitsd_setsvalue)).setText("3");
        ((EditText) track.findViewById(R.id.fitsd_repsvalue)).setText("12");
        ((EditText) track.findViewById(R.id.fitsd_minutesvalue)).setText("10");
        track.findViewById(R.id.fabSave).performClick();
        // Saving returns to the log, which must show the new row before totals are read.
        Activity main = follow(track, a -> a instanceof MainActivity && DailyLogTest.showing("Push-ups").test(a), 20000);
        // 7 calories a minute for push-ups
        assertEquals(10, cardio("2/5/2025").getInt("iDailyMinuteTotal"));
        // 10 minutes at 7 calories a minute gives 70.
        assertEquals(70, cardio("2/5/2025").getInt("iDailyCalorieTotal"));
        // on the log: tap to update (a=54), then delete from the detail (a=55)
        DailyLogTest.foodRow(main, "Push-ups").performClick();
        Activity edit = follow(main, a -> a instanceof FitnessStrengthDetail, 20000);
        // The edit form reloads the saved sets and reps, here 12 reps.
        assertEquals("12", ((EditText) edit.findViewById(R.id.fitsd_repsvalue)).getText().toString());
        ((EditText) edit.findViewById(R.id.fitsd_minutesvalue)).setText("15");
        edit.findViewById(R.id.fabSave).performClick();
        follow(edit, Activity::isFinishing, 20000);
        // 15 minutes at 7 a minute gives 105.
        assertEquals(105, cardio("2/5/2025").getInt("iDailyCalorieTotal"));
        DailyLogTest.foodRow(main, "Push-ups").performClick();
        edit = follow(main, a -> a instanceof FitnessStrengthDetail, 20000);
        // Deletion is a menu action on the detail, pressed through the shadow activity.
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        follow(edit, DIALOG, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(edit, Activity::isFinishing, 20000);
        // After the delete no minutes remain for that day.
        assertEquals(0, cardio("2/5/2025").getInt("iDailyMinuteTotal"));
    }

    @Test
    public void ownStrengthExerciseIsLoggedAndKeptAsAFavorite() throws Exception {
        // Day is 6 February 2025, tab Strength.
        AddFitnessActivity search = search("02/06/2025", 2);
        tab(search, 2).svSearch.setQuery("Kettlebell swings", false);
        // Like the cardio case, the query becomes the name on the own strength form.
        tab(search, 2).btnAddNewStrength.performClick();
        Activity create = follow(search, a -> a instanceof CreateFitnessStrength, 20000);
        assertEquals("Kettlebell swings", ((EditText) create.findViewById(R.id.cfs_nameedittext)).getText().toString());
        ((EditText) create.findViewById(R.id.cfs_setsvalue)).setText("3");
        ((EditText) create.findViewById(R.id.cfs_minutesvalue)).setText("12");
        ((EditText) create.findViewById(R.id.cfs_caloriesvalue)).setText("110");
        ((SwitchCompat) create.findViewById(R.id.swFavorite)).setChecked(true);
        create.findViewById(R.id.fabSave).performClick();
        Activity main = follow(create, a -> a instanceof MainActivity && DailyLogTest.showing("Kettlebell swings").test(a), 20000);
        // Minutes and calories are stored as typed, with no rate applied.
        assertEquals(12, cardio("2/6/2025").getInt("iDailyMinuteTotal"));
        assertEquals(110, cardio("2/6/2025").getInt("iDailyCalorieTotal"));
        // on the log: tap to update with its calories (a=54), long press to delete (a=55)
        DailyLogTest.foodRow(main, "Kettlebell swings").performClick();
        Activity edit = follow(main, a -> a instanceof CreateFitnessStrength, 20000);
        // The edit form shows the stored calories, not a value recomputed from the minutes.
        assertEquals("110", ((EditText) edit.findViewById(R.id.cfs_caloriesvalue)).getText().toString());
        ((EditText) edit.findViewById(R.id.cfs_caloriesvalue)).setText("150");
        edit.findViewById(R.id.fabSave).performClick();
        follow(edit, Activity::isFinishing, 20000);
        // The edited calories replace the old ones, so the day totals 150.
        assertEquals(150, cardio("2/6/2025").getInt("iDailyCalorieTotal"));
        DailyLogTest.foodRow(main, "Kettlebell swings").performLongClick();
        follow(main, DIALOG, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the row is gone from the reloaded log.
        follow(main, a -> DailyLogTest.text(a.getWindow().getDecorView(), "Kettlebell swings") == null, 20000);
        assertEquals(0, cardio("2/6/2025").getInt("iDailyMinuteTotal"));
        // a favorite with no demo opens the own-exercise form, named
        search = search(3);
        // Opening this favorite lands on the own strength form rather than a detail screen.
        create = open(search, list(search, 3), "Kettlebell swings", a -> a instanceof CreateFitnessStrength);
        assertEquals("Kettlebell swings", ((EditText) create.findViewById(R.id.cfs_nameedittext)).getText().toString());
    }

    @Test
    public void zeroMinutesAndEmptyNamesAreRefused() throws Exception {
        Activity search = search("02/07/2025", 0);
        // Walking, 3 mph is opened from the All tab on 7 February 2025.
        Activity detail = open(search, list(search, 0), "Walking, 3 mph", a -> a instanceof FitnessDetail);
        ((EditText) detail.findViewById(R.id.fitd_minutesvalue)).setText("0");
        detail.findViewById(R.id.fabSave).performClick();
        // Zero minutes fails the range check, shown as the minutes field's error.
        assertEquals("Minutes value is out of range.", String.valueOf(((TextInputLayout) detail.findViewById(R.id.tilMinutesValue)).getError()));
        ((EditText) detail.findViewById(R.id.fitd_minutesvalue)).setText("");
        detail.findViewById(R.id.fabSave).performClick();
        // A blank field gives a different message, which ends in a newline.
        assertEquals("Minutes must not be blank.\n", String.valueOf(((TextInputLayout) detail.findViewById(R.id.tilMinutesValue)).getError()));

        // Opens the own cardio form directly with the date in an extra, bypassing the search.
        Intent own = new Intent(search, CreateFitness.class).putExtra("com.meldavel.app.fitnessDate", "02/07/2025");
        // Only the minutes are filled on this form, so the missing name is what the save rejects.
        Activity create = launch(own);
        ((EditText) create.findViewById(R.id.fitc_minutesvalue)).setText("30");
        create.findViewById(R.id.fabSave).performClick();
        // The missing name is reported on the name field, not in a dialog.
        assertEquals("Exercise Name must not be blank.", String.valueOf(((TextInputLayout) create.findViewById(R.id.tilFitnessName)).getError()));

        // setClass changes the same intent, so the date extra carries over to the strength form.
        Activity strength = launch(own.setClass(search, CreateFitnessStrength.class));
        ((EditText) strength.findViewById(R.id.cfs_minutesvalue)).setText("30");
        strength.findViewById(R.id.fabSave).performClick();
        // The strength form reports a missing name in a dialog's message, with a trailing newline.
        assertEquals("Must provide a name for this exercise.\n", String.valueOf(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText()));
        // No refused form closes.
        assertTrue(!detail.isFinishing() && !create.isFinishing() && !strength.isFinishing());
        // Nothing was stored for the day, so its minute total stays 0.
        assertEquals(0, cardio("2/7/2025").getInt("iDailyMinuteTotal"));
    }

    @Test
    public void workoutFinderListsTheGroupsAndShowsAnExercisesSteps() throws Exception {
        // The finder is opened after login and not through the search, so no date is set here.
        logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        // Waits until the list shows a known group name, meaning the workouts have loaded.
        Activity finder = follow(launch(new Intent(RuntimeEnvironment.getApplication(), WorkoutFinderActivity.class)),
                a -> StartApp.shows(a).contains("Arms and Chest"), 20000);
        String shows = StartApp.shows(finder);
        // Checks the rendered layout: a group title, then its description and workout names
        // indented by two spaces.
        assertTrue(shows, shows.contains("Quick Workouts\n  Crunches and planks in one-minute rounds.\n  10-Minute Core\n  Upper Body"));
        RecyclerView groups = finder.findViewById(R.id.rvWorkouts);
        // Two groups, and the first group's nested list has two workouts; getChildAt(0) only works
        // once the outer list has laid out its rows.
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) groups.getChildAt(0).findViewById(R.id.rvGroupWorkouts)).getAdapter().getItemCount());
        // an exercise's detail: its steps, closed with Close; with a status, Resume and End
        ExerciseItem crunches = new ExerciseItem(301, "Crunches", "", "", "Lie on your back.", "Curl up, then lower.",
                "Keep your neck <b>relaxed</b>.", "", 4, 0, 0);
        // The dialog takes its item from the "exerciseItem" argument; without a "status" argument
        // it shows the item's name where the status would go.
        ExerciseItemDialog item = new ExerciseItemDialog();
        Bundle args = new Bundle();
        args.putParcelable("exerciseItem", crunches);
        item.setArguments(args);
        item.show(((AppCompatActivity) finder).getSupportFragmentManager(), "item");
        follow(finder, DIALOG, 5000);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Crunches", ((TextView) shown.findViewById(R.id.tvStatus)).getText().toString());
        // The instructions are rendered as HTML, so the bold tags are dropped from the shown text.
        assertEquals("Keep your neck relaxed.", ((TextView) shown.findViewById(R.id.tvSpecialInstructions)).getText().toString());
        // The End button is hidden when there is no status, and the negative button reads Close.
        assertEquals(View.GONE, shown.findViewById(R.id.btnEnd).getVisibility());
        assertEquals("Close", shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Reuses the same Bundle, so the second dialog gets both the item and the status.
        args.putString("status", "Paused");
        ExerciseItemDialog paused = new ExerciseItemDialog();
        paused.setArguments(args);
        boolean[] ended = {false};
        // The stop listener has to be set before show, so the dialog's positive button can call
        // it.
        paused.setStopOnClickListener(v -> ended[0] = true);
        paused.show(((AppCompatActivity) finder).getSupportFragmentManager(), "paused");
        // Waits until the latest dialog is a new one and not the closed first dialog.
        follow(finder, a -> ShadowDialog.getLatestDialog() != shown, 5000);
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Paused", ((TextView) status.findViewById(R.id.tvStatus)).getText().toString());
        // Idling the main looper runs any posted work, so the listener has fired before the
        // assertion.
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ended[0]);
        // the overlay's one button closes it and runs the action
        WorkoutOverlay overlay = new WorkoutOverlay();
        // A one-element array lets the lambda record the click.
        boolean[] checked = {false};
        overlay.setPositiveOnClickListener(v -> checked[0] = true);
        overlay.show(((AppCompatActivity) finder).getSupportFragmentManager(), "overlay");
        follow(finder, a -> ShadowDialog.getLatestDialog() != status, 5000);
        Dialog shownOverlay = ShadowDialog.getLatestDialog();
        // The overlay's button both runs the positive listener and dismisses the dialog, which the
        // last two assertions check.
        shownOverlay.findViewById(R.id.btnCheckTTS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked[0]);
        assertFalse(shownOverlay.isShowing());
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not in the layout, so both fail the test.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
