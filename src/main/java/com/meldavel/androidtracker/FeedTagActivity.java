/*
 * Shows a paged community feed filtered by one hashtag, which comes from launch extras, a
 * deep-link fragment or the search box. getThreadedHTTPData requests a page for the current
 * selHashTag and strViewPage, and processResponse appends the parsed posts to adapterList and
 * either builds the CommunityFeedRecyclerAdapter or notifies the existing one. Load-more moves
 * strViewPage to the server's nextPage, while refresh, deep link and search reset page, list and
 * adapter before fetching, so the next response builds a fresh adapter. New posts go through
 * FeedPostActivity under request code 55 and are inserted at the top on return.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.adapters.CommunityFeedRecyclerAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.WrapContentLinearLayoutManager;
import com.meldavel.androidtracker.listeners.OnAddFeedPostListener;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.models.FeedPrompt;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedTagActivity extends SpActivity {

    private static final String TAG = FeedTagActivity.class.getSimpleName();
    /**
     * Sent as the num parameter; a response with fewer threads than this marks the end of the
     * list.
     */
    private static final int NUM_PER_PAGE = 20;

    FloatingActionButton fab;
    private RecyclerView rvFeed;
    /**
     * Null means the next successful response must build a new adapter; every reset path sets it
     * to null.
     */
    private RecyclerView.Adapter mAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swlContainer;

    private TextView tvEmpty;
    private ProgressDialog progressDialog1 = null;
    /**
     * Shared by reference with the adapter, so resets assign a new list instead of clearing this
     * one in place.
     */
    private ArrayList<MobileChatItem> adapterList = new ArrayList<>();
    private int intForumId = 0;
    /**
     * Page requested next; empty for the first page and set to strNextPage by load-more.
     */
    private String strViewPage = "";
    private String strCurrPage = "";
    /**
     * Server's nextPage value; "0" means no further page, which stops load-more.
     */
    private String strNextPage = "";
    /**
     * Set once a page returns fewer than NUM_PER_PAGE threads and cleared only by a reset, so no
     * further pages are requested for the current tag.
     */
    private boolean bListEnd = false;

    long numDefaultThread = 0;
    String selHashTag = "";
    /**
     * A value of 1 from the extras opens the post screen once, after the first adapter is built,
     * then drops back to 0.
     */
    int intShowDialog = 0;

    //Search
    ActionBar actionBar;
    SearchView svSearch;

    /**
     * True from the start of a request until its onPostExecute, so onActivityResult does not build
     * an adapter while a response is pending.
     */
    private boolean bUpdateThreadRunning = false;
    SpAdManager spam;

    /**
     * Opens FeedPostActivity prefilled with "#" plus the current tag; request code 55 is the one
     * onActivityResult matches.
     */
    private OnAddFeedPostListener rvFeed_OnAddPsotListener = new OnAddFeedPostListener() {
        @Override
        public void onAddPost() {
            Intent nextActivity = new Intent(getActivity(), FeedPostActivity.class);
            Bundle anotherBundle = new Bundle();
            anotherBundle.putString("com.meldavel.androidtracker.defaultpost", "#" + selHashTag);
            nextActivity.putExtras(anotherBundle);
            startActivityForResult(nextActivity, 55);
        }
    };

    private OnLoadMoreListener rvFeed_OnLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            //only load more when the server reported a next page and the end of the list hasn't been reached
            if (!strNextPage.equalsIgnoreCase("0") && !bListEnd) {
                // The spinner shown here is cleared in onPostExecute whether or not the request
                // succeeds.
                swlContainer.setRefreshing(true);
                // onPostExecute appends this page to the existing adapter because mAdapter stays
                // non-null here.
                strViewPage = strNextPage;
                getThreadedHTTPData();

            }
        }

    };

    @Override
    public void onCreate(Bundle saved) {
        // Assigned before super.onCreate runs.
        activityName = "Community Feed Tag Results";
        super.onCreate(saved);
        setContentView(R.layout.activity_feed_tag);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Community Feed");

        strViewPage = "";
        // Sent as forumId in every request built by getThreadedHTTPData.
        intForumId = 175;
        bListEnd = false;

        numDefaultThread = 0;
        selHashTag = "";
        intShowDialog = 0;

        Bundle mBunExtras = getActivity().getIntent().getExtras();
        if (mBunExtras != null) {
            // Each value keeps its default when the key is missing from the extras.
            numDefaultThread = mBunExtras.getLong("com.meldavel.androidtracker.selectedthreadid", numDefaultThread);
            selHashTag = mBunExtras.getString("com.meldavel.androidtracker.hashtag", selHashTag);
            // Stripping "#" means "#run" and "run" both give "run"; the "#" is added back for the
            // title, search prefill and post prefill.
            selHashTag = selHashTag.replace("#", "");
            intShowDialog = mBunExtras.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
        }

        if (!selHashTag.isEmpty()) {
            actionBar.setTitle("#" + selHashTag);
        }

        // Event names vary by tag, for example "feed_tag_run" for the tag run.
        if (appContext.mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("label", "community_feed");
            appContext.mFirebaseAnalytics.logEvent("feed_tag_" + selHashTag, bundle);
        }

        //setup ads
        spam = new SpAdManager(getActivity());

        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        // Pull-to-refresh resets paging and replaces list and adapter before fetching, so the
        // first page arrives into an empty list and gets a new adapter.
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                strViewPage = "";
                bListEnd = false;
                mAdapter = null;
                adapterList = new ArrayList<>();
                getThreadedHTTPData();
            }
        });

        // No adapter is set here; it is attached once the first response is parsed.
        rvFeed = (RecyclerView) findViewById(R.id.rvFeed);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        rvFeed.setLayoutManager(mLayoutManager);

        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        // Hidden until a first page comes back with no posts.
        tvEmpty.setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rvFeed_OnAddPsotListener.onAddPost();
            }
        });

    }

    /**
     * Cancels the progress dialog only if one exists and is showing, so it is not left attached to
     * a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.cancel();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Read by onPostExecute, which skips parsing and dialogs when this is false.
        isViewAttached = true;

        //Deep link handling
        Uri mData = getActivity().getIntent().getData();
        // A deep link whose URI fragment is non-empty replaces the current tag, for example a
        // fragment of "run" sets selHashTag to "run".
        if (mData != null && mData.getFragment() != null && !mData.getFragment().isEmpty()) {
            selHashTag = mData.getFragment();
            // Clearing the data keeps later resumes from applying the same link again and wiping a
            // list already loaded.
            getActivity().getIntent().setData(null);

            strViewPage = "";
            bListEnd = false;
            mAdapter = null;
            adapterList = new ArrayList<>();
        }

        if (!selHashTag.isEmpty()) {
            actionBar.setTitle("#" + selHashTag);
        }

        // Fetches only when nothing is loaded yet, so returning to the screen keeps already loaded
        // pages and scroll state.
        if (adapterList == null || adapterList.isEmpty()) {
            getThreadedHTTPData();
        } else {
            // Reattaches a kept adapter when the RecyclerView currently has none.
            if (mAdapter != null && rvFeed.getAdapter() == null) {
                rvFeed.setAdapter(mAdapter);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_action, menu);
        // Adding a post is offered through the floating button instead of this menu item.
        menu.findItem(R.id.action_add).setVisible(false);

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        // May be null if the menu item has no action view, in which case no search handling is set
        // up.
        svSearch = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        if (svSearch != null) {

            MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Prefills "#" each time the search field is expanded, so the user types
                    // straight into a hashtag.
                    svSearch.setQuery("#", false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }
            });

            svSearch.setQueryHint("Search #hashtag...");

            svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Strips every "#", so "#run" and "run" give the same tag.
                    selHashTag = query.replace("#", "");

                    actionBar.setTitle("#" + selHashTag);

                    // Same reset as pull-to-refresh, so results for the new tag start from the
                    // first page in a new adapter.
                    strViewPage = "";
                    bListEnd = false;
                    mAdapter = null;
                    adapterList = new ArrayList<>();
                    getThreadedHTTPData();
                    // Collapses the search field after the request has started.
                    myActionMenuItem.collapseActionView();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true without other work means typing does not filter; only
                    // submitting a query runs a search.
                    return true;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This is called when an item in the options menu has been selected.
     * This method simply uses a switch statement to determine, which item has
     * been selected, by checking against its unique id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for the search item stops further handling, since the search view itself
        // handles the tap.
        switch (item.getItemId()) {
            case R.id.action_search: {
                return true;
            }
            case R.id.action_add: {
                // Guards against opening the post screen while the activity is closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    rvFeed_OnAddPsotListener.onAddPost();
                }
                return true;
            }
        }

        // Other items, including home-as-up, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        //Made a post
        if (requestCode == 55) {
            // Only RESULT_OK with a non-empty "json_resp" extra changes the feed; a cancel does
            // nothing.
            switch (resultCode) {
                case RESULT_OK:
                    //get response
                    if (returnedIntent != null) {
                        String mJSON = returnedIntent.getStringExtra("json_resp");
                        if (mJSON != null && !mJSON.isEmpty()) {

                            try {
                                // Only a JSON object with a "threadItem" key is used; any other
                                // value is ignored without a message.
                                Object json = new JSONTokener(mJSON).nextValue();

                                if (json instanceof JSONObject) {
                                    JSONObject jsonData = (JSONObject) json;

                                    if (jsonData.has("threadItem")) {
                                        JSONObject dataObj = jsonData.getJSONObject("threadItem");

                                        long numMyUserNumber = 0;
                                        if (jsonData.has("user_number")) {
                                            // The user number comes from the top-level response,
                                            // not from inside threadItem as in processResponse.
                                            numMyUserNumber = Utilities.safeParseLong(jsonData.getString("user_number"));
                                        }

                                        String strGoalImgUrl = "";
                                        if (dataObj.has("goalImgUrl")) {
                                            strGoalImgUrl = dataObj.getString("goalImgUrl");
                                        }

                                        MobileChatItem item = new MobileChatItem(
                                                dataObj.getLong("externalid"),
                                                dataObj.getString("threadentry"),
                                                dataObj.getString("imageUrl"),
                                                dataObj.getString("username"),
                                                dataObj.getString("threadDate"),
                                                dataObj.getInt("totalreplies"),
                                                numMyUserNumber,
                                                dataObj.getLong("feedpostid"),
                                                dataObj.getString("feedPhotoUrl"),
                                                dataObj.getString("goaltext"),
                                                dataObj.getString("feedGoalIcon"),
                                                dataObj.getInt("totallikes"),
                                                dataObj.getBoolean("isUserFriend"),
                                                dataObj.getBoolean("isPostLiked"),
                                                dataObj.getString("feedPostType"),
                                                strGoalImgUrl);

                                        tvEmpty.setVisibility(View.GONE);
                                        // Inserting at index 0 puts the new post first, above all
                                        // loaded pages.
                                        adapterList.add(0, item);
                                        // With an adapter in place only the one inserted row is
                                        // notified.
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemInserted(0);
                                        } else if (!bUpdateThreadRunning) {
                                            mAdapter = new CommunityFeedRecyclerAdapter(getActivity(),
                                                    adapterList,
                                                    rvFeed_OnLoadMoreListener,
                                                    rvFeed_OnAddPsotListener,
                                                    null);
                                            ((CommunityFeedRecyclerAdapter) mAdapter).setAdManager(spam);
                                            ((CommunityFeedRecyclerAdapter) mAdapter).bShowingTag = true;
                                            ((CommunityFeedRecyclerAdapter) mAdapter).bIncludeHeader = false;
                                            rvFeed.setAdapter(mAdapter);
                                        }
                                        // Scrolls to the top so the new post is visible.
                                        rvFeed.smoothScrollToPosition(0);

                                    }

                                }

                            } catch (Exception ex) {
                                // Any missing key or parse failure is logged, and the feed is left
                                // as it was before the item was added.
                                Log.e(TAG, ex.toString());
                            }

                        }

                    }

                    break;
                case RESULT_CANCELED:
                    break;
            }
        }
    }

    /**
     * Requests the feed page for the current hashtag and passes the server
     * response on to processResponse.
     */
    private void getThreadedHTTPData() {
        int forumID = intForumId;
        // The tag is URL-encoded and the parameter left out when no tag is set.
        String strHashTag = (!selHashTag.isEmpty()) ? "&hashtag=" + Uri.encode(selHashTag) : "";
        // strViewPage is sent as it stands, so the first request carries an empty viewpage.
        String strURL = "/mobile-chat/chat_handler.asp?a=getfeedlist&reqNative=1&viewpage=" + strViewPage + "&forumId=" + forumID + "&num=" + NUM_PER_PAGE + "&numcomment=2" + strHashTag + "&" + appContext.session_ID + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        // Set before the task starts so onActivityResult sees a pending request at once.
        bUpdateThreadRunning = true;
        new SPNetworkAsyncTask(getActivity()) {

            @Override
            protected void onPostExecute(String strReturnCode) {
                super.onPostExecute(strReturnCode);

                // Skips all UI work when the screen is detached or gone, but the flag, spinner and
                // dialog cleanup below still run.
                if (isViewAttached && getActivity() != null) {
                    // A failed request comes back as a string containing "Error:", not a JSON
                    // object, which is shown as is instead of being parsed.
                    if (strReturnCode.contains("Error:") && !strReturnCode.trim().startsWith("{")) {
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                        mBuilder.setTitle("Oops");
                        mBuilder.setMessage(strReturnCode);
                        mBuilder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            mBuilder.show();
                        }
                    } else {
                        try {
                            processResponse(strReturnCode);
                        } catch (JSONException j) {
                            Log.e(TAG, "json parse exception : " + j.toString());
                        }
                    }

                }
                // Cleared for success and failure alike, so a failed request never blocks later
                // adapter creation.
                bUpdateThreadRunning = false;
                swlContainer.setRefreshing(false);
                if (isViewAttached && progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }


            }
        }.execute(strURL);
    }

    /**
     * Parses the method response and updates the page accordingly.
     *
     * @param strResp HTTP response string from request
     */
    private void processResponse(String strResp) throws JSONException {
        // An empty response changes nothing and shows no message.
        if (strResp.length() > 0) {

            Object json = new JSONTokener(strResp).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsonData = (JSONObject) json;
                // Only success equal to 1 counts as success; any other value falls through to the
                // error message below.
                if (jsonData.has("success")
                        && jsonData.getInt("success") == 1) {

                    strCurrPage = jsonData.getString("currPage");
                    strNextPage = jsonData.getString("nextPage");

                    // Counts threads on this page to decide whether the list has ended.
                    int counter = 0;

                    JSONArray threadData = jsonData.getJSONArray("threadList");
                    for (int i = 0; i < threadData.length(); i++) {
                        JSONObject colData = threadData.getJSONObject(i);

                        long numMyUserNumber = 0;
                        if (colData.has("user_number")) {
                            numMyUserNumber = Utilities.safeParseLong(colData.getString("user_number"));
                        }

                        // The thread's forum id is passed to each of its replies.
                        int numForumId = colData.getInt("forumid");

                        // goalImgUrl is optional and defaults to an empty string; the other thread
                        // keys are required and throw JSONException if missing.
                        String strGoalImgUrl = "";
                        if (colData.has("goalImgUrl")) {
                            strGoalImgUrl = colData.getString("goalImgUrl");
                        }

                        MobileChatItem item = new MobileChatItem(
                                colData.getLong("externalid"),
                                colData.getString("threadentry"),
                                colData.getString("imageUrl"),
                                colData.getString("username"),
                                colData.getString("threadDate"),
                                colData.getInt("totalreplies"),
                                numMyUserNumber,
                                colData.getLong("feedpostid"),
                                colData.getString("feedPhotoUrl"),
                                colData.getString("goaltext"),
                                colData.getString("feedGoalIcon"),
                                colData.getInt("totallikes"),
                                colData.getBoolean("isUserFriend"),
                                colData.getBoolean("isPostLiked"),
                                colData.getString("feedPostType"),
                                strGoalImgUrl);

                        counter += 1;
                        //get latest replies
                        if (colData.has("replyList")) {
                            // Replies are optional per thread; each one defaults edit_date and
                            // profileImageUrl to empty strings and user_number to 0 when those
                            // keys are absent.
                            JSONArray replyData = colData.getJSONArray("replyList");
                            for (int z = 0; z < replyData.length(); z++) {
                                JSONObject replyObj = replyData.getJSONObject(z);
                                MobileChatReplyItem replyItem = new MobileChatReplyItem(
                                        replyObj.getLong("replyid"),
                                        replyObj.getString("replyentry"),
                                        replyObj.getString("username"),
                                        replyObj.getString("replyDate"),
                                        replyObj.has("edit_date") ? replyObj.getString("edit_date") : "",
                                        replyObj.has("user_number") ? Utilities.safeParseLong(replyObj.getString("user_number")) : 0L,
                                        numForumId,
                                        replyObj.has("profileImageUrl") ? replyObj.getString("profileImageUrl") : ""
                                );
                                item.replyList.add(replyItem);

                            }

                        }

                        //add to the list
                        adapterList.add(item);

                    }

                    FeedPrompt feedPromptItem = null;

                    // The moderator prompt is read on every page but only used when a new adapter
                    // is built below.
                    if (jsonData.has("moderatorPost")) {
                        JSONObject promptObject = jsonData.getJSONObject("moderatorPost");
                        feedPromptItem = new FeedPrompt(promptObject.getString("promptCopy"),
                                promptObject.getString("imageUrl"),
                                promptObject.getString("buttonHashtag"),
                                promptObject.getString("buttonText"),
                                promptObject.getString("overlayImageUrl"),
                                promptObject.getString("detailsLinkUrl"),
                                promptObject.getString("brandedDestinationCopy"),
                                promptObject.getString("adUnitId"),
                                promptObject.getString("adUnitWidth"),
                                promptObject.getString("adUnitHeight"));
                    }

                    // Null only on the first page after a reset, so the adapter, its settings and
                    // the empty message are set up once per tag.
                    if (mAdapter == null) {
                        mAdapter = new CommunityFeedRecyclerAdapter(getActivity(),
                                adapterList,
                                rvFeed_OnLoadMoreListener,
                                rvFeed_OnAddPsotListener,
                                null);

                        ((CommunityFeedRecyclerAdapter) mAdapter).setAdManager(spam);
                        ((CommunityFeedRecyclerAdapter) mAdapter).feedPromptItem = feedPromptItem;
                        ((CommunityFeedRecyclerAdapter) mAdapter).bShowingTag = true;
                        ((CommunityFeedRecyclerAdapter) mAdapter).bIncludeHeader = false;

                        // The prompt header appears only when the prompt's hashtag, minus "#",
                        // matches the current tag ignoring case; for example "#Walk" matches
                        // "walk".
                        if (feedPromptItem != null &&
                                selHashTag.equalsIgnoreCase(feedPromptItem.PromptHashTag.replace("#", ""))) {
                            ((CommunityFeedRecyclerAdapter) mAdapter).bIncludeHeader = true;
                        }

                        // The empty message is decided only when the first page is handled, since
                        // later pages go through notifyDataSetChanged.
                        if (adapterList.isEmpty()) {
                            tvEmpty.setText("No results found. Tap + to be the first to post about #" + selHashTag);
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                        }

                        rvFeed.setAdapter(mAdapter);

                        // Runs after the adapter is attached so the feed is in place before the
                        // post screen opens.
                        if (intShowDialog == 1) {
                            //Open the post screen
                            rvFeed_OnAddPsotListener.onAddPost();
                            intShowDialog = 0;
                        }

                    } else {
                        mAdapter.notifyDataSetChanged();
                    }

                    // For example, 13 threads on a page is fewer than 20, so no further pages are
                    // requested.
                    if (counter < NUM_PER_PAGE) {
                        bListEnd = true;
                    }


                    // A parsed page of 0 is logged as page 1 and any other page n as n + 1, so
                    // page 2 is logged as feed_page_3.
                    int viewPageNumber = Utilities.safeParseInt(strViewPage);
                    //strViewPage starts from 0, so by default it's 1
                    viewPageNumber = viewPageNumber == 0 ? 1 : viewPageNumber + 1;
                    if (appContext.mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("label", "community_feed");
                        appContext.mFirebaseAnalytics.logEvent("feed_page_" + viewPageNumber, bundle);
                    }

                    // Returning here keeps the error message below for unsuccessful responses
                    // only.
                    return;

                }

                if (getActivity() != null) {
                    String strError = "An error occurred. Please make sure you are connected and try again.";
                    // A non-empty server msg replaces the generic text, prefixed with "Error:".
                    if (jsonData.has("msg")
                            && !jsonData.getString("msg").isEmpty()) {
                        strError = "Error:  " + jsonData.getString("msg");
                    }
                    if (!getActivity().isFinishing()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), strError, Snackbar.LENGTH_LONG).show();
                    }
                }

            } else {
                // Reached when the response parses to something other than a JSON object.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "A server error occurred. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            }
        }

    }



}
