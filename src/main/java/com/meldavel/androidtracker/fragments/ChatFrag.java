/*
 * Shows a tabbed chat screen: the outer fragment builds four tabs (All, Trending, Topics, My
 * Chats) in a ViewPager, reads launch options from the activity intent and then from its own
 * arguments, and picks the starting tab. Each tab is a PlaceholderFragment that picks its mode
 * from its tab title and loads data through SPNetworkAsyncTask: paged threads with replies for All
 * and My Chats, hashtag counts plus an optional moderator post for Trending, and nested topics for
 * Topics. Each JSON response is parsed into a model list, which is wrapped in a new adapter on
 * every load, and server errors appear in an "Oops" alert. Options pass from the outer fragment to
 * the tabs through argument bundle keys, and posts made in PostChatDialog come back through a
 * callback that puts the new thread at the top of the list.
 */
package com.meldavel.androidtracker.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.HashTagListAdapter;
import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.adapters.TopicTagListAdapter;
import com.meldavel.androidtracker.dialogs.PostChatDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.OnChatPost;
import com.meldavel.androidtracker.models.HashTagItem;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.models.SpAdPage;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The launch flags intShowDialog, threaduser and intShowMyChats are fields of this outer fragment.
 * The inner pager adapter reads them whenever it builds a page, so their values at page-creation
 * time decide what each tab receives.
 */
public class ChatFrag extends SpFragment {


    private static final String TAG = ChatFrag.class.getSimpleName();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Inner rather than static, so getItem can read the outer fragment's launch flags. All four
     * tabs share one list layout; later, only the tab title decides what each page loads.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * List order fixes the positions: 0 All, 1 Trending, 2 Topics, 3 My Chats. getItem and
         * onActivityCreated refer to positions 0, 1 and 3 by number, so reordering these entries
         * changes which tab gets which option.
         */
        public ArrayList<SpTabItem> tabItems = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            tabItems.add(new SpTabItem("All", R.layout.fragment_chat_lv));
            tabItems.add(new SpTabItem("Trending", R.layout.fragment_chat_lv));
            tabItems.add(new SpTabItem("Topics", R.layout.fragment_chat_lv));
            tabItems.add(new SpTabItem("My Chats", R.layout.fragment_chat_lv));
        }

        @Override
        public Fragment getItem(int position) {
            SpTabItem tabItem = tabItems.get(position);
            Fragment phFrag = PlaceholderFragment.newInstance(position, tabItem);
            // The show-dialog flag goes only to the All page and is cleared after that first
            // hand-off. If getItem builds page 0 again, the new page gets no flag and the post
            // dialog is not reopened.
            if (position == 0 && intShowDialog == 1) {
                // getArguments returns the bundle newInstance has just set, so it is not null
                // here, and the added key travels with the page.
                phFrag.getArguments().putInt("com.meldavel.androidtracker.showdialog", intShowDialog);
                intShowDialog = 0;
            }

            // Only the My Chats page receives a thread user, and only a non-empty one. Otherwise
            // the page keeps its default of "" and loads the signed-in user's chats.
            if (position == 3) {
                if(!threaduser.isEmpty()) {
                    phFrag.getArguments().putString("com.meldavel.androidtracker.threaduser", threaduser);
                }
            }

            // Unlike the dialog flag, this flag is not cleared after it is handed on, so every
            // rebuild of page 3 receives it again.
            if (position == 3 && intShowMyChats == 1) {
                phFrag.getArguments().putInt("com.meldavel.androidtracker.mychats", intShowMyChats);
            }

            return phFrag;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The guard returns null only for an empty list. The constructor always adds four
            // entries, so any position the pager asks for has a title.
            String tabTitle = null;
            if (tabItems != null && tabItems.size() > 0) {
                tabTitle = tabItems.get(position).title;
            }
            return tabTitle;
        }
    }

    public ProgressDialog progressDialog1 = null;

    /**
     * Index of the tab selected at start. It is chosen in onActivityCreated from tabIndex, mychats
     * and showtrending, in that order of precedence from lowest to highest.
     */
    int tabDefault = 0;
    /**
     * 1 asks the All tab to open the post dialog after its first load. 0 means no dialog.
     */
    int intShowDialog = 0;
    /**
     * A non-empty value limits the My Chats tab to that user's threads and hides the tab strip.
     */
    String threaduser = "";
    /**
     * 1 opens straight on My Chats with the title changed and the tab strip hidden.
     */
    int intShowMyChats = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the base class's
        // onCreate runs.
        fragmentName="Mobile Chat";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Default title. Later branches replace it for My Chats or a given thread user.
        curActivity.getSupportActionBar().setTitle("Chat");
        // Create the adapter that will return a fragment for each tab.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // Set up the ViewPager with the sections adapter.

        mViewPager = (ViewPager) getView().findViewById(R.id.container);

        // The adapter was built on the child fragment manager, so the tab pages are nested in this
        // fragment's lifecycle rather than added directly to the activity.
        mViewPager.setAdapter(mSectionsPagerAdapter);


        // The tab strip belongs to the activity layout, not to this fragment's view, so it may be
        // missing and every use is null-checked. It is made visible first because the single-list
        // modes below hide it again.
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        if(tabLayout!=null) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Options are reset on every call, then read from the intent extras, then from the
        // fragment arguments. Arguments are read second and win. Intent extras count only when
        // they contain tabIndex.
        intShowMyChats = 0;
        int intShowTrendingTab = 0;
        threaduser="";
        intShowDialog = 0;
        Bundle getBundle = getActivity().getIntent().getExtras();
        if ( (getBundle != null) && (getBundle.containsKey("com.meldavel.androidtracker.tabIndex")) ) {
            tabDefault = getBundle.getInt("com.meldavel.androidtracker.tabIndex");
            intShowMyChats = getBundle.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
            intShowTrendingTab = getBundle.getInt("com.meldavel.androidtracker.showtrending", intShowTrendingTab);
            threaduser = getBundle.getString("com.meldavel.androidtracker.threaduser", threaduser);
            intShowDialog = getBundle.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
        }

        getBundle = getArguments();
        if (getBundle != null) {
            // Unlike the intent branch, tabIndex is read here with no key check and no default,
            // and Bundle.getInt returns 0 for a missing key. Example: intent tabIndex 2 plus a
            // non-null arguments bundle without tabIndex leaves tabDefault at 0.
            tabDefault = getBundle.getInt("com.meldavel.androidtracker.tabIndex");
            intShowMyChats = getBundle.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
            intShowTrendingTab = getBundle.getInt("com.meldavel.androidtracker.showtrending", intShowTrendingTab);
            threaduser = getBundle.getString("com.meldavel.androidtracker.threaduser", threaduser);
            intShowDialog = getBundle.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
        }


        // My Chats mode forces tab 3 and hides the strip, so the user sees only that one list.
        if (intShowMyChats == 1) {
            tabDefault = 3;
            curActivity.getSupportActionBar().setTitle("My Chats");
            if(tabLayout!=null) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // A thread user hides the tabs and retitles the screen but leaves tabDefault alone. Only
        // page 3 receives the user, so the filter shows up only when tab 3 is selected.
        if (!threaduser.isEmpty()) {
            curActivity.getSupportActionBar().setTitle("Mobile Chats");
            if(tabLayout!=null) {
                tabLayout.setVisibility(View.GONE);
            }
        }


        // Checked last, so it overrides the My Chats choice. Example: mychats 1 and showtrending 1
        // end with tabDefault 1 while the tab strip stays hidden.
        if (intShowTrendingTab == 1) {
            tabDefault = 1;
        }

        // An index past the last tab is ignored, so the pager stays on its first page. With four
        // tabs, tabDefault 4 or higher has no effect.
        if (tabDefault < mSectionsPagerAdapter.tabItems.size())
            mViewPager.setCurrentItem(tabDefault);

    }


    /**
     * Static, so it holds no reference to the outer fragment and gets every input from its
     * arguments bundle. The flags bolTrends, bolTopics and myChats pick the loader that runs on
     * view creation, on pull-to-refresh and on resume.
     */
    public static class PlaceholderFragment extends SpFragment {

        private static final String ARG_LAYOUT_RESOURCE = "layout_resource";
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_TAB_TITLE = "tab_title";

        /**
         * Stores position, title and layout. getItem may add more keys to this same bundle after
         * it is returned, before the page is attached.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, SpTabItem tabItem) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_TAB_TITLE, tabItem.title);
            args.putInt(ARG_LAYOUT_RESOURCE, tabItem.layoutRes);
            fragment.setArguments(args);
            return fragment;
        }


        private ListView lvChatList;
        private SwipeRefreshLayout swlContainer;
        private TextView tvPage;
        private Button btnBack;
        private Button btnNext;
        private Button btnPostTag;
        private Button btnTrendingViewAll;
        private RelativeLayout rlTrendingNow;
        private MobileChatReplyListAdapter mobileChatAdapter;
        private ProgressDialog progressDialog1 = null;
        /**
         * Threads for the All and My Chats modes. processResponse clears and refills this same
         * instance, which is built as an ArrayList, so the ArrayList casts in the adapter
         * constructors hold.
         */
        private List<MobileChatItem> adapterList = new ArrayList<MobileChatItem>();
        private List<HashTagItem> adapterListTrends = new ArrayList<HashTagItem>();
        private List<HashTagItem> adapterListTopics = new ArrayList<HashTagItem>();
        private View headerView;
        private View footerView;
        private TextView tvTrendingNowList;
        private LinearLayout llTrendHead;
        private ImageView ivModerator;
        private TextView tvModerator;
        private RelativeLayout rlMyChatHeader;

        /**
         * Set to 0 for every tab in onCreateView. It is sent as forumId and handed to the post
         * dialog.
         */
        private int intForumId = 0;
        /**
         * Page value sent as viewpage. It is empty on the first load and afterwards copied from
         * the prevPage or nextPage the server returned.
         */
        private String strViewPage = "";

        private boolean myChats = false;
        private String threaduser = "";
        /**
         * Page values from the last successful thread response. A current page of "1" hides Back,
         * and a next page of "0" hides Next.
         */
        private String strCurrPage = "";
        private String strPrevPage = "";
        private String strNextPage = "";

        /**
         * Id of the thread to scroll to after a load, taken from the selectedthreadid argument. It
         * is reset to 0 after every successful load.
         */
        private long numDefaultThread = 0;
        /**
         * List row of that thread, computed in processResponse. Only values above 0 trigger a
         * scroll.
         */
        private int intScrollToPos = 0;

        /**
         * Read from the arguments. A value of 1 opens the post dialog once, after the first
         * successful thread load.
         */
        private int intShowDialog = 0;


        /**
         * Mode flags set from the tab title, at most one of them. With both false the page shows a
         * thread list, either All or My Chats depending on myChats.
         */
        private boolean bolTrends = false;
        private boolean bolTopics = false;

        /**
         * Hashtag from the moderator post's buttonHashtag. btnPostTag passes it to the post dialog
         * so the new post starts with that tag.
         */
        private String strPostTag = "";

        /**
         * Matches # followed by ASCII letters and digits only. For "#big_news" the match stops at
         * the underscore and only "#big" becomes a link.
         */
        private final Pattern tagMatcher = Pattern.compile("#([A-Za-z0-9]+)");

        /**
         * Linkify prefixes each matched tag with this value to form the link target. Example:
         * "#news" links to this prefix followed by "#news".
         */
        private final String newActivityURL = "content://com.meldavel.androidtracker.chattag/";

        /**
         * Created again for each view in onCreateView. It fills the footer ad slot and is handed
         * to every chat adapter.
         */
        private SpAdManager spam;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets this page add the add action to the options menu in onCreateOptionsMenu.
            setHasOptionsMenu(true);
        }
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // The layout id comes from the arguments. newInstance always sets them, so
            // getArguments is not null on this path.
            View rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_RESOURCE), container, false);
            String tabTitle = getArguments().getString(ARG_TAB_TITLE);
            // Application state supplies the session string, the user number and the ad placements
            // used below.
            appState = ((SpApplication) getActivity().getApplicationContext());

            // Reset before reading because onCreateView can run again on the same instance when
            // the pager reattaches the page. Without the reset, values from an earlier pass would
            // persist.
            numDefaultThread = 0;
            intScrollToPos = 0;
            intShowDialog = 0;
            threaduser = "";
            Bundle getBundle = getArguments();
            if (getBundle != null) {
                numDefaultThread = getBundle.getLong("com.meldavel.androidtracker.selectedthreadid", numDefaultThread);
                intShowDialog = getBundle.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
                threaduser = getBundle.getString("com.meldavel.androidtracker.threaduser", threaduser);
            }

            lvChatList = (ListView) rootView.findViewById(R.id.lvChatList);
            // Inflated with no parent. The ListView provides layout params when the view is added
            // as a header.
            headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.mobilechat_header, null, false);

            rlTrendingNow = (RelativeLayout) headerView.findViewById(R.id.rlTrendingNow);
            // The trending row and the moderator block stay hidden until a response fills them.
            rlTrendingNow.setVisibility(View.GONE);

            btnTrendingViewAll = (Button) headerView.findViewById(R.id.btnTrendingViewAll);
            btnTrendingViewAll.setOnClickListener(btnTrendingViewAll_OnClickListener);

            tvTrendingNowList = (TextView) headerView.findViewById(R.id.tvTrendingNowList);

            llTrendHead = (LinearLayout) headerView.findViewById(R.id.llTrendHead);
            llTrendHead.setVisibility(View.GONE);

            ivModerator = (ImageView) headerView.findViewById(R.id.ivModerator);
            tvModerator = (TextView) headerView.findViewById(R.id.tvModerator);


            btnPostTag = (Button) headerView.findViewById(R.id.btnPostTag);
            btnPostTag.setOnClickListener(btnPostTag_OnClickListener);

            // The footer holds the page label, the Back and Next buttons and the ad slot.
            footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                               .inflate(R.layout.mobilechat_footer, null, false);

            tvPage = (TextView) footerView.findViewById(R.id.tvPage);
            btnBack = (Button) footerView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(btnBack_OnClickListener);
            btnNext = (Button) footerView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(btnNext_OnClickListener);

            final LinearLayout rlSPAdFooter = (LinearLayout) footerView.findViewById(R.id.rlSPAdFooter);
            spam = new SpAdManager(getActivity());


            // Header and footer are added before any adapter is set, because setAdapter is only
            // called later, from the response handlers.
            lvChatList.addHeaderView(headerView);
            lvChatList.addFooterView(footerView);

            rlSPAdFooter.setVisibility(View.GONE);
                // With LanvaLor, the footer ad loads only when the list goes idle with the footer
                // on screen. The child-count check keeps later idle events from loading it again.
                // Other networks load right away. If there is no active placement, the footer
                // stays hidden.
                SpAdPage spad = appState.listAdPages.get("adPlacementChatNativeFooter");
                if (spad != null && spad.bActive) {
                    if (spad.adNetwork.equalsIgnoreCase("LanvaLor")) {
                        // Load the footer ad only once the footer has been scrolled into view
                        lvChatList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                if (scrollState == SCROLL_STATE_IDLE) {
                                    if (footerView.isShown()) {
                                        int intChilView = rlSPAdFooter.getChildCount();
                                        if (intChilView <= 0)
                                            spam.displayNativeAds("adPlacementChatNativeFooter", rlSPAdFooter);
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

            // All mode flags are cleared, then set again from the case-insensitive tab title.
            // Example: "Topics" sets only bolTopics, so the topics loader runs here and again on
            // refresh and resume. A title that matches none of the four leaves a thread list for
            // forum 0.
            strViewPage = "";
            intForumId = 0;
            myChats = false;
            bolTrends = false;
            bolTopics = false;
            strPostTag = "";
            rlTrendingNow.setVisibility(View.GONE);
            if (tabTitle.equalsIgnoreCase("All")) {
                intForumId = 0;
            } else if (tabTitle.equalsIgnoreCase("Trending")) {
                bolTrends = true;
            } else if (tabTitle.equalsIgnoreCase("Topics")) {
                bolTopics = true;
            } else if (tabTitle.equalsIgnoreCase("My Chats")) {
                myChats = true;
            }


            if (bolTrends) {
                // Paging belongs only to thread lists, so the footer is hidden for Trending. The
                // moderator block is left for the trends response to reveal.
                footerView.setVisibility(View.GONE);
                getThreadedHTTPDataTrends();
            } else if (bolTopics) {
                llTrendHead.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                getThreadedHTTPDataTopics();
            } else {
                // Thread-list modes show the paging footer and hide the moderator block.
                footerView.setVisibility(View.VISIBLE);
                llTrendHead.setVisibility(View.GONE);
                getThreadedHTTPData();
            }

            swlContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swlContainer);
            // A refresh reloads the current mode. For thread lists strViewPage is kept, so the
            // same page is fetched again.
            swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (bolTrends) {
                        getThreadedHTTPDataTrends();
                    } else if (bolTopics) {
                        getThreadedHTTPDataTopics();
                    } else {
                        getThreadedHTTPData();
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Data is fetched again only when the current mode's list is empty, so returning to a
            // filled page does not refetch. Example: a My Chats page whose last load returned no
            // threads requests again on every resume.
            isViewAttached = true;
            if (bolTrends) {
                if (adapterListTrends == null || adapterListTrends.isEmpty()) {
                    getThreadedHTTPDataTrends();
                }
            } else if (bolTopics) {
                if (adapterListTopics == null || adapterListTopics.isEmpty()) {
                    getThreadedHTTPDataTopics();
                }
            } else {
                if (adapterList == null || adapterList.isEmpty()) {
                    getThreadedHTTPData();
                }
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.add_action, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()){
                // Opens an empty post dialog for this page's forum. The callback is attached so
                // that a successful post shows up in this list, and the finishing check keeps the
                // dialog off an activity that is closing.
                case R.id.action_add:
                    PostChatDialog pcDialog = new PostChatDialog();
                    pcDialog.setDialogData(mobileChatAdapter, intForumId, "");
                    pcDialog.setOnProfileUpdateListener(PostChatDialog_OnChatPost);
                    if (!getActivity().isFinishing()) {
                        pcDialog.show(getActivity().getSupportFragmentManager(), "POSTCAHTDIALOG");
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Loads the page value the server last sent as nextPage. Example: after a response with
         * nextPage "3", tapping Next requests viewpage=3 and the reply replaces the list.
         */
        private View.OnClickListener btnNext_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strViewPage = strNextPage;
                getThreadedHTTPData();
            }
        };


        /**
         * Same as Next, but with the prevPage value from the last response.
         */
        private View.OnClickListener btnBack_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strViewPage = strPrevPage;
                getThreadedHTTPData();
            }
        };

        /**
         * Opens the post dialog filled with the moderator post's hashtag. If no hashtag was sent,
         * strPostTag is still "" from onCreateView.
         */
        private View.OnClickListener btnPostTag_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostChatDialog pcDialog = new PostChatDialog();
                pcDialog.setDialogData(mobileChatAdapter, intForumId, strPostTag);
                pcDialog.setOnProfileUpdateListener(PostChatDialog_OnChatPost);
                if (!getActivity().isFinishing()) {
                    pcDialog.show(getActivity().getSupportFragmentManager(), "POSTCAHTDIALOG");
                }
            }
        };

        private View.OnClickListener btnTrendingViewAll_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keys match those onActivityCreated reads. If the target screen reads them,
                // showtrending 1 wins over tabIndex 2 because it is checked last, and tab 1 is
                // selected.
                Bundle getBundle = new Bundle();
                getBundle.putInt("com.meldavel.androidtracker.showtrending", 1);
                getBundle.putInt("com.meldavel.androidtracker.tabIndex", 2);
                // The cast assumes the host activity is MainActivity. The screen change goes
                // through its menuControl.
                MainActivity mainAct = ((MainActivity)getActivity());


                mainAct.menuControl.gotoSreen(20, getBundle, null);
            }
        };

        /**
         * Posts made from a Trending or Topics page are not added to their hashtag lists. On a
         * thread page with no chat adapter yet, one is built over adapterList holding the new
         * post. Otherwise the post is inserted at row 0 of the existing adapter's items.
         */
        private OnChatPost PostChatDialog_OnChatPost = new OnChatPost() {
            @Override
            public void OnChatPost(MobileChatItem mci) {
                if (!bolTrends && !bolTopics) {
                    if (mobileChatAdapter == null) {
                        adapterList.add(mci);
                        mobileChatAdapter = new MobileChatReplyListAdapter(getActivity(), R.layout.listview_mobilechat_item, (ArrayList<MobileChatItem>)adapterList);
                        mobileChatAdapter.setAdManager(spam);
                        lvChatList.setAdapter(mobileChatAdapter);
                    } else {
                        mobileChatAdapter.items.add(0, mci);
                        mobileChatAdapter.notifyDataSetChanged();
                    }
                }
            }
        };


        /**
         * Builds the thread request and handles its reply. Either user filter also forces forumId
         * 0. The thread user is assigned second, so it wins: with myChats true and threaduser "x"
         * the query carries "&threaduser=x".
         */
        private void getThreadedHTTPData() {
            int intReqForumId = intForumId;
            String qUserNumber = "";
            if (myChats) {
                qUserNumber = "&threaduser=" + appState.getUserNumber();
                intReqForumId = 0;
            }
            if (!threaduser.isEmpty()) {
                qUserNumber = "&threaduser=" + threaduser;
                intReqForumId = 0;
            }


            // Only this relative path is given to SPNetworkAsyncTask. The session string from
            // appState is added as its own query segment.
            String requestURL = "/mobile-chat/chat_handler.asp?a=loadthreads&reqNative=1&viewpage=" +strViewPage+"&forumId=" + intReqForumId + "&" + appState.session_ID + qUserNumber + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";


           SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity()) {
               @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                   // The reply is used only while the view is attached and the activity exists.
                   // Text containing "Error:" that does not start with "{" is shown as it is,
                   // while a JSON object that merely contains "Error:" still goes to
                   // processResponse.
                   if(isViewAttached && getActivity()!=null) {
                       if (result.contains("Error:") && !result.trim().startsWith("{")) {
                           //Do error action
                           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                           builder.setTitle("Oops");
                           builder.setMessage(result);
                           builder.setPositiveButton("ok", null);
                           if(!getActivity().isFinishing()){
                               builder.show();
                           }

                       } else {
                           try {
                               processResponse(result);
                           } catch (JSONException e) {
                               Log.e(TAG, "json parse exception : " + e.toString());
                               // The exception may hit after adapterList was cleared or partly
                               // refilled, so the existing adapter, if any, is told its data
                               // changed.
                               if (mobileChatAdapter != null) mobileChatAdapter.notifyDataSetChanged();
                           }

                       }
                   }
                    // The refresh spinner stops whatever the outcome, including when the view is
                    // detached.
                    swlContainer.setRefreshing(false);
                    if(isViewAttached && progressDialog1 !=null &&progressDialog1.isShowing() ) {
                        progressDialog1.dismiss();
                    }
                }
            };
            spNetworkTask.execute(requestURL);

        }


        /**
         * An empty string does nothing. A JSON value that is not an object brings up the generic
         * server alert. An object without success 1 shows its msg, or a connection hint. Only
         * success 1 updates paging, the trending row and the list.
         */
        private void processResponse(String str) throws JSONException {
            if (str.length() > 0) {
                Object objResp = new JSONTokener(str).nextValue();
                if (objResp instanceof JSONObject) {
                    JSONObject joResp = (JSONObject) objResp;
                    if (joResp.has("success") && joResp.getInt("success") == 1) {
                            // Cleared on success, so each page rebuilds the list from scratch.
                            adapterList.clear();
                            strCurrPage = joResp.getString("currPage");
                            strPrevPage = joResp.getString("prevPage");
                            strNextPage = joResp.getString("nextPage");

                            tvPage.setText("Page " + strCurrPage);
                            // INVISIBLE rather than GONE keeps the button's space, so the page
                            // label does not shift between pages.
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

                            // Trending now is shown only on the All tab
                            if (!myChats && !bolTrends && threaduser.isEmpty()) {
                                if (joResp.has("trendingHashtags") && !joResp.getString("trendingHashtags").isEmpty()) {
                                    // Commas are padded before linking, e.g. "#a,#b" becomes "#a,
                                    // #b" with two separate tag links.
                                    tvTrendingNowList.setText(joResp.getString("trendingHashtags").replace(",", ",  "));
                                    Linkify.addLinks(tvTrendingNowList, tagMatcher, newActivityURL);
                                    rlTrendingNow.setVisibility(View.VISIBLE);
                                }
                            }

                            int posCnt = 0;
                            JSONArray jsonChatList = joResp.getJSONArray("threadList");
                            for (int idx = 0; idx < jsonChatList.length(); idx++) {
                                JSONObject row = jsonChatList.getJSONObject(idx);

                                String editeddate = "";
                                if (row.has("edit_date")) {
                                    editeddate = row.getString("edit_date");
                                }

                                long usernumber = 0;
                                if (row.has("user_number")) {
                                    usernumber = Utilities.safeParseLong(row.getString("user_number"));
                                }

                                // forumid, threadid, threadentry, imageUrl, username, threadDate
                                // and totalreplies are required. A missing one throws
                                // JSONException out of the whole page after adapterList was
                                // already cleared. Only edit_date and user_number are optional.
                                int forumId = row.getInt("forumid");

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

                                if (mci != null && mci.threadid == numDefaultThread) {
                                    intScrollToPos = posCnt;
                                }

                                // Each thread adds two rows and each reply one. Example: thread A
                                // with 2 replies is at 0, so thread B is at 4. Because only values
                                // above 0 scroll, a match on the first thread leaves the list at
                                // the top.
                                posCnt += 2;

                                if (row.has("replyList")) {
                                    JSONArray jsonReplyList = row.getJSONArray("replyList");
                                    for (int idx2 = 0; idx2 < jsonReplyList.length(); idx2++) {
                                        JSONObject rowReply = jsonReplyList.getJSONObject(idx2);

                                        String editeddatereply = "";
                                        if (rowReply.has("edit_date")) {
                                            editeddatereply = rowReply.getString("edit_date");
                                        }
                                        long usernumberreply = 0;
                                        if (rowReply.has("user_number")) {
                                            usernumberreply = Utilities.safeParseLong(rowReply.getString("user_number"));
                                        }

                                        MobileChatReplyItem mcri = new MobileChatReplyItem(
                                                rowReply.getLong("replyid")
                                                , rowReply.getString("replyentry")
                                                , rowReply.getString("username")
                                                , rowReply.getString("replyDate")
                                                , editeddatereply
                                                , usernumberreply
                                                , forumId
                                        );

                                        // Each reply is stored with its thread's forum id and adds
                                        // one to the row count.
                                        mci.replyList.add(mcri);
                                        posCnt++;
                                    }
                                }
                                adapterList.add(mci);
                            }

                            // An empty page shows a single hint row through a plain ArrayAdapter
                            // instead of the chat adapter.
                            if (adapterList.isEmpty()) {
                                String[] tmp = new String[1];
                                tmp[0] = "Tap + above to start chatting with other MeldaVel Members.";
                                lvChatList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
                            } else {
                                // A new adapter is built for every successful load, replacing the
                                // one the ListView showed before.
                                mobileChatAdapter = new MobileChatReplyListAdapter(
                                        getActivity()
                                        , R.layout.listview_mobilechat_item
                                        , (ArrayList<MobileChatItem>) adapterList
                                );
                                mobileChatAdapter.setAdManager(spam);
                                lvChatList.setAdapter(mobileChatAdapter);
                            }

                            // Scroll to the requested thread, if any
                            if (intScrollToPos > 0) {
                                lvChatList.setSelection(intScrollToPos);
                            }
                            // Reset so the scroll is not repeated on the next load
                            numDefaultThread = 0;
                            intScrollToPos = 0;


                            // The dialog opens at most once. The flag is cleared both in the field
                            // and in the arguments, so a later onCreateView, which reads the
                            // arguments again, does not reopen it.
                            if (intShowDialog == 1 && !getActivity().isFinishing()) {
                                PostChatDialog pcDialog = new PostChatDialog();
                                pcDialog.setDialogData(mobileChatAdapter, intForumId, "");
                                pcDialog.setOnProfileUpdateListener(PostChatDialog_OnChatPost);
                                pcDialog.show(getActivity().getSupportFragmentManager(), "POSTCAHTDIALOG");
                                intShowDialog = 0;
                                getArguments().putInt("com.meldavel.androidtracker.showdialog", intShowDialog);
                            }

                    } else if (getActivity() != null) {
                            String errMsg = "An error occurred. Please make sure you are connected and try again.";
                            if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                                // A server message is shown with an "Error:  " prefix. With no
                                // message the connection hint is used.
                                errMsg = "Error:  " + joResp.getString("msg");
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(errMsg);
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }
                    }
                } else {
                    // Reached when the text parses to something other than an object, such as a
                    // JSON array or a bare string.
                    String errMsg = "A server error occurred. Please try again.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }
            }
        }


        private void getThreadedHTTPDataTrends() {
            // Trending takes no page or forum. One request returns the moderator post and the
            // whole tag list.
            String requestURL = "/mobile-chat/chat_handler.asp?a=loadtrending&reqNative=1&" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";


           SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity()) {
               @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if(isViewAttached && getActivity()!=null) {
                        // Unlike the thread loader, any "Error:" anywhere in the text, even inside
                        // JSON, is shown as the raw message and not parsed.
                        if (result.contains("Error:")) {
                            //Do error action
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }

                        } else {
                            try {
                                processResponseTrends(result);
                            } catch (JSONException e) {
                                Log.e(TAG, "json parse exception : " + e.toString());
                            }

                        }
                    }
                    if(isViewAttached && progressDialog1 !=null &&progressDialog1.isShowing() ) {
                        progressDialog1.dismiss();
                    }
                    // The spinner is stopped here too, after the progress check, so every outcome
                    // ends the refresh.
                    swlContainer.setRefreshing(false);
                }
            };
            spNetworkTask.execute(requestURL);

        }


        /**
         * Success shows the moderator block when moderatorPost is present, then lists hashtagList
         * with counts. Within the moderator post, each part is applied only when its key exists,
         * so a post without buttonText leaves the post button as it was.
         */
        private void processResponseTrends(String str) throws JSONException {
            if (str.length() > 0) {

                Object objResp = new JSONTokener(str).nextValue();
                if (objResp instanceof JSONObject) {
                    JSONObject joResp = (JSONObject) objResp;
                    if (joResp.has("success") && joResp.getInt("success") == 1) {
                            // The trends list is replaced only after a successful response, by
                            // a fresh list, so the shown adapter keeps its rows if a row fails.
                            adapterListTrends = new ArrayList<HashTagItem>();

                            if (joResp.has("moderatorPost")) {
                               JSONObject moderatorPost = joResp.getJSONObject("moderatorPost");
                                llTrendHead.setVisibility(View.VISIBLE);
                                if (moderatorPost.has("imageUrl") && !moderatorPost.getString("imageUrl").isEmpty()){
                                    ivModerator.setVisibility(View.VISIBLE);

                                    ImageDownloaderCache imgDownloader = new ImageDownloaderCache();
                                    // The moderator image is fetched into ivModerator by
                                    // ImageDownloaderCache. An empty imageUrl skips the fetch and
                                    // leaves the view's visibility as it was.
                                    imgDownloader.loadBitmap(moderatorPost.getString("imageUrl"), ivModerator, true);
                                }

                                if (moderatorPost.has("threadentry")) {
                                    tvModerator.setText(moderatorPost.getString("threadentry"));
                                    tvModerator.setVisibility(View.VISIBLE);

                                    // Tags in the moderator text become links the same way as in
                                    // the trending row.
                                    Linkify.addLinks(tvModerator, tagMatcher, newActivityURL);
                                }

                                if (moderatorPost.has("buttonHashtag")) {
                                    strPostTag = moderatorPost.getString("buttonHashtag");
                                }
                                if (moderatorPost.has("buttonText")) {
                                    btnPostTag.setText(moderatorPost.getString("buttonText"));
                                    btnPostTag.setVisibility(View.VISIBLE);
                                }
                            }

                            JSONArray jsonTagList = joResp.getJSONArray("hashtagList");
                            for (int idx = 0; idx < jsonTagList.length(); idx++) {
                                JSONObject row = jsonTagList.getJSONObject(idx);

                                int rcnt = 0;
                                if (row.has("count")) {
                                    // count is read as a string and parsed with
                                    // Utilities.safeParseInt, so a numeric JSON value goes through
                                    // its string form first. A missing count gives 0.
                                    rcnt = Utilities.safeParseInt(row.getString("count"));

                                }
                                HashTagItem hti = new HashTagItem(
                                        row.getString("tagName")
                                        , rcnt

                                );
                                adapterListTrends.add(hti);

                            }

                            HashTagListAdapter hashTagAdapter = new HashTagListAdapter(
                                    getActivity()
                                    , R.layout.listview_hashtag_item
                                    , (ArrayList<HashTagItem>) adapterListTrends
                            );
                            // The hashtag adapter replaces whatever adapter the ListView had,
                            // including the thread list.
                            lvChatList.setAdapter(hashTagAdapter);

                    } else if (getActivity() != null) {
                            String errMsg = "An error occurred. Please make sure you are connected and try again.";
                            if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                                errMsg = "Error:  " + joResp.getString("msg");
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(errMsg);
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }
                    }
                } else {
                    String errMsg = "A server error occurred. Please try again.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }
            }
        }


        private void getThreadedHTTPDataTopics() {
            // Topics also take no page or forum, and the reply carries the whole topic tree.
            String requestURL = "/mobile-chat/chat_handler.asp?a=loadtopics&reqNative=1&" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";


           SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity()) {
               @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    if(isViewAttached && getActivity()!=null) {
                        // Same raw-text rule as Trending: any "Error:" in the reply is shown
                        // without parsing.
                        if (result.contains("Error:")) {
                            //Do error action
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if(!getActivity().isFinishing()){
                                builder.show();
                            }

                        } else {
                            try {
                                processResponseTopics(result);
                            } catch (JSONException e) {
                                Log.e(TAG, "json parse exception : " + e.toString());
                            }

                        }
                    }
                    swlContainer.setRefreshing(false);
                    if(isViewAttached && progressDialog1 !=null &&progressDialog1.isShowing() ) {
                        progressDialog1.dismiss();
                    }
                }
            };
            spNetworkTask.execute(requestURL);

        }


        private void processResponseTopics(String str) throws JSONException {
            if (str.length() > 0) {

                // Replaced before the success check, so a failed response also empties the topics
                // list; a fresh list leaves the shown adapter's rows untouched.
                adapterListTopics = new ArrayList<HashTagItem>();

                // Parsed straight into a JSONObject, so a reply that is not an object throws
                // JSONException. The caller logs it instead of showing the server-error alert the
                // other two parsers use.
                JSONObject joResp = new JSONObject(str);
                if (joResp.has("success") && joResp.getInt("success") == 1) {

                    JSONArray jsonTagList = joResp.getJSONArray("topicList");
                    for (int idx = 0; idx < jsonTagList.length(); idx++) {
                        JSONObject row = jsonTagList.getJSONObject(idx);

                        // The "#" is stripped from names and isLink is kept. Subtopics are added
                        // right after their parent only when the parent's isLink is 0. Example:
                        // Sports with isLink 0 and subtopics Soccer and Golf gives the rows
                        // Sports, Soccer, Golf.
                        HashTagItem hti = new HashTagItem(
                                row.getString("tagName").replace("#", "")
                                , 0
                                , row.getInt("isLink")

                        );
                        adapterListTopics.add(hti);
                        if (row.getInt("isLink") == 0 && row.has("subTopicList")){
                            JSONArray jsonSubList = row.getJSONArray("subTopicList");
                            for (int idx2 = 0; idx2 < jsonSubList.length(); idx2++) {
                                JSONObject rowSub = jsonSubList.getJSONObject(idx2);
                                HashTagItem htiS = new HashTagItem(
                                        rowSub.getString("tagName").replace("#", "")
                                        , 0
                                        , rowSub.getInt("isLink")

                                );
                                adapterListTopics.add(htiS);
                            }
                        }
                    }


                    // The topic adapter replaces the ListView's current adapter with the flattened
                    // list.
                    TopicTagListAdapter topicTagAdapter = new TopicTagListAdapter(
                            getActivity()
                            , R.layout.listview_topictag_item
                            , (ArrayList<HashTagItem>) adapterListTopics
                    );
                    lvChatList.setAdapter(topicTagAdapter);

                } else if (getActivity() != null) {
                    // Shown for any reply without success 1, using the server's msg when present.
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if(!getActivity().isFinishing()){
                        builder.show();
                    }
                }
            }
        }

    }
}
