/*
 * Robolectric tests for the app's message boards, driven through the screens against the test
 * server: posting threads, replying, editing, reporting, trending tags and topics. The screens are
 * mostly ListViews whose rows are rebuilt from the adapter and read as text, so checks are
 * substring tests on that text. until polls through StartApp.follow until a condition holds on
 * whichever activity is current. open, message and until are also used by BlogWebTest. Threads and
 * tags carry nanoTime suffixes, because posts from other tests remain on the server.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.meldavel.androidtracker.fragments.ChatFrag;
import com.meldavel.androidtracker.fragments.HomeFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Message boards: threads, replies, edits, reports, trending tags and topics, on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Runs before every test; the app's requests below go to this server.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    /**
     * Runs after every test to leave StartApp settled for the next one.
     */
    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** Starts the app, logs in unless the stored account does, and picks the menu item. */
    static MainActivity open(int menuItem) throws Exception {
        // launcher gives Start when no stored account logs in on its own. Only then are the demo
        // credentials entered, waiting for MainActivity.
        Activity start = launcher();
        MainActivity main = (MainActivity) (start instanceof Start ? logIn(start, "demo", "tracker55", a -> a instanceof MainActivity) : start);
        // A RoboMenuItem built from the id alone is enough for the activity's navigation handler.
        main.onNavigationItemSelected(new RoboMenuItem(menuItem));
        return main;
    }

    /** The list of the chat tab shown (selected as a user taps it). */
    static ListView tab(MainActivity main, int index) throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tabs appear once the board has loaded, so a missing tab is waited for before
        // select() is called.
        until(main, a -> tabs.getTabCount() > index);
        tabs.getTabAt(index).select();
        follow(main, a -> false, 200);
        // The content frame must hold a ChatFrag, or the cast fails.
        ListView list = page((ChatFrag) main.getSupportFragmentManager().findFragmentById(R.id.content_frame), index);
        assertNotNull("no tab " + index, list);
        return list;
    }

    static ListView page(ChatFrag chat, int index) {
        for (Fragment f : chat.getChildFragmentManager().getFragments()) {
            // A child fragment whose view is not created yet is skipped, so this gives null until
            // the tab has drawn. Every child needs arguments here, or getArguments() is null and
            // this throws.
            if (f.getArguments().getInt("section_number") == index && f.getView() != null) {
                return f.getView().findViewById(R.id.lvChatList);
            }
        }
        return null;
    }

    /** Each row of the list as the adapter makes it. */
    static View row(ListView list, int i) {
        // Passing a null convertView builds a fresh, detached row on each call. A row is read
        // again after any change instead of being kept.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Depth-first: each visible TextView adds its text and a newline, and a hidden view adds
     * nothing for itself or its children. A trending row showing "#tag" above "2 Posts" gives
     * "#tag\n2 Posts\n", and button labels such as "Reply" count too.
     */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * With no adapter set the result is "", so polls simply keep waiting.
     */
    static String texts(ListView list) {
        StringBuilder out = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.append(texts(row(list, i)));
        }
        return out.toString();
    }

    /** The first row of the list holding the text. */
    static int rowOf(ListView list, String text) {
        // Scans rows in adapter order and returns the first index whose text contains the string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        // On a miss the error lists the whole list's text.
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * follow gets a 20000 limit and returns the activity current when it stopped. That may be a
     * newly started screen, so the predicate is checked again on it and it is returned for callers
     * to cast.
     */
    static Activity until(Activity a, java.util.function.Predicate<Activity> p) throws Exception {
        Activity last = follow(a, p, 20000);
        assertTrue("timed out", p.test(last));
        return last;
    }

    /** Types into the dialog the app shows under tag and presses its button. */
    static void submit(Activity a, String tag, String text, int button) throws Exception {
        // Pauses up to 200 so the dialog fragment is attached before it is found by tag.
        follow(a, x -> false, 200);
        DialogFragment d = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        ((TextView) d.getDialog().findViewById(R.id.etChatEntry)).setText(text);
        // The dialogs share the etChatEntry field but differ in their button id, so the caller
        // names the button.
        d.getDialog().findViewById(button).performClick();
    }

    /** Posts a thread from the boards' add button; the All tab, once it lists the thread. */
    static ListView post(MainActivity main, String text) throws Exception {
        // Tab 0 is All; it is opened before posting so the new thread can be waited for there.
        ListView all = tab(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_add);
        submit(main, "POSTCAHTDIALOG", text, R.id.btnPostChat);
        until(main, a -> texts(all).contains(text));
        return all;
    }

    /** The message of the dialog shown last ("" for one without). */
    static String message() {
        // Reads android.R.id.message from the latest dialog. No dialog, or a dialog without that
        // view, gives "".
        TextView text = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void postReplyEditAndReportAThreadThatIsListedNextTime() throws Exception {
        // The unique tag keeps later contains checks from matching threads left by other tests.
        String tag = "ko" + System.nanoTime();
        MainActivity main = open(R.id.nav_chat);
        ListView all = post(main, "Who walks at lunch? #" + tag);

        // the footer row under the thread: reply
        int footer = rowOf(all, "Reply");
        row(all, footer).findViewById(R.id.btnReply2).performClick();
        submit(main, "REPLYCHATDIALOG", "Me, at noon", R.id.btnPostReply);
        until(main, a -> texts(all).contains("Me, at noon"));

        // the thread opens in ChatDetail, where its owner edits it
        row(all, rowOf(all, "Who walks at lunch?")).findViewById(R.id.rlMainSection).performClick();
        ChatDetail detail = (ChatDetail) until(main, a -> a instanceof ChatDetail
                && texts((ListView) a.findViewById(R.id.lvChatList)).contains("Me, at noon"));
        ListView thread = detail.findViewById(R.id.lvChatList);
        // Row 0 of the detail list is the thread itself, which carries the owner's edit button.
        row(thread, 0).findViewById(R.id.btnEdit).performClick();
        submit(detail, "EDITCHATDIALOG", "Who walks at lunch on Fridays? #" + tag, R.id.btnPost);
        until(detail, a -> texts(thread).contains("on Fridays?"));
        row(thread, rowOf(thread, "Report")).findViewById(R.id.btnReport).performClick();
        // Reports go through the REPLYCHATDIALOG dialog, sent with its report button.
        submit(detail, "REPLYCHATDIALOG", "Testing the report", R.id.btnPostReport);
        until(detail, a -> message().contains("for the moderators to review"));

        // next time: the edited thread and its reply on All and on My Chats
        main = open(R.id.nav_chat);
        ListView again = tab(main, 0);
        until(main, a -> texts(again).contains("Who walks at lunch on Fridays? #" + tag));
        assertTrue(texts(again).contains("Me, at noon"));
        // Tab 3 is My Chats.
        ListView mine = tab(main, 3);
        until(main, a -> texts(mine).contains("on Fridays? #" + tag));

        // a page's my-chats link opens ChatActivity with the member's number (SPWebViewClient)
        Activity theirs = launch(new Intent(main, ChatActivity.class).putExtra("com.meldavel.androidtracker.tabIndex", 3)
                .putExtra("com.meldavel.androidtracker.threaduser", "100001"));
        ChatFrag chat = (ChatFrag) ((FragmentActivity) theirs).getSupportFragmentManager().findFragmentByTag("CHATFRAG");
        // The tab's page may not exist at first, so both the lookup and the text are polled.
        until(theirs, a -> page(chat, 3) != null && texts(page(chat, 3)).contains("on Fridays? #" + tag));
        assertEquals("Mobile Chats", ((AppCompatActivity) theirs).getSupportActionBar().getTitle());
    }

    @Test
    public void theReportBoxCountsTheCharactersPastItsLimit() throws Exception {
        MainActivity main = open(R.id.nav_chat);
        ListView all = post(main, "Stairs or the lift? #kr" + System.nanoTime());
        row(all, rowOf(all, "Report")).findViewById(R.id.btnReport).performClick();
        follow(main, a -> false, 200);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("REPLYCHATDIALOG");
        ((TextView) d.getDialog().findViewById(R.id.etChatEntry)).setText("x".repeat(260));
        assertEquals("10 characters over limit", ((TextView) d.getDialog().findViewById(R.id.tvCharsLeft)).getText().toString());
    }

    @Test
    public void emptyPostIsRefusedAndPostedTagsTrendAndListTheirThreads() throws Exception {
        String tag = "kt" + System.nanoTime();
        MainActivity main = open(R.id.nav_chat);
        ListView all = tab(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_add);
        // A message of spaces only is refused with the alert below, and the dialog stays open for
        // the next submit.
        submit(main, "POSTCAHTDIALOG", "   ", R.id.btnPostChat);
        until(main, a -> message().equals("Please enter a message before posting."));
        submit(main, "POSTCAHTDIALOG", "Oats or eggs? #" + tag, R.id.btnPostChat);
        until(main, a -> texts(all).contains("Oats or eggs?"));
        shadowOf(main).clickMenuItem(R.id.action_add);
        submit(main, "POSTCAHTDIALOG", "Eggs, with spinach #" + tag, R.id.btnPostChat);
        until(main, a -> texts(all).contains("Eggs, with spinach"));

        for (int n = 1; n <= 4; n++) {
            // Starts at the thread's row and steps down to the first row with a Reply button,
            // which is that thread's footer.
            int footer = rowOf(all, "Oats or eggs?");
            while (row(all, footer).findViewById(R.id.btnReply2) == null) {
                footer++;
            }
            row(all, footer).findViewById(R.id.btnReply2).performClick();
            submit(main, "REPLYCHATDIALOG", "Oats, answer " + n, R.id.btnPostReply);
            // Copied into an effectively final local so the lambda can use it.
            int answer = n;
            until(main, a -> texts(all).contains("Oats, answer " + answer));
        }

        // Chat again: the tabs load what is there now; a thread comes with its newest three replies
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_chat));
        follow(main, a -> false, 200);
        ListView fresh = tab(main, 0);
        until(main, a -> texts(fresh).contains("Oats, answer 4"));
        assertFalse(texts(fresh).contains("Oats, answer 1"));
        View oats = row(fresh, rowOf(fresh, "Oats or eggs?"));
        assertEquals("Show 1 More Reply", ((TextView) oats.findViewById(R.id.btnShowReplies2)).getText().toString());
        oats.findViewById(R.id.btnShowReplies2).performClick();
        until(main, a -> texts(fresh).contains("Oats, answer 1"));
        // Expanded, the replies read oldest first.
        assertTrue(texts(fresh).indexOf("Oats, answer 1") < texts(fresh).indexOf("Oats, answer 2"));

        ListView trending = tab(main, 1);
        // Both threads carry the tag, so its trending row reads "2 Posts" right under the tag.
        until(main, a -> texts(trending).contains("#" + tag + "\n2 Posts"));
        row(trending, rowOf(trending, "#" + tag)).findViewById(R.id.rlHashTagItem).performClick();
        // Tapping the tag opens ChatTag, listing every thread that uses it.
        Activity chatTag = until(main, a -> a instanceof ChatTag && texts((ListView) a.findViewById(R.id.lvChatList)).contains("Oats or eggs?"));
        assertTrue(texts((ListView) chatTag.findViewById(R.id.lvChatList)).contains("Eggs, with spinach"));

        ListView topics = tab(main, 2);
        // Tab 2 lists topics, including the server's "#introductions" and "Getting Started".
        until(main, a -> texts(topics).contains("#introductions"));
        assertTrue(texts(topics).contains("Getting Started"));
    }

    @Test
    public void aRowsMemberNameOpensTheProfilePageWithTheirPostAndAnUnknownNameIsNotFound() throws Exception {
        String text = "Stairs instead of the lift " + System.nanoTime();
        MainActivity main = open(R.id.nav_chat);
        ListView all = post(main, text);
        row(all, rowOf(all, text)).findViewById(R.id.tvUsername).performClick();
        Activity web = until(main, a -> a instanceof WebviewActivity);
        String url = BlogWebTest.loaded((WebView) web.findViewById(R.id.wvSpark));
        // The member name opens the profile page for id=demo with the session as sidn.
        assertTrue(url, url.startsWith("http://www.fitness-tracker.example/mobile-chat/profile.asp?id=demo&sidn="));
        String page = BlogWebTest.fetch(url);
        // Being the member's own profile, the page also has the edit link.
        assertTrue(page, page.contains("<h1>demo</h1>") && page.contains(text) && page.contains("<a href=\"profile_edit.asp\">"));
        // Any id the server does not know gives the "could not be found" page.
        assertTrue(BlogWebTest.fetch(url.replace("id=demo", "id=nobody" + System.nanoTime())).contains("This member could not be found."));
    }

    @Test
    public void homeListsTheNewestThreadAndBlogAndTheBlogRowOpensItsPage() throws Exception {
        String text = "Lunch walkers wanted " + System.nanoTime(), title = "Ten days in " + System.nanoTime();
        MainActivity main = open(R.id.nav_chat);
        post(main, text + " #lunchwalk");
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_member_blogs));
        follow(main, a -> false, 300);
        shadowOf(main).clickMenuItem(R.id.action_add);
        BlogWebTest.blog(main, title, "Walked at lunch every day.");
        DialogFragment blog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BLOGPOSTIALOG");
        // The blog dialog closing (or having no dialog) means the post was accepted.
        until(main, a -> blog.getDialog() == null || !blog.getDialog().isShowing());

        // Home: the thread under recent chats with the tags trending, the blog under blogs; its title opens the blog's page
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_home));
        // Home's sections fill after their requests answer, so the fragment type and both texts
        // are polled together.
        until(main, a -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFrag
                && texts((View) main.findViewById(R.id.llMobileChat)).contains(text) && texts((View) main.findViewById(R.id.llMobileBlog)).contains(title));
        assertTrue(texts((View) main.findViewById(R.id.rlTrendingNow)).contains("#"));
        ViewGroup blogs = main.findViewById(R.id.llMobileBlog);
        // The first child of the blog section is the newest blog, the one just posted.
        assertTrue(texts(blogs.getChildAt(0)), texts(blogs.getChildAt(0)).contains(title));
        blogs.getChildAt(0).findViewById(R.id.tvBlogTitle).performClick();
        Activity page = until(main, a -> a instanceof WebviewActivity);
        assertTrue(BlogWebTest.fetch(BlogWebTest.loaded((WebView) page.findViewById(R.id.wvSpark))).contains("<h1>" + title + "</h1>"));
    }
}
