/*
 * Exercises the community feed against the app's server: FeedActivity with its filters, paging and
 * topics, FeedPostActivity for new posts, FeedTagActivity for one hashtag, and the comment and
 * report sheets. Shared helpers do the plumbing. logInAs clears the stored account and logs in.
 * feed and tag launch a screen and wait until its list has an adapter. layout measures the window
 * at 480 by 20000 so the RecyclerView binds its rows. posts and row read the bound rows' data.
 * Posts made here carry a unique suffix, so a lookup by text finds just that post.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.adapters.CommunityFeedRecyclerAdapter;
import com.meldavel.androidtracker.adapters.TopicTagRecyclerAdapter;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The community feed: list, filters, paging, topics, posting, likes, follows, comments, reports, tags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a screen tall enough that the first posts show under the prompt's picture
public class FeedTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /**
     * Prefix for the intent extras' keys: feed(1) sets the extra
     * com.meldavel.androidtracker.filter to 1.
     */
    static final String PKG = "com.meldavel.androidtracker.";

    static String unique(String text) {
        // Appends System.nanoTime in base 36, so repeated calls give texts no earlier post shares.
        // For example, a nanoTime of 1,000,000 turns "Rest day 3" into "Rest day 3 lfls".
        return text + " " + Long.toString(System.nanoTime(), 36);
    }

    /** Logs in on the Start screen (after a log out, which clears the stored account). */
    static void logInAs(String user, String password) throws Exception {
        // Clearing USERINFO drops any account stored by an earlier test, so launcher() shows the
        // log-in form that logIn fills in.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit().clear().commit();
        logIn(launcher(), user, password, a -> a instanceof MainActivity);
    }

    /** Lays out the screen (tall, so a list binds all its rows) and runs what that posts. */
    static void layout(View root) {
        // EXACTLY specs force a 480 by 20000 size whatever the layout asks for. The large height
        // keeps rows attached, so posts() and row() can see them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 20000);
        // Idling the main looper runs the callbacks the layout posted before the caller reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View withText(View root, String text) {
        // Searches depth-first, children in order. The first TextView whose whole text equals text
        // wins, and null comes back when none does. Buttons match too, since they are TextViews.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the nearest parent that takes the click. */
    static void click(View root, String text) {
        View v = withText(root, text);
        // Climbs from the matching view to the first ancestor with a click listener. The text must
        // be shown under root, and some ancestor must take clicks, or this fails.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idles so the click's posted work is done before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity feed(int filter) throws Exception {
        // The filter number goes in as the PKG-prefixed extra that FeedActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class).putExtra(PKG + "filter", filter);
        // Waits until follow returns an activity whose feed list has its adapter, then lays that
        // activity out.
        Activity a = follow(launch(intent), f -> list(f) != null, 20000);
        layout(a.getWindow().getDecorView());
        return a;
    }

    /** The feed tab's list once it holds the first page. */
    static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rvFeed);
        // An adapter of another type, or none, means the first page isn't in yet. This returns
        // null, and the waiting callers keep waiting.
        return rv != null && rv.getAdapter() instanceof CommunityFeedRecyclerAdapter ? rv : null;
    }

    /** The posts' texts in list order. */
    static List<String> posts(Activity a) {
        List<String> texts = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.rvFeed);
        // Reads only attached children, which is why layout() makes the screen tall. Holders that
        // are not posts are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h instanceof CommunityFeedRecyclerAdapter.PostViewHolder) {
                texts.add(((CommunityFeedRecyclerAdapter.PostViewHolder) h).mItem.threadentry);
            }
        }
        return texts;
    }

    static CommunityFeedRecyclerAdapter.PostViewHolder row(Activity a, String text) {
        RecyclerView rv = a.findViewById(R.id.rvFeed);
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h instanceof CommunityFeedRecyclerAdapter.PostViewHolder && ((CommunityFeedRecyclerAdapter.PostViewHolder) h).mItem.threadentry.equals(text)) {
                return (CommunityFeedRecyclerAdapter.PostViewHolder) h;
            }
        }
        // The failure lists the visible posts, to show what was there instead.
        throw new AssertionError("no post " + text + " in " + posts(a));
    }

    static Activity until(Activity a, Predicate<Activity> until) throws Exception {
        return follow(a, until, 20000);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        TextView m = dialog().findViewById(android.R.id.message);
        // Empty when the latest dialog has no standard message view.
        return m != null ? m.getText().toString() : "";
    }

    /** Types the text in the sheet (FeedEdit, FeedReport) and sends it; returns when its reply is in. */
    static void send(Activity a, Dialog sheet, String text, Predicate<Activity> done) throws Exception {
        ((EditText) sheet.findViewById(R.id.etDialog)).setText(text);
        // Sends, waits for the caller's reply condition, then lays the screen out again so rows
        // show the new counts and texts.
        sheet.findViewById(R.id.fabPost).performClick();
        until(a, done);
        layout(a.getWindow().getDecorView());
    }

    /** Posts through FeedPostActivity; returns it once it has finished or shows a message. */
    static Activity post(String text) throws Exception {
        Activity post = launch(new Intent(RuntimeEnvironment.getApplication(), FeedPostActivity.class));
        ((EditText) post.findViewById(R.id.etPost)).setText(text);
        post.findViewById(R.id.btnPost).performClick();
        // Stops on finishing, when the post went through, or on an AlertDialog. Callers tell the
        // two apart with isFinishing().
        return until(post, a -> a.isFinishing() || dialog() instanceof AlertDialog);
    }

    @Test
    public void postWithAGoalComesFirstInNewAndMine() throws Exception {
        logInAs("demo", "tracker55");
        Activity feed = feed(2);
        feed.findViewById(R.id.fab).performClick();
        // The fab starts FeedPostActivity for a result. Robolectric only records that start, so
        // the intent is taken from the shadow and launched by hand.
        ShadowActivity.IntentForResult request = shadowOf(feed).getNextStartedActivityForResult();
        Activity post = launch(request.intent);
        // an empty post is refused with the server's message
        post.findViewById(R.id.btnPost).performClick();
        until(post, a -> dialog() instanceof AlertDialog);
        assertEquals("Please enter something to post.", message());
        dialog().dismiss();
        // a goal from the picker: its hashtag joins the text
        post.findViewById(R.id.btnGoal).performClick();
        // Waits for the goal picker's groups to get an adapter. It then lays out and clicks a
        // group, and then the goal inside it.
        until(post, a -> ((RecyclerView) a.findViewById(R.id.rvGoalGroups)).getAdapter() != null);
        layout(post.getWindow().getDecorView());
        click(post.getWindow().getDecorView(), "Get fit");
        layout(post.getWindow().getDecorView());
        click(post.getWindow().getDecorView(), "Run a 10K");
        String text = unique("Ran to the river and back");
        ((EditText) post.findViewById(R.id.etPost)).getText().insert(0, text + " ");
        assertEquals("\u2605 Run a 10K", ((TextView) post.findViewById(R.id.tvGoal)).getText().toString());
        post.findViewById(R.id.btnPost).performClick();
        until(post, Activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // The post's result is handed back to the feed by hand, as the real system would do. After
        // a new layout, the feed's first row is the new post.
        shadowOf(feed).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        layout(feed.getWindow().getDecorView());
        // The typed text went in at index 0, ahead of the goal's hashtag already in the field, so
        // the post reads text followed by " #running".
        String posted = text + " #running";
        assertEquals(posted, posts(feed).get(0));
        assertEquals("\u2605 Run a 10K", row(feed, posted).tvGoal.getText().toString());
        // The post must also lead the first page of each of these filters, each opened as a fresh
        // feed.
        for (int filter : new int[] {2, 4, 3}) {
            assertEquals(posted, posts(feed(filter)).get(0));
        }
    }

    /** Picks a filter from the menu; returns once its first page is in. */
    static void filter(Activity feed, int item) throws Exception {
        // a page still loading as the list scrolled would land in the next filter's list: let it answer
        until(feed, a -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) a.findViewById(R.id.swlContainer)).isRefreshing());
        // Each filter brings a new adapter. An adapter different from this one marks the new
        // filter's page, while the same one would still be the old list.
        Object before = list(feed).getAdapter();
        shadowOf(feed).clickMenuItem(item);
        until(feed, a -> list(a) != null && list(a).getAdapter() != before);
        layout(feed.getWindow().getDecorView());
    }

    /**
     * Posts the server already holds; these tests never post them. TENK is the one the trending
     * filter puts first.
     */
    static final String TENK = "Finished my first 10K this morning! #running #milestone";
    static final String SODA = "Swapped soda for sparkling water all week. #hydration";

    @Test
    public void filtersAndMorePostsAsTheListScrolls() throws Exception {
        logInAs("TRAILRUNNER", "trail2run");
        String first = unique("Stretching day");
        assertTrue(post(first).isFinishing());
        // Each post must finish before the next. The 20 here and the first make 21 in all.
        for (int i = 0; i < 20; i++) {
            assertTrue(post(unique("Rest day " + i)).isFinishing());
        }
        // new: 20 posts a page; the oldest of the 21 comes with a later page as the list scrolls
        Activity feed = feed(2);
        // More than 21 items means a later page has been appended. The extra layout binds its
        // rows, so the oldest post can be found.
        until(feed, a -> list(a).getAdapter().getItemCount() > 21);
        layout(feed.getWindow().getDecorView());
        assertTrue(posts(feed).contains(first));
        // goal posts leave out posts without a goal; mine holds only the member's; trending puts
        // the shipped post with likes and comments before today's posts without any
        filter(feed, R.id.action_filter_goal);
        assertFalse(posts(feed).contains(first));
        assertTrue(posts(feed).contains(TENK));
        filter(feed, R.id.action_filter_mypost);
        // Under this filter, the poster of every visible row must be TRAILRUNNER.
        for (String p : posts(feed)) {
            assertEquals("TRAILRUNNER", row(feed, p).mItem.username);
        }
        filter(feed, R.id.action_filter_trending);
        assertEquals(TENK, posts(feed).get(0));
    }

    @Test
    public void likeUnlikeAndFollowFromTheLikes() throws Exception {
        logInAs("demo", "tracker55");
        Activity feed = feed(3);
        // The count before the like, so the like must add exactly one.
        int likes = row(feed, TENK).mItem.likes;
        row(feed, TENK).btnLike.performClick();
        // Waits on the row item's flag. The layout afterwards updates the button and count texts.
        until(feed, a -> row(a, TENK).mItem.isPostLiked);
        layout(feed.getWindow().getDecorView());
        assertEquals("Liked", row(feed, TENK).btnLike.getText().toString());
        assertEquals((likes + 1) + " Likes", row(feed, TENK).tvLikes.getText().toString());
        // who liked it; one of them is followed from the list and their posts show under following
        row(feed, TENK).tvLikes.performClick();
        // The likers list opens as an AlertDialog with its own window, so that window's decor view
        // is laid out on its own.
        until(feed, a -> dialog() instanceof AlertDialog && dialog().isShowing());
        Dialog likers = dialog();
        layout(likers.getWindow().getDecorView());
        assertTrue(withText(likers.getWindow().getDecorView(), "demo") != null);
        // click searches the dialog's whole root, reached from the member's name, so it presses
        // the first "Follow" in view order.
        click(withText(likers.getWindow().getDecorView(), "member48213").getRootView(), "Follow");
        until(feed, a -> shows(a).contains("You are now following member48213."));
        layout(likers.getWindow().getDecorView());
        assertTrue(withText(likers.getWindow().getDecorView(), "Following").isShown());
        // A fresh feed(1) holds SODA, the followed member's post.
        assertTrue(posts(feed(1)).contains(SODA));
        click(likers.getWindow().getDecorView(), "Following");
        until(feed, a -> shows(a).contains("You are no longer following member48213."));
        row(feed, TENK).btnLike.performClick();
        until(feed, a -> !row(a, TENK).mItem.isPostLiked);
        layout(feed.getWindow().getDecorView());
        // Back to the starting count, with "Like" singular only when it is 1: 1 gives "1 Like",
        // and 5 gives "5 Likes".
        assertEquals(likes + (likes == 1 ? " Like" : " Likes"), row(feed, TENK).tvLikes.getText().toString());
    }

    /** The address that the profile screen the last click opened loads. */
    static String profile(Activity from) throws Exception {
        // Launches the activity the last click started and reads its web view's loaded address.
        // The caller must have clicked something that starts an activity.
        Activity web = launch(shadowOf(from).getNextStartedActivity());
        return shadowOf((android.webkit.WebView) web.findViewById(R.id.wvSpark)).getLastLoadedUrl();
    }

    @Test
    public void aMembersNameInAPostOrItsLikesOpensTheirProfile() throws Exception {
        logInAs("demo", "tracker55");
        Activity feed = feed(3);
        String poster = row(feed, TENK).mItem.username;
        row(feed, TENK).tvUsername.performClick();
        String url = profile(feed);
        // Only the start of the address is compared; the query after "id=...&" is left unchecked.
        assertTrue(url, url.startsWith("http://www.fitness-tracker.example/mobile-chat/profile.asp?id=" + poster + "&"));
        row(feed, TENK).tvLikes.performClick();
        until(feed, a -> dialog() instanceof AlertDialog && dialog().isShowing());
        Dialog likers = dialog();
        layout(likers.getWindow().getDecorView());
        click(likers.getWindow().getDecorView(), "member48213");
        url = profile(feed);
        assertTrue(url, url.startsWith("http://www.fitness-tracker.example/mobile-chat/profile.asp?id=member48213&"));
    }

    @Test
    public void commentEditTheCommentAndReport() throws Exception {
        logInAs("demo", "tracker55");
        String text = unique("Meal prep Sunday");
        assertTrue(post(text).isFinishing());
        Activity feed = feed(4);
        row(feed, text).btnComment.performClick();
        // Idling lets the comment sheet show before it is taken as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = dialog();
        // An empty comment gets a message, and the same sheet is used for the next send.
        send(feed, sheet, "", a -> message().equals("Please enter a comment."));
        String comment = unique("Looks tasty");
        // replies reaching 1 marks the server's acceptance. The row then reads "1 Comment" and
        // "demo " followed by the comment.
        send(feed, sheet, comment, a -> row(a, text).mItem.replies == 1);
        assertEquals("1 Comment", row(feed, text).tvComments.getText().toString());
        assertEquals("demo " + comment, row(feed, text).tvReplies.getText().toString());
        // the member's own comment opens for editing with its text
        Spanned replies = (Spanned) row(feed, text).tvReplies.getText();
        // The replies text carries clickable spans. Calling the first span's onClick acts as a tap
        // on the member's own comment, which opens it for editing.
        replies.getSpans(0, replies.length(), ClickableSpan.class)[0].onClick(row(feed, text).tvReplies);
        shadowOf(Looper.getMainLooper()).idle();
        sheet = dialog();
        assertEquals(comment, ((EditText) sheet.findViewById(R.id.etDialog)).getText().toString());
        // Waits until the first reply ends with the edit. A fresh feed(4) then confirms the server
        // kept it.
        send(feed, sheet, comment + " and cheap", a -> row(a, text).mItem.replyList.get(0).replyentry.endsWith("and cheap"));
        assertEquals("demo " + comment + " and cheap", row(feed(4), text).tvReplies.getText().toString());
        // a report needs a reason
        row(feed, text).btnReport.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet = dialog();
        // A send without a reason shows the error, and the sheet stays open.
        send(feed, sheet, "", a -> shows(a).contains("Error:  Please tell us why you are reporting this post."));
        assertTrue(sheet.isShowing());
        // With a reason the report goes out, and the sheet closes.
        send(feed, sheet, "Spam link", a -> shows(a).contains("Your report on demo's post has been sent to our moderators."));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void userNameWarningOnceThenTheNameIsKept() throws Exception {
        logInAs("member48213", "green4you");
        Activity feed = feed(2);
        // The warning is the dialog that has a tvTitle view.
        until(feed, a -> dialog() != null && dialog().findViewById(R.id.tvTitle) != null);
        Dialog warning = dialog();
        // The title shows the name in capitals: MEMBER48213 for member48213.
        assertEquals("Hey MEMBER48213, is this what you want us to call you?",
                ((TextView) warning.findViewById(R.id.tvTitle)).getText().toString());
        warning.findViewById(R.id.btnContinue).performClick();
        until(feed, a -> !warning.isShowing());
        SpApplication app = (SpApplication) RuntimeEnvironment.getApplication();
        // Keeping the old userInfoNeeded object lets the wait below spot a new one by identity.
        Object before = app.userInfoNeeded;
        Activity main = launcher();
        assertTrue(main instanceof MainActivity);
        // Home's a=125 answers after the screen opens: wait for its new answer
        until(main, a -> app.userInfoNeeded != before);
        // After Continue, the new answer's username field is 0.
        assertEquals(0, app.userInfoNeeded.username);
    }

    static RecyclerView topics(View root) {
        // Depth-first search for the RecyclerView with a TopicTagRecyclerAdapter; null when there
        // is none.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof TopicTagRecyclerAdapter) {
            return (RecyclerView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView found = topics(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Activity tag(String tag) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedTagActivity.class).putExtra(PKG + "hashtag", tag);
        // Stops on either a filled list or a shown tvEmpty, so a tag without posts also returns.
        Activity a = until(launch(intent), t -> list(t) != null || t.findViewById(R.id.tvEmpty).isShown());
        layout(a.getWindow().getDecorView());
        return a;
    }

    @Test
    public void topicsAndAHashtagsFeed() throws Exception {
        logInAs("demo", "tracker55");
        // A tag no other post uses, so its feed holds exactly this one post.
        String tag = "yoga" + Long.toString(System.nanoTime(), 36);
        String text = "Tried a new class #" + tag;
        assertTrue(post(text).isFinishing());
        Activity feed = feed(0);
        until(feed, a -> topics(a.getWindow().getDecorView()) != null);
        layout(feed.getWindow().getDecorView());
        // Clicking #hydration in the topic list opens FeedTagActivity. follow returns it once its
        // list is filled.
        click(topics(feed.getWindow().getDecorView()), "#hydration");
        Activity tagged = until(feed, a -> a instanceof FeedTagActivity && list(a) != null);
        layout(tagged.getWindow().getDecorView());
        assertEquals("#hydration", ((AppCompatActivity) tagged).getSupportActionBar().getTitle().toString());
        assertTrue(posts(tagged).contains(SODA));
        for (String p : posts(tagged)) {
            // Every tagged post contains the tag, ignoring case.
            assertTrue(p.toLowerCase().contains("#hydration"));
        }
        assertEquals(List.of(text), posts(tag(tag)));
        // "nobody" plus the tag matches no post, and the empty text names the tag.
        Activity none = tag("nobody" + tag);
        assertEquals("No results found. Tap + to be the first to post about #nobody" + tag,
                ((TextView) none.findViewById(R.id.tvEmpty)).getText().toString());
    }

    @Test
    public void thePromptsPictureOpensItsTopicWithTheNewestPostsOfItsTag() throws Exception {
        logInAs("demo", "tracker55");
        Activity feed = feed(0);
        ImageView picture = feed.findViewById(R.id.ivPromptImg);
        // The picture counts as loaded once its drawable becomes a BitmapDrawable.
        until(feed, a -> picture.getDrawable() instanceof BitmapDrawable);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        // The button reads "Post to " followed by the tag, so dropping the prefix leaves the tag.
        String tag = ((TextView) feed.findViewById(R.id.btnPrompt)).getText().toString().replace("Post to ", "");
        String text = unique("Walked to work " + tag);
        assertTrue(post(text).isFinishing());
        picture.performClick();
        Activity page = until(feed, a -> a instanceof WebviewActivity);
        // loaded gives the web view's address and fetch its HTML. The page must hold both the
        // prompt's copy and the new post.
        String html = BlogWebTest.fetch(BlogWebTest.loaded(page.findViewById(R.id.wvSpark)));
        assertTrue(html, html.contains(((TextView) feed.findViewById(R.id.tvPromptCopy)).getText().toString()) && html.contains(text));
    }
}
