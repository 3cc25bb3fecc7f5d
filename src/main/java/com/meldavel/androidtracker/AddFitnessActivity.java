/*
 * Lets the user browse and search exercises in four tabs (All, Cardio, Strength, Favorites) and
 * open a detail or create screen for the chosen one. On create, the activity requests the exercise
 * catalogue. parseData splits it into the activity's shared lists and then sends a second request
 * for favorites. The pager gets its adapter only after parseDataFavorite runs, so the tab
 * fragments are built from filled lists. Each PlaceholderFragment copies the list named by its
 * displayType, wraps it in a sortable, filterable SearchArrayAdapter and wires up the search box,
 * footer buttons and clicks; deleting a favorite posts a request and then reruns the favorites
 * fetch.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FitnessSearchItem;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AddFitnessActivity extends SpActivity {
	private static final String TAG = AddFitnessActivity.class.getSimpleName();

	/**
	 * Shared lists filled by parseData and parseDataFavorite and read by the fragments through
	 * setListType. One item may sit in several lists at once (for example All, Cardio and one
	 * cardio category). Fragments take copies, so their sorting and filtering never reorder these
	 * lists.
	 */
	public ArrayList<FitnessSearchItem> adapterListAll = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListCardio = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListCardioCat1 = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListCardioCat2 = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListCardioCat3 = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListCardioCat4 = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListStrength = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListStrengthCore = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListStrengthUpper = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListStrengthLower = new ArrayList<FitnessSearchItem>();
	public ArrayList<FitnessSearchItem> adapterListFavorite = new ArrayList<FitnessSearchItem>();

	/**
	 * Progress dialog that the activity's network callbacks and onDestroy dismiss whenever it is
	 * showing.
	 */
	public ProgressDialog progressDialog1 = null;

	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;

	/**
	 * Tab index to select once data arrives, read from the intent's tabIndex extra;
	 * parseDataFavorite ignores values not below the tab count.
	 */
	int tabDefault = 0;

	/**
	 * Menu kept from onCreateOptionsMenu so onPageSelected can toggle the filter submenus;
	 * onPageSelected skips that step while this is still null.
	 */
	Menu searchMenu;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that network callbacks finishing after destruction skip parsing and error
		// dialogs.
		isViewAttached = false;
		if (progressDialog1 != null && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_fitness);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.container);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		// The starting tab comes from an optional int extra; without it the first tab (All) stays
		// selected.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("com.meldavel.androidtracker.tabIndex")) {
			this.tabDefault = extras.getInt("com.meldavel.androidtracker.tabIndex");
		}

		// Only the catalogue request starts here; parseData sends the favorites request, so
		// favorites are fetched only after a catalogue response has been parsed.
		getThreadedHTTPData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_fitness, menu);
		// Both filter submenus start hidden; onPageSelected shows the one that matches the Cardio
		// or Strength tab.
		MenuItem filterc = menu.findItem(R.id.action_filter_c);
		filterc.setVisible(false);
		MenuItem filters = menu.findItem(R.id.action_filter_s);
		filters.setVisible(false);
		searchMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;

		int id = item.getItemId();
		SpTabItem currentTab = mSectionsPagerAdapter.tabItems.get(mViewPager.getCurrentItem());

		Fragment frag;
		PlaceholderFragment cFrag = null;
		// Takes the fragment at the same index as the current page from the fragment manager's
		// list. If the list is shorter, or that slot is null, cFrag stays null and every branch
		// below falls through to the superclass.
		if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > mViewPager.getCurrentItem()) {
			frag = getSupportFragmentManager().getFragments().get(mViewPager.getCurrentItem());
			if (frag != null) {
				cFrag = (PlaceholderFragment) frag;
			}
		}

		// The toolbar's new-exercise action clicks the fragment's footer button: the strength
		// creator on the Strength tab, the cardio creator on any other tab.
		if (id == R.id.action_newexercise && cFrag != null) {
			SpTabItem tabItem = mSectionsPagerAdapter.tabItems.get(mViewPager.getCurrentItem());
			if (tabItem.title.equalsIgnoreCase("Strength")) {
				cFrag.btnAddNewStrength.callOnClick();
			} else {
				cFrag.btnAddNewCardio.callOnClick();
			}
		} else if (id == R.id.action_filter_allcardio && cFrag != null) {
			cFrag.displayType = "Cardio";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_walkrun && cFrag != null) {
			cFrag.displayType = "CardioCat1";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_sports && cFrag != null) {
			cFrag.displayType = "CardioCat2";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_home && cFrag != null) {
			cFrag.displayType = "CardioCat3";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_other && cFrag != null) {
			cFrag.displayType = "CardioCat4";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_allstrength && cFrag != null) {
			cFrag.displayType = "Strength";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_core && cFrag != null) {
			cFrag.displayType = "StrengthCore";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_upperbody && cFrag != null) {
			cFrag.displayType = "StrengthUpper";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else if (id == R.id.action_filter_lowerbody && cFrag != null) {
			cFrag.displayType = "StrengthLower";
			cFrag.setListType();
			cFrag.setListAdapter();
		} else {
			// Unmatched ids, including the up button, go to the superclass, as do all ids when no
			// fragment was found.
			handled =  super.onOptionsItemSelected(item);
		}

		return handled;
	}

	//region Async API Calls

	//region getHTTPData
	protected void getThreadedHTTPData() {
		// Catalogue request; the standard query string from SPNetworkAsyncTask is appended after
		// the action parameters.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=50";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this.getActivity());

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A response containing "Error:" is shown verbatim in a dialog and not parsed, so
				// in that case the favorites request is never sent and the pager never gets an
				// adapter.
				if (isViewAttached) {
					if(result.contains("Error:")) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("Oops");
						adb.setMessage(result);
						adb.setPositiveButton("ok", null);
						if (!getActivity().isFinishing()) {
							adb.show();
						}
					}
					else {
						parseData(result);
					}
				}

				//Clean up UI
				if (progressDialog1 != null && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * The response holds a cardio section and a strength section separated by four asterisks.
	 * Within a section, records are split on three tildes and fields on a pipe.
	 */
	protected void parseData(String result) {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		// An empty response leaves the previous lists untouched but still goes on to fetch
		// favorites.
		if (result.length() > 0) {
			// adapterListFavorite is not cleared here; only parseDataFavorite rebuilds it.
			this.adapterListAll.clear();
			this.adapterListCardio.clear();
			this.adapterListCardioCat1.clear();
			this.adapterListCardioCat2.clear();
			this.adapterListCardioCat3.clear();
			this.adapterListCardioCat4.clear();
			this.adapterListStrength.clear();
			this.adapterListStrengthCore.clear();
			this.adapterListStrengthUpper.clear();
			this.adapterListStrengthLower.clear();

			String[] topLevelArr = result.split("\\*\\*\\*\\*");

			String[] level1Arr = new String[0];
			String[] strengthArr = new String[0];

			if (topLevelArr.length > 0) {
				level1Arr = topLevelArr[0].split("\\~\\~\\~");
			}
			if (topLevelArr.length > 1) {
				strengthArr = topLevelArr[1].split("\\~\\~\\~");
			}

			int level1ArrLen = level1Arr.length;
			String[] level2Arr;
			if (level1ArrLen > 0) {
				FitnessSearchItem fsi;
				for (int i = 0; i < level1ArrLen; i++) {
					level2Arr = level1Arr[i].split("\\|");
					// Cardio records need exactly four fields: a long id, the name, an int, and a
					// text passed on as the equation for FitnessDetail; other records are skipped.
					// For example, "12|Rowing|2|x" becomes a type 1 item in All and Cardio, and
					// also in CardioCat2 if its category comes out as 2.
					if (level2Arr.length == 4) {
						fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]), level2Arr[1], Utilities.safeParseInt(level2Arr[2]), level2Arr[3], -1, 1);
						this.adapterListAll.add(fsi);
						this.adapterListCardio.add(fsi);
						// Categories 4 and 5 share the last cardio list; any other category value
						// leaves the item only in All and Cardio.
						switch (fsi.category) {
							case 1:
								this.adapterListCardioCat1.add(fsi);
								break;
							case 2:
								this.adapterListCardioCat2.add(fsi);
								break;
							case 3:
								this.adapterListCardioCat3.add(fsi);
								break;
							case 4:
							case 5:
								this.adapterListCardioCat4.add(fsi);
								break;
						}
					}
				}
			}

			int strengthArrLen = strengthArr.length;
			if (strengthArrLen > 0) {
				FitnessSearchItem fsi;
				for (int i = 0; i < strengthArrLen; i++) {
					level2Arr = strengthArr[i].split("\\|");
					// Strength records need exactly three fields. The name is HTML-decoded and the
					// id is passed again as the demo id, so a click on a search result opens
					// FitnessStrengthDetail unless the id parses to 0.
					if (level2Arr.length == 3) {
						fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]), Utilities.decodeHTML(level2Arr[1]), Utilities.safeParseInt(level2Arr[2]), null, Utilities.safeParseLong(level2Arr[0]), 2);
						this.adapterListAll.add(fsi);
						this.adapterListStrength.add(fsi);
						switch (fsi.category) {
							case 1:
								this.adapterListStrengthCore.add(fsi);
								break;
							case 2:
								this.adapterListStrengthUpper.add(fsi);
								break;
							case 3:
								this.adapterListStrengthLower.add(fsi);
								break;
						}
					}
				}
			}

		}
		// Reached after every call, whether the response was empty or not, so each parsed
		// catalogue is followed by a favorites request.
		getThreadedHTTPDataFavorite();
	}
	//endregion

	//region getHTTPDataFavorite
	protected void getThreadedHTTPDataFavorite() {
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=58";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this.getActivity());

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (isViewAttached) {
					if(result.contains("Error:")) {
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setTitle("Oops");
						adb.setMessage(result);
						adb.setPositiveButton("ok", null);
						if (!getActivity().isFinishing()) {
							adb.show();
						}
					}
					else {
						parseDataFavorite(result);
					}
				}
				//Clean up UI
				if (progressDialog1 != null && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	protected void parseDataFavorite(String result) {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}
		if (result.length() > 0) {
			this.adapterListFavorite.clear();
			// Favorites are split on five asterisks, unlike the four used by parseData. The first
			// part holds cardio favorites and the second holds strength favorites.
			String[] topLevelArr = result.split("\\*\\*\\*\\*\\*");

			if (topLevelArr.length > 0) {
				String[] level1Arr = topLevelArr[0].split("\\~\\~\\~");
				int level1ArrLen = level1Arr.length;
				if (level1ArrLen > 0) {
					FitnessSearchItem fsi;
					String[] level2Arr;
					for (int i = 0; i < level1ArrLen; i++) {
						level2Arr = level1Arr[i].split("\\|");
						// Cardio favorites need at least three fields (id, name, equation text).
						// An optional fourth field is the favorite id used for deletion; without
						// it the favorite id is 0.
						if (level2Arr.length >= 3) {
							long favId = 0;
							if (level2Arr.length >= 4) {
								favId = Utilities.safeParseLong(level2Arr[3]);
							}
							fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]),
									level2Arr[1],
									0,
									level2Arr[2],
									-1,
									1,
									true,
									favId
							);
							// contains relies on FitnessSearchItem's equality, so a record that
							// compares equal to an earlier one is dropped.
							if (!this.adapterListFavorite.contains(fsi)) {
								this.adapterListFavorite.add(fsi);
							}
						}
					}
				}
			}

			if (topLevelArr.length > 1) {
				String[] strengthArr = topLevelArr[1].split("\\~\\~\\~");
				int strengthArrLen = strengthArr.length;

				if (strengthArrLen > 0) {
					FitnessSearchItem fsi;
					String[] level2Arr;
					for (int i = 0; i < strengthArrLen; i++) {
						level2Arr = strengthArr[i].split("\\|");
						// Strength favorites need at least two fields. An optional third field
						// gives the demo id; without it the demo id is 0, which sends a click to
						// CreateFitnessStrength instead of the detail screen. For example,
						// "7|Plank" gets demo id 0 and "7|Plank|3" gets 3. The exercise id also
						// serves as the favorite id.
						if (level2Arr.length >= 2) {
							long demoId = 0;
							if (level2Arr.length > 2) {
								demoId = Utilities.safeParseLong(level2Arr[2]);
							}
							fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]),
									level2Arr[1],
									0,
									null,
									demoId,
									2,
									true,
									Utilities.safeParseLong(level2Arr[0])
							);
							if (!this.adapterListFavorite.contains(fsi)) {
								this.adapterListFavorite.add(fsi);
							}
						}
					}
				}
			}
		}

		// The pager adapter is set only here, after both responses, so fragments first build with
		// filled lists; a rerun after a delete sets it again.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Removing the listener before adding it keeps a single registration when this method runs
		// again after a delete.
		mViewPager.removeOnPageChangeListener(mViewPager_OnPageChangeListener);
		mViewPager.addOnPageChangeListener(mViewPager_OnPageChangeListener);

		//Set default tab
		if (this.tabDefault < mSectionsPagerAdapter.tabItems.size()) {
			mViewPager.setCurrentItem(this.tabDefault);
		}
	}
	//endregion

	//endregion

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Fixed tab list. Its order defines the page indices that tabDefault and
		 * onOptionsItemSelected rely on, and each title becomes its fragment's initial
		 * displayType.
		 */
		public ArrayList<SpTabItem> tabItems = new ArrayList<>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

			this.tabItems.add(new SpTabItem("All", R.layout.fragment_add_fitness));
			this.tabItems.add(new SpTabItem("Cardio", R.layout.fragment_add_fitness));
			this.tabItems.add(new SpTabItem("Strength", R.layout.fragment_add_fitness));
			this.tabItems.add(new SpTabItem("Favorites", R.layout.fragment_add_fitness));
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment that carries its index, title and layout as arguments.
			SpTabItem tabItem = this.tabItems.get(position);
			return PlaceholderFragment.newInstance(position, tabItem);
		}

		@Override
		public int getCount() {
			return this.tabItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String tabTitle = null;
			// Returns null only when the tab list is empty.
			if (this.tabItems != null && this.tabItems.size() > 0) {
				tabTitle = this.tabItems.get(position).title;
			}
			return tabTitle;
		}
	}

	private ViewPager.OnPageChangeListener mViewPager_OnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(final int position) {
			final SpTabItem tabItem = mSectionsPagerAdapter.tabItems.get(position);
			String fragmentName = "Exercise Search";
			if (tabItem.title.equalsIgnoreCase("Favorites")) {
				fragmentName = "Favorite Exercises";
			}
			getSupportActionBar().setTitle(fragmentName);
			if (searchMenu != null) {
				MenuItem filterc = searchMenu.findItem(R.id.action_filter_c);
				filterc.setVisible(false);
				if (tabItem.title.equalsIgnoreCase("Cardio")) {
					filterc.setVisible(true);
				}
				MenuItem filters = searchMenu.findItem(R.id.action_filter_s);
				filters.setVisible(false);
				if (tabItem.title.equalsIgnoreCase("Strength")) {
					filters.setVisible(true);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends SpFragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		private static final String ARG_TAB_TITLE = "tab_title";
		private static final String ARG_LAYOUT_RESOURCE = "layout_resource";

		/**
		 * Key that setListType maps to one of the activity's lists; it starts as the tab title and
		 * is changed by the toolbar filters.
		 */
		protected String displayType = "";
		protected ListView lvSearchList;
		protected AddFitnessActivity pActivity;
		/**
		 * Copy of the chosen activity list; the adapter sorts and filters this copy.
		 */
		protected ArrayList<FitnessSearchItem> adapterList = new ArrayList<FitnessSearchItem>();
		protected ArrayAdapter<FitnessSearchItem> adapter = null;
		protected SearchView svSearch;
		/**
		 * Date in MM/dd/yyyy form, passed to every create or detail screen this fragment opens.
		 */
		protected String strDate = "";
		Button btnAddNewCardio;
		Button btnAddNewStrength;
		RelativeLayout foodsearchviewfooterwrapper;

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber, SpTabItem tabItem) {
			// Arguments are kept in a Bundle so the framework can recreate the fragment with the
			// same tab.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			args.putString(ARG_TAB_TITLE, tabItem.title);
			args.putInt(ARG_LAYOUT_RESOURCE, tabItem.layoutRes);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Hides the soft keyboard on each resume and reports a screen view named after the
			// tab, for example FitnessSearchCardio.
			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			if (getActivity() != null) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			tracker.setScreenName("FitnessSearch" + tabTitle);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			appState = (SpApplication) getActivity().getApplicationContext();
			// The cast ties this fragment to AddFitnessActivity, whose shared lists setListType
			// copies from.
			pActivity = (AddFitnessActivity) getActivity();

			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			this.displayType = tabTitle;

			View rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_RESOURCE), container, false);

			lvSearchList = (ListView) rootView.findViewById(R.id.lvSearchList);
			lvSearchList.setTextFilterEnabled(true);
			// Until setListAdapter runs, the list shows a single placeholder row, worded for
			// either the Favorites tab or the others.
			if (tabTitle.equalsIgnoreCase("Favorites")) {
				String[] tmp = { "No favorite exercises saved yet!" };
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
			}
			else {
				String[] tmp = { "No exercises loaded!" };
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
			}
			lvSearchList.setOnItemClickListener(lvSearchList_OnItemClickListener);
			lvSearchList.setOnScrollListener(lvSearchList_OnScrollListener);

			// The footer holds both add buttons, with only one visible: the strength button on the
			// Strength tab, the cardio button on every other tab.
			LayoutInflater inflaternl = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflaternl.inflate(R.layout.fitness_search_footer, null, false);
			foodsearchviewfooterwrapper = (RelativeLayout) footerView.findViewById(R.id.foodsearchviewfooterwrapper);
			btnAddNewCardio = (Button)footerView.findViewById(R.id.btnAddNewCardio);
			btnAddNewCardio.setOnClickListener(btnAddNewCardio_OnClickListener);
			btnAddNewStrength = (Button)footerView.findViewById(R.id.btnAddNewStrength);
			btnAddNewStrength.setOnClickListener(btnAddNewStrength_OnClickListener);

			btnAddNewCardio.setVisibility(View.VISIBLE);
			btnAddNewStrength.setVisibility(View.GONE);
			if (tabTitle.equalsIgnoreCase("Strength")) {
				btnAddNewCardio.setVisibility(View.GONE);
				btnAddNewStrength.setVisibility(View.VISIBLE);
			}
			lvSearchList.addFooterView(footerView);

			// Long-press delete is wired up only on the Favorites tab.
			if (tabTitle.equalsIgnoreCase("Favorites")) {
				lvSearchList.setOnItemLongClickListener(lvSearchList_OnItemLongClickListener);
			}

			final String DATE_FORMAT = "MM/dd/yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

			// Date precedence runs appState.currentDate, then the intent extra, then today. If
			// extras exist without the date key, today is used unless appState.currentDate is
			// set.
			Bundle extras = this.getActivity().getIntent().getExtras();
			if (extras != null) {
				strDate = extras.getString("com.meldavel.app.currentDate", sdf.format(new Date()));
			}
			else {
				strDate = sdf.format(new Date());
			}

			if (appState.currentDate != null) {
				strDate = sdf.format(appState.currentDate);
			}

			svSearch = (SearchView) rootView.findViewById(R.id.svSearch);
			svSearch.setIconifiedByDefault(false);
			svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Filtering runs asynchronously. When it finishes, the footer wrapper with the
					// add buttons is shown only if nothing matched, so the user can create the
					// exercise they typed.
					if (adapter != null) {
						adapter.getFilter().filter(newText, new Filter.FilterListener() {
							@Override
							public void onFilterComplete(int count) {
								if (count == 0) {
									foodsearchviewfooterwrapper.setVisibility(View.VISIBLE);
								}
								else {
									foodsearchviewfooterwrapper.setVisibility(View.GONE);
								}
							}
						});
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting runs the filter again but leaves the footer visibility as the
					// last text change set it.
					if (adapter != null) {
						adapter.getFilter().filter(query);
					}
					return true;
				}
			});

			// Copies the list for this tab. The adapter is built only when that copy is non-empty,
			// so an empty list keeps the placeholder row.
			setListType();

			if (adapterList != null && adapterList.size() > 0) {
				setListAdapter();
			}

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		protected void setListType() {
			// Keys match exactly and case-sensitively. "All", an empty key or any unknown key
			// falls to the else branch and gets every item. Copying keeps the adapter's sorting
			// and filtering from reordering the shared lists.
			if ("Cardio".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListCardio);
			} else if ("CardioCat1".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListCardioCat1);
			} else if ("CardioCat2".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListCardioCat2);
			} else if ("CardioCat3".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListCardioCat3);
			} else if ("CardioCat4".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListCardioCat4);
			} else if ("Strength".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListStrength);
			} else if ("StrengthCore".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListStrengthCore);
			} else if ("StrengthUpper".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListStrengthUpper);
			} else if ("StrengthLower".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListStrengthLower);
			} else if ("Favorites".equals(displayType)) {
				this.adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListFavorite);
			}
			else {
				adapterList = new ArrayList<FitnessSearchItem>(this.pActivity.adapterListAll);
			}
		}

		protected void setListAdapter() {
			adapter = new SearchArrayAdapter(
					getActivity(), R.layout.listview_single_textview,
					adapterList
			);

			//Every list except "All" is sorted alphabetically; "All" keeps the order it was loaded in
			if (!this.displayType.isEmpty() && !this.displayType.equalsIgnoreCase("All")) {
				adapter.sort(new Comparator<FitnessSearchItem>() {
					@Override
					public int compare(FitnessSearchItem s1, FitnessSearchItem s2)
					{
						return s1.toString().compareToIgnoreCase(s2.toString());
					}
				});
			}
			lvSearchList.setAdapter(adapter);

			// Re-applies the current query, so a new filter or reload keeps the list narrowed to
			// what is typed.
			if (adapter != null && !svSearch.getQuery().toString().isEmpty()) {
				adapter.getFilter().filter(svSearch.getQuery().toString());
			}

			adapter.notifyDataSetChanged();
			// Takes focus off the search box after the rebuild so it does not stay focused.
			svSearch.clearFocus();
		}


		//region Async API Calls

		//region deleteHTTPData
		private void deleteHTTPDataFavorite(long delid, int etype) {
			// Opens a progress dialog unless one is already showing or the activity is finishing.
			if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()) {
				progressDialog1 = ProgressDialog.show(this.getActivity(), "", "Syncing...", true, false);
			}

			// del_id carries the item's favorite id and etype its type, 1 for cardio or 2 for
			// strength, as set by parseDataFavorite.
			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=123&del_id=" + delid + "&etype=" + etype;
			requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this.getActivity());

			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Nothing happens, not even dismissing the dialog, once the activity is gone
					// or finishing.
					if (getActivity() != null && !getActivity().isFinishing()) {
						if (isViewAttached) {
							if (result.contains("Error:")) {
								AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
								adb.setTitle("Oops");
								adb.setMessage(result);
								adb.setPositiveButton("ok", null);
								if (!getActivity().isFinishing()) {
									adb.show();
								}
							} else {
								// On success the whole favorites list is fetched again;
								// parseDataFavorite rebuilds it and sets the pager adapter again.
								pActivity.getThreadedHTTPDataFavorite();
							}
						}

						//Clean up UI
						if (progressDialog1 != null && progressDialog1.isShowing()) {
							progressDialog1.dismiss();
						}
					}
				}
			};
			spNetworkTask.execute(requestURL);
		}
		//endregion

		//endregion

		private View.OnClickListener btnAddNewCardio_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the cardio creator with the chosen date and the current search text as the
				// proposed name.
				Intent intent = new Intent(getActivity(), CreateFitness.class);
				intent.putExtra("com.meldavel.app.fitnessDate", strDate);
				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS);
				intent.putExtra("com.meldavel.app.fitnessName", svSearch.getQuery().toString());
				startActivity(intent);
			}
		};

		private View.OnClickListener btnAddNewStrength_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CreateFitnessStrength.class);
				intent.putExtra("com.meldavel.app.fitnessDate", strDate);
				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS_STRENGTH);
				intent.putExtra("com.meldavel.app.fitnessName", svSearch.getQuery().toString());
				startActivity(intent);
			}
		};

		private AbsListView.OnScrollListener lvSearchList_OnScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change hides the keyboard opened by the search box.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(svSearch.getWindowToken(), 0);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		};

		private AdapterView.OnItemClickListener lvSearchList_OnItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position is checked against the adapter's filtered count. The footer row sits at
				// a position equal to that count, so clicks on it are ignored.
				if (adapter != null && adapter.getCount() > position && position >= 0) {
					FitnessSearchItem fsi = adapter.getItem(position);

					Intent newIntent;

					// Strength items (type 2) open the strength creator when their demo id is 0
					// and the strength detail otherwise. Other items open FitnessDetail with their
					// equation, except id 150, which opens the cardio creator. Favorites pass a
					// different fromIntent value than search results.
					if (fsi.type == 2) {
						if (fsi.demoId == 0) {
							newIntent = new Intent(getActivity(), CreateFitnessStrength.class);
							if (fsi.isFav) {
								newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS_STRENGTH);
							} else {
								newIntent.putExtra("com.meldavel.app.fromIntent", 27);
							}
						}
						else {
							newIntent = new Intent(getActivity(), FitnessStrengthDetail.class);
							if (fsi.isFav) {
								newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_STRENGTH_DETAIL);
							} else {
								newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_STRENGTH_DETAIL);
							}
						}
						newIntent.putExtra("com.meldavel.app.fitnessDemoID", fsi.getDemoID());
					}
					else if (fsi.id != 150) {
						newIntent = new Intent(getActivity(), FitnessDetail.class);
						newIntent.putExtra("com.meldavel.app.fitnessEquation", fsi.equation);
						if (fsi.isFav) {
							newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_DETAIL);
						} else {
							newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_DETAIL);
						}
					}
					else {
						newIntent = new Intent(getActivity(), CreateFitness.class);
						if (fsi.isFav) {
							newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS);
						} else {
							newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS);
						}
					}

					if (newIntent != null) {
						// Every target screen gets the name, id, date and category, with edit mode
						// off.
						newIntent.putExtra("com.meldavel.app.fitnessName", fsi.description);
						newIntent.putExtra("com.meldavel.app.fitnessID", fsi.id);
						newIntent.putExtra("com.meldavel.app.isEditMode", false);
						newIntent.putExtra("com.meldavel.app.fitnessDate", strDate);
						newIntent.putExtra("com.meldavel.app.fitnessCategory", fsi.getCategory());
						startActivity(newIntent);
					}
				}
			}
		};

		private AdapterView.OnItemLongClickListener lvSearchList_OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Returns true for any valid row, so the long press is consumed even when no
				// dialog could be shown.
				boolean consumed = false;
				if (adapter != null && adapter.getCount() > position && position >= 0) {
					final FitnessSearchItem fsi = adapter.getItem(position);

					if (getActivity() != null && !getActivity().isFinishing()) {
						AlertDialog.Builder confirmDel = new AlertDialog.Builder(getActivity());
						confirmDel.setTitle("Delete Entry");
						confirmDel.setMessage(Html.fromHtml("Are you sure you want to delete: <br /><b>" + fsi.description + "</b>"));
						confirmDel.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						confirmDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes by favId and type. For strength favorites favId equals
								// the exercise id; for cardio favorites it is the fourth field, or
								// 0 if there was none.
								deleteHTTPDataFavorite(fsi.favId, fsi.type);
							}
						});
						confirmDel.show();
					}
					consumed = true;
				}
				return consumed;
			}
		};

		/**
		 * Inflates a new row on every call without reusing convertView. Rows show the item's
		 * description, while the sort in setListAdapter compares toString values.
		 */
		protected class SearchArrayAdapter extends ArrayAdapter<FitnessSearchItem> {
			private final Context context;
			private final ArrayList<FitnessSearchItem> items;
			private ArrayList<FitnessSearchItem> fitems;

			public SearchArrayAdapter(Context context, int textViewResourceId, ArrayList<FitnessSearchItem> objects) {
				super(context, textViewResourceId, objects);
				this.context = context;
				this.items = objects;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View row = inflater.inflate(R.layout.listview_search_result, parent, false);

				// Reads the item through the fragment's adapter field, which setListAdapter points
				// at this instance.
				FitnessSearchItem item = adapter.getItem(position);

				if (item != null) {
					TextView text1 = (TextView) row.findViewById(R.id.text1);
					text1.setText(item.description);
				}
				return row;
			}


		}

	}
}
