/*
 * Robolectric tests that drive the settings list, account settings, points and contest screens,
 * the leaderboard page, the profile, the invite screen and incoming links. StartApp.server() is
 * called before each test and StartApp.settle() after it. Each test opens a main-screen section
 * through ChatTest.open, works on views by id, and uses follow to wait for the activity or dialog
 * state it expects. row() and message() are the shared steps for tapping a settings row and
 * reading the newest dialog. Members created here get a nanoTime suffix so their names are new on
 * every run.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.BlogWebTest.fetch;
import static com.meldavel.androidtracker.BlogWebTest.loaded;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.fragments.SparkPointsFrag;
import com.meldavel.app.About;
import com.meldavel.app.AppInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Settings and its screens (account settings, about, app info, invite friends, log out), SparkPoints, links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPointsTest {
    /**
     * The leaderboard and food-points tests also reach this server through StartApp.server.url(),
     * to sign members up and post values directly.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** Taps the Settings row with the label; returns the screen it opens (or Settings' host). */
    static Activity row(MainActivity main, String label, Class<?> opens) throws Exception {
        // Every adapter item is compared with the label and each match is clicked, using a view
        // built from the adapter. If nothing matches, nothing is clicked and the follow below runs
        // out its 20000 budget.
        ListView list = main.findViewById(R.id.lvSettings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Returns the activity that follow reports as an instance of opens, for example About for
        // the About row or Start for Log Out.
        return follow(main, opens::isInstance, 20000);
    }

    /**
     * Reads the message view of the most recent dialog, so a caller must first wait for the dialog
     * it means; otherwise an older dialog's text is read.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsOpenAboutAndAppInfoAndLogOutLeavesNoStoredAccount() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_settings);
        // The predicate never holds, so this call always spends its full 300 budget before any
        // rows are looked up. The other settings tests open with the same pause.
        follow(main, a -> false, 300);
        assertTrue(shows(row(main, "About ExampleFit", About.class)).contains("About MeldaVel"));
        Activity info = row(main, "Application Info", AppInfo.class);
        assertEquals("demo", ((TextView) info.findViewById(R.id.appinfo_id)).getText().toString());
        // After Log Out reaches Start, the stored USERNAME must be empty and the launcher must
        // open Start again.
        assertTrue(row(main, "Log Out", Start.class) instanceof Start);
        assertEquals("", main.getSharedPreferences("USERINFO", 0).getString("USERNAME", ""));
        assertTrue(launcher() instanceof Start);
    }

    @Test
    public void accountSettingsSaveANewEmailAndRefuseAShortPassword() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_settings);
        follow(main, a -> false, 300);
        Activity account = row(main, "Account Settings", AccountSettingsActivity.class);
        assertEquals("demo", ((EditText) account.findViewById(R.id.etUsername)).getText().toString());
        EditText email = account.findViewById(R.id.etEmail);
        assertEquals("demo@example.com", email.getText().toString());
        // An address containing a space is refused at once, which is why its message is read
        // without a wait.
        email.setText("demo new@example.com");
        account.findViewById(R.id.btnSave).performClick();
        assertEquals("Email address is invalid", message());
        email.setText("demo.new@example.com");
        ((EditText) account.findViewById(R.id.etPassword)).setText("abc");
        // With a valid address and the three-character password abc, the refusal comes back as an
        // Error: dialog. The wait checks that prefix so the earlier invalid-email dialog is not
        // read again.
        account.findViewById(R.id.btnSave).performClick();
        follow(account, a -> DIALOG.test(a) && message().startsWith("Error:"), 20000);
        assertEquals("Error:  The new password must have at least 6 characters.", message());
        ((EditText) account.findViewById(R.id.etPassword)).setText("");
        // Once the password is cleared, the save succeeds: the screen finishes and EMAILKEY holds
        // the new address.
        account.findViewById(R.id.btnSave).performClick();
        follow(account, Activity::isFinishing, 20000);
        assertEquals("demo.new@example.com", main.getSharedPreferences("USERINFO", 0).getString("EMAILKEY", ""));
        // opened again it shows the saved address; it is saved back for the other tests
        account = launch(new Intent(main, AccountSettingsActivity.class));
        email = account.findViewById(R.id.etEmail);
        assertEquals("demo.new@example.com", email.getText().toString());
        email.setText("demo@example.com");
        account.findViewById(R.id.btnSave).performClick();
        assertTrue(follow(account, Activity::isFinishing, 20000).isFinishing());
    }

    @Test
    public void accountSettingsLeftBeforeTheReplyStillStoreTheNewEmail() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_settings);
        // The screen is built through a controller rather than launch, so that the test can pause
        // and stop it itself.
        ActivityController<AccountSettingsActivity> left = Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent(main, AccountSettingsActivity.class)).setup();
        ((EditText) left.get().findViewById(R.id.etEmail)).setText("demo.away@example.com");
        left.get().findViewById(R.id.btnSave).performClick();
        // Stopping right after the click means the reply arrives while the screen is no longer in
        // front. The follow below still requires EMAILKEY to change.
        left.pause().stop();
        follow(main, a -> a.getSharedPreferences("USERINFO", 0).getString("EMAILKEY", "").equals("demo.away@example.com"), 20000);
        assertEquals("demo.away@example.com", main.getSharedPreferences("USERINFO", 0).getString("EMAILKEY", ""));
        // saved back for the other tests
        Activity account = launch(new Intent(main, AccountSettingsActivity.class));
        ((EditText) account.findViewById(R.id.etEmail)).setText("demo@example.com");
        account.findViewById(R.id.btnSave).performClick();
        assertTrue(follow(account, Activity::isFinishing, 20000).isFinishing());
    }

    @Test
    public void sparkPointsShowTheAccountsPointsAndTheMonthsContest() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_sparkpoints);
        follow(main, a -> shows(a).contains("Track your food"), 20000);
        assertTrue(shows(main).contains("5 points a day"));
        main.findViewById(R.id.tvSparkPointLabel).performClick();
        // The month is the current one spelled out in the default locale, for example March, so
        // both the heading and the points line are checked against today's month.
        String month = new SimpleDateFormat("MMMM").format(new Date());
        Activity contest = follow(main, a -> a instanceof SparkpointContestActivity && shows(a).contains("Next month: "), 20000);
        assertTrue(shows(contest), shows(contest).contains(month + " SparkPoints Contest"));
        // The points line must read, for example, March Points: 5 of 1,000. The (?s) flag lets .*
        // cross the line breaks in the shown text.
        assertTrue(shows(contest).matches("(?s).*" + month + " Points: [\\d,]+ of 1,000.*"));
        contest.findViewById(R.id.btnContestRules).performClick();
        // The rules button starts a view intent, not an in-app screen; its URL is fetched directly
        // so the page text can be checked.
        Intent rules = shadowOf(contest).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rules.getAction());
        assertTrue(fetch(rules.getDataString()).contains("Earn your monthly points goal"));
    }

    @Test
    public void leaderLinkListsTheMembersByTheMonthsPointsWithTheMembersOwnRowMarked() throws Exception {
        // The remainder of nanoTime, below 1,000,000,000, keeps both member names new on each run.
        long n = System.nanoTime() % 1000000000;
        // two new members win on the wheel this month: neither their sign-up order nor their names' is that of their points
        String[][] members = {{"zlead" + n, "25"}, {"alead" + n, "40"}};
        for (String[] m : members) {
            OldScreensMoreTest.signUp(m[0], "pass1234");
            // Each member's points are posted straight to the server with that member's own
            // credentials before the list is opened.
            fetch(StartApp.server.url() + "/iphone/iphone_handler2.asp?app_type=f&a=85&u=" + m[0] + "&p=pass1234&points=" + m[1]);
        }
        MainActivity main = ChatTest.open(R.id.nav_sparkpoints);
        follow(main, a -> shows(a).contains("Track your food"), 20000);
        main.findViewById(R.id.btnLeaderLink).performClick();
        Activity board = follow(main, a -> a instanceof WebviewActivity, 20000);
        String page = fetch(loaded((WebView) board.findViewById(R.id.wvSpark)));
        // Captures each row's name and points; a row without a leading cell of digits does not
        // match and is skipped.
        Matcher row = Pattern.compile("<tr[^>]*><td>\\d+</td><td>([^<]*)</td><td>(\\d+)</td>").matcher(page);
        // last starts at Integer.MAX_VALUE, so the first row always passes. Each later row may
        // have no more points than the one before it, so 40 then 25 passes but 25 then 40 fails.
        int last = Integer.MAX_VALUE;
        while (row.find()) {
            assertTrue(page, Integer.parseInt(row.group(2)) <= last);
            last = Integer.parseInt(row.group(2));
        }
        // Both new rows must be present, with the 40-point member placed before the 25-point one.
        int more = page.indexOf("<td>alead" + n + "</td><td>40</td>"), less = page.indexOf("<td>zlead" + n + "</td><td>25</td>");
        assertTrue(page, more >= 0 && more < less);
        // The signed-in account's row carries class me and shows its name as demo (you).
        assertTrue(page, page.matches("(?s).*<tr class=\"me\"[^>]*><td>\\d+</td><td>demo \\(you\\)</td>.*"));
    }

    @Test
    public void profileShowsTheMembersDetailsAndAnUnknownMembersMessage() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_myprofile);
        // The wait needs both the intro view and the Mobile Chats text, so the option list is
        // filled before its rows are clicked.
        follow(main, a -> a.findViewById(R.id.tvProfileIntro) != null && shows(a).contains("Mobile Chats"), 20000);
        assertEquals("demo", ((TextView) main.findViewById(R.id.tvUsername)).getText().toString());
        // its posts and photos: the options open the member's chats and photo pages
        ListView options = main.findViewById(R.id.lvOption);
        // Option 0 must start ChatActivity with the mychats extra set to 1. The 0 default in
        // getIntExtra makes a missing extra fail.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent chats = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chats.getComponent().getClassName());
        assertEquals(1, chats.getIntExtra("com.meldavel.androidtracker.mychats", 0));
        options.performItemClick(options.getAdapter().getView(4, null, options), 4, 4);
        assertEquals(ProfilePhotoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Bundle other = new Bundle();
        other.putString("com.meldavel.androidtracker.profileusername", "nosuchmember9");
        // The bundle names a member who does not exist; the dialog awaited next must carry the
        // not-found message.
        main.menuControl.gotoSreen(28, other, null);
        follow(main, DIALOG, 20000);
        assertEquals("Error:  This member could not be found.", message());
    }

    @Test
    public void inviteFriendsSendsTheServersInviteAndAppInvitesTakesTheCodesPath() throws Exception {
        MainActivity main = ChatTest.open(R.id.nav_settings);
        follow(main, a -> false, 300);
        Activity invite = row(main, "Invite Friends", InviteFriendsActivity.class);
        // A one-element array lets the lambda hand the started intent out, because a lambda may
        // only read effectively final locals.
        Intent[] sent = new Intent[1];
        // Each poll clicks the email button again and takes the newest started intent, until one
        // carries the expected subject.
        follow(invite, a -> {
            a.findViewById(R.id.btnEmailInvite).performClick();
            sent[0] = shadowOf(a).getNextStartedActivity();
            return sent[0].getStringExtra(Intent.EXTRA_SUBJECT).equals("demo invites you to get healthy together");
        }, 20000);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertTrue(sent[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Create your free account"));
        // App Invites needs Play services, which are not here: the invite comes back unsent
        invite.findViewById(R.id.btnAppInvite).performClick();
        ShadowActivity.IntentForResult appInvite = shadowOf(invite).getNextStartedActivityForResult();
        // The result-bound intent is answered with RESULT_CANCELED and no data; the screen must
        // stay open after it.
        shadowOf(invite).receiveResult(appInvite.intent, Activity.RESULT_CANCELED, null);
        assertFalse(invite.isFinishing());
    }

    @Test
    public void linksOpenTheScreensTheyNameAfterLogIn() throws Exception {
        // The member logs in before any link is sent, and each link is then followed to the screen
        // it names.
        logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
        // Each link is an explicit view intent aimed at the class set here. The points link must
        // land on MainActivity with SparkPointsFrag in content_frame.
        Activity main = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sparkpeopletracker://points"))
                .setClassName(RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), a -> a instanceof MainActivity, 20000);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SparkPointsFrag);
        // a food link: MainActivity itself opens Add Food over the log
        assertTrue(follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sparkpeopletracker://food"))
                .setClassName(RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), a -> a instanceof AddFoodActivity, 20000)
                instanceof AddFoodActivity);
        // The part of the content URI after #, here walking, must reach ChatTag as the hashtag
        // extra without the #.
        Activity tag = follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.meldavel.androidtracker.chattag/#walking"))
                .setClassName(RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), a -> a instanceof ChatTag, 20000);
        assertEquals("walking", tag.getIntent().getStringExtra("com.meldavel.androidtracker.hashtag"));
        // the opened screens' requests answer now, not in the next test's set-up (where a late reply's layout fails)
        DailyLogTest.answered();
    }

    @Test
    public void aFoodLoggedTodayAddsItsTasksPointsToTodaysAndTheMonthsSparkPoints() throws Exception {
        // A new member has no earlier points, so the totals checked below come from this one food
        // alone.
        String name = "points" + System.nanoTime() % 1000000000;
        OldScreensMoreTest.signUp(name, "pass1234");
        // The current weight of 150 is set on the server before log-in, and the log-in is then
        // awaited on NotificationOptionsActivity rather than MainActivity.
        fetch(StartApp.server.url() + "/iphone/goal_setup.asp?u=" + name + "&p=pass1234&txtCurrentWeight=150");
        Activity options = logIn(launcher(), name, "pass1234", a -> a instanceof NotificationOptionsActivity);
        options.findViewById(R.id.fab).performClick();
        MainActivity main = (MainActivity) follow(options, a -> a instanceof MainActivity, 20000);
        FoodDetail detail = FoodTest.open(FoodTest.addFood(), "apple", "Apple, raw");
        detail.findViewById(R.id.btnSaveSearch).performClick();
        // Waiting for the detail screen to finish ensures the food is saved before the points
        // screen is opened.
        follow(detail, Activity::isFinishing, 20000);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_sparkpoints));
        follow(main, a -> shows(a).contains("Track your food"), 20000);
        // One logged food shows 5 points today and 5 toward the month's goal, read as 5 of 1,000.
        assertEquals("5", ((TextView) main.findViewById(R.id.sp_todayspoints)).getText().toString());
        assertEquals("5 of 1,000", ((TextView) main.findViewById(R.id.tvSparkPoints)).getText().toString());
    }
}
