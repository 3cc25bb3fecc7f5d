/*
 * Robolectric tests for the app's blog and web-page screens, run against the local test server. No
 * page is ever rendered, so each check reads the URL a WebView was last asked to load and then
 * fetches that URL itself to inspect the HTML. Posts made through the app's blog dialog must show
 * up in later fetches of the list pages. The helpers fetch, loaded and blog are also used by
 * ChatTest. Every test starts from StartApp.server() and ends with StartApp.settle().
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.ChatTest.message;
import static com.meldavel.androidtracker.ChatTest.open;
import static com.meldavel.androidtracker.ChatTest.until;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavel.androidtracker.extensions.SpApplication;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Member blogs and the web pages: the URLs the web views load, the blogs the pages list, link routing. */
@RunWith(RobolectricTestRunner.class)
public class BlogWebTest {
    /**
     * Runs before every test; the logins, fetches and page URLs below go to this server.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    /**
     * Runs after every test so the next one starts from StartApp's settled state.
     */
    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** The page behind a URL a web view loaded (fixed hosts reach the stand-in through the proxy setting). */
    static String fetch(String url) {
        // An IOException becomes an AssertionError. A failed fetch then fails the test at once,
        // and the method can be called inside the Predicate lambdas given to until, which cannot
        // throw checked exceptions.
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read and decoded as UTF-8, whatever charset the response declares.
            return new String(in.readAllBytes(), UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric's WebView shadow records the last URL passed to the view. Tests combine this
     * with fetch to see what the page would show.
     */
    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Fills the blog dialog the app shows and presses Post. */
    static void blog(FragmentActivity a, String title, String entry) throws Exception {
        // The predicate never holds, so follow is used here as a pause of up to 200 while the
        // dialog fragment is attached, before it is looked up by tag.
        follow(a, x -> false, 200);
        // The cast and later calls expect the dialog to be showing under this tag; without it d is
        // null and the next line throws.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("BLOGPOSTIALOG");
        ((TextView) d.getDialog().findViewById(R.id.etBlogTitle)).setText(title);
        ((TextView) d.getDialog().findViewById(R.id.etBlogEntry)).setText(entry);
        // Whether the post is accepted is up to the dialog. An empty entry leaves it open with an
        // alert, as the first test shows.
        d.getDialog().findViewById(R.id.btnPost).performClick();
    }

    @Test
    public void postedBlogsAreListedAndEditedOnTheBlogPages() throws Exception {
        // The nanoTime suffix keeps the title unique, so contains checks cannot match a post left
        // by an earlier test or run.
        String title = "Week one " + System.nanoTime();
        MainActivity main = open(R.id.nav_member_blogs);
        follow(main, a -> false, 300);
        String sid = ((SpApplication) main.getApplication()).session_ID;
        Fragment blogs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Children 0 and 1 of the blogs fragment hold the new and featured lists. Each has its own
        // WebView with id wvSpark.
        WebView all = blogs.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.wvSpark);
        WebView featured = blogs.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.wvSpark);
        // The session id from SpApplication is spliced in as a raw query part, followed by
        // showHeader=0. The first argument shows the actual URL when the check fails.
        assertTrue(loaded(all), loaded(all).startsWith("http://www.meldavel.com/mobile-chat/blog-main.asp?list_type=new&" + sid + "&showHeader=0"));
        assertTrue(loaded(featured).startsWith("http://www.meldavel.com/mobile-chat/blog-main.asp?list_type=featured&" + sid));

        shadowOf(main).clickMenuItem(R.id.action_add);
        blog(main, title, "");
        // The empty entry is refused with this alert, and the dialog stays open. That is why the
        // next blog call finds it again by tag without another add click.
        until(main, a -> message().equals("Please give your blog post a title and an entry."));
        blog(main, title, "Walked every day & logged every meal.");
        // The WebView is not reloaded. Its last URL is fetched again on every poll until the
        // server lists the new post.
        until(main, a -> fetch(loaded(all)).contains(title));
        shadowOf(main).clickMenuItem(R.id.action_add);
        blog(main, title + " (2)", "Two pounds down.");
        until(main, a -> fetch(loaded(all)).contains(title + " (2)"));
        String page = fetch(loaded(all));
        // The newer post comes first. title + "</h3>" only matches the first post, because in
        // "Week one N (2)</h3>" the " (2)" sits before the closing tag.
        assertTrue(page.indexOf(title + " (2)") < page.indexOf(title + "</h3>"));
        // The "&" typed into the entry comes back HTML-escaped in the page.
        assertTrue(page.contains("Walked every day &amp; logged every meal."));
        // A new post is not featured. The featured page still lists the server's own "My First 5K"
        // post.
        assertFalse(fetch(loaded(featured)).contains(title));
        assertTrue(fetch(loaded(featured)).contains("My First 5K"));

        // My blogs (web view index 15): the page's edit link opens the dialog through the bridge
        WebviewActivity mine = (WebviewActivity) launch(new Intent(main, WebviewActivity.class)
                .putExtra("com.meldavel.androidtracker.webviewIndex", 15));
        // WebviewActivity with webviewIndex 15 loads the member's own blogs page.
        String myPage = fetch(loaded((WebView) mine.findViewById(R.id.wvSpark)));
        // The pattern finds the post's h3 and then, lazily, the first editblog call after it,
        // capturing that post's id. Without DOTALL, "." stops at line breaks, so the title and its
        // edit link must sit on one line of the page.
        Matcher edit = Pattern.compile(Pattern.quote("<h3>" + title + "</h3>") + ".*?editblog','(\\d+)'").matcher(myPage);
        assertTrue(myPage, edit.find());
        // Calls the activity the way the page's script bridge would, with the action name and the
        // captured id.
        mine.fireActivity("editblog", edit.group(1));
        follow(mine, a -> false, 200);
        DialogFragment d = (DialogFragment) mine.getSupportFragmentManager().findFragmentByTag("BLOGPOSTIALOG");
        // The dialog opens empty and fills its title once the post is loaded, so the wait is on
        // the field's text.
        until(mine, a -> ((TextView) d.getDialog().findViewById(R.id.etBlogTitle)).getText().toString().equals(title));
        blog(mine, title + " edited", "Walked every day.");
        // The edit is checked on the new-list page of the first screen, re-fetched from its last
        // URL.
        until(mine, a -> fetch(loaded(all)).contains(title + " edited"));

        // MemberBlogActivity from a profile: the member's own posts
        AppCompatActivity own = (AppCompatActivity) launch(new Intent(main, MemberBlogActivity.class)
                .putExtra("com.meldavel.androidtracker.fromprofile", 1).putExtra("com.meldavel.androidtracker.viewurl", "/mobile-chat/my-blogs.asp"));
        follow(own, a -> false, 300);
        // MemberBlogActivity puts a fragment tagged CHATFRAG on screen. Its first child fragment
        // holds the web view.
        Fragment ownPage = own.getSupportFragmentManager().findFragmentByTag("CHATFRAG").getChildFragmentManager().getFragments().get(0);
        // With fromprofile set to 1 the action bar reads "My Blog Post".
        assertEquals("My Blog Post", own.getSupportActionBar().getTitle());
        assertTrue(fetch(loaded((WebView) ownPage.getView().findViewById(R.id.wvSpark))).contains(title + " edited"));
    }

    @Test
    public void webPagesLoadTheirPageWithTheSessionAndLinksOpenTheirScreens() throws Exception {
        MainActivity main = open(R.id.nav_coaching);
        follow(main, a -> false, 300);
        String sid = ((SpApplication) main.getApplication()).session_ID;
        Fragment coaching = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        WebView tips = coaching.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.wvSpark);
        WebView articles = coaching.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.wvSpark);
        // The coaching pages load from the test server's own url(). Only the prefix up to dt= is
        // checked, so the dt value itself is not tested.
        assertTrue(loaded(tips), loaded(tips).startsWith(StartApp.server.url() + "/iphone/local_notification.asp?notif_type=1&" + sid + "&showHeader=0&dt="));
        assertTrue(loaded(articles).startsWith(StartApp.server.url() + "/mobile5/tracker_content.asp?" + sid));

        // Each row is {webviewIndex, expected URL prefix}. The index comes back as the modules
        // parameter; for example, index 21 must load the export page's prefix + sid +
        // "&modules=21&showHeader=0&dt=".
        String[][] pages = {{"12", "http://www.fitness-tracker.example/mobile-chat/chat-main.asp?"},
                {"21", "http://www.fitness-tracker.example/myspark/export-my-data.asp?"},
                {"5", "http://www.fitness-tracker.example/mobile5/tracker_modules.asp?"}};
        for (String[] p : pages) {
            Activity web = launch(new Intent(main, WebviewActivity.class).putExtra("com.meldavel.androidtracker.webviewIndex", Integer.parseInt(p[0])));
            String url = loaded((WebView) web.findViewById(R.id.wvSpark));
            assertTrue(url, url.startsWith(p[1] + sid + "&modules=" + p[0] + "&showHeader=0&dt="));
        }
        Activity friends = launch(new Intent(main, FriendFeedActivity.class));
        assertTrue(loaded((WebView) friends.findViewById(R.id.wvSpark)).startsWith("http://www.meldavel.com/mobile-chat/friendfeed-main.asp?" + sid));
        Activity device = launch(new Intent(main, ConnectDeviceActivity.class));
        assertTrue(loaded((WebView) device.findViewById(R.id.wvSpark)).startsWith("http://www.fitness-tracker.example/myspark/connect-your-device.asp?" + sid + "&vliQSInApp=yes"));

        // links on a page
        WebviewActivity web = (WebviewActivity) launch(new Intent(main, WebviewActivity.class).putExtra("com.meldavel.androidtracker.webviewIndex", 0));
        WebView view = web.findViewById(R.id.wvSpark);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The custom-scheme link is taken over (true) and becomes a started activity carrying
        // menuIndex 18.
        assertTrue(client.shouldOverrideUrlLoading(view, "sparkpeopletracker://coaching"));
        // getNextStartedActivity removes the recorded intent. Each check below consumes the one
        // its own link started.
        assertEquals(18, shadowOf(web).getNextStartedActivity().getIntExtra("com.meldavel.androidtracker.menuIndex", -1));
        client.shouldOverrideUrlLoading(view, "http://www.fitness-tracker.example/mobile-chat/my-chats.asp?uid=100001");
        Intent chats = shadowOf(web).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chats.getComponent().getClassName());
        assertEquals("100001", chats.getStringExtra("com.meldavel.androidtracker.threaduser"));
        // Blog detail links open a new activity whose viewurl gets "&b=no" appended.
        client.shouldOverrideUrlLoading(view, "http://www.fitness-tracker.example/mobile-chat/blog-detail.asp?blogid=7");
        assertEquals("http://www.fitness-tracker.example/mobile-chat/blog-detail.asp?blogid=7&b=no",
                shadowOf(web).getNextStartedActivity().getStringExtra("com.meldavel.androidtracker.viewurl"));
        client.shouldOverrideUrlLoading(view, "http://www.fitness-tracker.example/myspark/connect-your-device.asp");
        assertEquals(ConnectDeviceActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // This link starts nothing. The same view loads it, with "&b=no" appended.
        client.shouldOverrideUrlLoading(view, "http://www.fitness-tracker.example/mobile5/leaderboard.asp?x=1");
        assertEquals("http://www.fitness-tracker.example/mobile5/leaderboard.asp?x=1&b=no", loaded(view));
        // The "updatestatus" bridge action shows the dialog tagged STATUSUPDATEDIALOG.
        web.fireActivity("updatestatus", "");
        follow(web, a -> false, 200);
        assertNotNull(web.getSupportFragmentManager().findFragmentByTag("STATUSUPDATEDIALOG"));
    }

    @Test
    public void aMembersNameOnTheFriendFeedPageOpensTheirProfileOnThatHost() throws Exception {
        MainActivity main = open(R.id.nav_member_blogs);
        String sid = ((SpApplication) main.getApplication()).session_ID;
        // Follows member 100002 through the server's handler first, so that member's posts reach
        // the friend feed.
        fetch(StartApp.server.url() + "/mobile-chat/chat_handler.asp?a=follow&followuser=100002&" + sid);
        Activity friends = launch(new Intent(main, FriendFeedActivity.class));
        WebView view = friends.findViewById(R.id.wvSpark);
        // The feed links to the profile with a relative href.
        Matcher name = Pattern.compile("href=\"(profile\\.asp\\?id=TRAILRUNNER)\"").matcher(fetch(loaded(view)));
        assertTrue(name.find());
        // Resolves the href against the feed page's URL the way a browser would, so the link keeps
        // the feed's host.
        String link = java.net.URI.create(loaded(view)).resolve(name.group(1)).toString();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        // Robolectric only records the intent, so the test launches it itself.
        Activity profile = launch(shadowOf(friends).getNextStartedActivity());
        String url = loaded((WebView) profile.findViewById(R.id.wvSpark));
        // The profile opens on the same host as the feed, with "&b=no" and the session appended.
        assertTrue(url, url.startsWith("http://www.meldavel.com/mobile-chat/profile.asp?id=TRAILRUNNER&b=no&" + sid));
        String page = fetch(url);
        assertTrue(page, page.contains("<h1>TRAILRUNNER</h1>") && page.contains("<div class=\"post\"><p><a href=\"profile.asp?id=TRAILRUNNER\">"));
    }
}
