/*
 * Tests the app's start flow under Robolectric: launching the launcher activity, logging in,
 * logging back in from the account kept in the USERINFO preferences, error dialogs, and the
 * welcome-back popup that depends on the last launch date. launcher and logIn both hand off to
 * StartApp.follow, which follows the activities started until a predicate holds or its time limit
 * runs out. The logIn helper also serves AdTest.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldavel.androidtracker.fragments.HomeFrag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, log in and re-login from the stored account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** Where a flow waits for the user: on Start or MainActivity, or at a message. */
    static final Predicate<Activity> SETTLED = a -> a instanceof Start || a instanceof MainActivity;
    /**
     * Holds once the latest dialog is an AlertDialog, on whichever activity is shown.
     */
    static final Predicate<Activity> DIALOG = a -> ShadowDialog.getLatestDialog() instanceof AlertDialog;

    static Activity launcher() throws Exception {
        // Starts MeldaVel through an explicit ACTION_MAIN intent, as the launcher would.
        return follow(launch(new Intent(Intent.ACTION_MAIN).setClassName(
                RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), SETTLED, 20000);
    }

    /**
     * Fills in both fields, taps log in, and follows from the start screen until the predicate
     * holds.
     */
    static Activity logIn(Activity start, String user, String password, Predicate<Activity> until) throws Exception {
        ((EditText) start.findViewById(R.id.login_username)).setText(user);
        ((EditText) start.findViewById(R.id.login_password)).setText(password);
        start.findViewById(R.id.btnLogIn).performClick();
        return follow(start, until, 20000);
    }

    @Test
    public void launcherWithNoStoredAccountEndsOnStart() throws Exception {
        // A fresh run with no stored account ends on the start screen.
        Activity last = launcher();
        assertTrue(last instanceof Start);
        assertTrue(shows(last).contains("Forgot username or password?"));
    }

    @Test
    public void logInOpensHomeWithTheAccountName() throws Exception {
        Activity main = logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFrag);
        // The drawer header shows the name in upper case: "demo" becomes "DEMO". It is reached
        // through the root view because it sits in nav_view's header.
        assertEquals("DEMO", ((TextView) ((MainActivity) main).findViewById(R.id.nav_view)
                .getRootView().findViewById(R.id.tvHeadUsername)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOnStart() throws Exception {
        // A wrong password ends at a dialog, not at MainActivity, so the wait is on DIALOG.
        Activity start = logIn(launcher(), "demo", "wrong", DIALOG);
        assertTrue(start instanceof Start);
        // The start screen stays open under the message.
        assertFalse(start.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("Incorrect Username and/or Password"));
    }

    @Test
    public void storedAccountLogsInWithoutTheStartScreen() throws Exception {
        // The first login stores the account, so the second launch goes straight to MainActivity.
        logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        Activity last = launcher();
        assertTrue(last instanceof MainActivity);
        // the launch date and the version are kept under their own keys
        SharedPreferences info = last.getSharedPreferences("USERINFO", 0);
        // The last launch date is kept as MM/dd/yyyy text of today.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), info.getString("USER_LASTLAUNCHDATE", ""));
        // Two launches have run, one for each launcher() call, and both are counted.
        assertEquals(2, info.getInt("USER_VERSIONLAUNCHES", 0));
    }

    @Test
    public void storedAccountThatNoLongerLogsInGoesToStart() throws Exception {
        // Stores a password the server rejects, so the automatic re-login fails and the flow ends
        // on Start.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit()
                .putString("USERNAME", "demo").putString("PASSWORD", "changed").commit();
        assertTrue(launcher() instanceof Start);
    }

    @Test
    public void logInWithTheServerDownShowsAConnectionError() throws Exception {
        Activity start = launcher();
        // Set after launching, so only the login request goes to the unreachable server.
        System.setProperty("tracker.server", "http://127.0.0.1:1");
        start = logIn(start, "demo", "tracker55", DIALOG);
        assertTrue(start instanceof Start);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString().startsWith("Network Error:"));
    }

    @Test
    public void aWeekAwayBringsTheWelcomeBackPopupWhoseButtonOpensItsPage() throws Exception {
        logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        // Ten all-time launches and a last launch 8 days back (8 × 86,400,000 ms) make this launch
        // a return after a week.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit().putInt("USER_ALLTIMELAUNCHES", 10)
                .putString("USER_LASTLAUNCHDATE", new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 8 * 86400000L))).commit();
        MainActivity main = (MainActivity) follow(launcher(), a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertTrue(shows(main), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogNotice)).getText().toString().startsWith("Welcome back!"));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Activity web = follow(main, a -> a instanceof WebviewActivity, 20000);
        String url = BlogWebTest.loaded((android.webkit.WebView) web.findViewById(R.id.wvSpark));
        // The web view must have loaded the notice page for notif_type 1.
        assertTrue(url, url.startsWith("http://www.fitness-tracker.example/iphone/local_notification.asp?notif_type=1&"));
        assertTrue(BlogWebTest.fetch(url).contains("sparkpeopletracker://"));
    }

    @Test
    public void sixDaysAwayIsNotAWeekAndBringsNoWelcomeBackPopup() throws Exception {
        // A name from the clock, modulo one billion, so repeated runs against the same server do
        // not collide.
        String name = "away" + System.nanoTime() % 1000000000;
        OldScreensMoreTest.signUp(name, "pass1234");
        // Sets a current weight for the new account directly on the server; after that login lands
        // on the notification options, whose fab continues to MainActivity.
        BlogWebTest.fetch(StartApp.server.url() + "/iphone/goal_setup.asp?u=" + name + "&p=pass1234&txtCurrentWeight=150");
        Activity options = logIn(launcher(), name, "pass1234", a -> a instanceof NotificationOptionsActivity);
        options.findViewById(R.id.fab).performClick();
        follow(options, a -> a instanceof MainActivity, 20000);
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit().putInt("USER_ALLTIMELAUNCHES", 10)
                .putString("USER_LASTLAUNCHDATE", new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 6 * 86400000L))).commit();
        Predicate<Activity> notice = a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogNotice) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogNotice)).getText().toString().startsWith("Welcome back!");
        // follow gives up after its 5000 limit without the notice, and the activity it returns
        // must not show it.
        assertFalse(notice.test(follow(launcher(), notice, 5000)));
    }
}
