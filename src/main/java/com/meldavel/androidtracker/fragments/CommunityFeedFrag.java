/*
 * Shows a community area as a two-tab pager, with a post feed and a topic list, inside a parent
 * fragment. The parent reads launch options first from the activity's intent extras and then from
 * its own arguments, so arguments win. It sets the action bar title, hides the tabs in the
 * single-user views, and its pager adapter copies those options into the feed tab's argument
 * bundle. Each tab is a PlaceholderFragment that picks feed or topics mode from its title, fetches
 * JSON through network tasks, builds model objects and binds a recycler adapter. In the feed, the
 * paging fields, adapterList and mAdapter are shared by the refresh, load-more, filter and resume
 * paths, and resetting them together forces a fresh first page. A result from the add-post screen
 * returns to the parent, which hands it to the feed tab, and the tab inserts the new post at the
 * top.
 */
package com.meldavel.androidtracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.meldavel.androidtracker.FeedPostActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.CommunityFeedRecyclerAdapter;
import com.meldavel.androidtracker.adapters.TopicTagRecyclerAdapter;
import com.meldavel.androidtracker.dialogs.UsernameWarning;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.extensions.WrapContentLinearLayoutManager;
import com.meldavel.androidtracker.listeners.OnAddFeedPostListener;
import com.meldavel.androidtracker.listeners.OnFilterFeedListener;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.models.FeedPrompt;
import com.meldavel.androidtracker.models.HashTagItem;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parent fragment that owns the ViewPager; the five option fields below are filled in
 * onActivityCreated and read by SectionsPagerAdapter.getItem when it builds or returns the feed
 * tab.
 */
public class CommunityFeedFrag extends SpFragment {

	private static final String TAG = "CommunityFeedFrag";
	/**
	 * getItem resets this to 0 once it has written it into the feed tab's arguments, so the
	 * request is handed over a single time.
	 */
	int intShowDialog = 0;  //show the add post dialog on first feed display
	/**
	 * A non-empty value gives a single-user view: the title becomes "Community Posts", the tabs
	 * are hidden and the feed tab forces filter 4.
	 */
	String threaduser = "";
	int intShowMyChats = 0;	//flag to show just the users threads
	/**
	 * Filter codes 0 to 4 map to Trending, People I Follow, New Posts, Goal Posts and My Posts in
	 * the tab's selectFilter and processResponse.
	 */
	int intDefaultFilter = 0;	//control which filter to apply on first page load
	/**
	 * Handed to the feed tab once and then cleared; the tab passes it on to the add-post screen.
	 */
	String strGoalText = "";

	//@formatter:off
	public CommunityFeedFrag() { }
	//@formatter:on

	@Override
	public void onCreate(Bundle savedInstanceState) {
		fragmentName = "Community Feed";
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isViewAttached = true;
		View view = inflater.inflate(R.layout.fragment_communityfeed, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Default title; the single-user checks below may overwrite it.
		curActivity.getSupportActionBar().setTitle("Community Feed");

		// Create the adapter that will return a fragment for each of the primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = getView().findViewById(R.id.container);
		// The adapter uses the child fragment manager, so each tab's getParentFragment() returns
		// this fragment, and onAddPost relies on that to route the add-post result back through
		// this class.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// The tab strip belongs to the activity's layout, not this fragment's view, so it can be
		// absent; every use below is null-checked.
		TabLayout mTabLayout = curActivity.findViewById(R.id.tabs);
		if (mTabLayout != null) {
			mTabLayout.setVisibility(View.VISIBLE);
			mTabLayout.setupWithViewPager(mViewPager);
			mTabLayout.setTabMode(TabLayout.MODE_FIXED);
			mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		}

		// Reset before reading the bundles so a reused instance does not carry old options; with
		// getInt/getString defaulting to the current value, a key missing from a bundle keeps the
		// earlier value.
		intShowDialog = 0;  //init value
		threaduser = "";
		intShowMyChats = 0;
		intDefaultFilter = 0;
		strGoalText = "";

		//get bundle params if applicable
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			intShowDialog = extras.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
			intShowMyChats = extras.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
			threaduser = extras.getString("com.meldavel.androidtracker.threaduser", threaduser);
			intDefaultFilter = extras.getInt("com.meldavel.androidtracker.filter", intDefaultFilter);
			strGoalText = extras.getString("com.meldavel.androidtracker.goaltext", strGoalText);
		}

		// Read after the intent extras, so for example extras filter 2 and arguments filter 3 end
		// with filter 3.
		Bundle arguments = getArguments();
		if (arguments != null) {
			intShowDialog = arguments.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
			intShowMyChats = arguments.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
			threaduser = arguments.getString("com.meldavel.androidtracker.threaduser", threaduser);
			intDefaultFilter = arguments.getInt("com.meldavel.androidtracker.filter", intDefaultFilter);
			strGoalText = arguments.getString("com.meldavel.androidtracker.goaltext", strGoalText);
		}

		// Both single-user modes hide the tabs so only the feed is reachable; when both are set,
		// the threaduser check runs second and its title wins.
		if (intShowMyChats == 1) {
			curActivity.getSupportActionBar().setTitle("My Community Posts");

			if (mTabLayout != null) {
				mTabLayout.setVisibility(View.GONE);
			}
		}
		if (!threaduser.isEmpty()) {
			curActivity.getSupportActionBar().setTitle("Community Posts");

			if (mTabLayout != null) {
				mTabLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the add-post screen reach the parent first and are passed to the feed tab.
		// instantiateItem returns the feed tab already held by the child fragment manager, and
		// calls getItem only when none exists yet.
		Fragment fab_frag = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
		// instantiateItem may begin a fragment transaction on the pager adapter, and finishUpdate
		// commits it before the result is forwarded.
		mSectionsPagerAdapter.finishUpdate(mViewPager);
		if (fab_frag != null) {
			fab_frag.onActivityResult(requestCode, resultCode, data);
		}
	}

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	/**
	 * Two fixed tabs that share one recycler layout; the tab fragment picks its behaviour from the
	 * title stored here.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Each SpTabItem also caches its tab fragment in tabFrag, so the list doubles as the
		 * fragment store for getItem.
		 */
		public ArrayList<SpTabItem> tabItems;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			tabItems = new ArrayList<>();
			// The title "Topics" is compared case-insensitively in
			// PlaceholderFragment.onCreateView to turn on topics mode, so renaming this tab
			// changes behaviour.
			tabItems.add(new SpTabItem("Feed", R.layout.fragment_communityfeed_rv));
			tabItems.add(new SpTabItem("Topics", R.layout.fragment_communityfeed_rv));
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			SpTabItem currItem = tabItems.get(position);

			//first check if there is a ref stored in the tab list
			if (currItem.tabFrag == null) {
				// Keeps one fragment per tab in the SpTabItem so later getItem calls get the same
				// instance.
				currItem.tabFrag = PlaceholderFragment.newInstance(position, currItem);
			}
			// Because the instance is cached, the writes below mutate the bundle of an existing
			// fragment, which re-reads it in onCreateView and onActivityCreated.
			Fragment tab_frag = currItem.tabFrag;

			// Launch options apply only to the feed tab at position 0.
			if (position == 0) {
				if (intShowDialog == 1) {
					tab_frag.getArguments().putInt("com.meldavel.androidtracker.showdialog", intShowDialog);
					// Cleared so that a later getItem call does not ask the tab to open the
					// add-post screen again.
					intShowDialog = 0;  //init value
				}
			}

			//set specific thread user parm
			if (position == 0) {
				if (!threaduser.isEmpty()) {
					tab_frag.getArguments().putString("com.meldavel.androidtracker.threaduser", threaduser);
				}
			}

			//show only the users threads
			if (position == 0) {
				if (intShowMyChats == 1) {
					tab_frag.getArguments().putInt("com.meldavel.androidtracker.mychats", intShowMyChats);
				}
			}

			if (position == 0) {
				if (intShowMyChats == 1) {
					tab_frag.getArguments().putInt("com.meldavel.androidtracker.mychats", intShowMyChats);
				}
			}

			// Written on every call, even when 0, so the feed tab's filter argument always matches
			// the parent's default.
			if (position == 0) {
				tab_frag.getArguments().putInt("com.meldavel.androidtracker.filter", intDefaultFilter);
			}

			if (position == 0) {
				if (!strGoalText.isEmpty()) {
					tab_frag.getArguments().putString("com.meldavel.androidtracker.goaltext", strGoalText);
					// Cleared after the first handoff; the tab clears its own copy after it passes
					// the text to the add-post screen.
					strGoalText = "";
				}
			}

			return tab_frag;
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// An empty or null tab list gives a null title instead of an index error.
			if (tabItems != null && tabItems.size() > 0) {
				SpTabItem tab_info = tabItems.get(position);
				return tab_info.title;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * One class serves both tabs: bolTopics, set from the tab title, chooses between the paged
	 * post feed and the topic list.
	 */
	public static class PlaceholderFragment extends SpFragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		private static final String ARG_TAB_TITLE = "tab_title";
		private static final String ARG_LAYOUT_RESOURCE = "layout_resource";
		/**
		 * Sent as the num parameter and used to detect the last page: a page with fewer threads
		 * than this sets bListEnd.
		 */
		private static final int NUM_PER_PAGE = 20;
		FloatingActionButton fab;

		private SwipeRefreshLayout swlContainer;
		private RecyclerView rvFeed;
		private RecyclerView.Adapter mAdapter;
		private WrapContentLinearLayoutManager mLayoutManager;
		/**
		 * Every reset replaces this list and sets mAdapter to null together, so the next
		 * successful response builds a new adapter over the new list.
		 */
		private ArrayList<MobileChatItem> adapterList = new ArrayList<MobileChatItem>();
		private List<HashTagItem> adapterListTopics = new ArrayList<HashTagItem>();
		private int intForumId = 0;
		/**
		 * Page token sent as viewpage; empty asks for the first page, and onLoadMore sets it to
		 * strNextPage.
		 */
		private String strViewPage = "";
		private int intFilter = 0;
		/**
		 * Set once a page returns fewer than NUM_PER_PAGE threads; while true, onLoadMore requests
		 * nothing.
		 */
		private boolean bListEnd = false;
		/**
		 * Set by selectFilter and used once in processResponse to choose the analytics event name
		 * for the trending filter.
		 */
		private boolean bFiltered = false;
		private String strCurrPage = "";
		/**
		 * The server's nextPage value; onLoadMore treats "0" as no further page.
		 */
		private String strNextPage = "";
		private boolean bolTopics = false;
		private int intShowDialog = 0;
		private boolean myChats = false;
		private String threaduser = "";
		int intShowMyChats = 0;	//flag to show just the users threads
		private String strGoalText = "";
		/**
		 * Non-null only when the filter menu was inflated; the scroll listener shows it once the
		 * header has scrolled away.
		 */
		MenuItem menuItemFilter;

		private OnListFragmentInteractionListener mListener;

		public PlaceholderFragment() {
		}

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber, SpTabItem tab_item) {
			// onCreateView needs the title and layout keys stored here: the layout is inflated
			// from one and topics mode is chosen from the other.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			args.putString(ARG_TAB_TITLE, tab_item.title);
			args.putInt(ARG_LAYOUT_RESOURCE, tab_item.layoutRes);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
			// fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_RESOURCE), container, false);
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);

			//get reference to the global application state
			appState = (SpApplication) getActivity().getApplicationContext();

			// Mode and paging state are reset each time a view is created; intForumId is sent as
			// forumId in the feed request.
			strViewPage = "";
			intForumId = 175;
			intFilter = 0;
			bListEnd = false;
			bolTopics = false;
			intShowDialog = 0;  //reset each time the view is created

			if (tabTitle.equalsIgnoreCase("Topics")) {
				bolTopics = true;
			}

			//get bundle params if applicable
			intShowDialog = 0;  //init value
			threaduser = "";
			intShowMyChats = 0;
			strGoalText = "";

			// The parent's getItem writes the feed options into this same bundle; keys it did not
			// write keep the defaults set just above.
			Bundle arguments = getArguments();
			if (arguments != null) {
				intShowDialog = arguments.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
				threaduser = arguments.getString("com.meldavel.androidtracker.threaduser", threaduser);
				intShowMyChats = arguments.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
				intFilter = arguments.getInt("com.meldavel.androidtracker.filter", intFilter);
				strGoalText = arguments.getString("com.meldavel.androidtracker.goaltext", strGoalText);
			}

			swlContainer = rootView.findViewById(R.id.swlContainer);
			// Topics refresh refetches the whole list; feed refresh clears the paging state and
			// the adapter so the response rebuilds from page one.
			swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (bolTopics) {
						getThreadedHTTPDataTopics();
					}
					else {
						strViewPage = "";
						bListEnd = false;
						mAdapter = null;
						adapterList = new ArrayList<MobileChatItem>();
						getThreadedHTTPData();  //refresh - get first page items
					}
				}
			});

			rvFeed = rootView.findViewById(R.id.rvFeed);
			mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
			rvFeed.setLayoutManager(mLayoutManager);
			// Example: with a header height of 200 px, a scroll offset of 250 shows the filter
			// item and 150 hides it.
			rvFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					//update the filter option
					if (menuItemFilter != null) {
						int headerHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.feed_header_height);
						if (recyclerView.computeVerticalScrollOffset() > headerHeight) {
							menuItemFilter.setVisible(true);
						}
						else {
							menuItemFilter.setVisible(false);
						}
					}
				}
			});

			//floating action button
			fab = rootView.findViewById(R.id.fab);
			// Uses the same listener the feed adapter receives, so the button and the adapter open
			// the add-post screen the same way.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					rvFeed_OnAddPsotListener.onAddPost();
				}
			});

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			//get bundle params if applicable
			intShowDialog = 0;  //init value
			threaduser = "";
			intShowMyChats = 0;
			strGoalText = "";

			Bundle arguments = getArguments();
			if (arguments != null) {
				intShowDialog = arguments.getInt("com.meldavel.androidtracker.showdialog", intShowDialog);
				threaduser = arguments.getString("com.meldavel.androidtracker.threaduser", threaduser);
				intShowMyChats = arguments.getInt("com.meldavel.androidtracker.mychats", intShowMyChats);
				intFilter = arguments.getInt("com.meldavel.androidtracker.filter", intFilter);
				strGoalText = arguments.getString("com.meldavel.androidtracker.goaltext", strGoalText);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			isViewAttached = true;

			getArguments().getString(ARG_TAB_TITLE);

			// Topics mode fetches when the list is empty; otherwise it only rebinds a new adapter
			// to the held list if the recycler has none.
			if (bolTopics) {
				if (adapterListTopics == null || adapterListTopics.isEmpty()) {
					getThreadedHTTPDataTopics();
				}
				else if (rvFeed.getAdapter() == null) {
					rvFeed.setAdapter(new TopicTagRecyclerAdapter(getActivity(), (ArrayList<HashTagItem>) adapterListTopics));
				}
			}
			else {
				// if a feed refresh was requested
				// then reset all data so that everything is refreshed
				if (appState.refreshCommunityFeed == true) {
					// The shared flag is cleared before the reset so one request causes one
					// reload.
					appState.refreshCommunityFeed = false;
					strViewPage = "";
					bListEnd = false;
					mAdapter = null;
					adapterList = new ArrayList<>();
				}

				// Three cases: items and an adapter exist, so only rebind if needed; items exist
				// without an adapter, so fetch; no items, so fetch the first page with the spinner
				// showing.
				if (adapterList != null && !adapterList.isEmpty()) {
					if (mAdapter != null) {
						// rebind the existing adapter if the list lost it
						if (mAdapter != null && rvFeed.getAdapter() == null) {
							rvFeed.setAdapter(mAdapter);
						}
					}
					else {
						// no adapter yet - get first page items
						appState.refreshCommunityFeed = false;
						swlContainer.setRefreshing(true);
						getThreadedHTTPData();
					}
				}
				else {
					// get first page items
					swlContainer.setRefreshing(true);
					getThreadedHTTPData();
				}
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// 55 is the request code onAddPost uses; only the feed tab handles the result.
			if (requestCode == 55) {
				if (!bolTopics) {
					if (resultCode == Activity.RESULT_OK) {
						if (data != null) {
							String strResp = data.getStringExtra("json_resp");
							if (strResp != null && !strResp.isEmpty()) {
								try {
									// The add-post screen returns a JSON object whose threadItem
									// holds the new post; user_number is read from the outer
									// object here, not from threadItem.
									Object json = new JSONTokener(strResp).nextValue();
									if (json instanceof JSONObject) {
										JSONObject jso = (JSONObject) json;

										if (jso.has("threadItem")) {
											JSONObject chatitem = jso.getJSONObject("threadItem");

											long created_user_number = 0;
											if (jso.has("user_number")) {
												created_user_number = Utilities.safeParseLong(jso.getString("user_number"));
											}
											String goalImg = "";
											if (chatitem.has("goalImgUrl")) {
												goalImg = chatitem.getString("goalImgUrl");
											}

											// Each getX call throws JSONException for a missing
											// key, and the catch below logs it, so a malformed
											// result adds nothing.
											MobileChatItem mci = new MobileChatItem(chatitem.getLong("externalid"),
																					chatitem.getString("threadentry"),
																					chatitem.getString("imageUrl"),
																					chatitem.getString("username"),
																					chatitem.getString("threadDate"),
																					chatitem.getInt("totalreplies"),
																					created_user_number,
																					chatitem.getLong("feedpostid"),
																					chatitem.getString("feedPhotoUrl"),
																					chatitem.getString("goaltext"),
																					chatitem.getString("feedGoalIcon"),
																					chatitem.getInt("totallikes"),
																					chatitem.getBoolean("isUserFriend"),
																					chatitem.getBoolean("isPostLiked"),
																					chatitem.getString("feedPostType"),
																					goalImg);

											// Inserted at index 0 and scrolled to, so the new post
											// appears at the top of the feed.
											adapterList.add(0, mci);
											mAdapter.notifyDataSetChanged();
											rvFeed.smoothScrollToPosition(0);
										}
									}
								}
								catch (Exception e) {
									Log.e(TAG, e.toString());
								}
							}
						}
					}
				}
			}
		}

		//region Filter Menu
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			// clear before taking control of the change in state
			if (menu != null) {
				menu.clear();
			}

			// hide the filter option on topics
			if (!bolTopics && intShowMyChats != 1 && threaduser.isEmpty()) {
				inflater.inflate(R.menu.menu_filter_feed, menu);

				//update the filter option
				menuItemFilter = menu.findItem(R.id.action_filter);
				// Starts hidden; the scroll listener shows it after the header scrolls off.
				menuItemFilter.setVisible(false);
			}

			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Menu items map to filter codes 0 to 4 in the same order as the labels in
			// selectFilter.
			switch (item.getItemId()) {
				case R.id.action_filter_trending :
					selectFilter(0);
					return true;

				case R.id.action_filter_follow :
					selectFilter(1);
					return true;

				case R.id.action_filter_new :
					selectFilter(2);
					return true;

				case R.id.action_filter_goal :
					selectFilter(3);
					return true;

				case R.id.action_filter_mypost :
					selectFilter(4);
					return true;
			}

			return super.onOptionsItemSelected(item);
		}

		/**
		 * Does nothing when the chosen filter is already active; otherwise it starts a fresh
		 * first-page fetch under the new filter code.
		 */
		private void selectFilter(int filter) {

			//update only if new filter is different
			if (intFilter != filter) {
				intFilter = filter;
				bFiltered = true;

				String strFilterLabel = "Trending";
				if (intFilter == 1) {
					strFilterLabel = "People I Follow";
				}
				else if (intFilter == 2) {
					strFilterLabel = "New Posts";
				}
				else if (intFilter == 3) {
					strFilterLabel = "Goal Posts";
				}
				else if (intFilter == 4) {
					strFilterLabel = "My Posts";
				}

				//update the label on the current adapter
				if (mAdapter != null) {
					((CommunityFeedRecyclerAdapter) mAdapter).filterLabel = strFilterLabel;
				}

				//reset values to fetch first page based on filter changes
				strViewPage = "";
				bListEnd = false;
				mAdapter = null;
				adapterList = new ArrayList<MobileChatItem>();

				// mAdapter was set to null above, so processResponse builds a new adapter and logs
				// the filter event.
				getThreadedHTTPData(); //get first page items
			}
		}
		//endregion

		//region APIs to fetch community post items
		private void getThreadedHTTPData() {
			// Both single-user modes override the chosen filter with 4 before the URL is built.
			int localForumID = intForumId;

			//default filter state
			if (intShowMyChats == 1) {
				intFilter = 4;
			}

			//get requesting users posts only
			String sThreadUser = "";
			if (!threaduser.isEmpty()) {
				sThreadUser = "&threaduser=" + threaduser;
				intFilter = 4;
			}

			// Example first page with filter 0: viewpage= is empty, num=20, numcomment=2 and
			// filter=0, followed by the session segment appended after '&'.
			final String url = "/mobile-chat/chat_handler.asp?a=getfeedlist&reqNative=1&viewpage="
							   + strViewPage + "&forumId=" + String.valueOf(localForumID)
							   + "&num=" + String.valueOf(NUM_PER_PAGE)
							   + "&numcomment=2"
							   + "&filter=" + String.valueOf(intFilter) + sThreadUser + "&" + appState.session_ID
							   + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

			SPNetworkAsyncTask getHTTPDataTask = new SPNetworkAsyncTask(getActivity()) {
				protected void onPostExecute(String v) {
					super.onPostExecute(v);

					// UI work runs only while the view is attached and the activity exists; the
					// spinner is hidden in every case.
					if (isViewAttached && getActivity() != null) {
						// Any response containing "Error:", other than a JSON object, is shown to
						// the user as it is, in a dialog.
						if (v.contains("Error:") && !v.trim().startsWith("{")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage(v);
							builder.setPositiveButton("ok", null);

							if (!getActivity().isFinishing()) {
								builder.show();  //display in UI thread only
							}
						}
						else {
							try {
								processResponse(v);
							}
							catch (JSONException ex) {
								Log.e(TAG, "json parse exception : " + ex.toString());
							}
						}
					}

					swlContainer.setRefreshing(false);  //hide the spinner

					if (isViewAttached && progressDialog1 != null) {
						if (progressDialog1.isShowing()) {
							progressDialog1.dismiss();
						}
					}
				}
			};

			getHTTPDataTask.execute(url);
		}

		/**
		 * Only a non-empty response is parsed; a success of 1 appends the page, and anything else
		 * shows a snackbar message.
		 */
		private void processResponse(String sJsonResp) throws JSONException {

			//parse the provided json string into the Json Object
			if (sJsonResp.length() > 0) {
				Object json = new JSONTokener(sJsonResp).nextValue();

				if (json instanceof JSONObject) {
					JSONObject jso = (JSONObject) json;

					if (jso.has("success") && jso.getInt("success") == 1) {
						strCurrPage = jso.getString("currPage");
						strNextPage = jso.getString("nextPage");

						// Each thread becomes a MobileChatItem with its nested replies and is
						// appended after the items already held, so pages accumulate in order.
						JSONArray threadListArray = jso.getJSONArray("threadList");
						// Get a count of posts retrieved
						int numEntries = 0;

						for (int i = 0; i < threadListArray.length(); i++) {
							JSONObject chatitem = threadListArray.getJSONObject(i);

							long created_user_number = 0;
							if (chatitem.has("user_number")) {
								created_user_number = Utilities.safeParseLong(chatitem.getString("user_number"));
							}

							// get items for linking feed to group
							int feedgroupid = chatitem.getInt("forumid");
							String goalImg = "";
							if (chatitem.has("goalImgUrl")) {
								goalImg = chatitem.getString("goalImgUrl");
							}

							MobileChatItem mci = new MobileChatItem(chatitem.getLong("externalid"),
																	chatitem.getString("threadentry"),
																	chatitem.getString("imageUrl"),
																	chatitem.getString("username"),
																	chatitem.getString("threadDate"),
																	chatitem.getInt("totalreplies"),
																	created_user_number,
																	chatitem.getLong("feedpostid"),
																	chatitem.getString("feedPhotoUrl"),
																	chatitem.getString("goaltext"),
																	chatitem.getString("feedGoalIcon"),
																	chatitem.getInt("totallikes"),
																	chatitem.getBoolean("isUserFriend"),
																	chatitem.getBoolean("isPostLiked"),
																	chatitem.getString("feedPostType"),
																	goalImg);
							// Counts threads only, not replies, for the page-size check below.
							numEntries++;

							if (chatitem.has("replyList")) {
								JSONArray replyArray = chatitem.getJSONArray("replyList");

								for (int k = 0; k < replyArray.length(); k++) {
									JSONObject replyitem = replyArray.getJSONObject(k);

									//edit date may not be present - if it has not been edited
									String sEditDate = "";
									// Optional reply fields default to an empty string or 0 when
									// absent.
									if (replyitem.has("edit_date")) {
										sEditDate = replyitem.getString("edit_date");
									}

									long reply_created_user_number = 0;
									if (replyitem.has("user_number")) {
										reply_created_user_number = Utilities.safeParseLong(replyitem.getString("user_number"));
									}

									String profImg = "";
									if (replyitem.has("profileImageUrl")) {
										profImg = replyitem.getString("profileImageUrl");
									}

									MobileChatReplyItem mcri = new MobileChatReplyItem(replyitem.getLong("replyid"),
																					   replyitem.getString("replyentry"),
																					   replyitem.getString("username"),
																					   replyitem.getString("replyDate"),
																					   sEditDate,
																					   reply_created_user_number,
																					   feedgroupid,
																					   profImg);

									mci.replyList.add(mcri);
								}
							}

							adapterList.add(mci);
						}

						// Get the moderator post - if provided
						FeedPrompt feedPromptItem = null;
						// The moderator post is optional and is attached only when a new adapter
						// is built, that is, on the first page after a reset.
						if (jso.has("moderatorPost")) {
							JSONObject moderatorPost = jso.getJSONObject("moderatorPost");
							feedPromptItem = new FeedPrompt(moderatorPost.getString("promptCopy"),
															moderatorPost.getString("imageUrl"),
															moderatorPost.getString("buttonHashtag"),
															moderatorPost.getString("buttonText"),
															moderatorPost.getString("overlayImageUrl"),
															moderatorPost.getString("detailsLinkUrl"),
															moderatorPost.getString("brandedDestinationCopy"),
															moderatorPost.getString("adUnitId"),
															moderatorPost.getString("adUnitWidth"),
															moderatorPost.getString("adUnitHeight"));
						}

						// A null adapter means a first page or a reset, so the adapter is built
						// and configured; later pages only notify the existing one.
						if (mAdapter == null) {
							//init adapter and set data source
							mAdapter = new CommunityFeedRecyclerAdapter(getActivity(),
																		adapterList,
																		rvFeed_OnLoadMoreListener,
																		rvFeed_OnAddPsotListener,
																		rvFeed_OnFilterFeedListener);
							((CommunityFeedRecyclerAdapter) mAdapter).setAdManager(spam);
							((CommunityFeedRecyclerAdapter) mAdapter).feedPromptItem = feedPromptItem;

							if (jso.has("instructions")) {
								String headerInstructions = jso.getString("instructions");
								((CommunityFeedRecyclerAdapter) mAdapter).headerInstructions = headerInstructions;
							}

							if (jso.has("postprompt")) {
								String headerPrompt = jso.getString("postprompt");
								((CommunityFeedRecyclerAdapter) mAdapter).headerPrompt = headerPrompt;
							}

							// Single-user views leave out the feed header.
							if (intShowMyChats == 1 || !threaduser.isEmpty()) {
								((CommunityFeedRecyclerAdapter) mAdapter).bIncludeHeader = false;
							}

							String feedUpdate;

							//default sort - trending
							String strFilterLabel = "Trending";
							// Only filter 0 reaches these names: choosing Trending from the menu
							// logs filter_trending, and a load without a menu choice logs
							// filter_trending_default; the other filters overwrite the name below.
							if (bFiltered) {
								bFiltered = false;
								feedUpdate = "filter_trending";
							}
							else {
								feedUpdate = "filter_trending_default";
							}

							if (intFilter == 1) {
								strFilterLabel = "People I Follow";
								feedUpdate = "filter_following";
							}
							else if (intFilter == 2) {
								strFilterLabel = "New Posts";
								feedUpdate = "filter_newposts";
							}
							else if (intFilter == 3) {
								strFilterLabel = "Goal Posts";
								feedUpdate = "filter_goalposts";
							}
							else if (intFilter == 4) {
								strFilterLabel = "My Posts";
								feedUpdate = "filter_myposts";
							}

							((CommunityFeedRecyclerAdapter) mAdapter).filterLabel = strFilterLabel;

							//view a thread or filter on current state
							rvFeed.setAdapter(mAdapter);

							//check if this session was started to create a new community post
							if (intShowDialog == 1) {
								rvFeed_OnAddPsotListener.onAddPost();  //call this directly to add new post
								intShowDialog = 0;
								getArguments().putInt("com.meldavel.androidtracker.showdialog", intShowDialog);
							}
							else {
								if (appState.userInfoNeeded != null) {
									if (appState.userInfoNeeded.username == 1) {
										//check if username warning displayed
										SharedPreferences settings = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
										// The warning is shown only while the stored counter is 0;
										// after showing it, the counter is raised and committed at
										// once, so it is not shown again while that preference
										// holds.
										int cntr = settings.getInt("USER_USERNAMEWARNINGDISPLAYED", 0);
										if (cntr == 0) {
											UsernameWarning alert = new UsernameWarning();

											//only show while the activity is alive
											if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
												// show the warning and remember that it was displayed
												alert.show(getActivity().getSupportFragmentManager(), "USERNAMEWARNINGDIALOG");
												SharedPreferences.Editor editor = settings.edit();
												editor.putInt("USER_USERNAMEWARNINGDISPLAYED", ++cntr);
												editor.commit();
											}
										}
									}
								}
							}

							//flag for noting type of sort viewed
							if (appState.mFirebaseAnalytics != null) {
								Bundle bundle = new Bundle();
								bundle.putString("label", "community_feed");
								appState.mFirebaseAnalytics.logEvent(feedUpdate, bundle);
							}
						}
						else {
							//update adapter with newly fetched data
							mAdapter.notifyDataSetChanged();
						}

						//if the set was not full, set the flag that we are at the end of the scrolling pager
						if (numEntries < NUM_PER_PAGE) {
							bListEnd = true;
						}

						// Used only for the analytics event: a parsed value of 0 is logged as page
						// 1, and any other value n as n+1, so a parsed 3 logs feed_page_4.
						int intPageNum = Utilities.safeParseInt(strViewPage);
						if (intPageNum == 0) {
							intPageNum = 1;  //default starting page number

						}
						else {
							intPageNum++;
						}

						if (appState.mFirebaseAnalytics != null) {
							Bundle bundle = new Bundle();
							bundle.putString("label", "community_feed");
							appState.mFirebaseAnalytics.logEvent("feed_page_" + intPageNum, bundle);
						}
					}
					else {
						if (getActivity() != null) {
							String errorMsg = "An error occurred. Please make sure you are connected and try again.";
							// A non-empty server msg replaces the generic text and gets an
							// "Error:" prefix.
							if (jso.has("msg") && !jso.getString("msg").isEmpty()) {
								errorMsg = "Error:  " + jso.getString("msg");
							}

							//display warning
							if (!getActivity().isFinishing()) {
								Snackbar.make(getView(), errorMsg, Snackbar.LENGTH_LONG).show();
							}
						}
					}
				}
				else {
					// A response that is not a JSON object gets a generic server-error snackbar.
					if (getActivity() != null && !getActivity().isFinishing()) {
						Snackbar.make(getView(), "A server error occurred. Please try again.", Snackbar.LENGTH_LONG).show();
					}
				}
			}
		}
		//endregion

		//region APIs to fetch community topic items
		private void getThreadedHTTPDataTopics() {

			final String url = "/mobile-chat/chat_handler.asp?a=gethashtaglist&reqNative=1&" + appState.session_ID
							   + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

			SPNetworkAsyncTask getHTTPDataTask = new SPNetworkAsyncTask(getActivity()) {
				protected void onPostExecute(String v) {
					super.onPostExecute(v);

					if (isViewAttached && getActivity() != null) {
						// Unlike the feed, any response containing "Error:" goes to the dialog,
						// JSON or not.
						if (v.contains("Error:")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage(v);
							builder.setPositiveButton("ok", null);

							if (!getActivity().isFinishing()) {
								builder.show();  //display in UI thread only
							}
						}
						else {
							try {
								processResponseTopics(v);
							}
							catch (JSONException ex) {
								Log.e(TAG, "json parse exception : " + ex.toString());
							}
						}
					}

					swlContainer.setRefreshing(false);  //hide the spinner

					if (isViewAttached && progressDialog1 != null) {
						if (progressDialog1.isShowing()) {
							progressDialog1.dismiss();
						}
					}
				}
			};

			getHTTPDataTask.execute(url);
		}

		private void processResponseTopics(String sJsonResp) throws JSONException {

			//parse the provided json string into the Json Object
			if (sJsonResp.length() > 0) {
				Object json = new JSONTokener(sJsonResp).nextValue();

				if (json instanceof JSONObject) {
					JSONObject jso = (JSONObject) json;

					if (jso.has("success") && jso.getInt("success") == 1) {
						// Cleared before refilling, so a refresh replaces the topics instead of
						// adding to them; a new adapter is bound each time.
						adapterListTopics.clear();

						JSONArray topicListArray = jso.getJSONArray("hashtagList");
						for (int i = 0; i < topicListArray.length(); i++) {
							JSONObject topicitem = topicListArray.getJSONObject(i);

							// '#' is removed from titles; parents get 0 as the last constructor
							// argument and sub-topics get 1.
							HashTagItem ti = new HashTagItem(topicitem.getString("title").replace("#", ""), 0, 0);

							if (topicitem.has("subTopicList")) {
								JSONArray subTopicArray = topicitem.getJSONArray("subTopicList");
								for (int k = 0; k < subTopicArray.length(); k++) {
									JSONObject subTopicItem = subTopicArray.getJSONObject(k);

									//create item and store
									HashTagItem tiChild = new HashTagItem(subTopicItem.getString("tagName").replace("#", ""), 0, 1);
									ti.itemList.add(tiChild);
								}
							}

							adapterListTopics.add(ti);
						}

						//init adapter and set data source
						TopicTagRecyclerAdapter adapter = new TopicTagRecyclerAdapter(getActivity(), (ArrayList<HashTagItem>) adapterListTopics);
						rvFeed.setAdapter(adapter);
					}
					else {
						if (getActivity() != null) {
							String errorMsg = "An error occurred. Please make sure you are connected and try again.";
							if (jso.has("msg") && !jso.getString("msg").isEmpty()) {
								errorMsg = "Error:  " + jso.getString("msg");
							}

							//show error
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage(errorMsg);
							builder.setPositiveButton("ok", null);

							if (!getActivity().isFinishing()) {
								builder.show();  //display in UI thread only
							}
						}
					}
				}
				else {
					if (getActivity() != null && !getActivity().isFinishing()) {
						Snackbar.make(getView(), "A server error occurred. Please try again.", Snackbar.LENGTH_LONG).show();
					}
				}
			}
		}
		//endregion

		//region Implemetation of interface to support pagination
		private OnLoadMoreListener rvFeed_OnLoadMoreListener = new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				//check for null and end
				if (!strNextPage.equalsIgnoreCase("0") && !bListEnd) {
					//show the refresh indicator
					swlContainer.setRefreshing(true);

					//request the next page reported by the server
					strViewPage = strNextPage;

					getThreadedHTTPData();  //get the next set
				}
			}
		};
		//endregion

		//region Implemetation of interface to support add new post
		private OnAddFeedPostListener rvFeed_OnAddPsotListener = new OnAddFeedPostListener() {
			@Override
			public void onAddPost() {
				// The intent starts from the parent fragment with code 55, so the result reaches
				// the parent's onActivityResult and is forwarded to this tab.
				if (getActivity() != null) {
					Bundle extras = new Bundle();
					Intent intentPost = new Intent(getActivity(), FeedPostActivity.class);
					if (!strGoalText.isEmpty()) {
						extras.putString("com.meldavel.androidtracker.goaltext", strGoalText);
						// Clearing both the field and the argument keeps a later re-read of the
						// arguments from bringing the goal text back.
						strGoalText = "";  //pass the goal text only once
						getArguments().putString("com.meldavel.androidtracker.goaltext",
												 strGoalText);  //reset value in the arguments as well
					}
					intentPost.putExtras(extras);
					getParentFragment().startActivityForResult(intentPost, 55);
				}
			}
		};
		//endregion

		//region Interface to support feed filtering
		private OnFilterFeedListener rvFeed_OnFilterFeedListener = new OnFilterFeedListener() {
			@Override
			public void onFilterFeed(int filter) {
				// Filter choices made inside the adapter go through the same selectFilter as the
				// menu.
				selectFilter(filter);
			}
		};
		//endregion

		public interface OnListFragmentInteractionListener {
			void onListFragmentInteraction(MobileChatItem item);
		}
	}
}
