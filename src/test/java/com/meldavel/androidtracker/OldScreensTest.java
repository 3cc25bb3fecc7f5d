package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldavel.app.Login;
import com.meldavel.app.MainTabHost;
import com.meldavel.app.Today;
import com.meldavel.utils.DBAdapter;

import java.util.function.Predicate;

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
        StartApp.server();
    }

    static Activity open(Class<?> screen) throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Logs in on the old Login screen and follows it until {@code until}. */
    static Activity oldLogIn(String user, String password, Predicate<Activity> until) throws Exception {
        Activity login = open(Login.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return follow(login, until, 20000);
    }

    /** An old screen's message (android.app.AlertDialog, not its progress dialog) is showing. */
    static final Predicate<Activity> MESSAGE = a -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
            && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing();

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String storedUser() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        try (Cursor c = db.getAllUsers()) {
            return c.moveToLast() ? c.getString(1) + "/" + c.getString(3) : "";
        } finally {
            db.close();
        }
    }

    @Test
    public void logInOpensTodayAndTheTabHostHoldsTheFiveTabs() throws Exception {
        Activity today = oldLogIn("demo", "tracker55", a -> a instanceof Today && shows(a).contains("calories"));
        assertTrue(shows(today).contains("demo!"));
        assertEquals("demo/100001", storedUser());

        TabHost tabs = ((TabActivity) open(MainTabHost.class)).getTabHost();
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
        Activity login = oldLogIn("demo", "", MESSAGE);
        assertEquals("Please enter a Username and Password.", dialogText());
        login = oldLogIn("demo", "wrong", a -> MESSAGE.test(a) && dialogText().startsWith("Incorrect"));
        assertTrue(login instanceof Login);
        assertEquals("Incorrect Username and/or Password.", dialogText());
        assertEquals("", storedUser());
    }
}
