/*
 * Robolectric tests that drive the app's coaching-tip alarms, push messages, notification inbox
 * and notification settings screens against the HTTP server that setUp starts through StartApp. A
 * test logs in, launches screens by intent and clicks their views. It then checks posted
 * notifications on the shadow NotificationManager, scheduled alarms on the shadow AlarmManager, or
 * the server's recorded push state, read by reflection. Replies arrive asynchronously, so most
 * checks go through waitFor, which keeps idling the main looper. tearDown settles pending work and
 * restores the default time zone, which some tests change.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.gcm.GcmListenerService;
import com.meldavel.androidtracker.adapters.NotifiListAdapter;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.fragments.CoachingFrag;
import com.meldavel.androidtracker.fragments.LogFrag;
import com.meldavel.androidtracker.services.RegistrationIntentService;
import com.meldavel.androidtracker.services.SPGcmListenerService;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Reminders, push messages, the notification inbox and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Application context, fetched again before each test in setUp.
     */
    Context app;
    /**
     * Captured when JUnit creates the instance for a test, so tearDown can undo a test's time zone
     * change such as inNewYork or the Sydney zone.
     */
    java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Runs before the context is read, so the server whose url() call and the app's requests
        // use is set up for every test.
        StartApp.server();
        app = RuntimeEnvironment.getApplication();
    }

    @org.junit.After
    public void tearDown() throws Exception {
        // Settles pending work first, so anything still queued runs under the zone the test chose,
        // and only then restores the original default.
        StartApp.settle();
        java.util.TimeZone.setDefault(zone);
    }

    /**
     * Meal times go to the server in New York time and are read back with today's offset; the
     * server's first-run times read the same on a device in New York.
     */
    static void inNewYork() {
        // Changes the JVM-wide default, so it lasts until tearDown puts the saved zone back.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
    }

    static Activity loggedIn() throws Exception {
        // Signs in from the launcher as the demo account and returns the first activity that is a
        // MainActivity.
        return logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
    }

    /** Runs the main looper until the condition holds (or 20 s pass). */
    static boolean waitFor(BooleanSupplier done) throws Exception {
        // Polls for at most 20000 ms, sleeping 20 ms between passes, so there are about 1000
        // checks before it gives up.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs everything queued on the main looper before each check, so a network reply
            // posted to the UI thread is handled before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        // Returns false instead of throwing on timeout, so callers wrap it in assertTrue or go on
        // to their own assertion.
        return false;
    }

    Notification posted(int id) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result of the wait is ignored: after 20 s with nothing posted, the lookup below
        // returns null and the caller's first use of the notification fails.
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    ShadowAlarmManager alarms() {
        // Shadow of the system alarm manager; peekNextScheduledAlarm on it is null once every
        // alarm is cancelled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A call to the stand-in as the demo account, as the app makes it. */
    static JSONObject call(String query) throws Exception {
        // The query is appended after the demo credentials, so call("a=93") ends the URL with
        // "&a=93".
        URL url = new URL(StartApp.server.url() + "/iphone/iphone_handler2.asp?app_type=f&rformat=json&u=demo&p=tracker55&" + query);
        // Reads the whole body as UTF-8 and parses it as one JSON object, so a reply that is not
        // JSON throws JSONException.
        return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"));
    }

    /** What the stand-in keeps of the demo account's pushes: its key and its a=95 log. */
    static Object demoPush() throws Exception {
        // Reads the server's private notifications.pushes map by reflection. Each key holds an
        // info JSONObject whose username picks the account.
        Map<?, ?> pushes = (Map<?, ?>) field(field(StartApp.server, "notifications"), "pushes");
        for (Map.Entry<?, ?> e : pushes.entrySet()) {
            // optString returns an empty string for a missing username, so such keys never match
            // "demo".
            if ("demo".equals(((JSONObject) field(e.getKey(), "info")).optString("username"))) {
                return e.getValue();
            }
        }
        // Null when no key belongs to demo.
        return null;
    }

    static List<?> pushLog() throws Exception {
        // If demoPush returns null, field calls getClass on null and throws NullPointerException.
        return (List<?>) field(demoPush(), "log");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the name is not declared there.
        Field f = o.getClass().getDeclaredField(name);
        // Allows reading private fields.
        f.setAccessible(true);
        return f.get(o);
    }

    static String dialogText() {
        // Throws at runtime when no dialog has been shown or it has no message view; dialogSays
        // relies on that.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static boolean dialogSays(String start) {
        try {
            return dialogText().startsWith(start);
        } catch (RuntimeException e) {
            return false; // no dialog, or one without a message yet
        }
    }

    @Test
    public void coachingTipAlarmPostsTheDaysTipThatOpensCoachingAndIsSetAgainAfterBoot() throws Exception {
        loggedIn();
        Activity coaching = launch(new Intent(app, ManageCoachingNotificationActivity.class));
        // One click flips the active switch; the alarm asserted just below shows it ends up on.
        coaching.findViewById(R.id.swActive).performClick();
        coaching.findViewById(R.id.fabSave).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Fires the alarm at once by broadcasting the intent its PendingIntent holds, instead of
        // moving the clock to the trigger time.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // Coaching tips are posted under notification id 1.
        Notification n = posted(1);
        // the first launch was today: the first tip
        assertEquals("Day one: write down everything you eat today, even the bites.", n.extras.getString(Notification.EXTRA_TEXT));
        // Follows the tap through each started activity, for up to 20000 ms, until a MainActivity
        // shows a CoachingFrag in its content frame.
        Activity last = follow(launch(shadowOf(n.contentIntent).getSavedIntent()), a -> a instanceof MainActivity
                && ((MainActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CoachingFrag, 20000);
        assertTrue(shows(last).contains("Today's Tip"));

        // after a restart no alarm is left until the boot receiver sets it again
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(alarms().peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run before the alarm list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void coachingTipFollowsTheDaysSinceFirstLaunchAndTheChosenDays() throws Exception {
        loggedIn();
        // first launched yesterday: the second tip
        app.getSharedPreferences("USERINFO", 0).edit().putString("USER_FIRSTLAUNCHDATE",
                new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 86400000L))).commit();
        // Sends AlarmAction 1 straight to the alarm receiver, with no alarm scheduled first.
        app.sendBroadcast(new Intent(app, com.meldavel.androidtracker.extensions.AlarmManagerBroadcastReceiver.class).putExtra("AlarmAction", 1));
        assertEquals("Drink a glass of water before each meal.", posted(1).extras.getString(Notification.EXTRA_TEXT));

        // on Wednesdays only, at 7:15: the alarm goes off on the next Wednesday at 7:15
        Activity coaching = launch(new Intent(app, ManageCoachingNotificationActivity.class));
        ((SwitchCompat) coaching.findViewById(R.id.swActive)).setChecked(true);
        // Clicks every day except Wednesday; the label check below shows that this leaves only
        // Wednesday chosen.
        for (int day : new int[] {R.id.btnDaySun, R.id.btnDayMon, R.id.btnDayTue, R.id.btnDayThu, R.id.btnDayFri, R.id.btnDaySat}) {
            coaching.findViewById(day).performClick();
        }
        assertEquals("Wed", ((TextView) coaching.findViewById(R.id.tvDaysSelected)).getText().toString());
        // Opens the time picker; 7:15 is set and confirmed through its positive button.
        coaching.findViewById(R.id.tvTimeSelected).performClick();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 15);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        coaching.findViewById(R.id.fabSave).performClick();
        java.util.Calendar when = java.util.Calendar.getInstance();
        // Trigger time read in the default zone, so the day and hour compare with local wall-clock
        // values.
        when.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(java.util.Calendar.WEDNESDAY, when.get(java.util.Calendar.DAY_OF_WEEK));
        assertEquals(7, when.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(15, when.get(java.util.Calendar.MINUTE));
        assertTrue(when.getTimeInMillis() > System.currentTimeMillis());
        // The next Wednesday at 7:15 is at most 7 × 86400000 ms ahead, which is one week.
        assertTrue(when.getTimeInMillis() <= System.currentTimeMillis() + 7 * 86400000L);

        // no day chosen: no alarm
        coaching = launch(new Intent(app, ManageCoachingNotificationActivity.class));
        // Clicking Wednesday deselects the only chosen day; the null check shows that this save
        // also removed the alarm set before.
        coaching.findViewById(R.id.btnDayWed).performClick();
        coaching.findViewById(R.id.fabSave).performClick();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** The web view of the Coaching screen's tab (0 the tip, 1 the articles). */
    static WebView coachingPage(MainActivity main, int tab) throws Exception {
        // Passes a condition that never holds, so follow only serves to let the screen run for its
        // 300 ms limit before the fragments are read.
        follow(main, a -> false, 300);
        Fragment coaching = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Child fragments in index order: 0 is the tip tab, 1 the articles tab, each holding a web
        // view with id wvSpark.
        return coaching.getChildFragmentManager().getFragments().get(tab).getView().findViewById(R.id.wvSpark);
    }

    @Test
    public void coachingScreenShowsTheDaysTipPageWhoseLinkOpensItsScreen() throws Exception {
        // Same MM/dd/yyyy form the app stores; also used to build the expected no-tip message.
        SimpleDateFormat mdy = new SimpleDateFormat("MM/dd/yyyy");
        // first launched two days ago: the third tip, which links to the log
        app.getSharedPreferences("USERINFO", 0).edit().putString("USER_FIRSTLAUNCHDATE",
                mdy.format(new Date(System.currentTimeMillis() - 2 * 86400000L))).commit();
        MainActivity main = ChatTest.open(R.id.nav_coaching);
        WebView tip = coachingPage(main, 0);
        // The loaded URL is the failure message, so a wrong page shows where the view went.
        assertTrue(loaded(tip), loaded(tip).startsWith(StartApp.server.url() + "/iphone/local_notification.asp?notif_type=1&sidn="));
        String page = fetch(loaded(tip));
        assertTrue(page, page.contains("A 10-minute walk after dinner counts. Log it!"));
        // Takes the first href in the tip page, which for this tip points to the log.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // Calls the web view client as a tapped link would, so the app's own URL handling chooses
        // the screen.
        shadowOf(tip).getWebViewClient().shouldOverrideUrlLoading(tip, link.group(1));
        ChatTest.until(main, a -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogFrag);

        // the articles tab lists the articles; a link opens the article in place
        WebView articles = coachingPage(ChatTest.open(R.id.nav_coaching), 1);
        link = Pattern.compile("href=\"([^\"]+)\">A 20-Minute Walking Workout").matcher(fetch(loaded(articles)));
        assertTrue(link.find());
        // Article links are relative, so the link is resolved against the URL of the page that is
        // loaded before it is handed to the client.
        shadowOf(articles).getWebViewClient().shouldOverrideUrlLoading(articles, new URL(new URL(loaded(articles)), link.group(1)).toString());
        assertTrue(fetch(loaded(articles)).contains("walk briskly for 10"));

        // a first launch after today has no tip yet
        app.getSharedPreferences("USERINFO", 0).edit().putString("USER_FIRSTLAUNCHDATE",
                mdy.format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        // With a first launch set to tomorrow, the tip page names today's date in MM/dd/yyyy.
        assertTrue(fetch(loaded(coachingPage(ChatTest.open(R.id.nav_coaching), 0))).contains("There is no tip for " + mdy.format(new Date())));
    }

    @Test
    public void pushMessageOpensItsScreenThroughSplashAndOpenAndTheLatestDismissalAreLogged() throws Exception {
        loggedIn();
        // Makes the a=93 request as demo before the log size is read as the baseline.
        call("a=93");
        // Baseline: exactly two rows are expected after it, the open and the dismissal.
        int before = pushLog().size();
        // Extras shaped like a GCM chat message; the payload's sendid, 88, becomes the
        // notification id.
        Intent message = new Intent(app, SPGcmListenerService.class).putExtra("from", "/topics/chat")
                .putExtra("title", "New reply").putExtra("message", "kim replied to \"Soup ideas\"")
                .putExtra("json_payload", "{\"promptid\":303,\"detailid\":4711,\"sendid\":88}");
        // Creates the service and delivers the message through startCommand.
        Robolectric.buildService(SPGcmListenerService.class, message).create().startCommand(0, 1);
        Notification n = posted(88);
        assertEquals("kim replied to \"Soup ideas\"", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("View Chat", n.actions[0].title.toString());
        assertEquals("View all notices", n.actions[1].title.toString());

        // Tapping goes through the app's start screens to ChatDetail, whose thread id is the
        // payload's detailid, 4711.
        Activity last = follow(launch(shadowOf(n.contentIntent).getSavedIntent()), a -> a instanceof ChatDetail, 20000);
        assertTrue(last instanceof ChatDetail);
        assertEquals(4711, last.getIntent().getLongExtra("com.meldavel.androidtracker.threadid", 0));
        // a later push of the same kind stands beside it under a summary, whose dismissal logs the newest push
        message.putExtra("json_payload", "{\"promptid\":303,\"detailid\":4712,\"sendid\":89}");
        // Same promptid with a new sendid, 89, and detailid 4712.
        Robolectric.buildService(SPGcmListenerService.class, message).create().startCommand(0, 1);
        // The grouped summary is posted under id 300 and counts both pushes.
        assertEquals("2 comments on chat", posted(300).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // The first notification keeps its own detailid, 4711, after the second arrives.
        assertEquals(4711, shadowOf(posted(88).contentIntent).getSavedIntent().getLongExtra("com.meldavel.androidtracker.Splash.detailid", 0));
        // Dismissing the summary fires its delete intent.
        app.sendBroadcast(shadowOf(posted(300).deleteIntent).getSavedIntent());
        // Exceptions from the reflective read count as not yet, so the wait goes on until two rows
        // are added.
        assertTrue(waitFor(() -> {
            try {
                return pushLog().size() == before + 2;
            } catch (Exception e) {
                return false;
            }
        }));
        // The open is logged first, then the dismissal; logtype is "1" for open and "2" for
        // dismissal, all values as strings.
        JSONObject opened = (JSONObject) pushLog().get(before), dismissed = (JSONObject) pushLog().get(before + 1);
        assertEquals("1", opened.getString("logtype"));
        assertEquals("2", dismissed.getString("logtype"));
        for (JSONObject row : new JSONObject[] {opened, dismissed}) {
            // The dismissal row carries the newest push, sendid 89 and detailid 4712.
            assertEquals(row == opened ? "88" : "89", row.getString("sendid"));
            assertEquals("303", row.getString("promptid"));
            assertEquals(row == opened ? "4711" : "4712", row.getString("detailid"));
        }
    }

    @Test
    public void registrationSendsThePushKeyAndTellsTheWaitingScreens() throws Exception {
        loggedIn();
        // A one-element array, because the anonymous receiver cannot assign a captured local.
        boolean[] told = {false};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new android.content.IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        // handleIntent runs the service's work on the test thread; the broadcast may still be
        // queued, hence the wait.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().handleIntent();
        assertTrue(waitFor(() -> told[0]));
        // Defaults to an empty string, so an empty key means nothing was saved.
        String key = app.getSharedPreferences("PUSHINFO", 0).getString("USERKEY", "");
        assertFalse(key.isEmpty());
        // The server reports a key for demo and stores the same key the app saved.
        assertTrue(call("a=93").getBoolean("bUserKeyFlag"));
        assertEquals(key, field(demoPush(), "userKey"));
    }

    @Test
    public void inboxListsTheMessagesSentToTheAccountAndOpensEach() throws Exception {
        loggedIn();
        Activity inbox = launch(new Intent(app, NotificationListActivity.class));
        ListView list = inbox.findViewById(R.id.lvList);
        // The adapter is set only after the server's reply, so the wait is for a
        // NotifiListAdapter.
        assertTrue(waitFor(() -> list.getAdapter() instanceof NotifiListAdapter));
        // the shipped two first; what members did since comes after them
        assertTrue(list.getAdapter().getCount() >= 2);
        com.meldavel.androidtracker.models.NotifiItem friend = (com.meldavel.androidtracker.models.NotifiItem) list.getAdapter().getItem(1);
        assertEquals("TRAILRUNNER added you as a friend", friend.message);
        // Clicks position 1, the friend message, passing no view.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // The profile URL is passed as a relative path for WebviewActivity to open.
        assertEquals("/mobile-chat/profile.asp?id=TRAILRUNNER", next.getStringExtra("com.meldavel.androidtracker.viewurl"));
    }

    @Test
    public void aReplyToAMembersThreadIsInTheirInboxAndOpensTheThread() throws Exception {
        // nanoTime makes the text unique, so rowOf finds this run's thread rather than an older
        // one.
        String text = "Hill repeats? " + System.nanoTime();
        FeedTest.logInAs("TRAILRUNNER", "trail2run");
        MainActivity main = ChatTest.open(R.id.nav_chat);
        ChatTest.post(main, text);

        FeedTest.logInAs("demo", "tracker55");
        MainActivity mine = ChatTest.open(R.id.nav_chat);
        ListView all = ChatTest.tab(mine, 0);
        ChatTest.until(mine, a -> ChatTest.texts(all).contains(text));
        int footer = ChatTest.rowOf(all, text);
        // The reply button sits in a later row than the post's text, so rows are scanned forward
        // until one has btnReply2.
        while (ChatTest.row(all, footer).findViewById(R.id.btnReply2) == null) {
            footer++;
        }
        ChatTest.row(all, footer).findViewById(R.id.btnReply2).performClick();
        // Types the reply into the REPLYCHATDIALOG dialog and taps its post button.
        ChatTest.submit(mine, "REPLYCHATDIALOG", "Count me in, " + text, R.id.btnPostReply);
        ChatTest.until(mine, a -> ChatTest.texts(all).contains("Count me in, " + text));

        // the thread's owner finds the reply in the inbox; tapping it opens the thread with the reply
        FeedTest.logInAs("TRAILRUNNER", "trail2run");
        Activity inbox = launch(new Intent(app, NotificationListActivity.class));
        ListView list = inbox.findViewById(R.id.lvList);
        // Waits for both the adapter and the reply message, as the list loads after a server
        // reply.
        assertTrue(waitFor(() -> list.getAdapter() instanceof NotifiListAdapter && ChatTest.texts(list).contains("demo replied to your thread \"" + text + "\"")));
        list.performItemClick(null, ChatTest.rowOf(list, text), 0);
        Activity thread = launch(shadowOf(inbox).getNextStartedActivity());
        ChatTest.until(thread, a -> a instanceof ChatDetail && ChatTest.texts((ListView) a.findViewById(R.id.lvChatList)).contains("Count me in, " + text));
        // The thread's first entry shows the original text followed by a newline.
        assertTrue(ChatTest.texts((ListView) thread.findViewById(R.id.lvChatList)).contains(text + "\n"));
    }

    @Test
    public void inboxWithAnExpiredSessionShowsTheServersError() throws Exception {
        loggedIn();
        SpApplication state = (SpApplication) app;
        // A changed password and an expired session id make the server reject the inbox request.
        state.setPassword("changed");
        state.setSIDN("sidn=expired");
        launch(new Intent(app, NotificationListActivity.class));
        // The server's error text is shown as the dialog's message; dialogSays returns false until
        // one exists.
        assertTrue(waitFor(() -> dialogSays("Error: Your session has expired")));
    }

    static com.meldavel.androidtracker.models.ReminderItem row(ListView list, int id) {
        // Linear search by item id rather than position; returns null when no row has that id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.meldavel.androidtracker.models.ReminderItem item = (com.meldavel.androidtracker.models.ReminderItem) list.getAdapter().getItem(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void firstRunOptionsAreWhatManageNotificationsReadsBack() throws Exception {
        inNewYork();
        loggedIn();
        Activity options = launch(new Intent(app, NotificationOptionsActivity.class));
        // One click flips the community switch from its first-run value; the list below expects
        // that reminder, id 3, to be Off.
        options.findViewById(R.id.swCommunityNotifications).performClick();
        options.findViewById(R.id.fab).performClick();
        // Saving the options leads to the main screen within 20000 ms.
        assertTrue(follow(options, a -> a instanceof MainActivity, 20000) instanceof MainActivity);

        Activity manage = launch(new Intent(app, ManageNotificationsActivity.class));
        ListView list = manage.findViewById(R.id.lvReminders);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals("On", row(list, 1).status);
        assertEquals("Everyday at 1:30 PM", row(list, 1).desc);
        assertEquals("On", row(list, 2).status);
        assertEquals("Breakfast 10:05 AM, Lunch 1:30 PM, Dinner 7:45 PM", row(list, 2).desc);
        assertEquals("Off", row(list, 3).status);
        // not premium: no premium row
        assertNull(row(list, 5));
        // Position 1 opens the meal reminder settings.
        list.performItemClick(null, 1, 0);
        assertEquals(ManageMealNotificationActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mealCommunityAndPremiumChoicesSavedAreReadBackNextTime() throws Exception {
        // a zone whose offset to New York now differs from 1970's
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Australia/Sydney"));
        // Sydney is set before logging in, so meal times are saved and read back under that zone.
        loggedIn();
        Activity meal = launch(new Intent(app, ManageMealNotificationActivity.class));
        ((SwitchCompat) meal.findViewById(R.id.swBreakfastActive)).setChecked(true);
        ((SwitchCompat) meal.findViewById(R.id.swLunchActive)).setChecked(false);
        ((SwitchCompat) meal.findViewById(R.id.swDinnerActive)).setChecked(true);
        // Opens the dinner time picker; 18:20 comes back as "6:20 PM".
        meal.findViewById(R.id.tvDinnerTimeSelected).performClick();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 20);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        meal.findViewById(R.id.fabSave).performClick();
        // Keeps the first screen, so the wait checks that it finished after saving even though
        // meal is reassigned next.
        Activity saved = meal;
        assertTrue(waitFor(saved::isFinishing));
        meal = launch(new Intent(app, ManageMealNotificationActivity.class));
        TextView dinner = meal.findViewById(R.id.tvDinnerTimeSelected);
        // The time shows only after the settings are fetched again, so the wait is for the text.
        assertTrue(waitFor(() -> dinner.getText().toString().equals("6:20 PM")));
        assertTrue(((SwitchCompat) meal.findViewById(R.id.swBreakfastActive)).isChecked());
        assertFalse(((SwitchCompat) meal.findViewById(R.id.swLunchActive)).isChecked());
        ListView list = launch(new Intent(app, ManageNotificationsActivity.class)).findViewById(R.id.lvReminders);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // The overview row lists meals in order and ends with dinner, whose time must survive the
        // zone difference.
        assertTrue(row(list, 2).desc, row(list, 2).desc.endsWith(", Dinner 6:20 PM"));

        // Both screens share the swActive and fabSave ids, so one loop turns each on, saves, and
        // checks the reopened screen.
        for (Class<? extends Activity> screen : new Class[] {ManageCommunityNotificationActivity.class, ManagePremiumNotificationActivity.class}) {
            Activity a = launch(new Intent(app, screen));
            ((SwitchCompat) a.findViewById(R.id.swActive)).setChecked(true);
            a.findViewById(R.id.fabSave).performClick();
            assertTrue(waitFor(a::isFinishing));
            SwitchCompat active = launch(new Intent(app, screen)).findViewById(R.id.swActive);
            // The reopened switch turns on only once the saved value is loaded, so the wait is for
            // that state.
            assertTrue(waitFor(active::isChecked));
        }
    }

    @Test
    public void aCommunitySwitchTurnedOnButNotSavedShowsTheSavedOffAgainOnResume() throws Exception {
        loggedIn();
        Activity off = launch(new Intent(app, ManageCommunityNotificationActivity.class));
        // Lets the screen finish loading before the switch is set, so the loaded value does not
        // overwrite the off state.
        StartApp.settle();
        ((SwitchCompat) off.findViewById(R.id.swActive)).setChecked(false);
        // Saves off, which becomes the value the next screen loads.
        off.findViewById(R.id.fabSave).performClick();
        assertTrue(waitFor(off::isFinishing));
        ActivityController<ManageCommunityNotificationActivity> screen =
                Robolectric.buildActivity(ManageCommunityNotificationActivity.class).setup();
        StartApp.settle();
        SwitchCompat active = screen.get().findViewById(R.id.swActive);
        // Changed but not saved.
        active.setChecked(true);
        // Resuming reloads the saved value, which is expected to turn the switch back off.
        screen.pause().resume();
        assertTrue(waitFor(() -> !active.isChecked()));
    }
}
