/*
 * Robolectric tests that drive the older com.meldavel.app screens through their views, with
 * StartApp.server() called before each test and StartApp.settle() after it. Most tests log in with
 * oldLogIn from OldScreensTest, then open a screen, set field text and click. Requests finish on
 * other threads, so tests then poll with waitFor until the screen shows the server's answer. The
 * local helpers add what the shared ones lack: touch for buttons that react only to real touch
 * events, get to fetch the page a WebView was pointed at, text to read a label, signUp to register
 * an account over HTTP, and connect to drive the account-connect form.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.OldScreensTest.MESSAGE;
import static com.meldavel.androidtracker.OldScreensTest.dialogText;
import static com.meldavel.androidtracker.OldScreensTest.oldLogIn;
import static com.meldavel.androidtracker.OldScreensTest.open;
import static com.meldavel.androidtracker.OldScreensTest.rows;
import static com.meldavel.androidtracker.OldScreensTest.storedUser;
import static com.meldavel.androidtracker.OldScreensTest.tap;
import static com.meldavel.androidtracker.OldScreensTest.waitFor;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.app.AccountConnect;
import com.meldavel.app.More;
import com.meldavel.app.Reports;
import com.meldavel.app.Settings;
import com.meldavel.app.Today;
import com.meldavel.app.Water;
import com.meldavel.app.Weight;
import com.meldavel.app.WeightGoal;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Calendar;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older screens: weight, water, reports, More, Settings, Share, Error and the account connect. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensMoreTest {
    /**
     * Gets the server before each test; signUp and the weight report check use its url() to reach
     * the same host the screens talk to.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    /**
     * JUnit runs this after every test, failed ones included.
     */
    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** A finger's tap: the old screens count a click only after their gesture detector saw the tap. */
    static void touch(View v) {
        // Both events carry down time t, and the up event is stamped 50 ms later, well under the
        // platform's long-press timeout, so the pair reads as a single tap at (1,1) inside the
        // view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // apart from the next tap by more than a double tap's time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads the whole response body as UTF-8; the tests use it on the URL a WebView last loaded,
     * since Robolectric's WebView only records that URL and renders nothing.
     */
    static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void weightSavesAWeighInAndTheGoalTakesANewTargetAtASafePace() throws Exception {
        // A fresh account gives known starting values: signUp sends a current weight of 150 and a
        // target of 140, which the label and goal checks below read back.
        signUp("pqweigh", "weigh1");
        oldLogIn("pqweigh", "weigh1", a -> a instanceof Today);
        Weight weight = (Weight) open(Weight.class);
        WebView page = weight.findViewById(R.id.wt_webview);
        // Reads the label only after the screen has pointed its WebView at a URL, so the screen
        // has had time to fill in its values.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("150.0", text(weight, R.id.wt_currentweightlabel));
        ((EditText) weight.findViewById(R.id.wt_currentweightedittext)).setText("0");
        weight.findViewById(R.id.wt_savebtn).performClick();
        // MESSAGE ignores progress dialogs, so dialogText reads the refusal itself.
        waitFor(() -> MESSAGE.test(weight));
        assertEquals("Please enter a valid new weight value.", dialogText());
        ((EditText) weight.findViewById(R.id.wt_currentweightedittext)).setText("148.5");
        weight.findViewById(R.id.wt_savebtn).performClick();
        // The label turns to 148.5 only after the save completes, so the URL read next comes after
        // the page reload.
        waitFor(() -> text(weight, R.id.wt_currentweightlabel).equals("148.5"));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StartApp.server.url() + "/myspark/myreport_weight.asp?sidn="));
        // Fetching the report page shows the weigh-in reached the server, not just the label.
        assertTrue(get(url).contains("<td>148.5</td>"));

        // the goal from sign-up; a new target 30 weeks on, after one too fast for the code
        WeightGoal goal = (WeightGoal) open(WeightGoal.class);
        // The current goal text comes from the sign-up values, 150 to 140.
        waitFor(() -> text(goal, R.id.wg_currentgoaltextlabel).startsWith("Go from 150.0 to 140.0"));
        // Thirty weeks out: 150 to 60 is 90 lbs over 30 weeks, 3 lbs a week, above the 2 lbs/week
        // cap; 150 to 135 is 15 lbs over 30 weeks, 0.5 lbs a week, which passes.
        Calendar by = Calendar.getInstance();
        by.add(Calendar.WEEK_OF_YEAR, 30);
        goal.findViewById(R.id.wg_bywhenbtn).performClick();
        // The by-when button opens a DatePickerDialog; its positive button hands the chosen date
        // to the screen.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(by.get(Calendar.YEAR), by.get(Calendar.MONTH), by.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the date callback has updated the form before the
        // target is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) goal.findViewById(R.id.wg_targetweightedittext)).setText("60");
        goal.findViewById(R.id.wg_savebtn).performClick();
        // Asserted right after the click with no wait, so the rate check must run synchronously on
        // the click.
        assertEquals("Your weight loss rate is too high. At most, it can be 2 lbs/week.", text(goal, R.id.wg_newgoalerrorlabel));
        ((EditText) goal.findViewById(R.id.wg_targetweightedittext)).setText("135");
        goal.findViewById(R.id.wg_savebtn).performClick();
        waitFor(() -> text(goal, R.id.wg_currentgoaltextlabel).startsWith("Go from 150.0 to 135.0"));
        assertEquals("New weight goal saved!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Compares against the count found on arrival, so the test holds whatever the day already had;
     * reopening the screen shows the two glasses were stored, not just held in the view.
     */
    @Test
    public void waterCountsTheGlassesAddedForTheDay() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        Water water = (Water) open(Water.class);
        View save = water.findViewById(R.id.water_saveebtn);
        waitFor(() -> text(water, R.id.water_count).matches("\\d+"));
        int before = Integer.parseInt(text(water, R.id.water_count));
        // Uses touch rather than performClick because these buttons act only on a tap their
        // gesture detector has seen.
        touch(water.findViewById(R.id.water_plusbtn));
        touch(water.findViewById(R.id.water_plusbtn));
        waitFor(() -> text(water, R.id.water_count).equals(String.valueOf(before + 2)));
        touch(save);
        // The save button hides once the save is done, which is the signal to reopen the screen.
        waitFor(() -> save.getVisibility() != View.VISIBLE);
        Water again = (Water) open(Water.class);
        waitFor(() -> text(again, R.id.water_count).equals(String.valueOf(before + 2)));
    }

    @Test
    public void moreOpensReportsThatShowTheDaysCalories() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        // the day's eaten calories by source and its differential; a banana (105) logged by the new app
        DailyLogTest.call("a=3&rformat=json&app_type=f&encm=0&dteDateShowing=" + OldScreensTest.date(0) + "&nut_id=1002&amount=1&qty=1&meal=3");
        More more = (More) open(More.class);
        Reports reports = (Reports) tap(more, "Reports");
        ListActivity breakdown = (ListActivity) tap(reports, "Calorie Breakdown");
        // rows puts a newline before each item, so the exact string fixes both the three labels
        // and their order.
        waitFor(() -> rows(breakdown).equals("\nCarbohydrates\nFat\nProtein"));
        ListActivity differential = (ListActivity) tap(reports, "Calories Differential");
        waitFor(() -> rows(differential).equals("\nCalories eaten\nResting burn (BMR)\nBurned by exercise"));
        Activity burned = tap(reports, "Calories Burned");
        WebView page = burned.findViewById(R.id.caloriesburned_piewebview);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Calories Burned shows a WebView; fetching its URL checks the page text.
        assertTrue(get(shadowOf(page).getLastLoadedUrl()).contains("Calories burned this month"));
    }

    @Test
    public void settingsLogOutClearsTheStoredAccount() throws Exception {
        oldLogIn("demo", "tracker55", a -> a instanceof Today);
        // Logging in stores the account row that storedUser reads back as demo/100001.
        assertEquals("demo/100001", storedUser());
        More more = (More) open(More.class);
        // Share is checked only by its class's simple name.
        assertTrue(tap(more, "Share").getClass().getSimpleName().equals("Share"));
        Settings settings = (Settings) tap(more, "Settings");
        // Clicks position 0; the next two asserts show it logged out, leaving no stored user and a
        // list that begins with Login.
        settings.getListView().performItemClick(null, 0, 0);
        assertEquals("", storedUser());
        assertTrue(rows(settings).startsWith("\nLogin"));

        // The Error screen shows the com.meldavel.app.errorMessage extra in its error_label.
        Activity error = launch(new Intent(RuntimeEnvironment.getApplication(), com.meldavel.app.Error.class)
                .putExtra("com.meldavel.app.errorMessage", "No connection"));
        assertEquals("No connection", text(error, R.id.error_label));
    }

    /** Signs up name (the old sign-up's form) with the stand-in. */
    static void signUp(String name, String password) throws Exception {
        // Posts the url-encoded form straight to the server instead of through a screen;
        // setDoOutput makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(StartApp.server().url() + "/account/register_iphone_auto.asp").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + name + "@example.com&username=" + name + "&password=" + password + "&birthday=01/02/1990"
                + "&gender=female&txtCurrentWeight=150&txtTargetWeight=140&txtTargetDate=12/31/2031&iHeight=5&iHeight2=6&did=android").getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request; the reply must start with OK: or the
        // caller's test fails here.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("OK:"));
    }

    /** Fills the account connect's form and presses create; returns the screen it opens, or itself. */
    static Activity connect(String email, String name, String password) throws Exception {
        // Each call launches a new form, so one attempt's input does not carry into the next.
        Activity form = launch(new Intent(RuntimeEnvironment.getApplication(), AccountConnect.class));
        // Continue is clicked first, and only then are the email, name and password fields filled.
        form.findViewById(R.id.ac_continuebtn).performClick();
        ((EditText) form.findViewById(R.id.ac_emailedittext)).setText(email);
        ((EditText) form.findViewById(R.id.ac_usernameedittext)).setText(name);
        ((EditText) form.findViewById(R.id.ac_passwordedittext)).setText(password);
        form.findViewById(R.id.ac_createaccountbtn).performClick();
        // If create started no activity, for example while the request is still running, the form
        // itself is returned so the caller can wait on its dialog.
        Intent next = shadowOf(form).getNextStartedActivity();
        return next == null ? form : launch(next);
    }

    @Test
    public void accountConnectMakesTheAutoAccountAFullOneUnlessTheNameIsTaken() throws Exception {
        // The first account is the one to convert; the second reserves pqtaken so the second
        // attempt below hits the taken-name reply.
        signUp("droid_pq4711", "auto4711");
        signUp("pqtaken", "taken1");
        oldLogIn("droid_pq4711", "auto4711", a -> a instanceof Today);
        // The short name is refused without any wait, so that check happens on the click itself.
        connect("pq@example.com", "abc", "secret1");
        assertEquals("Username is too short", dialogText());
        Activity action = connect("pq@example.com", "pqtaken", "secret1");
        // This attempt waits for the message, as the taken-name answer comes back from the server.
        waitFor(() -> MESSAGE.test(action));
        assertEquals("The username pqtaken is already taken. Please choose another.", dialogText());

        Activity done = connect("pq@example.com", "pqfull4711", "secret1");
        waitFor(() -> MESSAGE.test(done) && dialogText().startsWith("Your tracker.example account has been created"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.meldavel.androidtracker.Splash.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the new name and password shows the account was converted.
        assertTrue(oldLogIn("pqfull4711", "secret1", a -> a instanceof Today) instanceof Today);
    }
}
