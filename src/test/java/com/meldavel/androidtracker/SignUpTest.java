/*
 * Robolectric tests that sign new accounts up through Start's form and Registration's pages, then
 * follow them into goal setup, RegistrationComplete and Home. signUp fills Start's email, walks
 * pages() with fixed answers and presses Create account. goalSetup then answers Splash's dialog
 * and the goal pages, and returns RegistrationComplete once its calorie range has arrived. refusal
 * and said read the dialog shown after a refused step, each waiting or idling first so that the
 * new dialog is the one read. The tests reuse these steps to check taken names and addresses, bad
 * page values, and the range shown without sign-up details.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldavel.app.RegisterAction;
import com.meldavel.app.Registration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up from Start: Registration's pages, RegisterAction, goal setup, RegistrationComplete, Home. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void next(Activity reg) {
        // Every page change in these tests goes through this title-bar button; a refused page
        // keeps its title, which said() reports.
        reg.findViewById(R.id.rb_btn_right).performClick();
    }

    /** Start's sign-up form, then Registration's pages with the given account; presses Create account. */
    static Activity signUp(String user, String email) throws Exception {
        Activity start = launcher();
        type(start, R.id.etEmailSignup, email);
        start.findViewById(R.id.btnSignUp).performClick();
        // The address typed on Start must show up in Registration's email field, which is asserted
        // once the pages are done.
        Activity reg = follow(start, a -> a instanceof Registration, 5000);
        pages(reg);
        assertEquals(email, ((EditText) reg.findViewById(R.id.reg_emailedittext)).getText().toString());
        type(reg, R.id.reg_usernameedittext, user);
        // Every account made through signUp gets the password secret7.
        type(reg, R.id.reg_passwordedittext, "secret7");
        reg.findViewById(R.id.reg_createaccountbtn).performClick();
        return reg;
    }

    /** Registration's pages up to the account page: male, 200 lb to 180, 5 ft 11, born 3/14/1980, 1 lb a week. */
    static void pages(Activity reg) {
        next(reg);
        reg.findViewById(R.id.reg_maleradiobutton).performClick();
        next(reg);
        type(reg, R.id.reg_currentweightedittext, "200");
        next(reg);
        type(reg, R.id.reg_goalweightedittext, "180");
        next(reg);
        type(reg, R.id.reg_height1edittext, "5");
        type(reg, R.id.reg_height2edittext, "11");
        next(reg);
        reg.findViewById(R.id.reg_birthdatepicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March and the date set is 14 March 1980.
        picker.updateDate(1980, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback before the next page is requested.
        shadowOf(Looper.getMainLooper()).idle();
        next(reg);
        reg.findViewById(R.id.reg_planoneradiobutton).performClick();
        next(reg);
    }

    /** From RegisterAction's Splash: the setup notice, goal setup (active), then RegistrationComplete's range. */
    static Activity goalSetup(Activity reg) throws Exception {
        // The first dialog after Create account is expected on Splash, which the assertion below
        // checks.
        Activity splash = follow(reg, DIALOG, 20000);
        // the new account has no goals yet: Splash's SetupErrorDialog leads to goal setup
        assertTrue(splash instanceof Splash);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity goals = follow(splash, a -> a instanceof GoalSetupActivity, 5000);
        // The first two goal pages are passed unchanged. Item 2 of the activity list is the level
        // picked, and a third next finishes.
        shadowOf(goals).clickMenuItem(R.id.action_next);
        shadowOf(goals).clickMenuItem(R.id.action_next);
        ListView active = goals.findViewById(R.id.lvActivity);
        active.performItemClick(active.getAdapter().getView(2, null, active), 2, 2);
        shadowOf(goals).clickMenuItem(R.id.action_next);
        // The range counts only once its text contains " - ", so an unfilled label is never
        // returned.
        return follow(goals, a -> a instanceof RegistrationComplete
                && ((TextView) a.findViewById(R.id.tvCalorieRange)).getText().toString().contains(" - "), 20000);
    }

    @Test
    public void signUpSetsUpGoalsAndEndsOnHomeWithTheComputedRange() throws Exception {
        Activity done = goalSetup(signUp("walker01", "walker01@example.com"));
        String range = ((TextView) done.findViewById(R.id.tvCalorieRange)).getText().toString();
        // 200 lb, 5 ft 11 in, male, born 1980, active, 1 lb a week: the server's range
        assertTrue(range, range.matches("2,\\d\\d0 - 2,\\d\\d0"));
        assertEquals("1 pound per week", ((TextView) done.findViewById(R.id.tvWeightGoal)).getText().toString());
        done.findViewById(R.id.fab).performClick();
        Activity options = follow(done, a -> a instanceof NotificationOptionsActivity, 20000);
        options.findViewById(R.id.fab).performClick();
        // Home's daily goal is the same range
        String home = range.replace(" - ", " to ");
        Activity main = follow(options, a -> a instanceof MainActivity && shows(a).contains(home), 20000);
        assertTrue(shows(main), shows(main).contains(home));
    }

    static String refusal(Activity reg, android.app.Dialog before) throws Exception {
        // Waits for a dialog that is newer than before and is not a ProgressDialog, so neither an
        // earlier refusal nor the spinner is read. Passing null accepts the first such dialog.
        follow(reg, a -> a instanceof RegisterAction && ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void takenEmailOrUserNameIsRefusedAndTheFormStays() throws Exception {
        Activity reg = signUp("twin0001", "demo@example.com");
        assertEquals("An account already uses demo@example.com. Log in or use another e-mail address.", refusal(reg, null));
        // the message's ok closes RegisterAction; the form is still there and takes another try
        android.app.AlertDialog oops = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        oops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reg.isFinishing());
        type(reg, R.id.reg_emailedittext, "twin0001@example.com");
        reg.findViewById(R.id.reg_createaccountbtn).performClick();
        // With a free address, the same form reaches Splash, so an account named twin0001 now
        // exists.
        assertTrue(follow(reg, DIALOG, 20000) instanceof Splash);
        // a second sign-up with the name just taken
        reg.getSharedPreferences("USERINFO", 0).edit().clear().commit();
        Activity again = signUp("TWIN0001", "twin0002@example.com");
        // TWIN0001 differs from twin0001 only in case, yet it is refused. The current dialog is
        // passed as before so that the first refusal is not read again.
        assertEquals("The username TWIN0001 is already taken. Please choose another.", refusal(again, ShadowDialog.getLatestDialog()));
    }

    @Test
    public void registrationCompleteOpenedAgainWithoutSignUpDetailsShowsTheRange() throws Exception {
        Activity main = AppStartTest.logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        // After a plain log-in REGINFO is empty, so RegistrationComplete has no sign-up details to
        // use.
        assertTrue(main.getSharedPreferences("REGINFO", 0).getAll().isEmpty());
        Activity done = follow(StartApp.launch(new Intent(main, RegistrationComplete.class)),
                a -> ((TextView) a.findViewById(R.id.tvCalorieRange)).getText().toString().contains(" - "), 20000);
        // Either end may contain thousands separators, for example 1,400 - 1,750.
        assertTrue(((TextView) done.findViewById(R.id.tvCalorieRange)).getText().toString().matches("[\\d,]+ - [\\d,]+"));
    }

    static String said(Activity reg) {
        // Idling lets the refusal dialog and page title land. The result joins the dialog message
        // and the title with " / ", which shows the page the form stayed on.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                + " / " + ((TextView) reg.findViewById(R.id.rb_titlebarlabel)).getText();
    }

    @Test
    public void registrationPagesRefuseDiabetesAnUnlikelyWeightAndAnUnder18BirthDate() throws Exception {
        Activity start = launcher();
        type(start, R.id.etEmailSignup, "young.one@example.com");
        start.findViewById(R.id.btnSignUp).performClick();
        Activity reg = follow(start, a -> a instanceof Registration, 5000);
        // Type 1 diabetes switched on blocks the next press; switching it off again lets the pages
        // go on.
        reg.findViewById(R.id.reg_diabetestogglebutton).performClick();
        next(reg);
        assertEquals("This plan is not recommended for people with Type 1 diabetes.\n / Setup", said(reg));
        reg.findViewById(R.id.reg_diabetestogglebutton).performClick();
        next(reg);
        next(reg);
        // A starting weight of 20 is refused on the Starting Weight page, while 150 passes.
        type(reg, R.id.reg_currentweightedittext, "20");
        next(reg);
        assertEquals("The value for weight you entered is not valid. / Starting Weight", said(reg));
        type(reg, R.id.reg_currentweightedittext, "150");
        next(reg);
        type(reg, R.id.reg_goalweightedittext, "140");
        next(reg);
        next(reg);
        reg.findViewById(R.id.reg_birthdatepicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June, so 1 June 2012 gives a birth date under 18 years old.
        picker.updateDate(2012, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(reg);
        assertEquals("You must be 18+ years old to use this program. / Birthday", said(reg));
    }
}
