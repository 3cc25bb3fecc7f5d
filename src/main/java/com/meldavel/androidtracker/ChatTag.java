/*
 * Shows a paged list of chat threads that share one hashtag, and lets the user search for another
 * hashtag or post a new entry. The hashtag comes from intent extras in onCreate, can be replaced
 * by a URI fragment in onResume, and can be replaced again by a search submission. Each of these
 * paths ends in getThreadedHTTPData, which sends selHashTag, strViewPage and intForumId to the
 * server in the background. processResponse then rebuilds adapterList and sets the footer paging
 * controls, whose clicks copy the server's previous or next page into strViewPage and fetch again.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.dialogs.PostChatDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.listeners.OnChatPost;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.models.SpAdPage;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatTag extends SpActivity {
    private final static String TAG = ChatTag.class.getSimpleName();

    ActionBar actionBar;

    SearchView svSearch;

    Button btnBack;
    Button btnNext;
    TextView tvPage;

    private ProgressDialog progressDialog1 = null;

    ListView lvChatList;
    MobileChatReplyListAdapter mobileChatAdapter;
    /**
     * Backing list for the thread adapter, shared with the post callback; processResponse clears
     * and refills it on every successful load.
     */
    List<MobileChatItem> adapterList = new ArrayList<MobileChatItem>();

    View footerView;

    SpAdManager spam;

    /**
     * Sent as forumId in every request and passed to the post dialog.
     */
    int intForumId = 0;
    /**
     * Page to request next; empty asks for the server's default page, and a search resets it to
     * empty.
     */
    String strViewPage = "";
    /**
     * These three hold the paging values from the last successful response; the footer buttons
     * read the previous and next values.
     */
    String strCurrPage = "";
    String strPrevPage = "";
    String strNextPage = "";

    long numDefaultThread = 0;
    /**
     * Kept without a leading '#'; every title and message adds one in front.
     */
    String selHashTag = "";

    private SwipeRefreshLayout swlContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        activityName = "Mobile Chat Tag Results";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_tag);

        // show the given title in the action bar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("#");

        numDefaultThread = 0;
        selHashTag = "";

        // Extras give the starting hashtag; a missing key keeps the empty default set just above.
        Bundle bundle = this.getActivity().getIntent().getExtras();
        if (bundle != null) {
            numDefaultThread = bundle.getLong("com.meldavel.androidtracker.selectedthreadid", numDefaultThread);
            selHashTag = bundle.getString("com.meldavel.androidtracker.hashtag", selHashTag);
        }

        actionBar.setTitle("#"+selHashTag);

        lvChatList = (ListView) findViewById(R.id.lvChatList);

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the ListView attaches it as a footer below.
        footerView = li.inflate(R.layout.mobilechat_footer, null, false);

        tvPage = (TextView) footerView.findViewById(R.id.tvPage);

        btnBack = (Button) footerView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBack_OnClickListener);

        btnNext = (Button) footerView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(btnNext_OnClickListener);

        final LinearLayout rlSPAdFooter = (LinearLayout) footerView.findViewById(R.id.rlSPAdFooter);

        spam = new SpAdManager(getActivity());

        // Added before any adapter is set, which older platform versions require for footer views.
        lvChatList.addFooterView(footerView);

        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        // Pull-to-refresh reloads the current page for the current hashtag; onPostExecute turns
        // the spinner off.
        swlContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getThreadedHTTPData();
                    }
                }
        );

        // The ad container starts hidden whatever the ad configuration is.
        rlSPAdFooter.setVisibility(View.GONE);
        SpAdPage spad = appContext.listAdPages.get("adPlacementChatNativeFooter");
        if (spad != null) {
            if (spad.bActive) {
                // For this network the ad is loaded lazily, once scrolling stops with the footer
                // on screen; any other active network loads it at once.
                if (spad.adNetwork.equalsIgnoreCase("LanvaLor")) {
                    // load the footer ad only once the footer has scrolled into view
                    lvChatList.setOnScrollListener(
                            new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    // 0 is SCROLL_STATE_IDLE, so the check runs only after the
                                    // list settles.
                                    if (scrollState == 0) {
                                        if (footerView.isShown()) {
                                            int intChilView = rlSPAdFooter.getChildCount();
                                            // Once the container holds a child, later idle scrolls
                                            // skip loading, so the ad is requested only once.
                                            if (intChilView <= 0) {
                                                spam.displayNativeAds("adPlacementChatNativeFooter", rlSPAdFooter);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }

                            });
                } else {
                    spam.displayNativeAds("adPlacementChatNativeFooter", rlSPAdFooter);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the base class tears the activity down.
        if (spam.fbAdView != null) {
            spam.fbAdView.destroy();
        }

        super.onDestroy();
        // Cancelling a dialog that is still showing keeps it from outliving its window.
        if (progressDialog1 != null) {
            if (progressDialog1.isShowing())
                progressDialog1.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPostExecute checks this flag before touching dialogs or list views.
        isViewAttached = true;

        // A deep link fragment replaces the hashtag; for example, a URI ending in "#running" sets
        // selHashTag to "running". The intent data is then cleared so a later resume does not
        // apply it again over a search.
        Uri iUrlData = this.getActivity().getIntent().getData();
        if (iUrlData != null) {
            if (iUrlData.getFragment() != null) {
                if (!iUrlData.getFragment().isEmpty()) {
                    selHashTag = iUrlData.getFragment();
                    this.getActivity().getIntent().setData(null);
                }
            }
        }

        actionBar.setTitle("#"+selHashTag);

        // Every resume fetches again, so returning to the screen reloads the current page.
        getThreadedHTTPData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_action, menu);

        final MenuItem addItem = menu.findItem(R.id.action_add);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        svSearch = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (svSearch != null) {

            // Expanding search hides the add action and starts the query with '#'; collapsing
            // brings the add action back.
            MenuItemCompat.setOnActionExpandListener(searchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            addItem.setVisible(false);

                            svSearch.setQuery("#", false);

                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            addItem.setVisible(true);
                            return true;
                        }
                    });

            svSearch.setQueryHint("Search #hashtag...");

            svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Every '#' is removed, for example "#yoga#" becomes "yoga". The page is reset
                    // so the new tag starts from the server's default page.
                    selHashTag = query.replace("#", "");
                    strViewPage = "";
                    getThreadedHTTPData();
                    searchItem.collapseActionView();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (newText.isEmpty()) {

                    }
                    return true;
                }

            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the post dialog with the new entry. If no thread adapter exists, for example when
     * the empty-list placeholder is showing, a new adapter built from adapterList replaces it.
     * Otherwise the entry is placed at the top of the existing adapter.
     */
    private OnChatPost PostChatDialog_OnChatPost = new OnChatPost() {
        @Override
        public void OnChatPost(MobileChatItem mci) {

            if (mobileChatAdapter == null) {
                adapterList.add(mci);
                mobileChatAdapter = new MobileChatReplyListAdapter(getActivity(), R.layout.listview_mobilechat_item, (ArrayList) adapterList);
                mobileChatAdapter.setAdManager(spam);
                lvChatList.setAdapter(mobileChatAdapter);
            } else {
                mobileChatAdapter.items.add(0, mci);
                mobileChatAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                // The fragment dialog is shown only while the activity is alive and not finishing.
                if (getActivity() != null && !getActivity().isFinishing()){
                    PostChatDialog pcDialog = new PostChatDialog();
                    // The adapter passed here can be null when the list is empty, and the hashtag
                    // gets its '#' back.
                    pcDialog.setDialogData(mobileChatAdapter, intForumId, "#"+selHashTag);
                    pcDialog.setOnProfileUpdateListener(PostChatDialog_OnChatPost);
                    pcDialog.show(getActivity().getSupportFragmentManager(), "POSTCAHTDIALOG");
                }
                break;
            // Only consumed here; expanding the search view is handled by the listener in
            // onCreateOptionsMenu.
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    /**
     * Builds a relative request URL from the current state and runs it off the UI thread. For
     * example, selHashTag "run club" adds "&hashtag=run%20club", and an empty tag leaves out the
     * hashtag parameter. The session string is inserted verbatim after an '&'.
     */
    private void getThreadedHTTPData() {
        String requestURL = "";
        int intReqForumId = intForumId;
        String qHashtag = "";
        if (!selHashTag.isEmpty()) {
            qHashtag = "&hashtag=" + Uri.encode(selHashTag);
        }

        requestURL = "/mobile-chat/chat_handler.asp?a=loadthreads&reqNative=1&viewpage=" + strViewPage + "&forumId=" + intReqForumId + "&" + appContext.session_ID + qHashtag + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Results are handled only while the view is attached; the refresh spinner is
                // reset either way.
                if (isViewAttached) {
                    // Plain-text replies that contain "Error:" are shown as they are. A body
                    // starting with '{' goes to the parser even if it contains that word.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);

                        if (!getActivity().isFinishing())
                            builder.show();
                    } else {
                        try {
                            processResponse(result);
                        } catch (JSONException ex) {
                            Log.e(TAG, "json parse exception : " + ex.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        }
                    }
                }

                // Stops the pull-to-refresh indicator whatever the outcome.
                swlContainer.setRefreshing(false);

                if (isViewAttached)
                    if (progressDialog1 != null) {
                        if (progressDialog1.isShowing())
                            progressDialog1.dismiss();
                    }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * An empty response does nothing. A top-level value that is not an object, such as an array,
     * shows a server error. An object with success 1 rebuilds the list; any other object shows its
     * msg, or a generic message.
     */
    private void processResponse(String response) throws JSONException {
        if (response.length() > 0) {
            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    // Cleared first so pages do not pile up. If a later key is missing, the list
                    // stays partly filled and no new adapter is set.
                    adapterList.clear();
                    MobileChatReplyItem mcri;

                    actionBar.setTitle("#"+selHashTag);

                    // Paging values arrive as strings: currPage "1" hides Back, and nextPage "0"
                    // hides Next. For example, currPage "3" with nextPage "0" shows Back and hides
                    // Next.
                    strCurrPage = joResp.getString("currPage");
                    strPrevPage = joResp.getString("prevPage");
                    strNextPage = joResp.getString("nextPage");

                    tvPage.setText("Page " + strCurrPage);

                    if (strCurrPage.equalsIgnoreCase("1")) {
                        btnBack.setVisibility(View.INVISIBLE);
                    } else {
                        btnBack.setVisibility(View.VISIBLE);
                    }

                    if (strNextPage.equalsIgnoreCase("0")) {
                        btnNext.setVisibility(View.INVISIBLE);
                    } else {
                        btnNext.setVisibility(View.VISIBLE);
                    }


                    String editeddate;
                    long usernumber;
                    String editeddatereply;
                    long usernumberreply;

                    int forumId = 0;

                    int posCnt = 0;
                    int idx = 0;
                    JSONArray jsonChatList = joResp.getJSONArray("threadList");
                    // Each thread row becomes one MobileChatItem. edit_date and user_number are
                    // optional, defaulting to "" and 0; every other key is required, and a missing
                    // one throws JSONException.
                    for (idx = 0; idx < jsonChatList.length(); idx++) {
                        JSONObject row = jsonChatList.getJSONObject(idx);

                        editeddate = "";
                        if (row.has("edit_date"))
                            editeddate = row.getString("edit_date");

                        usernumber = 0;
                        if (row.has("user_number"))
                            usernumber = Utilities.safeParseLong(row.getString("user_number"));

                        // The thread's forum id is also stamped on each of its replies below.
                        forumId = row.getInt("forumid");

                        MobileChatItem mci = new MobileChatItem(
                                row.getLong("threadid")
                                , row.getString("threadentry")
                                , row.getString("imageUrl")
                                , row.getString("username")
                                , row.getString("threadDate")
                                , row.getInt("totalreplies")
                                , forumId
                                , 1
                                , editeddate
                                , usernumber
                        );

                        posCnt += 2;

                        if (row.has("replyList")) {
                            JSONArray jsonReplyList = row.getJSONArray("replyList");
                            int idx2 = 0;
                            for (idx2 = 0; idx2 < jsonReplyList.length(); idx2++) {
                                JSONObject rowReply = jsonReplyList.getJSONObject(idx2);

                                editeddatereply = "";
                                if (rowReply.has("edit_date"))
                                    editeddatereply = rowReply.getString("edit_date");

                                usernumberreply = 0;
                                if (rowReply.has("user_number"))
                                    usernumberreply = Utilities.safeParseLong(rowReply.getString("user_number"));

                                mcri = new MobileChatReplyItem(rowReply.getLong("replyid")
                                        , rowReply.getString("replyentry")
                                        , rowReply.getString("username")
                                        , rowReply.getString("replyDate")
                                        , editeddatereply
                                        , usernumberreply
                                        , forumId
                                );
                                mci.replyList.add(mcri);
                                posCnt += 1;
                            }
                        }
                        adapterList.add(mci);
                    }

                    // With no threads, a one-row text adapter shows a prompt, and
                    // mobileChatAdapter is cleared so the post callback builds a fresh adapter.
                    if (adapterList.isEmpty()) {
                        String[] tmp = new String[1];
                        tmp[0] = "Tap + above to be the first to post about #" + selHashTag;
                        lvChatList.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
                        mobileChatAdapter = null;
                    } else {
                        // A new adapter is built on each load instead of updating the old one.
                        mobileChatAdapter = new MobileChatReplyListAdapter(getActivity(), R.layout.listview_mobilechat_item, (ArrayList) adapterList);
                        mobileChatAdapter.setAdManager(spam);
                        lvChatList.setAdapter(mobileChatAdapter);
                    }

                } else {
                    // A server msg such as "Not found" becomes "Error:  Not found"; an empty or
                    // missing msg keeps the generic text.
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg")) {
                            if (!joResp.getString("msg").isEmpty()) {
                                errMsg = "Error:  " + joResp.getString("msg");
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);

                        if (!getActivity().isFinishing())
                            builder.show();
                    }
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "A server error occurred. Please try again.";

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing())
                        builder.show();
                }
            }

        }
    }

    /**
     * Next asks for the server's nextPage value; the button is hidden when that value is "0".
     */
    private View.OnClickListener btnNext_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            strViewPage = strNextPage;
            getThreadedHTTPData();
        }
    };

    /**
     * Back asks for the server's prevPage value; the button is hidden on page "1".
     */
    private View.OnClickListener btnBack_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            strViewPage = strPrevPage;
            getThreadedHTTPData();
        }
    };

}
