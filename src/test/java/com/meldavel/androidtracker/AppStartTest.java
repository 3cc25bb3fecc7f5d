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

import java.text.SimpleDateFormat;
import java.util.Date;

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

    static Activity launcher() throws Exception {
        return follow(launch(new Intent(Intent.ACTION_MAIN).setClassName(
                RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), 1500);
    }

    static Activity logIn(Activity start, String user, String password) throws Exception {
        ((EditText) start.findViewById(R.id.login_username)).setText(user);
        ((EditText) start.findViewById(R.id.login_password)).setText(password);
        start.findViewById(R.id.btnLogIn).performClick();
        return follow(start, 1500);
    }

    @Test
    public void launcherWithNoStoredAccountEndsOnStart() throws Exception {
        Activity last = launcher();
        assertTrue(last instanceof Start);
        assertTrue(shows(last).contains("Forgot username or password?"));
    }

    @Test
    public void logInOpensHomeWithTheAccountName() throws Exception {
        Activity main = logIn(launcher(), "demo", "tracker55");
        assertTrue(main instanceof MainActivity);
        assertEquals("DEMO", ((TextView) ((MainActivity) main).findViewById(R.id.nav_view)
                .getRootView().findViewById(R.id.tvHeadUsername)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOnStart() throws Exception {
        Activity start = logIn(launcher(), "demo", "wrong");
        assertTrue(start instanceof Start);
        assertFalse(start.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("Incorrect Username and/or Password"));
    }

    @Test
    public void storedAccountLogsInWithoutTheStartScreen() throws Exception {
        logIn(launcher(), "demo", "tracker55");
        Activity last = launcher();
        assertTrue(last instanceof MainActivity);
        // the launch date and the version are kept under their own keys
        SharedPreferences info = last.getSharedPreferences("USERINFO", 0);
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), info.getString("USER_LASTLAUNCHDATE", ""));
        assertEquals(2, info.getInt("USER_VERSIONLAUNCHES", 0));
    }

    @Test
    public void storedAccountThatNoLongerLogsInGoesToStart() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit()
                .putString("USERNAME", "demo").putString("PASSWORD", "changed").commit();
        assertTrue(launcher() instanceof Start);
    }

    @Test
    public void logInWithTheServerDownShowsAConnectionError() throws Exception {
        Activity start = launcher();
        System.setProperty("tracker.server", "http://127.0.0.1:1");
        start = logIn(start, "demo", "tracker55");
        assertTrue(start instanceof Start);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString().startsWith("Network Error:"));
    }
}
