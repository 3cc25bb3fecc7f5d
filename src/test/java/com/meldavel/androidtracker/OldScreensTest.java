/*
 * Robolectric tests for the older com.meldavel.app screens, together with the shared helpers that
 * OldScreensMoreTest imports. open launches a screen, oldLogIn fills and follows the Login form,
 * MESSAGE and dialogText read dialogs, and storedUser reads the local account table. waitFor does
 * the polling, and date, tap and rows serve the list screens. The screens fetch on their own
 * threads, so each test sets views and clicks, then waits until the text shown (StartApp.shows) or
 * the list rows change. Every test logs in first; most then work on a past day picked with
 * date(-40) to date(-44).
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import android.app.ListActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.meldavel.app.Fitness;
import com.meldavel.app.FitnessFavorites;
import com.meldavel.app.FitnessSearch;
import com.meldavel.app.Food;
import com.meldavel.app.FoodFavorites;
import com.meldavel.app.FoodScanResults;
import com.meldavel.app.FoodSearch;
import com.meldavel.app.Login;
import com.meldavel.app.MainTabHost;
import com.meldavel.app.Today;
import com.meldavel.utils.DBAdapter;

import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The older screens (com.meldavel.app) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    @Before
    public void setUp() throws Exception {
        // Gets the server before each test, as in OldScreensMoreTest.
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included.
        StartApp.settle();
    }

    static Activity open(Class<?> screen) throws Exception {
        // Launches a screen with no extras; screens that need a day use the overload taking a
        // date.
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Logs in on the old Login screen and follows it until {@code until}. */
    static Activity oldLogIn(String user, String password, Predicate<Activity> until) throws Exception {
        Activity login = open(Login.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // StartApp.follow follows the screens started from login until until accepts one, with
        // 20000 as its limit, and returns that activity; passing MESSAGE stops on the login
        // screen's own dialog.
        return follow(login, until, 20000);
    }

    /** An old screen's message (android.app.AlertDialog, not its progress dialog) is showing. */
    static final Predicate<Activity> MESSAGE = a -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
            && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();

    static String dialogText() {
        // Reads android.R.id.message from the latest dialog, so that dialog must be a message
        // dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String storedUser() {
        // Opens the app's local database through DBAdapter and closes it in finally; the
        // try-with-resources closes the cursor first.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        try (Cursor c = db.getAllUsers()) {
            // Joins columns 1 and 3 of the last users row with a slash, for example demo/100001;
            // an empty table gives an empty string, which the tests read as logged out.
            return c.moveToLast() ? c.getString(1) + "/" + c.getString(3) : "";
        } finally {
            db.close();
        }
    }

    @Test
    public void logInOpensTodayAndTheTabHostHoldsTheFiveTabs() throws Exception {
        // Waits for Today's text to include calories, not just for Today itself, so the greeting
        // and totals have loaded.
        Activity today = oldLogIn("demo", "tracker55", a -> a instanceof Today && shows(a).contains("calories"));
        assertTrue(shows(today).contains("demo!"));
        assertEquals("demo/100001", storedUser());

        // The tab host is launched on its own, and each tab's content intent is then launched
        // separately to see which screen it opens.
        TabHost tabs = ((TabActivity) open(MainTabHost.class)).getTabHost();
        // tags and screens pair by index: each tag must carry the label and open the screen of the
        // same name.
        String[] tags = {"tab_today", "tab_food", "tab_fitness", "tab_weight", "tab_more"};
        String[] screens = {"Today", "Food", "Fitness", "Weight", "More"};
        for (int i = 0; i < tags.length; i++) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
            assertEquals(screens[i], shadowOf(spec).getIndicatorLabel());
            Activity screen = launch(shadowOf(spec).getContentAsIntent());
            assertEquals(screens[i], screen.getClass().getSimpleName());
        }
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // An empty password is refused on the screen with a dialog, before any login succeeds.
        Activity login = oldLogIn("demo", "", MESSAGE);
        assertEquals("Please enter a Username and Password.", dialogText());
        // Waits for the Incorrect text specifically, since the empty-field dialog just shown could
        // still be the latest one.
        login = oldLogIn("demo", "wrong", a -> MESSAGE.test(a) && dialogText().startsWith("Incorrect"));
        assertTrue(login instanceof Login);
        assertEquals("Incorrect Username and/or Password.", dialogText());
        // A failed login leaves no stored user row.
        assertEquals("", storedUser());
    }

    /** Runs the main looper until done holds (the screens' requests run on their own threads). */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 20 seconds of wall-clock time, idling the main looper each
        // round so callbacks posted from background threads run; the check after the loop turns a
        // timeout into a failure with the message timed out.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A date of the test's own, days from today, as the old screens send it. */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Uses the JVM's default time zone; MM/dd/yyyy is zero-padded and is the same form Today
        // passes to FoodSearch.
        return new SimpleDateFormat("MM/dd/yyyy").format(c.getTime());
    }

    static Activity open(Class<?> screen, String date) throws Exception {
        // Passes the day in the com.meldavel.app.currentDate extra.
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.meldavel.app.currentDate", date));
    }

    /** Taps the row of the old screen's list whose text starts with name; returns the screen it opens. */
    static Activity tap(ListActivity list, String name) throws Exception {
        // rows puts a newline before each item, so "\n" + name matches only at the start of a row.
        waitFor(() -> rows(list).contains("\n" + name));
        // Dropping the leading newline makes each split entry's index equal its adapter position.
        String[] rows = rows(list).substring(1).split("\n");
        int pos = 0;
        // Picks the first row starting with name; the wait above ensures one exists, so the index
        // stays in range.
        while (!rows[pos].startsWith(name)) {
            pos++;
        }
        // Robolectric records the started intent without running it, so it is launched here by
        // hand.
        list.getListView().performItemClick(null, pos, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        return launch(next);
    }

    static String rows(ListActivity list) {
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = list.getListAdapter();
        // Appends each item's String.valueOf after a newline; with no adapter yet the result is
        // empty, so a wait on rows keeps polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            b.append('\n').append(adapter.getItem(i));
        }
        return b.toString();
    }

    @Test
    public void todayShowsTheDaysCaloriesAgainstTheGoals() throws Exception {
        // Waits for the burn text as well, so both goal sentences have loaded before they are
        // matched.
        Activity today = oldLogIn("demo", "tracker55", a -> a instanceof Today && shows(a).contains("burn"));
        String shown = shows(today);
        // Accepts any of the phrases for being under, within or over the eating range, since the
        // day's totals depend on what the account has logged.
        assertTrue(shown, shown.matches("(?s).*(you can eat \\d+ to \\d+ more calories|within your calorie range|exceeded your goal by \\d+).*"));
        assertTrue(shown, shown.matches("(?s).*(Your goal is to burn \\d+ calories today|burn \\d+ more calories|surpassed|met your calorie).*"));
        today.findViewById(R.id.btn_trackfood).performClick();
        Intent food = shadowOf(today).getNextStartedActivity();
        assertEquals(FoodSearch.class.getName(), food.getComponent().getClassName());
        // Today hands FoodSearch today's date in the same format as date(0).
        assertEquals(date(0), food.getStringExtra("com.meldavel.app.currentDate"));
    }

    @Test
    public void foodDiaryListsWhatSearchAddedWithItsFavoriteAndScanResults() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        // A past day kept apart from the other tests' days.
        String day = date(-40);
        Food food = (Food) open(Food.class, day);
        waitFor(() -> shows(food).contains("Breakfast"));
        // The right-edge button only records an intent; launching it gives the search screen.
        food.findViewById(R.id.btn_right_edge).performClick();
        FoodSearch search = (FoodSearch) launch(shadowOf(food).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.fs_searchedittext)).setText("apple");
        search.findViewById(R.id.fs_searchbutton).performClick();
        FoodDetail detail = (FoodDetail) tap(search, "Apple, raw");
        // Waits for the serving spinner to fill and for the favorite row to show before entering 2
        // servings.
        waitFor(() -> ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getCount() > 0 && shows(detail).contains("Add to favorites"));
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("2");
        ((SwitchCompat) detail.findViewById(R.id.swFavorite)).setChecked(true);
        detail.findViewById(R.id.btnSaveSearch).performClick();
        // Saving finishes the detail screen; waiting on isFinishing orders the reopen after the
        // save.
        waitFor(detail::isFinishing);

        Food again = (Food) open(Food.class, day);
        waitFor(() -> shows(again).contains("Apple, raw"));
        // Two servings bring Breakfast to 190 calories, so the apple entry went to that meal at 95
        // a serving.
        assertTrue(shows(again), shows(again).contains("Breakfast   ::   190 calories"));
        FoodFavorites favorites = (FoodFavorites) open(FoodFavorites.class, day);
        waitFor(() -> rows(favorites).contains("Apple, raw"));

        // a scanned code lists its food; a code no food has says so
        Activity scan = launch(new Intent(RuntimeEnvironment.getApplication(), FoodScanResults.class)
                .putExtra("com.meldavel.app.currentDate", day).putExtra("com.meldavel.app.upcCode", "036632036056"));
        // The scan screen reads the code from com.meldavel.app.upcCode: the first code must list
        // its food, the second must give the no-results text.
        waitFor(() -> shows(scan).contains("Greek yogurt, plain, nonfat"));
        Activity none = launch(new Intent(RuntimeEnvironment.getApplication(), FoodScanResults.class)
                .putExtra("com.meldavel.app.currentDate", day).putExtra("com.meldavel.app.upcCode", "012345678905"));
        waitFor(() -> shows(none).contains("No results found"));
        ((EditText) search.findViewById(R.id.fs_searchedittext)).setText("zzqxv");
        // Reuses the earlier search screen; a nonsense word leaves only the No results found row.
        search.findViewById(R.id.fs_searchbutton).performClick();
        waitFor(() -> rows(search).equals("\nNo results found"));
    }

    @Test
    public void foodSearchForAnyWordFindsEachWordsFoodsWhereAllWordsFindNone() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        FoodSearch search = (FoodSearch) open(FoodSearch.class, date(-42));
        ((EditText) search.findViewById(R.id.fs_searchedittext)).setText("salmon banana");
        search.findViewById(R.id.fs_searchbutton).performClick();
        // The default search needs every word to match, and no single food matches both.
        waitFor(() -> rows(search).equals("\nNo results found"));
        // Any-word search lists each word's foods; Apple must be absent, so the list holds only
        // this search's results.
        search.findViewById(R.id.fs_searchany_btn).performClick();
        waitFor(() -> rows(search).contains("Salmon, Atlantic, baked"));
        assertTrue(rows(search), rows(search).contains("\nBanana, raw") && !rows(search).contains("Apple"));
        // Switching back to all words gives no results again.
        search.findViewById(R.id.fs_searchall_btn).performClick();
        waitFor(() -> rows(search).equals("\nNo results found"));
    }

    @Test
    public void fitnessDiaryListsCardioAndStrengthLoggedFromSearchAndTheFavorite() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        String day = date(-41);
        // Starts from a day with no cardio, so the rows checked later must come from this test.
        Fitness fitness = (Fitness) open(Fitness.class, day);
        waitFor(() -> shows(fitness).contains("No cardio is tracked for this day."));
        fitness.findViewById(R.id.btn_right_edge).performClick();
        FitnessSearch search = (FitnessSearch) launch(shadowOf(fitness).getNextStartedActivity());
        FitnessDetail cardio = (FitnessDetail) tap(search, "Walking, 3 mph");
        // the favorite lookup (a=30) sets the switch when it answers
        waitFor(() -> ((TextView) cardio.findViewById(R.id.fitd_favoritelabel)).length() > 0);
        ((EditText) cardio.findViewById(R.id.fitd_minutesvalue)).setText("30");
        ((SwitchCompat) cardio.findViewById(R.id.swFavorite)).setChecked(true);
        cardio.findViewById(R.id.fabSave).performClick();
        waitFor(cardio::isFinishing);

        // The strength button switches the list; a strength item opens a demo screen whose track
        // button leads to the sets and reps form.
        search.findViewById(R.id.fits_strengthbtn).performClick();
        Activity demo = tap(search, "Push-ups");
        // Waits for the demo's action label to fill before tracking.
        waitFor(() -> ((TextView) demo.findViewById(R.id.fitdemo_actionlabel)).length() > 0);
        demo.findViewById(R.id.fitdemo_trackbtn).performClick();
        Activity strength = launch(shadowOf(demo).getNextStartedActivity());
        ((EditText) strength.findViewById(R.id.fitsd_setsvalue)).setText("3");
        ((EditText) strength.findViewById(R.id.fitsd_repsvalue)).setText("12");
        ((EditText) strength.findViewById(R.id.fitsd_minutesvalue)).setText("10");
        strength.findViewById(R.id.fabSave).performClick();
        waitFor(strength::isFinishing);

        // Reopening the day shows both entries were stored; the favorites list shows the cardio
        // favorite.
        Fitness again = (Fitness) open(Fitness.class, day);
        waitFor(() -> shows(again).contains("Walking, 3 mph"));
        assertTrue(shows(again), shows(again).contains("Push-ups"));
        FitnessFavorites favorites = (FitnessFavorites) open(FitnessFavorites.class, day);
        waitFor(() -> rows(favorites).contains("Walking, 3 mph"));
    }

    static boolean has(View v, String text) {
        // Depth-first: checks v's own text, then each child in turn, and stops at the first
        // TextView containing text.
        boolean found = v instanceof TextView && ((TextView) v).getText().toString().contains(text);
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = has(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /** A finger's tap on the list row showing text (the diary counts a tap only once its gesture detector saw it). */
    static void tapRow(ListActivity list, String text) {
        // Only rows currently laid out as ListView children are searched.
        ListView view = list.getListView();
        int i = 0;
        while (!has(view.getChildAt(i), text)) {
            i++;
        }
        View row = view.getChildAt(i);
        long t = SystemClock.uptimeMillis();
        // The touch lands at the row's center in ListView coordinates: half its width across, and
        // its top plus half its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // As in touch, 500 ms of looper time passes before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void mealPlanTurnedOnFromTheDiaryIsTickedAsEaten() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        String day = date(-42);
        Food food = (Food) open(Food.class, day);
        waitFor(() -> shows(food).contains("Breakfast"));
        // Notes whether the plan was already on for the day, so the test turns it on only if
        // needed and turns it back off at the end.
        boolean wasOn = shows(food).contains("Oatmeal, cooked");
        if (!wasOn) {
            // Menu item 2 toggles the meal plan; the last test shows its title reads Turn On Meal
            // Plan while the plan is off.
            shadowOf(food).clickMenuItem(2);
            waitFor(() -> shows(food).contains("Oatmeal, cooked"));
        }
        // Planned foods are listed but add 0 calories to the meal until ticked as eaten.
        assertTrue(shows(food), shows(food).contains("Breakfast   ::   0 calories"));
        // The tap opens a dialog; the next wait holds until the latest dialog is no longer
        // showing.
        tapRow(food, "Oatmeal, cooked");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Food again = (Food) open(Food.class, day);
        // Breakfast goes from 0 to 166, the oatmeal's calories once it is eaten.
        waitFor(() -> shows(again).contains("Breakfast   ::   166 calories"));
        // Restores the plan's earlier off state.
        if (!wasOn) {
            shadowOf(again).clickMenuItem(2);
            waitFor(() -> !shows(again).contains("Oatmeal, cooked"));
        }
    }

    @Test
    public void theNoResultsRowOfAFoodSearchOpensNothing() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        FoodSearch search = (FoodSearch) open(FoodSearch.class, date(-43));
        ((EditText) search.findViewById(R.id.fs_searchedittext)).setText("qqzzyxw");
        search.findViewById(R.id.fs_searchbutton).performClick();
        waitFor(() -> rows(search).equals("\nNo results found"));
        search.getListView().performItemClick(null, 0, 0);
        // Clicking the No results row starts no activity, so no intent is recorded.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void mealPlanTurnedOffOnADayWithoutOwnFoodsOffersToTurnItOnAgain() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        Food food = (Food) open(Food.class, date(-44));
        waitFor(() -> shows(food).contains("Breakfast"));
        // Makes sure the plan is on, so the next toggle turns it off from a known state.
        if (!shows(food).contains("Oatmeal, cooked")) {
            shadowOf(food).clickMenuItem(2);
            waitFor(() -> shows(food).contains("Oatmeal, cooked"));
        }
        shadowOf(food).clickMenuItem(2);
        waitFor(() -> !shows(food).contains("Oatmeal, cooked"));
        // onPrepareOptionsMenu fills a RoboMenu, exposing item 2's title as the menu would show it
        // now.
        RoboMenu menu = new RoboMenu(food);
        food.onPrepareOptionsMenu(menu);
        assertEquals("Turn On Meal Plan", menu.findItem(2).getTitle().toString());
    }
}
