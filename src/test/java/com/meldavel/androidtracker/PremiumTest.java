/*
 * Robolectric tests that drive the premium part of the app through its activities, dialogs and
 * list rows, checking what the screens show against a server started in setUp and against that
 * server's JSON calls. Each test starts from loggedIn(), and most go through premium(), which
 * marks the monthly SKU owned and then follows the upsell and its welcome dialog back to the
 * premium home. The owned-SKU map, the BillingClientHelper singleton and a spinner system property
 * are shared across tests, so setUp and tearDown reset them and each test begins with nothing
 * owned. Small helpers unwrap list adapters, click row views and launch whatever activity was
 * started last.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.NotificationTest.call;
import static com.meldavel.androidtracker.NotificationTest.dialogSays;
import static com.meldavel.androidtracker.NotificationTest.dialogText;
import static com.meldavel.androidtracker.NotificationTest.field;
import static com.meldavel.androidtracker.NotificationTest.loggedIn;
import static com.meldavel.androidtracker.NotificationTest.waitFor;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.meldavel.androidtracker.billing.BillingClientHelper;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.premium.EmailCoachPost;
import com.meldavel.androidtracker.premium.EmailDetail;
import com.meldavel.androidtracker.premium.PastEmails;
import com.meldavel.androidtracker.premium.PremiumFeatures;
import com.meldavel.androidtracker.premium.PremiumHomeFrag;
import com.meldavel.androidtracker.premium.ProgramDay;
import com.meldavel.androidtracker.premium.ProgramPastDays;
import com.meldavel.androidtracker.premium.ProgramSettings;
import com.meldavel.androidtracker.premium.SubscriptionStatus;
import com.meldavel.androidtracker.premium.TrendReport;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Premium: the upsell and its refused purchase, and the features behind a purchase owned in test code. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The Robolectric application cast to SpApplication; tests read its isPremiumUser flag to
     * learn whether a purchase was registered.
     */
    SpApplication app;

    @Before
    public void setUp() throws Exception {
        // StartApp's server is started first, before this test launches any activity.
        StartApp.server();
        app = (SpApplication) RuntimeEnvironment.getApplication();
        // Dropping the helper here means the application of this test does not reuse a helper
        // created during an earlier test.
        resetBilling();
    }

    @After
    public void tearDown() throws Exception {
        // Pending work is settled before the shared state is cleared; clearing owned() keeps a
        // purchase made by premium() from carrying into the next test, and clearing the property
        // limits real spinner selection to the test that sets it.
        StartApp.settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        owned().clear();
        resetBilling();
    }

    /** The billing stand-in's test hook: the SKUs owned. Only test code fills it. */
    @SuppressWarnings("unchecked")
    static Map<String, Long> owned() throws Exception {
        // The field is static, so get(null) reads it; the map returned is the field's own object,
        // so puts and clears made through it change what BillingClient holds.
        Field f = BillingClient.class.getDeclaredField("ownedSkus");
        f.setAccessible(true);
        return (Map<String, Long>) f.get(null);
    }

    /** The helper is one per process; each test's application gets a new one. */
    static void resetBilling() throws Exception {
        // setAccessible is needed because the field is written from outside its class; nulling it
        // discards the instance held so far.
        Field f = BillingClientHelper.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Home's menu entry for premium, as the drawer picks it. */
    static Activity premiumFromMenu(Activity main) throws Exception {
        // The drawer's selection handler is called directly with the premium item rather than by
        // opening the drawer.
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((MainActivity) main).onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_premium));
        // Either outcome ends the wait: any activity other than MainActivity (the upsell, for a
        // non-member), or MainActivity showing PremiumHomeFrag (for a member); callers then assert
        // which one they got.
        return follow(main, a -> !(a instanceof MainActivity) || ((MainActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PremiumHomeFrag, 20000);
    }

    /** Logs in, marks the monthly product owned, and lets the upsell register it and welcome the member. */
    Activity premium() throws Exception {
        // The SKU must be owned before the menu is used, so the upsell finds the purchase when it
        // opens.
        Activity main = loggedIn();
        // The value stored is the current time in milliseconds; the status test later expects
        // today's date after "since".
        owned().put("sp_monthly999", System.currentTimeMillis());
        Activity upsell = premiumFromMenu(main);
        assertTrue(upsell instanceof PremiumFeatures);
        // The welcome dialog is the sign the purchase was registered, so the premium flag is only
        // asserted after it appears.
        assertTrue(waitFor(() -> ((FragmentActivity) upsell).getSupportFragmentManager().findFragmentByTag("WELCOMEPREMIUM") != null));
        assertTrue(app.isPremiumUser);
        DialogFragment welcome = (DialogFragment) ((FragmentActivity) upsell).getSupportFragmentManager().findFragmentByTag("WELCOMEPREMIUM");
        // Starting from the welcome dialog leads back to MainActivity, and the follow waits until
        // its content frame holds the premium home.
        welcome.getDialog().findViewById(R.id.btnStart).performClick();
        return follow(upsell, a -> a instanceof MainActivity && ((MainActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PremiumHomeFrag, 20000);
    }

    /**
     * findViewById returns null for a view not yet inflated, which would throw here, so waits that
     * may run early check the view for null first.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call consumes one
     * started activity; the assert fails if nothing was started.
     */
    static Activity opened(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return launch(next);
    }

    @Test
    public void upsellOffersTheConfiguredProductsAndThePurchaseIsRefused() throws Exception {
        Activity upsell = premiumFromMenu(loggedIn());
        assertTrue(upsell instanceof PremiumFeatures);
        Button monthly = upsell.findViewById(R.id.btnMonthly), oneTime = upsell.findViewById(R.id.btnOneTime);
        assertEquals("$9.99 a month", monthly.getText().toString());
        assertEquals("$29.99 one time", oneTime.getText().toString());
        // The monthly button is waited for because it is not enabled at once; the one-time button
        // is then checked directly.
        assertTrue(waitFor(monthly::isEnabled));
        assertTrue(oneTime.isEnabled());
        monthly.performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("The purchase could not be completed. Please try again later.", dialogText());
        // neither the store nor Splash's in-app billing check found a purchase
        assertFalse(app.isPremiumUser);
    }

    @Test
    public void lockedReportOffersTheUpgradeThatLeadsToTheUpsell() throws Exception {
        loggedIn();
        Activity report = launch(new Intent(app, NutritionDetailsActivity.class));
        report.findViewById(R.id.btnFoodRankingReportLocked).performClick();
        // Idling the main looper runs the pending fragment transaction, so the dialog can be found
        // by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment upgrade = (DialogFragment) ((FragmentActivity) report).getSupportFragmentManager().findFragmentByTag("PREMIUMUPGRADEDIALOG");
        assertEquals("Upgrade to Premium to see list of foods highest in calories, carbs, protein and more.",
                ((TextView) upgrade.getDialog().findViewById(R.id.tvMessage)).getText().toString());
        upgrade.getDialog().findViewById(R.id.btnPremium).performClick();
        // The started intent is only inspected, not launched, so the test ends at the upsell's
        // class name.
        assertEquals(PremiumFeatures.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownedPurchaseIsRegisteredAndOpensPremiumHomeAndItsStatus() throws Exception {
        Activity home = premium();
        assertTrue(waitFor(() -> text(home, R.id.tvCoachDay).startsWith("Day ")));
        ListView options = home.findViewById(R.id.lvOption);
        // A null view with position and id 3 selects the fourth option, which opens the
        // subscription status.
        options.performItemClick(null, 3, 3);
        Activity status = opened(home);
        assertTrue(status instanceof SubscriptionStatus);
        assertTrue(waitFor(() -> text(status, R.id.tvStatusMsg).startsWith("Monthly Premium membership through Google Play, since "
                + new SimpleDateFormat("MM/dd/yyyy").format(new Date()))));
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnSubscriptionDetails).getVisibility());
        // the coach's day opens the program
        home.findViewById(R.id.tvCoachDay).performClick();
        Activity day = opened(home);
        assertTrue(day instanceof ProgramDay);
        // Home's coach line is expected to read "Day N: Title" built from the opened day's two
        // fields; it is waited for because the day's text loads after launch.
        assertTrue(waitFor(() -> text(home, R.id.tvCoachDay).equals(text(day, R.id.tvDay) + ": " + text(day, R.id.tvTitle))));
    }

    /** Clicks the row view of an adapter item (the rows take the clicks themselves). */
    static void clickRow(ListView list, int position, int rowId) {
        // Positions are counted in the wrapped adapter, so list header views do not shift which
        // row is clicked.
        android.widget.ListAdapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // getView with a null convertView builds a fresh row, and the click goes to the row's own
        // child view, not to the list's item listener.
        adapter.getView(position, null, list).findViewById(rowId).performClick();
    }

    static android.widget.ListAdapter rows(Activity a, java.util.function.Predicate<android.widget.ListAdapter> loaded) throws Exception {
        ListView list = a.findViewById(R.id.lvList);
        // The adapter is read again on each poll, because the list may get a different adapter
        // once its data has loaded.
        java.util.function.Supplier<android.widget.ListAdapter> adapter = () -> list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        // The caller's predicate says when the list is loaded, for example a particular adapter
        // class or an expected row count.
        assertTrue(waitFor(() -> loaded.test(adapter.get())));
        return adapter.get();
    }

    Activity send(Activity post, String subject, String question) throws Exception {
        ((EditText) post.findViewById(R.id.etSubject)).setText(subject);
        ((EditText) post.findViewById(R.id.etQuestion)).setText(question);
        // typing leaves the focus in the question (Robolectric's activity reports only a focus set on it)
        shadowOf(post).setCurrentFocus(post.findViewById(R.id.etQuestion));
        // The activity itself is returned so a launch can be chained straight into a send.
        post.findViewById(R.id.btnSendQuestion).performClick();
        return post;
    }

    @Test
    public void coachEmailsAreListedReadAskedAndClarified() throws Exception {
        Activity home = premium();
        ((ListView) home.findViewById(R.id.lvOption)).performItemClick(null, 0, 0);
        Activity past = opened(home);
        assertTrue(past instanceof PastEmails);
        android.widget.ListAdapter emails = rows(past, a -> a instanceof com.meldavel.androidtracker.adapters.EmailCoachListAdapter);
        // Two e-mails come from the server at first; "Plateau" is row 0 and the answered "Snacks
        // at night" is row 1.
        assertEquals(2, emails.getCount());
        assertEquals("Plateau", ((com.meldavel.androidtracker.models.EmailCoachItem) emails.getItem(0)).subject);

        // an answer
        clickRow(past.findViewById(R.id.lvList), 1, R.id.rlEmailCoachItem);
        Activity detail = opened(past);
        assertTrue(detail instanceof EmailDetail);
        assertTrue(waitFor(() -> text(detail, R.id.tvAnswer).startsWith("Plan one evening snack")));
        assertEquals("Snacks at night", text(detail, R.id.tvSubject));

        // a new question; a second one waits for the coach's answer; neither may be empty
        Activity post = launch(new Intent(app, EmailCoachPost.class));
        // An empty subject is refused with a dialog, and the screen stays open for the next
        // attempt.
        send(post, "", "How much water?");
        assertTrue(waitFor(() -> dialogSays("Please enter a subject and your question.")));
        send(post, "Water", "How much water should I drink on workout days?");
        // The lambda needs an effectively final copy because post is reassigned below.
        Activity posted = post;
        // peek leaves the intent queued, so getNextStartedActivity can still read it on the next
        // line.
        assertTrue(waitFor(() -> shadowOf(posted).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        // A second question while the first is unanswered is refused.
        post = send(launch(new Intent(app, EmailCoachPost.class)), "Sleep", "Does sleep matter?");
        assertTrue(waitFor(() -> dialogSays("Your coach is still answering")));

        // the coach asked for more: the question comes back filled in with the coach's comment
        past = launch(new Intent(app, PastEmails.class));
        // The new "Water" question is now row 0, which moves "Plateau" to row 1.
        emails = rows(past, a -> a.getCount() == 3);
        assertEquals("Water", ((com.meldavel.androidtracker.models.EmailCoachItem) emails.getItem(0)).subject);
        clickRow(past.findViewById(R.id.lvList), 1, R.id.rlEmailCoachItem);
        Activity clarify = opened(past);
        assertTrue(clarify instanceof EmailCoachPost);
        // The coach's comment appears in the answer field and the original question is put back in
        // the editable field.
        assertTrue(waitFor(() -> text(clarify, R.id.tvAnswer).equals("How many calories are you eating on weekends?")));
        assertEquals("My weight has not moved for two weeks.", text(clarify, R.id.etQuestion));
        send(clarify, "Plateau", "My weight has not moved for two weeks. I eat about 2200 calories on weekends.");
        assertTrue(waitFor(() -> shadowOf(clarify).peekNextStartedActivity() != null));
        past = launch(new Intent(app, PastEmails.class));
        com.meldavel.androidtracker.models.EmailCoachItem resent = (com.meldavel.androidtracker.models.EmailCoachItem)
                rows(past, a -> a.getCount() == 3 && ((com.meldavel.androidtracker.models.EmailCoachItem) a.getItem(1)).clarificationFlag == 0).getItem(1);
        assertEquals(0, resent.repliedFlag);
        // with a question open, home's coach button leads to the past e-mails
        Activity again = launch(new Intent(app, MainActivity.class).putExtra("com.meldavel.androidtracker.menuIndex", 3));
        // menuIndex 3 opens home on the premium section; the button text tells a member with an
        // open question to see their e-mails.
        assertTrue(waitFor(() -> again.findViewById(R.id.tvEmailCoach) != null && text(again, R.id.tvEmailCoach).equals("See Your Emails")));
        again.findViewById(R.id.tvEmailCoach).performClick();
        assertTrue(opened(again) instanceof PastEmails);
    }

    @Test
    public void programsChangeAndResumeAndShowTheirDays() throws Exception {
        premium();
        Activity settings = launch(new Intent(app, ProgramSettings.class));
        android.widget.ListAdapter programs = rows(settings, a -> a instanceof com.meldavel.androidtracker.adapters.CoachProgramListAdapter);
        // Three programs; the first is current and has reached day 3.
        assertEquals(3, programs.getCount());
        assertEquals(1, ((com.meldavel.androidtracker.models.CoachProgramItem) programs.getItem(0)).is_current_program);
        assertEquals(3, ((com.meldavel.androidtracker.models.CoachProgramItem) programs.getItem(0)).progress_day);

        // past days of the current program, newest first; a day opens by itself
        clickRow(settings.findViewById(R.id.lvList), 0, R.id.btnPastDays);
        Activity pastDays = opened(settings);
        assertTrue(pastDays instanceof ProgramPastDays);
        android.widget.ListAdapter days = rows(pastDays, a -> a instanceof com.meldavel.androidtracker.adapters.CoachPastDayListAdapter);
        // With three past days newest first, row 2 is the oldest, so it opens day 1, "Set your
        // why".
        assertEquals(3, days.getCount());
        clickRow(pastDays.findViewById(R.id.lvList), 2, R.id.rlCoachPastDayItem);
        Activity first = opened(pastDays);
        assertTrue(waitFor(() -> text(first, R.id.tvTitle).equals("Set your why")));

        // change to another program: it begins at day 1
        clickRow(settings.findViewById(R.id.lvList), 1, R.id.btnChangeRestart);
        // Idle runs the dialog's fragment transaction before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment change = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("CHANGEPROGRAMDIALOG");
        change.getDialog().findViewById(R.id.btnOkay).performClick();
        // the answer opens the program from the activity the dialog was shown on; the next visit shows the change
        Activity again = launch(new Intent(app, ProgramSettings.class));
        rows(again, a -> a instanceof com.meldavel.androidtracker.adapters.CoachProgramListAdapter
                && ((com.meldavel.androidtracker.models.CoachProgramItem) a.getItem(1)).is_current_program == 1);
        // A newly chosen program starts at day 1.
        Activity day = launch(new Intent(app, ProgramDay.class));
        assertTrue(waitFor(() -> text(day, R.id.tvProgramName).equals("Strength Basics")));
        assertEquals("Day 1", text(day, R.id.tvDay));

        // back to the first without starting over: it goes on at the day it stopped
        clickRow(again.findViewById(R.id.lvList), 0, R.id.btnChangeRestart);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        change = (DialogFragment) ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("CHANGEPROGRAMDIALOG");
        // Returning to a program that already has progress, the dialog shows the reset choice, and
        // change-only is picked.
        assertEquals(View.VISIBLE, change.getDialog().findViewById(R.id.rgChooseReset).getVisibility());
        ((android.widget.RadioButton) change.getDialog().findViewById(R.id.rbChangeOnly)).setChecked(true);
        change.getDialog().findViewById(R.id.btnOkay).performClick();
        rows(launch(new Intent(app, ProgramSettings.class)), a -> a instanceof com.meldavel.androidtracker.adapters.CoachProgramListAdapter
                && ((com.meldavel.androidtracker.models.CoachProgramItem) a.getItem(0)).is_current_program == 1);
        Activity resumed = launch(new Intent(app, ProgramDay.class));
        // Change-only resumes the first program at its stored day, whose title is "Water first".
        assertTrue(waitFor(() -> text(resumed, R.id.tvTitle).equals("Water first")));

        // a day not reached yet is not shown
        launch(new Intent(app, ProgramDay.class).putExtra("com.meldavel.androidtracker.dayid", "105"));
        // A day id past the program's progress brings an error dialog instead of the day.
        assertTrue(waitFor(() -> dialogSays("Error:  That program day is not open yet.")));
    }

    @Test
    public void homeShowsThePremiumCardAndTheStatusPostedWithItsFeed() throws Exception {
        premium();
        // a status from the friend feed's add button
        Activity friends = launch(new Intent(app, FriendFeedActivity.class));
        // The add item of the friend feed's menu opens the status dialog; idle lets its fragment
        // be found by tag.
        shadowOf(friends).clickMenuItem(R.id.action_add);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog status = ((DialogFragment) ((FragmentActivity) friends).getSupportFragmentManager().findFragmentByTag("STATUSUPDATEDIALOG")).getDialog();
        // The posted text is compared exactly below, so it must be told apart from earlier posts.
        String posted = FeedTest.unique("Walked to work");
        ((EditText) status.findViewById(R.id.etStatusUpdate)).setText(posted);
        status.findViewById(R.id.btnPost).performClick();
        // The dialog closes once the post is done; home is launched only after that.
        assertTrue(waitFor(() -> !status.isShowing()));

        // Home: the status, its day and the feed that holds it; the card with the coach's day and e-mail button
        Activity home = launch(new Intent(app, MainActivity.class).putExtra("com.meldavel.androidtracker.menuIndex", 0));
        // menuIndex 0 opens the home section; the view is checked for null first because it may
        // not be inflated yet.
        assertTrue(waitFor(() -> home.findViewById(R.id.tvStatus) != null && text(home, R.id.tvStatus).equals(posted)));
        assertEquals("Today", text(home, R.id.tvStatusDate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlFFSection).getVisibility());
        assertTrue(ChatTest.texts((View) home.findViewById(R.id.llFriendFeed)).contains(posted));
        // The premium card's copy is read straight from the server call and must match both card
        // texts on screen.
        JSONObject card = call("a=111").getJSONObject("objPremiumHome");
        assertTrue(card.getString("coachButtonCopy").startsWith("Day "));
        assertEquals(card.getString("coachButtonCopy"), text(home, R.id.tvSmartStartDesc));
        assertEquals(card.getString("emailButtonCopy"), text(home, R.id.tvEmailCoach));
    }

    /** The report's bars: one value a day, oldest first. */
    @SuppressWarnings("unchecked")
    static java.util.List<Double> bars(Activity report) throws Exception {
        // The report's "actualList" field is read by reflection through NotificationTest.field.
        return (java.util.List<Double>) field(report, "actualList");
    }

    @Test
    public void trendReportAveragesTheDiary() throws Exception {
        premium();
        // spinners report a selection after layout, as on a device (not at once, Robolectric's default)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity report = launch(new Intent(app, TrendReport.class));
        assertTrue(waitFor(() -> report.findViewById(R.id.llBarGraph).getVisibility() == View.VISIBLE));
        assertEquals(7, bars(report).size());
        // The test treats index 1 as the day logged five days back below.
        double before = bars(report).get(1);
        JSONObject goal = call("a=46").getJSONObject("objCalorieGoal");
        int low = goal.getInt("caloriegoallow"), high = goal.getInt("caloriegoalhigh");
        assertEquals(low + "-" + high, text(report, R.id.tvGoalAmt));
        // two medium apples (190) logged five days ago: that day's bar
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -5);
        // The date is sent as M/d/yyyy without leading zeros, unlike the MM/dd/yyyy expected in
        // the status text.
        call("a=3&nut_id=1001&amount=1&qty=2&meal=0&dteDateShowing=" + new SimpleDateFormat("M/d/yyyy").format(day.getTime()));
        Activity after = launch(new Intent(app, TrendReport.class));
        // This wait's result is not asserted; the assertEquals after it checks with a 0.5
        // tolerance, while exceptions thrown before the field is set count as not ready yet.
        waitFor(() -> {
            try {
                return bars(after).size() == 7 && bars(after).get(1) == before + 190;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(before + 190, bars(after).get(1), 0.5);
        // carbohydrates: their own goal and that day's grams
        Spinner value = after.findViewById(R.id.spinReportingValue);
        // Selection 1 switches the report to carbohydrates; it takes effect after layout because
        // of the property set above.
        value.setSelection(1);
        // The carb goal is 45% of the low and 65% of the high calorie goal, at 4 calories a gram,
        // in integer steps: low 1500 gives 1500*45/100 = 675, then 675/4 = 168; high 2000 gives
        // 1300/4 = 325, so the label reads "168-325".
        assertTrue(waitFor(() -> text(after, R.id.tvGoalAmt).equals(low * 45 / 100 / 4 + "-" + high * 65 / 100 / 4)));
        // The two apples logged that day are expected to bring that day's bar to at least 50
        // grams.
        assertTrue(bars(after).get(1) >= 50);
    }
}
