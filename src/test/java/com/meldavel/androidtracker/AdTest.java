/*
 * Tests the native ad placements on several screens after logging in as the shipped account, and
 * what tapping an ad starts. Each test waits with ChatTest.until for the ad's text to arrive, then
 * reads it with ChatTest.texts. Clicks are checked through the started intent and through the
 * counter page behind the click link. The helpers log in, find the first Button in a view tree,
 * read the click count from a page, and find a laid-out list child by its text.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.BlogWebTest.fetch;
import static com.meldavel.androidtracker.ChatTest.texts;
import static com.meldavel.androidtracker.ChatTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Native ads through the project's ad SDK, for the shipped account whose ad pages use it (ads.json). */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Base address of the server, used to build the expected click links and to restore
     * ymsdk.server.
     */
    String server;

    @Before
    public void setUp() throws Exception {
        server = StartApp.server().url();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    static MainActivity sampler() throws Exception {
        // Follows the login until MainActivity is reached.
        return (MainActivity) logIn(launcher(), "sampler", "tracker55", a -> a instanceof MainActivity);
    }

    static Button button(View v) {
        // Depth-first: children are searched before the view itself, so the first Button in
        // pre-order is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return v instanceof Button ? (Button) v : null;
    }

    static int clicks(String page) {
        // "(?s)" lets ".*" span newlines, so a page holding "Click 7" yields 7; a page without the
        // pattern makes parseInt throw.
        return Integer.parseInt(page.replaceAll("(?s).*Click (\\d+).*", "$1"));
    }

    @Test
    public void homeShowsTheSdksAdAndItsClickOpensTheTracker() throws Exception {
        MainActivity main = sampler();
        ViewGroup ad = main.findViewById(R.id.rlSPAd1);
        until(main, a -> texts(ad).contains("Trail Shoes 30% Off"));
        // Title, body and call-to-action each end in a newline in the collected text.
        assertEquals("Trail Shoes 30% Off\nLight, grippy and ready for spring paths.\nShop now\n", texts(ad));
        // the page of the second placement is inactive
        assertEquals(View.GONE, main.findViewById(R.id.rlSPAd2).getVisibility());

        // Tapping the ad's first button starts a VIEW intent to the click link for unit
        // tracker-home-1, ad index 0.
        button(ad).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server + "/sdk/click?unit=tracker-home-1&ad=0", browser.getDataString());
        assertTrue(fetch(browser.getDataString()).contains("<h1>Trail Shoes 30% Off</h1>"));
    }

    @Test
    public void homeHidesTheAdWhenTheAdServerCannotBeReached() throws Exception {
        // Points the SDK at a server that cannot be reached; the finally block puts the real
        // address back for later tests.
        System.setProperty("ymsdk.server", "http://127.0.0.1:1");
        try {
            MainActivity main = sampler();
            until(main, a -> a.findViewById(R.id.rlSPAd1).getVisibility() == View.GONE);
        } finally {
            System.setProperty("ymsdk.server", server);
        }
    }

    @Test
    public void logShowsTheAppAdAndHidesTheUnitTheServerDoesNotKnow() throws Exception {
        MainActivity main = sampler();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_log));
        // The log screen's views appear only after the switch, so wait until rlSPAd1 exists, then
        // keep it.
        ViewGroup unknown = until(main, a -> a.findViewById(R.id.rlSPAd1) != null).findViewById(R.id.rlSPAd1);
        ViewGroup ad = main.findViewById(R.id.rlSPAd2);
        until(main, a -> texts(ad).contains("Meal Planner Pro") && unknown.getVisibility() == View.GONE);

        String tracker = server + "/sdk/click?unit=tracker-log-1&ad=0";
        // Click count before tapping, read from the same link the SDK calls.
        int before = clicks(fetch(tracker));
        button(ad).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // This ad opens a market link rather than the click link.
        assertEquals("market://details?id=com.example.mealplanner", store.getDataString());
        // the SDK calls the tracker in a background task; tasks run in turn, so one queued after it ends later
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                // An empty task that only marks a place in the queue behind the SDK's task; get
                // waits up to 20 seconds for it.
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // The count must have risen by two between the two fetches around the click.
        assertEquals(before + 2, clicks(fetch(tracker)));
    }

    /** The list's child (laid out, so attached) that shows the text, or null. */
    static View child(ViewGroup list, String text) {
        // Only attached children are searched, so an ad row not yet laid out counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1000dp") // a screen tall enough that the feed's first post shows under the prompt's picture
    public void foodSearchDetailChatAndFeedShowTheAdsOfTheirOwnUnits() throws Exception {
        MainActivity main = sampler();
        // The food search tab and the food detail screen each carry an ad of their own unit.
        AddFoodActivity add = FoodTest.addFood();
        AddFoodActivity.PlaceholderFragment search = FoodTest.tab(add, "Search");
        until(add, a -> texts(search.rlSPAd1).contains("Fresh Box Weekly"));
        FoodDetail detail = FoodTest.open(add, "banana", "Banana, raw");
        until(detail, a -> texts(detail.rlSPAd1).equals("Kitchen Scale Deal\nWeigh every portion to the gram.\nShop now\n"));

        // the message boards: under the first thread (one posted), and the list's footer once scrolled to
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_chat));
        // Posts a thread with a unique title so the board's list has at least one thread.
        ListView all = ChatTest.post(main, FeedTest.unique("Ads between threads?"));
        // Laying out makes the list create its child views.
        FeedTest.layout(main.getWindow().getDecorView());
        until(main, a -> child(all, "Walk Together Club") != null);
        // Selecting the last item brings the list's footer into view.
        all.setSelection(all.getCount() - 1);
        // Lays out at the new position, then delivers the idle scroll state by hand through the
        // list's own listener, read by reflection, because setSelection does not report a scroll.
        FeedTest.layout(main.getWindow().getDecorView());
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(all, "mOnScrollListener"))
                .onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        FeedTest.layout(main.getWindow().getDecorView());
        until(main, a -> texts((View) all.findViewById(R.id.rlSPAdFooter)).contains("Sleep Tracker Band"));

        // the feed, under its first post (after the list's header)
        Activity feed = FeedTest.feed(2);
        // Child 0 is the list's header, so child 1 is the first post.
        until(feed, a -> texts(FeedTest.list(a).getChildAt(1)).contains("Yoga at Home"));
    }
}
