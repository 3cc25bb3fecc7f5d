/*
 * Lets the user pick a food to log from a pager of tabs (Search, Favorites, Groups when present,
 * and Recipes), each a PlaceholderFragment whose behavior depends only on its tab title argument.
 * On every resume the activity fetches recent foods, then favorites, groups and recipes, and
 * parses each response as "~~~"-separated records of "|"-separated fields. The tabs are built only
 * after that second response arrives, and later loads refresh the visible fragment instead.
 * Fragments copy the activity's public lists and can also filter recent foods locally, run a
 * server search or look up a scanned barcode. Choosing an item opens the food detail screen with
 * the selected date and any barcode.
 */
package com.meldavel.androidtracker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.support.percent.PercentRelativeLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.meldavel.androidtracker.adapters.SectionedAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.InterfaceScanFrag;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FoodSearchItem;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.zxing.client.SimpleScannerActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The lists are public so the fragments can copy from them; in this class only adapterListRecent,
 * adapterListFavorites, adapterListGroups and adapterListRecipes are ever filled.
 */
public class AddFoodActivity extends SpActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = AddFoodActivity.class.getSimpleName();

	/**
	 * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	/**
	 * Linked to mViewPager in onCreate, and switched to fixed mode in addTabActions when there are
	 * fewer than four tabs.
	 */
	private TabLayout tabLayout;
	/**
	 * Date in MM/dd/yyyy form that is passed to the create-food and quick-entry screens from the
	 * toolbar menu.
	 */
	private String strDate = "";
	/**
	 * Public so that a fragment's parseScanData can store a barcode that had no match; the toolbar
	 * New Food and Quick Add actions then forward it.
	 */
	public String upcCode = "";
	public String upcFormat = "";
	
	public ArrayList <FoodSearchItem> adapterListCombined = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListPopular = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListRecent = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListFavorites = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListScan = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListGroups = new ArrayList<>();
	public ArrayList <FoodSearchItem> adapterListRecipes = new ArrayList<>();

	/**
	 * Page to show first, taken from the tabIndex extra or 0; addTabActions may replace it and
	 * only applies it when it is a valid page index.
	 */
	int tabDefault;
	

	/**
	 * Keeps the action bar title in step with the selected tab.
	 */
	private ViewPager.OnPageChangeListener mViewPager_OnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position) {
			// Reads the title from the adapter's tab list, so a title outside the four known ones
			// keeps the default "Search Food".
			SpTabItem tabItem = mSectionsPagerAdapter.tabItems.get(position);
			String fragmentName = "Search Food";
			if (tabItem.title.equalsIgnoreCase("Search"))
				fragmentName = "Search Food";
			else if (tabItem.title.equalsIgnoreCase("Favorites"))
				fragmentName = "Food Favorites";
			else if (tabItem.title.equalsIgnoreCase("Groups"))
				fragmentName = "Food Groupings";
			else if (tabItem.title.equalsIgnoreCase("Recipes"))
				fragmentName = "Food Recipes";
			getSupportActionBar().setTitle(fragmentName);
		}

		@Override
		public void onPageScrollStateChanged(int state) { }
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_food);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        
        // Enables the Up arrow; its click reaches super.onOptionsItemSelected through the final
        // else branch below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up the ViewPager; the adapter is attached once the data has loaded.
		mViewPager = (ViewPager)findViewById(R.id.container);
		mViewPager.addOnPageChangeListener(mViewPager_OnPageChangeListener);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Linking the tabs before any adapter exists lets the TabLayout show the pages once
		// addTabActions sets the adapter after the data loads.
		tabLayout.setupWithViewPager(mViewPager);

        Bundle extras = getIntent().getExtras();
		tabDefault = 0;
		if (extras != null) {
			// Without this extra, or without any extras at all, tabDefault stays 0, which is the
			// Search tab.
			if (extras.containsKey("com.meldavel.androidtracker.tabIndex")) {
				tabDefault = extras.getInt("com.meldavel.androidtracker.tabIndex");
            }
        }
  
        SimpleDateFormat sdf = null;
    	String DATE_FORMAT = "MM/dd/yyyy";

    	// Locale.US fixes the digits and the pattern, so the MM/dd/yyyy string has the same form
    	// on every device locale.
    	sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    	
    	// With extras present, the date is taken from them. A missing key gives today.
    	if (extras != null) {
            strDate = extras.getString("com.meldavel.app.currentDate", sdf.format(new Date()));
            this.upcCode = extras.getString("com.meldavel.app.upcCode");
            this.upcFormat = extras.getString("com.meldavel.app.upcFormat");
    	} else {
    		strDate = sdf.format(new Date()); //default to today
    	}
    	// A date already selected in the app overrides both, as in the tabs.
    	if (appContext.currentDate != null)
    		strDate = sdf.format(appContext.currentDate); //default to selected day

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts the two-step load again (recent foods, then favorites), so the lists
		// reflect changes made on the screens this activity opens.
		getThreadedHTTPDataRecent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_food, menu);
		// Only the scan icon is tinted; the other menu items keep their icons from the resource.
		Drawable drawable = menu.findItem(R.id.action_scan).getIcon();

		if (drawable != null) {

			// wrap makes the drawable tintable on older platforms, and mutate gives it its own
			// state, so the white tint does not reach other users of the same icon resource.
			drawable = DrawableCompat.wrap(drawable);

			drawable.mutate();

			DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));

			// The tinted copy has to be set back on the item, because wrap may return a different
			// object from the one the item holds.
			menu.findItem(R.id.action_scan).setIcon(drawable);

		}
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean res = true;
		// Each branch leaves res true, except that unknown items defer to the superclass result.
		int id = item.getItemId();
		if (id == R.id.action_scan) {
			// Switches to the Search tab and starts a barcode scan there.
			scanActionClick();
		}else if (id == R.id.action_newfood) {
			// Opens an empty create-food form with an empty name; unlike the fragment footer
			// button, it sends no search text.
			Intent intent = new Intent(this, CreateFood.class);
			intent.putExtra("com.meldavel.app.currentDate", strDate);
            intent.putExtra("com.meldavel.app.upcCode", upcCode);
            intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
            // CreateFood uses this constant to tell where it was opened from.
            intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_CREATE_FOOD);
            intent.putExtra("com.meldavel.app.foodName", "");
			this.startActivity(intent);
		}else if (id == R.id.action_quickadd) {
			// Sends the same extras as the create-food branch, but with 15 as the fromIntent
			// value.
			Intent intent = new Intent(this, FoodQuickEntry.class);
			intent.putExtra("com.meldavel.app.currentDate", strDate);
            intent.putExtra("com.meldavel.app.upcCode", upcCode);
            intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
            intent.putExtra("com.meldavel.app.fromIntent", 15);
            intent.putExtra("com.meldavel.app.foodName", "");
			this.startActivity(intent);
        }else {
            res = super.onOptionsItemSelected(item);
        }
		return res;
	}

    private void getThreadedHTTPDataRecent() {
        // Uses request code a=79; the response is read by parseDataRecent as recent foods.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=79";
        // Appends the standard query string that getStandardQS builds from the application state
        // and this activity.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Skips all UI work when the view is no longer attached or there is no activity,
                // which also stops the chain to the favorites request.
                if (isViewAttached && getActivity() != null) {
                    // Any response that contains "Error:" is shown as-is in an alert, and the
                    // lists are not touched.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddFoodActivity.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!isFinishing())
                            builder.show();
                    } else
                        parseDataRecent(result);
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     *Loads recent foods to the adapterListRecent array
     */
    private void parseDataRecent(String response) {
        // An empty response keeps the previous recent list, but the favorites request still
        // follows.
        if (response.length() > 0) {
            adapterListRecent.clear();
            // Example: "Apple|12|0~~~Toast|34|1" yields two records, and each splits into three
            // fields: name, id and flag.
            String[] level1Arr = response.split("\\~\\~\\~");
            if (level1Arr.length > 0) {
                for (String aLevel1Arr : level1Arr) {
                    String[] level2Arr = aLevel1Arr.split("\\|");
                    // Records with fewer than three fields, such as a blank piece, are skipped
                    // silently.
                    if (level2Arr.length >= 3) {
                        // The id is parsed with safeParseLong and the third field with
                        // safeParseBoolean, and the item is added in server order.
                        FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], Utilities.safeParseBoolean(level2Arr[2]));
                        adapterListRecent.add(fsi);
                    }
                }
            }
        }

        //get food favorites after loading the recent foods
        getThreadedHTTPDataFavorites();
    }

    private void getThreadedHTTPDataFavorites() {
		// Asks for groupings and recipes together with favorites, so one response fills three
		// lists.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=12&show_groupings=1&show_recipes=1";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // This callback has no attach check of its own; parseData makes that check before
                // it touches any view.
                if (result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddFoodActivity.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!isFinishing())
                        builder.show();
                } else
                    parseData(result);
            }
        };
		spNetworkTask.execute(requestURL);
    }

    /**
     *Loads favorites, groups and recipes to the adapterListFavorites, adapterListGroups and adapterListRecipes arrays
     */
    private void parseData(String response) {
		// Starts at "false", so an empty response, or one without type-1 records, records that the
		// user has no groupings.
		String hasGroup = "false";
        
		if (response.length() > 0) {
			adapterListFavorites.clear();
			adapterListGroups.clear();
			adapterListRecipes.clear();
			String[] level1Arr = response.split("\\~\\~\\~");
            if (level1Arr.length > 0) {
                for (String aLevel1Arr : level1Arr) {
                    String[] level2Arr = aLevel1Arr.split("\\|");
                    if (level2Arr.length >= 3) {
                        // Both isGroup and foodType come from the same third field, read as a
                        // boolean and as an int.
                        boolean isGroup = Utilities.safeParseBoolean(level2Arr[2]);
                        int foodType = Utilities.safeParseInt(level2Arr[2]);
                        FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], isGroup, 0, foodType);

                        // The type decides the list: 1 goes to Groups, 2 to Recipes, and any other
                        // value, including a field that does not parse, goes to Favorites.
                        if (foodType == 1) {
                            hasGroup = "true";
                            adapterListGroups.add(fsi);
                        } else if (foodType == 2)
                            adapterListRecipes.add(fsi);
                        else
                            adapterListFavorites.add(fsi);
                    }
                }
            }
		}
		// save whether or not the user has groupings (so that we can show/hide the groupings tab on the add food screen)
		appContext.hasGroupings = hasGroup;
        
        // The first load creates the tabs. Later loads refresh the fragment of the current tab:
        // section view when the current tab is Search, flat list otherwise.
        if (isViewAttached && getActivity() != null) {
            // A null adapter means this is the first load since the activity was created, so the
            // tabs are built now, after hasGroupings has been set.
            if (mSectionsPagerAdapter == null) {
                addTabActions();
            } else {
                // Only a fragment that already exists is refreshed; the others read the refreshed
                // lists when their view is created.
                if ((getSupportFragmentManager().getFragments() != null) && (getSupportFragmentManager().getFragments().size() > 0)) {
                    SpTabItem tabItem = mSectionsPagerAdapter.tabItems.get(mViewPager.getCurrentItem());
                    for (Fragment frag : getSupportFragmentManager().getFragments()) {
                        // Matches a fragment to the current tab by its tab-title argument, and
                        // skips any other kind of fragment.
                        if (!(frag instanceof PlaceholderFragment) || !tabItem.title.equalsIgnoreCase(frag.getArguments().getString(PlaceholderFragment.ARG_TAB_TITLE)))
                            continue;
                        final PlaceholderFragment cFrag = (PlaceholderFragment) frag;
                        // The Search tab shows the sectioned recent-foods view, while the other
                        // tabs rebuild their flat list from the activity's lists.
                        if (tabItem.title.equalsIgnoreCase("Search"))
                            cFrag.setListAdapterSection();
                        else
                            cFrag.setListAdapter();
                    }
                }
            }
        }
    }

    private void addTabActions() {
        // The tabs are fixed from here on: a groupings change on a later load does not add or
        // remove the Groups tab until the activity is recreated.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mSectionsPagerAdapter.tabItems.add(new SpTabItem("Search", R.layout.fragment_addfood_search));
        mSectionsPagerAdapter.tabItems.add(new SpTabItem("Favorites", R.layout.fragment_addfood_search));
        // The Groups tab exists only when the load just parsed found a type-1 record; the
        // favorites and recipes tabs share one layout, and recipes uses its own.
        if (appContext.hasGroupings.contentEquals("true"))
            mSectionsPagerAdapter.tabItems.add(new SpTabItem("Groups", R.layout.fragment_addfood_search));
        // Recipes is always the last tab, and the deep-link branch below relies on that.
        mSectionsPagerAdapter.tabItems.add(new SpTabItem("Recipes", R.layout.fragment_addfood_recipes));

        // A pending "food-recipe" deep link opens the last (Recipes) tab and is consumed by
        // setting the host to null, so it applies once.
        if (appContext.deepLinkHost != null) {
            if (appContext.deepLinkHost.equals("food-recipe")){
                // Example: with groupings there are four tabs, so tabDefault becomes 3; without
                // groupings it becomes 2.
                tabDefault = mSectionsPagerAdapter.tabItems.size() - 1;
                appContext.deepLinkHost = null;
            }
        }

        // Setting the adapter creates the tabs through the TabLayout link made in onCreate.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // An out-of-range tabIndex extra is ignored and the pager stays on page 0; for example, 3
        // is ignored when only three tabs exist.
        if (tabDefault < mSectionsPagerAdapter.tabItems.size())
            mViewPager.setCurrentItem(tabDefault);

        //center tabs (fixed) if there are less than 4
        if (mSectionsPagerAdapter.tabItems.size() < 4)
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * Switches to the search tab and starts a barcode scan there
     */
    private void scanActionClick() {
        // The flag must be set before the fragment is reached: scanBarCode acts only when it is
        // true. If the Search fragment does not exist yet, its onCreateView sees the flag and
        // scans then.
        appContext.fireScan = true;
        // Moves to the Search tab so that the scan results appear there.
        mViewPager.setCurrentItem(0);
        // Uses whichever fragment the manager lists first, and only when that fragment implements
        // InterfaceScanFrag.
        if ((getSupportFragmentManager().getFragments() != null) && (getSupportFragmentManager().getFragments().size() > 0)) {
            final Fragment frag = getSupportFragmentManager().getFragments().get(0);
            if (frag != null && frag instanceof InterfaceScanFrag)
                ((InterfaceScanFrag) frag).fireScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 101 is the camera request made by the fragment's scanBarCode through
        // ActivityCompat, so the result arrives at this activity.
        switch (requestCode) {
            // scanBarCode cleared fireScan before asking, so scanActionClick sets it again; a
            // denial or an empty result does nothing.
            case 101:
                // camera permission granted; start the scan again
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    scanActionClick();
                break;
            default:
                break;
        }
    }
    
    /**
	 * Adapter that provides a fragment for each tab
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Must be filled before setAdapter; both the order and the count of entries decide the
		 * page positions and the tab count.
		 */
		public ArrayList<SpTabItem> tabItems = new ArrayList<SpTabItem>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * FragmentPagerAdapter calls this only for a position that has no cached fragment yet, so
		 * a created fragment keeps its arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a static inner class below).
			SpTabItem tabItem = tabItems.get(position);
			// The position and the tab item's title and layout go into the fragment's arguments
			// bundle.
			return PlaceholderFragment.newInstance(position, tabItem);
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		/**
		 * Returns null when the list is empty; otherwise the position must be in range.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String tabTitle = null;
			if (tabItems != null && tabItems.size() > 0) {
				SpTabItem tabItem = tabItems.get(position);
				tabTitle = tabItem.title;
			}
			return tabTitle;
		}
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends SpFragment implements InterfaceScanFrag {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_TAB_TITLE = "tab_title";
		/**
		 * These argument keys are set in newInstance; the tab title under ARG_TAB_TITLE decides
		 * which of the four behaviors a fragment takes.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_LAYOUT_RESOURCE = "layout_resource";

		ListView lvSearchList;
		SearchView svSearch;
		/**
		 * Reset to "AND" on each search and then replaced by the saved preference, if there is
		 * one.
		 */
		private String primarySearchType = "AND";
		private int subSearchType = 0;
		/**
		 * Holds server search or scan results on the Search tab, and the tab's copied or fetched
		 * items on the other tabs.
		 */
		ArrayList<FoodSearchItem> adapterList = new ArrayList<>();
		/**
		 * The flat adapter for the Favorites, Groups and Recipes tabs; it stays null until there
		 * is data, and the click handlers check for that.
		 */
		ArrayAdapter<FoodSearchItem> adapter = null;
		private String strResponse = "";
		private String strDate = "";
		private String upcCode = "";
		private String upcFormat = "";
		private boolean hasPopularBeenAdded = false;
		/**
		 * True while a single message row has replaced the sectioned adapter because a local
		 * filter found nothing.
		 */
		private boolean hasSingleBeenAdded = false;
		/**
		 * True once server search or scan results are shown; it stops local filtering and hides
		 * the server-search row until the query is cleared.
		 */
		private boolean hasServerBeenSearched = false;
		/**
		 * The shortest query that has given no local match so far; it is cleared when the search
		 * text becomes empty.
		 */
		private String filterQueryNotFound = "";
		private Date currentDate;

		Button btnAddNewFood, btnAddQuickEntry, btnSparkRecipes, btnRefresh1, btnSparkRecipes2, btnRefresh2;
		TextView tvSearchTitle, tvSearchValue;
		RelativeLayout rlButtonSearchServer, rlEmpty, rlSearch;
		PercentRelativeLayout rlAddButtons;
		LinearLayout rlSPAd1;

		/**
		 * The owning activity, set in onCreateView; the fragment reads the activity's lists
		 * through it.
		 */
		protected AddFoodActivity pActivity;

        /**
         * Creates the fragment for one pager position and keeps the tab's details in its
         * arguments.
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

		public PlaceholderFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			final int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			// Keeps the soft keyboard hidden whenever a tab comes back into view.
			if (getActivity() != null)
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Sends the tab as an analytics screen view; an unknown title is sent as "FoodSearch".
			String fragmentNameT = "FoodSearch";
			if (tabTitle.equalsIgnoreCase("Search"))
				fragmentNameT = "FoodSearch";
			else if (tabTitle.equalsIgnoreCase("Favorites"))
				fragmentNameT = "FoodFavorite";
			else if (tabTitle.equalsIgnoreCase("Groups"))
				fragmentNameT = "FoodGrouping";
			else if (tabTitle.equalsIgnoreCase("Recipes"))
				fragmentNameT = "FoodRecipe";
			tracker.setScreenName(fragmentNameT);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
            View rootView = null;
            // This inflater is used only for the list footers; the root view comes from the
            // inflater passed in.
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout comes from the tab item; the Recipes layout also holds the rlEmpty and
            // rlSearch panels used below.
            rootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT_RESOURCE), container, false);
            // appState and pActivity are assigned here, so code that uses them must run after the
            // view has been created.
            appState = (SpApplication) getActivity().getApplicationContext();
            pActivity = (AddFoodActivity)getActivity();

            SimpleDateFormat sdf = null;
			String DATE_FORMAT = "MM/dd/yyyy";

            sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            
            // Uses the same rules as the activity's onCreate: the date extra or today, overridden
            // by a date already selected in the app.
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                strDate = extras.getString("com.meldavel.app.currentDate", sdf.format(new Date()));
                this.upcCode = extras.getString("com.meldavel.app.upcCode");
                this.upcFormat = extras.getString("com.meldavel.app.upcFormat");
            } else {
                strDate = sdf.format(new Date()); //default to today
            }
            if (appState.currentDate != null)
            	strDate = sdf.format(appState.currentDate); //default to selected day

			lvSearchList = (ListView) rootView.findViewById(R.id.lvSearchList);
            // Hides the keyboard when a list scrolls; the other tabs set the same listener again
            // below.
            lvSearchList.setOnScrollListener(lvSearchList_OnScrollListener);
            svSearch = (SearchView) rootView.findViewById(R.id.svSearch);
			svSearch.setIconifiedByDefault(false);	
			
			rlSPAd1 = ((LinearLayout)rootView.findViewById(R.id.rlSPAd1));
    		// The ad container starts hidden and is handed to the ad manager together with its
    		// placement name.
    		rlSPAd1.setVisibility(View.GONE);
			spam = new SpAdManager(getActivity());
			spam.displayNativeAds("adPlacementFoodSearchNative", rlSPAd1);

			
			if (tabTitle.equalsIgnoreCase("Search")) {
				String[] tmp = { "Once you have added foods they will appear here to easily track again." };
				// A single message row stands in until setListAdapterSection, or a scan, replaces
				// it.
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
				// Section clicks have to resolve through adapterSection, because header rows shift
				// the positions.
				lvSearchList.setOnItemClickListener(lvSearchListSection_OnItemClickListener);
				View footerView = layoutInflater.inflate(R.layout.food_search_footer, null, false);
				btnAddNewFood = (Button) footerView.findViewById(R.id.btnAddNewFood);
				btnAddNewFood.setOnClickListener(btnAddNewFood_OnClickListener);
				btnAddQuickEntry = (Button) footerView.findViewById(R.id.btnAddQuickEntry);
				btnAddQuickEntry.setOnClickListener(btnAddQuickEntry_OnClickListener);
				rlAddButtons = (PercentRelativeLayout) footerView.findViewById(R.id.rlAddButtons);
				// The add buttons and the server-search row both start hidden; the search and scan
				// results decide when they appear.
				rlAddButtons.setVisibility(View.GONE);
				rlButtonSearchServer = (RelativeLayout) footerView.findViewById(R.id.rlButtonSearchServer);
				tvSearchTitle = (TextView) footerView.findViewById(R.id.tvSearchTitle);
				tvSearchValue = (TextView) footerView.findViewById(R.id.tvSearchValue);
				rlButtonSearchServer.setOnClickListener(btnSearchServer_OnClickListener);
				rlButtonSearchServer.setVisibility(View.GONE);
				lvSearchList.addFooterView(footerView);
				svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Clearing the text resets all search state and restores the recent-foods
						// section.
						if (newText.length() == 0) {
							hasPopularBeenAdded = false;
							hasSingleBeenAdded = false;
							hasServerBeenSearched = false;
							filterQueryNotFound = "";
							rlAddButtons.setVisibility(View.GONE);
							rlButtonSearchServer.setVisibility(View.GONE);
							setListAdapterSection();
						}

						// A single character changes nothing; filtering starts at two characters.
						if (newText.length() > 1) {
							if (!hasServerBeenSearched)
								rlButtonSearchServer.setVisibility(View.VISIBLE);
							// show search query in footer
							tvSearchValue.setText(newText);
							// Restores the full section after a failed filter, but only when the
							// query has become shorter than the shortest failing one. Example:
							// "xyz" fails, so "xyzw" keeps the message while backspacing to "xy"
							// restores the recent foods and filters them again.
							if (hasSingleBeenAdded && (filterQueryNotFound.length() == 0 || newText.length() < filterQueryNotFound.length())) {
								setListAdapterSection();
								hasSingleBeenAdded = false;
							}
							// Once server or scan results are shown, typing no longer filters
							// locally.
							if (adapterSection != null && !hasServerBeenSearched) {
								adapterSection.getFilter().filter(newText, new Filter.FilterListener() {
									public void onFilterComplete(int count) {
										// The count is the number of matching sections, so 0 means
										// no recent food matched; the message row then replaces
										// the section adapter.
										if (count == 0) {
											String strTemp = "No matches in Recent Foods.";
											if (pActivity.adapterListRecent.isEmpty())
												strTemp = "Once you have added foods they will appear here to easily track again.";
											String[] tmp = {strTemp};
											if (getActivity() != null)
												lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
											hasSingleBeenAdded = true;
											// Keeps the shortest failing query, so that the
											// restore rule above works from it.
											if (filterQueryNotFound.length() == 0 || svSearch.getQuery().toString().length() < filterQueryNotFound.length())
												filterQueryNotFound = svSearch.getQuery().toString();
										}
									}
								});
							}
						}
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting the query, like tapping the footer row, runs the server
						// search.
						getThreadedHTTPDataSearch(query);
						return true;
					}
				});
				// A pending scan request from the activity takes priority over showing the recent
				// foods.
				svSearch.clearFocus();
				if (appState.fireScan)
					scanBarCode();
				else
					setListAdapterSection();
			}
			else if (tabTitle.equalsIgnoreCase("Favorites")) {
				// The message row shows until setListAdapter or parseData puts real items in
				// place.
				String[] tmp = {"No favorite foods saved yet!"};
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
                lvSearchList.setOnItemClickListener(lvSearchList_OnItemClickListener);
				lvSearchList.setOnScrollListener(lvSearchList_OnScrollListener);
				// A long press offers deletion; the Recipes tab does not register it.
				lvSearchList.setOnItemLongClickListener(lvSearchList_OnItemLongClickListener);
				svSearch.setSubmitButtonEnabled(false);
				svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Filters the flat adapter in place; before any data has loaded the
						// adapter is null and typing does nothing.
						if (adapter != null)
							adapter.getFilter().filter(newText);
						return true;
					}
					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting reloads the tab's list from the server instead of searching
						// it.
						getThreadedHTTPDataFavorites();
						return true;
					}
				});
				setListAdapter();
			} else if (tabTitle.equalsIgnoreCase("Groups")) {
				// Works like the Favorites tab, but with its own message row.
				String[] tmp = { "No food groupings saved yet!" };
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
				lvSearchList.setOnItemClickListener(lvSearchList_OnItemClickListener);
				lvSearchList.setOnItemLongClickListener(lvSearchList_OnItemLongClickListener);
				svSearch.setIconifiedByDefault(false);
				svSearch.setSubmitButtonEnabled(false);
				svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						if (adapter != null)
							adapter.getFilter().filter(newText);
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						getThreadedHTTPDataFavorites();
						return true;
					}
				});
				setListAdapter();
			} else if (tabTitle.equalsIgnoreCase("Recipes")) {
                String[] tmp = { "No recipes saved yet!" };
                lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
                lvSearchList.setOnItemClickListener(lvSearchList_OnItemClickListener);
                lvSearchList.setOnScrollListener(lvSearchList_OnScrollListener);

                rlSearch = (RelativeLayout) rootView.findViewById(R.id.rlSearch);
                rlEmpty = (RelativeLayout) rootView.findViewById(R.id.rlEmpty);
				// Only the empty-state panel shows until there are recipes; setListAdapter or
				// parseData switches to the search box and list.
				rlEmpty.setVisibility(View.VISIBLE);
				rlSearch.setVisibility(View.GONE);
				lvSearchList.setVisibility(View.GONE);
				btnSparkRecipes = (Button) rootView.findViewById(R.id.btnSparkRecipes);
				btnRefresh1 = (Button) rootView.findViewById(R.id.btnRefresh1);
				btnSparkRecipes.setOnClickListener(btnSparkRecipes_OnClickListener);
				btnRefresh1.setOnClickListener(btnRefresh_OnClickListener);

                View footerView = layoutInflater.inflate(R.layout.foodrecipes_listview_footer, null, false);
                btnRefresh2 = (Button) footerView.findViewById(R.id.btnRefresh2);
                btnRefresh2.setOnClickListener(btnRefresh_OnClickListener);
                btnSparkRecipes2 = (Button) footerView.findViewById(R.id.btnSparkRecipes2);
                btnSparkRecipes2.setOnClickListener(btnSparkRecipes_OnClickListener);
                lvSearchList.addFooterView(footerView);

                // The button labels depend on whether a launch intent exists for that package; the
                // same check is made again on every refresh.
                final PackageManager pm = getActivity().getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage("com.meldavel.android.cookbook");
                if (launchIntent != null) {
                    btnSparkRecipes.setText("Open SparkRecipes App");
                    btnSparkRecipes2.setText("Open SparkRecipes App");
                } else {
                    btnSparkRecipes.setText("Get SparkRecipes App");
                    btnSparkRecipes2.setText("Get SparkRecipes App");
                }
                svSearch.setIconifiedByDefault(false);
                svSearch.setSubmitButtonEnabled(false);
                svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (adapter != null)
                            adapter.getFilter().filter(newText);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        getThreadedHTTPDataFavorites();
                        return true;
                    }
                });
                // As on the other flat tabs, this shows the copied activity list, or fetches the
                // data when it is empty.
                setListAdapter();
            }

			return rootView;
		}
		
		private AbsListView.OnScrollListener lvSearchList_OnScrollListener = new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden on every change of scroll state, including when scrolling
				// stops.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(svSearch.getWindowToken(), 0);
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
		
		/**
		 * Created together with the fragment; FoodSectionAdapter calls getActivity only when it
		 * draws rows, by which time the fragment is attached.
		 */
		SectionedAdapter adapterSection = new FoodSectionAdapter(this);
				
		/**
		 * Rebuilds the Search tab's list: server results when there are some, otherwise a copy of
		 * the activity's recent foods.
		 */
		protected void setListAdapterSection() {
			
			// Clearing first means each call ends with exactly one section, or with a message row.
			adapterSection.clearAllSections();

				if (hasServerBeenSearched && adapterList.size() > 0) {
					adapterSection.addSection("Search Results", new SearchArrayAdapter(getActivity(), R.layout.foodsearchheaderwrapper, adapterList), 0, 0, currentDate);
					lvSearchList.setAdapter(adapterSection);
				} else {
					// The copy keeps the adapter's data apart from the activity list, which
					// parseDataRecent clears and refills.
					ArrayList<FoodSearchItem> recentList = new ArrayList<>(pActivity.adapterListRecent);
					if (recentList.size() == 0) {
						String[] tmp = { "Once you have added foods they will appear here to easily track again." };
						lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
					}else {
						adapterSection.addSection("Recent Foods", new SearchArrayAdapter(getActivity(), R.layout.foodsearchheaderwrapper, recentList), 0, 0, currentDate);
						lvSearchList.setAdapter(adapterSection);
						// The add buttons appear when there are 10 or more recent foods; this
						// branch never hides them.
						if (recentList.size() >= 10)
							rlAddButtons.setVisibility(View.VISIBLE);
					}
				}
		}

		/**
		 * Copies the list for this tab from the activity; an unknown title keeps the current
		 * adapterList.
		 */
		protected void setListAdapter() {
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			if (tabTitle.equalsIgnoreCase("Favorites"))
				adapterList = new ArrayList<>(pActivity.adapterListFavorites);
			else if (tabTitle.equalsIgnoreCase("Groups"))
				adapterList = new ArrayList<>(pActivity.adapterListGroups);
			else if (tabTitle.equalsIgnoreCase("Recipes"))
				adapterList = new ArrayList<>(pActivity.adapterListRecipes);
			// An empty list or a pending deep-link path forces a fetch, and the deep link is then
			// resolved in parseData.
			if ((adapterList.size()) == 0 || ((appState.deepLinkPath != null) && !appState.deepLinkPath.isEmpty())) {
				// if it is empty, get data from the server
				getThreadedHTTPDataFavorites();
			} else{
				// The Recipes layout has an empty-state panel that has to be swapped for the list
				// once there is data.
				if (tabTitle.equalsIgnoreCase("Recipes")) {
					rlEmpty.setVisibility(View.GONE);
					rlSearch.setVisibility(View.VISIBLE);
					lvSearchList.setVisibility(View.VISIBLE);
				}

				// if it isnt empty, populate the data from the arrayList
				adapter = new SearchArrayAdapter(getActivity(), R.layout.listview_single_textview, adapterList);
				lvSearchList.setAdapter(adapter);
				if (adapter != null) {
					// Applies the text already typed, so a refreshed list stays filtered.
					if (!svSearch.getQuery().toString().isEmpty())
						adapter.getFilter().filter(svSearch.getQuery().toString());
				}
			}
			svSearch.clearFocus();
		}
		
		private View.OnClickListener btnAddNewFood_OnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CreateFood.class);
				intent.putExtra("com.meldavel.app.currentDate", strDate);
				intent.putExtra("com.meldavel.app.upcCode", upcCode);
	            intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
	            intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_CREATE_FOOD);
	            // The current search text is passed on as the new food's name.
	            intent.putExtra("com.meldavel.app.foodName", svSearch.getQuery().toString());
				startActivity(intent);
			}
		};
		
		private View.OnClickListener btnAddQuickEntry_OnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FoodQuickEntry.class);
				intent.putExtra("com.meldavel.app.currentDate", strDate);
				intent.putExtra("com.meldavel.app.upcCode", upcCode);
	            intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
	            intent.putExtra("com.meldavel.app.fromIntent", 15);
	            // As on the create-food button, the current search text becomes the entry's name.
	            intent.putExtra("com.meldavel.app.foodName", svSearch.getQuery().toString());
				startActivity(intent);
			}
		};

		private View.OnClickListener btnSparkRecipes_OnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Both recipe buttons, the one in the panel and the one in the footer, go through
				// MenuControl with screen code 46.
				new MenuControl(getActivity(), null).gotoSreen(46, null, null);
			}
		};

		private View.OnClickListener btnRefresh_OnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Re-checks whether the package is installed, so the labels change once it has
				// been installed, and then reloads the list.
				final PackageManager pm = getActivity().getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage("com.meldavel.android.cookbook");
                if (launchIntent != null) {
                    btnSparkRecipes.setText("Open SparkRecipes App");
                    btnSparkRecipes2.setText("Open SparkRecipes App");
                }else {
                    btnSparkRecipes.setText("Get SparkRecipes App");
                    btnSparkRecipes2.setText("Get SparkRecipes App");
                }
                getThreadedHTTPDataFavorites();
			}
		};
		
		private AdapterView.OnItemClickListener lvSearchListSection_OnItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check covers clicks on the footer, whose position lies past the
				// adapter's count.
				if (adapterSection != null && adapterSection.getCount() > position) {
					// you have to use the section adapter to get the item
					// otherwise the position won't align
					Object objFSI = adapterSection.getItem(position);
					// Header rows return other objects and are ignored.
					if (objFSI instanceof FoodSearchItem) {
						FoodSearchItem fsi = (FoodSearchItem) objFSI;
						Intent intent = new Intent(getActivity(),FoodDetail.class);
						intent.putExtra("com.meldavel.app.foodName", fsi.description);
						intent.putExtra("com.meldavel.app.foodID", fsi.id);
						intent.putExtra("com.meldavel.app.isEditMode", false);
						intent.putExtra("com.meldavel.app.foodDate", strDate);
						intent.putExtra("com.meldavel.app.isFoodGrouping", fsi.isGrouping);
						intent.putExtra("com.meldavel.app.upcCode", upcCode);
						intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
						intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_FOOD_DETAIL);
						intent.putExtra("com.meldavel.app.foodType", fsi.foodType);
						// Opened for a result, so onActivityResult can clear the search after a
						// successful detail screen.
						startActivityForResult(intent, Constants.INTENT_FOOD_SEARCH_TO_FOOD_DETAIL);
					}
				}
			}
		};

		private AdapterView.OnItemClickListener lvSearchList_OnItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter, so a position in a filtered list maps to the filtered
				// item.
				if (adapter != null && adapter.getCount() > position) {
					FoodSearchItem fsi = adapter.getItem(position);
					Intent intent = new Intent(getActivity(),FoodDetail.class);
					intent.putExtra("com.meldavel.app.foodName", fsi.description);
					intent.putExtra("com.meldavel.app.foodID", fsi.id);
					intent.putExtra("com.meldavel.app.isEditMode", false);
					intent.putExtra("com.meldavel.app.foodDate", strDate);
					intent.putExtra("com.meldavel.app.isFoodGrouping", fsi.isGrouping);
					intent.putExtra("com.meldavel.app.upcCode", upcCode);
					intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
					intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_FAVORITES_TO_FOOD_DETAIL);
					intent.putExtra("com.meldavel.app.foodType", fsi.foodType);
					// Unlike section clicks, this is a plain start, so returning does not clear
					// the search.
					startActivity(intent);
				}
			}
		};

		private AdapterView.OnItemLongClickListener lvSearchList_OnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null && adapter.getCount() > position) {
					final FoodSearchItem fsi = adapter.getItem(position);

					if ((getActivity() != null) && (!getActivity().isFinishing())) {
						AlertDialog.Builder confirmDel = new AlertDialog.Builder(getActivity());
						confirmDel.setTitle("Delete Entry");
						// The name is shown in bold on its own line, using HTML markup.
						confirmDel.setMessage(Html.fromHtml("Are you sure you want to delete: <br /><b>"+ fsi.description + "</b>"));
						confirmDel.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
						confirmDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								// Groupings and plain favorites are deleted with different server
								// requests.
								if (fsi.isGrouping)
                                    deleteHTTPDataGroup(fsi.id);
								else
                                    deleteHTTPDataFavorite(fsi.id);
							}
						});
						confirmDel.show();
					}
				}

				// Returns true even when nothing was shown, so the long press always counts as
				// handled.
				return true;
			}
		};

		private View.OnClickListener btnSearchServer_OnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Searches the server for the text that is currently in the search box.
				getThreadedHTTPDataSearch(svSearch.getQuery().toString());
			}
		};

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// Passing false to setQuery clears the text without submitting it, and the reset
			// listener then restores recent foods.
			if ((requestCode == Constants.INTENT_FOOD_SEARCH_TO_FOOD_DETAIL) && (resultCode == Activity.RESULT_OK)) {
				// food detail finished; clear the search silently
				svSearch.setQuery("", false);
				appState.currentFoodSearch = "";
			}
			// A scan result updates both the fragment and the shared application state before the
			// lookup.
			if ((requestCode == Constants.INTENT_FOOD_TO_SCANNER) && (resultCode == Activity.RESULT_OK)) {
                if (intent != null) {
                    upcCode = intent.getStringExtra("SCAN_RESULT");
                    upcFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
                    appState.currentUpcCode = upcCode;
                    appState.currentUpcFormat = upcFormat;
                    getThreadedHTTPDataScan();
                }
			}
		}

        private void getThreadedHTTPDataSearch(String searchVal) {
		    try {
                // If encoding fails, the raw text is sent unchanged.
                searchVal = URLEncoder.encode(searchVal, "UTF-8");
            }catch (Exception ex){
            }

            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            primarySearchType = "AND";
            // Reads the activity's private preferences; the saved value or "AND" becomes
            // strSearchType.
            primarySearchType = preferences.getString("primary_food_search_option", primarySearchType);

            subSearchType = 0;
            subSearchType = preferences.getInt("secondary_food_search_option", subSearchType);
            String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=2&NumResults=40&strFood=" + searchVal + "&strSearchType=" + primarySearchType;

            // The saved option picks one filter: 0 sends both flags empty, 1 sets manually, and
            // any other value sets shared.
            if(subSearchType == 0) {
                requestURL += "&manually=&shared=";
            } else if (subSearchType == 1){
                requestURL += "&manually=TRUE&shared=";
            }else {
                requestURL += "&manually=&shared=TRUE";
            }
            // Example: "egg white" with no saved options gives
            // strFood=egg+white&strSearchType=AND&manually=&shared= and then the standard query
            // string.
            requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

			        // An error alert is shown only while the view is attached; the progress dialog
			        // is dismissed either way.
			        if (isViewAttached && getActivity() != null) {
			        	if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        } else {
                            processResponse(result);
                        }
			        }
			        if ((progressDialog1 != null) && (progressDialog1.isShowing())){
                        progressDialog1.dismiss();
                    }
				}
			};
			spNetworkTask.execute(requestURL);

		}

        /**
		 * Parses the search response and shows the results
		 * @param strResponse the string response data
		 */
		private void processResponse(String strResponse) {
            // Runs only after a response that had no "Error:" text.
            if ((progressDialog1 != null) && (progressDialog1.isShowing()))
                progressDialog1.dismiss();

            // Clearing first means an empty response ends in "No results found." instead of
            // showing older results.
            adapterList.clear();
		    
			if (strResponse.length() > 0) {				
				String[] level1Arr = strResponse.split("\\~\\~\\~");
                if (level1Arr.length > 0) {
                    for (String aLevel1Arr : level1Arr) {
                        String[] level2Arr = aLevel1Arr.split("\\|");
                        // Only records with exactly two fields, name and id, count as search
                        // results; other records are skipped.
                        if (level2Arr.length == 2) {
                            FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0]);
                            adapterList.add(fsi);
                        }
                    }
                }
			}
			
			if (getActivity() != null) {
				if (adapterList.size() > 0) {
                    // A first result whose id is 0 or below is treated as no results, like an
                    // empty list.
                    if (adapterList.get(0).id > 0) {
                        adapterSection.clearAllSections();
                        adapterSection.addSection("Search Results", new SearchArrayAdapter(getActivity(), R.layout.foodsearchheaderwrapper, adapterList), 0, 0, currentDate);
                        lvSearchList.setAdapter(adapterSection);
                        hasServerBeenSearched = true;
                    } else {
                        String[] tmp = {"No results found."};
                        lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
                    }
                } else {
                    String[] tmp = {"No results found."};
                    lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
                }
				// After any search, the server row is hidden and the add buttons are offered.
				rlButtonSearchServer.setVisibility(View.GONE);
				rlAddButtons.setVisibility(View.VISIBLE);
			}//end if
			svSearch.clearFocus();
		}//end processResponse method
		
		/**
		 * A flat list adapter of FoodSearchItem rows, used both inside sections and on its own.
		 */
		class SearchArrayAdapter extends ArrayAdapter<FoodSearchItem> {
			private final Context context;
			private final ArrayList<FoodSearchItem> items;

			public SearchArrayAdapter(Context context, int textViewResourceId, ArrayList<FoodSearchItem> objects) {
				super(context, textViewResourceId, objects);
				this.context = context;
				this.items = objects;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// A new row is inflated on every call and convertView is not reused, so each row
				// shows item.toString() in text1.
				View row = inflater.inflate(R.layout.listview_search_result, parent, false);
				
				FoodSearchItem item;
				
				// Reads rows from this instance, so filtering applies.
				item = getItem(position);

				if (item != null) {
					TextView text1 = (TextView) row.findViewById(R.id.text1);
					
					text1.setText(item.toString());
				}
				
				return row;
			}

		}//end SearchArrayAdapter

        @Override
        public void fireScan() { scanBarCode(); }

		public void scanBarCode() {
			// Clearing the flag first makes one request start at most one scan.
			if ((appState != null) && appState.fireScan) {
				appState.fireScan = false;

                // Without camera permission the request goes out with code 101, and the activity's
                // callback then starts the scan again.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intentScan = new Intent(getActivity(), SimpleScannerActivity.class);
                    startActivityForResult(intentScan, Constants.INTENT_FOOD_TO_SCANNER);
                } else
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 101);
			}
		}

		/**
		 * This will take a upc code and launch the corresponding food detail if found, or empty list + add new button otherwise
		 */
		private void getThreadedHTTPDataScan() {
			// Looks up the barcode with request a=60; the response goes to parseScanData.
			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=60";
			String encodedUpc = upcCode;
			try {
				// If encoding fails, the raw code is sent.
				encodedUpc = URLEncoder.encode(upcCode, "UTF-8");
			} catch (Exception ex) {
			}
			requestURL += "&upc=" + encodedUpc;
			requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
                    if (isViewAttached && getActivity() != null) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        } else
                            parseScanData(result);
                    }
					if ((progressDialog1 != null) && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
				}
			};
			spNetworkTask.execute(requestURL);
		}//end getThreadedHTTPDataScan
		
		
		/**
		 * View the data from the scanner and create the list or go straight to detail view
		 */
		private void parseScanData(String response) {
            // Dismissed without checking isShowing, unlike the other callbacks.
            if (progressDialog1 != null)
                progressDialog1.dismiss();
            FoodSearchItem fsiExactMatch = null;

            adapterList.clear();
            // A response containing "error" in any letter case is treated as no results.
            if ((response.length() > 0) && (!response.toLowerCase().contains("error"))) {
				String[] level1Arr = response.split("\\~\\~\\~");
                if (level1Arr.length > 0) {
                    for (String aLevel1Arr : level1Arr) {
                        String[] level2Arr = aLevel1Arr.split("\\|");
                        if (level2Arr.length >= 3) {
                            // The third field is parsed as an int; the last record with matchRank
                            // 2 becomes the exact match.
                            FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], Utilities.safeParseInt(level2Arr[2]));
                            adapterList.add(fsi);
                            if (fsi.matchRank == 2)
                            	fsiExactMatch = fsi;
                        }
                    }
                }
			}

			// With no match the barcode is handed to the activity, so that New Food from the
			// toolbar carries it on.
			if (adapterList.size() == 0) {
				String[] tmp = { "No results found!  Click below to add a new food item." };
				lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, R.id.text1, tmp));
				if (getActivity() != null) {
					((AddFoodActivity) getActivity()).upcCode = upcCode;
					((AddFoodActivity) getActivity()).upcFormat = upcFormat;				
				}
				rlAddButtons.setVisibility(View.VISIBLE);
			} else {
				// Results replace the sections and set hasServerBeenSearched, so typing does not
				// filter them locally.
				adapterSection.clearAllSections();
				adapterSection.addSection("Scan Results", new SearchArrayAdapter(getActivity(), R.layout.foodsearchheaderwrapper, adapterList), 0, 0, currentDate);
				lvSearchList.setAdapter(adapterSection);
				hasServerBeenSearched = true;
				rlAddButtons.setVisibility(View.GONE);
				rlButtonSearchServer.setVisibility(View.GONE);
				// An exact match goes straight to its detail screen, with the results left behind
				// it in the list.
				if (fsiExactMatch != null) {
            		Intent intent = new Intent(getActivity(),FoodDetail.class);
            		intent.putExtra("com.meldavel.app.foodName", fsiExactMatch.description);
			        intent.putExtra("com.meldavel.app.foodID", fsiExactMatch.id);
			        intent.putExtra("com.meldavel.app.isEditMode", false);
			        intent.putExtra("com.meldavel.app.foodDate", strDate);
			        intent.putExtra("com.meldavel.app.isFoodGrouping", fsiExactMatch.isGrouping);
					intent.putExtra("com.meldavel.app.upcCode", upcCode);
					intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
                    intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SCAN_RESULTS_TO_FOOD_DETAIL);
                    intent.putExtra("com.meldavel.app.foodType", fsiExactMatch.foodType);
			        startActivity(intent);
				}
			}
			
			svSearch.clearFocus();
		}
		
		/**
		 * Get Data Asynchronously
		 */
		private void getThreadedHTTPDataFavorites() {
			// The Recipes tab asks only for recipes; all other tabs ask for groupings along with
			// favorites.
			String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=12";
            if (tabTitle.equalsIgnoreCase("Recipes"))
                requestURL += "&show_recipes=1";
            else
                requestURL += "&show_groupings=1";
            requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (isViewAttached && getActivity() != null) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        } else
                            parseData(result);
                    }
                    if ((progressDialog1 != null) && progressDialog1.isShowing())
                        progressDialog1.dismiss();
                }
            };
			spNetworkTask.execute(requestURL);
		}//end getThreadedHTTPDataFavorites
		
		/**
		 *  Loads favorites to the adapterList array
		 */
		private void parseData(String response) {
            // Runs only for a response without "Error:" and while the view is still attached.
            if (progressDialog1 != null)
                progressDialog1.dismiss();

            String tabTitle = getArguments().getString(ARG_TAB_TITLE);
			
			// An empty response keeps the current adapterList, and the empty checks below apply to
			// that list.
			if (response.length() > 0) {
				adapterList.clear();
				String[] level1Arr = response.split("\\~\\~\\~");
                if (level1Arr.length > 0) {
                    for (String aLevel1Arr : level1Arr) {
                        String[] level2Arr = aLevel1Arr.split("\\|");
                        if (level2Arr.length >= 3) {
                            boolean isGroup = Utilities.safeParseBoolean(level2Arr[2]);
                            // The Groups tab keeps records whose third field reads as true.
                            if (tabTitle.equalsIgnoreCase("Groups")) {
                                if (isGroup) {
                                    FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], isGroup);
                                    adapterList.add(fsi);
                                }
                            }else if (tabTitle.equalsIgnoreCase("Recipes")) {
                                // The Recipes tab keeps records whose third field parses to 2.
                                int foodType = Utilities.safeParseInt(level2Arr[2]);
                                if (foodType == 2) {
                                    FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], isGroup, 0, foodType);
                                    adapterList.add(fsi);
                                    // A pending deep link whose path parses to this recipe's id
                                    // opens its detail screen, and the path is cleared so it opens
                                    // only once.
                                    if ((appState.deepLinkPath != null) && (Utilities.safeParseLong(appState.deepLinkPath) == fsi.id)){
                                        Intent intent = new Intent(getActivity(),FoodDetail.class);
                                        intent.putExtra("com.meldavel.app.foodName", fsi.description);
                                        intent.putExtra("com.meldavel.app.foodID", fsi.id);
                                        intent.putExtra("com.meldavel.app.isEditMode", false);
                                        intent.putExtra("com.meldavel.app.foodDate", strDate);
                                        intent.putExtra("com.meldavel.app.isFoodGrouping", fsi.isGrouping);
                                        intent.putExtra("com.meldavel.app.upcCode", upcCode);
                                        intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
                                        intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_FAVORITES_TO_FOOD_DETAIL);
                                        intent.putExtra("com.meldavel.app.foodType", fsi.foodType);
                                        startActivity(intent);
                                        appState.deepLinkPath = null;
                                    }
                                }
                            }else if (!isGroup) {
                                // The Favorites tab keeps records whose third field does not read
                                // as true.
                                FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], isGroup);
                                adapterList.add(fsi);
                            }
                        }
                    }
                }
            }

			// if there is no data
			if (adapterList.size() == 0) {
				// Each tab gets its own empty message; Recipes also switches back to its
				// empty-state panel.
				if (tabTitle.equalsIgnoreCase("Groups")) {
					String tmp[] = { "No food groupings saved yet!" };
					lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
                }else if (tabTitle.equalsIgnoreCase("Recipes")) {
                    rlEmpty.setVisibility(View.VISIBLE);
                    rlSearch.setVisibility(View.GONE);
                    lvSearchList.setVisibility(View.GONE);
                    String tmp[] = { "No recipes saved yet!" };
                    lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
                } else {
					String tmp[] = { "No favorite foods saved yet!" };
					lvSearchList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
				}
			} else {// if it isnt empty, populate the data from the arrayList
				if (tabTitle.equalsIgnoreCase("Recipes")) {
                    rlEmpty.setVisibility(View.GONE);
                    rlSearch.setVisibility(View.VISIBLE);
                    lvSearchList.setVisibility(View.VISIBLE);
				}
				// A new adapter over the refilled list, with the query already typed applied again
				// below.
				adapter = new SearchArrayAdapter(getActivity(), R.layout.listview_single_textview, adapterList);
				lvSearchList.setAdapter(adapter);
				if (adapter != null) {
					if (!svSearch.getQuery().toString().isEmpty())
						adapter.getFilter().filter(svSearch.getQuery().toString());
				}
			}
			
			svSearch.clearFocus();
		}
		
		/**
		 * Delete favorite item
		 */
		private void deleteHTTPDataFavorite(long delid) {  
			// start the progress dialog
			if (((progressDialog1 == null) || (!progressDialog1.isShowing())) && (!getActivity().isFinishing()))
				progressDialog1 = ProgressDialog.show(getActivity(), "","Syncing...", true, false);
			
			// Request a=66 deletes a favorite by its id.
			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=66";
			requestURL += "&del_id=" + delid;
			requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (isViewAttached && getActivity() != null) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        } else
                            getThreadedHTTPDataFavorites();
                    }
					// The dialog is dismissed even when the view has been detached.
					if ((progressDialog1 != null) && progressDialog1.isShowing())
                        progressDialog1.dismiss();
				}
			};
			spNetworkTask.execute(requestURL);
		}//end deleteHTTPDataFavorite
		
		/**
		 * Delete group item
		 */
		private void deleteHTTPDataGroup(long delid) {
			// start the progress dialog
			if (((progressDialog1 == null) || (!progressDialog1.isShowing())) && (!getActivity().isFinishing()))
				progressDialog1 = ProgressDialog.show(getActivity(), "","Syncing...", true, false);
			
			// Request a=122 deletes a grouping; on success the tab's list is fetched again, as for
			// favorites.
			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=122";
			requestURL += "&del_id=" + delid;
			requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (isViewAttached && getActivity() != null) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing())
                                builder.show();
                        } else
                            getThreadedHTTPDataFavorites();
                    }
					if ((progressDialog1 != null) && progressDialog1.isShowing())
                        progressDialog1.dismiss();
				}
			};
			spNetworkTask.execute(requestURL);
		}//end deleteHTTPDataGroup
	}//end place holder class

}
