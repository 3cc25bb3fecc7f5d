/*
 * Shows a two-tab coaching screen in which each tab hosts a WebView that loads a page from the
 * tracker site. The outer fragment builds a SectionsPagerAdapter, attaches it to a ViewPager and
 * to the activity's TabLayout, and picks the start tab from an intent extra or a fragment
 * argument. The adapter creates one PlaceholderFragment per SpTabItem and passes position, title
 * and layout through its arguments. Each PlaceholderFragment reads those arguments, works out the
 * session date and first launch date, and configures its WebView. LoadWVPage then builds the final
 * URL, adding session and app query parameters only for tracker hosts. Swiping down reloads the
 * current page, and back presses step through WebView history.
 */
package com.meldavel.androidtracker.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPWebViewClient;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.models.SpTabItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * onActivityCreated expects the activity to provide a support action bar and a view with id tabs,
 * because both are used without null checks.
 */
public class CoachingFrag extends SpFragment {

    private static final String TAG = CoachingFrag.class.getSimpleName();

    public ProgressDialog progressDialog1 = null;
    /**
     * Index of the tab shown first; it stays 0 (Today's Tip) unless an intent extra or an argument
     * supplies another value.
     */
    int tabDefault = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_coaching, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        curActivity.getSupportActionBar().setTitle("Coaching Center");
        // The child fragment manager is used because the tab pages are nested inside this
        // fragment, so their lifecycle follows this fragment rather than the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) getView().findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The TabLayout lives in the activity layout, not in this fragment's view; it is made
        // visible here and bound so that its tabs take their titles from getPageTitle.
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        mViewPager.addOnPageChangeListener(mViewPager_OnPageChangeListener);

        // The intent extra is read first and the fragment argument second, so when both carry the
        // key the argument wins. Example: intent says 1, arguments say 0, and tab 0 opens.
        Bundle extras = getActivity().getIntent().getExtras();
        if ((extras != null) && (extras.containsKey("com.meldavel.androidtracker.tabIndex"))) {
            tabDefault = extras.getInt("com.meldavel.androidtracker.tabIndex");
        }
        extras = getArguments();
        if ((extras != null) && (extras.containsKey("com.meldavel.androidtracker.tabIndex"))) {
            tabDefault = extras.getInt("com.meldavel.androidtracker.tabIndex");
        }
        // An index at or past the tab count (2 or more here) is ignored, and the pager stays on
        // its first page.
        if (tabDefault < mSectionsPagerAdapter.tabItems.size()) {
            mViewPager.setCurrentItem(tabDefault);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first removes items added by enclosing fragments or by the activity before the
        // superclass adds its own.
        if (menu != null) {
            // Clear any Menu added by Parent Fragments
            menu.clear();
        }
        // Add the Menu Options from our Parent
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * One tab page whose settings all come from its argument Bundle, so the framework can rebuild
     * it through the empty constructor.
     */
    public static class PlaceholderFragment extends SpFragment {

        /**
         * Date sent as the dt parameter: appState's date when set, otherwise the moment
         * onActivityCreated ran.
         */
        private Date currentDate;

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_TAB_TITLE = "tab_title";
        private static final String ARG_LAYOUT_RESOURCE = "layout_resource";

        private SwipeRefreshLayout swlContainer;
        /**
         * Assigned only in onActivityCreated, so fragOnBack and LoadWVPage depend on that having
         * run first.
         */
        WebView wvSpark;
        Date dteFirstLaunchDate;
        private SimpleDateFormat sdf;
        private String strDateParam = "";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, SpTabItem spTabItem) {
            // The title later decides the screen name and the default URL; the layout resource
            // decides which view onCreateView inflates.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_TAB_TITLE, spTabItem.title);
            args.putInt(ARG_LAYOUT_RESOURCE, spTabItem.layoutRes);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public no-argument constructor the framework needs to re-create the fragment from its
         * saved arguments.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int layoutRes = getArguments().getInt(ARG_LAYOUT_RESOURCE);
            View rootView = inflater.inflate(layoutRes, container, false);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            int intTabNum = getArguments().getInt(ARG_SECTION_NUMBER);
            String strTabTitle = getArguments().getString(ARG_TAB_TITLE);

            // Any title other than "Articles" (case ignored) is reported as "Coaching Tip", so
            // Today's Tip and any other tab share that screen name.
            String strFragName = "Coaching Tip";
            if (strTabTitle.equalsIgnoreCase("Articles")) {strFragName = "Coaching Articles";}
            tracker.setScreenName(strFragName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @Override
        public boolean fragOnBack() {
            // Returns true only when the WebView had history to go back through, so the caller
            // treats the press as consumed; false lets normal back handling proceed.
            boolean bReturn = false;

            if (wvSpark.canGoBack())
            {
                wvSpark.goBack();
                bReturn = true;
            }
            return bReturn;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String strTabTitle = getArguments().getString(ARG_TAB_TITLE);

            // The stored first launch date and both URL dates use this month/day/year pattern in
            // US locale, so stored strings must match it to parse.
            sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

            currentDate = appState.currentDate;
            if (currentDate == null) {
                currentDate = new Date();
            }

            // Pull the First Launch Date for this user from Preferences
            SharedPreferences settings = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
            // With no stored first launch date, today's formatted date is the default, so
            // dtFirstLaunch then equals dt.
            String strFirstLaunchDate = settings.getString("USER_FIRSTLAUNCHDATE", sdf.format(currentDate));

            try {
                // A stored value that fails to parse falls back to currentDate instead of leaving
                // the field null, since LoadWVPage formats it later.
                dteFirstLaunchDate = sdf.parse(strFirstLaunchDate);
            } catch (Exception e) {
                dteFirstLaunchDate = currentDate;
            }

            wvSpark = (WebView) getView().findViewById(R.id.wvSpark);

            // Use software rendering for the WebView before API 19
            if (Build.VERSION.SDK_INT < 19) {
                wvSpark.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            WebSettings webSettings = wvSpark.getSettings();
            // JavaScript, popup windows and DOM storage are enabled for pages shown in this view.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            wvSpark.setWebChromeClient(new WebChromeClient());
            wvSpark.setWebViewClient(new SPWebViewClient());

            // The default path depends on the tab title: Articles gets the content page and any
            // other tab gets the notification page. A viewurl argument, when present, replaces
            // either one.
            String strViewUrl = "/iphone/local_notification.asp?notif_type=1";
            if (strTabTitle.equalsIgnoreCase("Articles")) { strViewUrl = "/mobile5/tracker_content.asp"; }

            Bundle bundle = getArguments();
            if (bundle != null) {
                strViewUrl = bundle.getString("com.meldavel.androidtracker.viewurl", strViewUrl);
            }

            // Add code to Refresh WebView when user swipes from top
            swlContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swlContainer);
            // Refresh reloads whatever page is shown at that moment, including pages reached after
            // the first load, not the starting URL.
            swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Just use the current page URL as the SwipeRefresh URL
                    wvSpark.reload();

                    // The spinner stops as soon as the reload starts, not when loading finishes.
                    swlContainer.setRefreshing(false);
                }
            });

            // Loading starts only after sdf, currentDate and dteFirstLaunchDate are set, because
            // LoadWVPage formats both dates.
            LoadWVPage(strViewUrl);
        }

        /**
         * Turns a path or full URL into the URL loaded in the WebView. Empty input uses the
         * notification path, and a URL with no host is prefixed with the tracker.server system
         * property or its default. Example: "/mobile5/tracker_content.asp" gets that base in front
         * and has no "?", so the parameters begin with "?" and the session ID, followed by
         * "&showHeader=0", "&dt=…" and the rest.
         */
        public void LoadWVPage(String strViewUrl) {
            String strRequestURL = "/iphone/local_notification.asp?notif_type=1";
            String strSPURL = System.getProperty("tracker.server", "https://www.fittracker.example");
            if (!"".equals(strViewUrl)) {
                strRequestURL = strViewUrl;
            }
            Uri requestUri = Uri.parse(strRequestURL);
            if (requestUri.getHost() == null) {
                strRequestURL = strSPURL + strRequestURL;
                requestUri = Uri.parse(strRequestURL);
            }
            boolean bSparkHost = isSparkHost(requestUri);
            if (bSparkHost && "http".equalsIgnoreCase(requestUri.getScheme())) {
                strRequestURL = "https" + strRequestURL.substring(4);
            }
            String strParamType = "?";
            // Only the first parameter can use "?", and only when the URL has no query yet; the
            // separator is set back to "&" after it.
            if (strRequestURL.contains("?")) {
                strParamType = "&";
            }
            String strParams = strParamType  + appState.session_ID;
            strParamType = "&";

            strParams += strParamType + "showHeader=0";
            strDateParam = sdf.format(currentDate);

            strParams += strParamType + "dt=" + strDateParam ;
            // dtFirstLaunch, b=no and bApp=true are skipped when the URL already contains them, so
            // they never appear twice; the other parameters are always appended.
            if (!strRequestURL.contains("dtFirstLaunch")) {
                strParams += strParamType + "dtFirstLaunch=" + sdf.format(dteFirstLaunchDate) ;
            }
            strParams += strParamType + "did=android";
            strParams += "&ver=" + "4_55";
            strParams += "&app_type=f&app_name=tracker&session_key=&session_id=";

            if (!strRequestURL.contains("b=no")) {
                strParams += strParamType + "b=no";
            }

            if (!strRequestURL.contains("bApp=true")) {
                strParams += strParamType + "bApp=true";
            }

            String strAmazonBuild = "0";
            strParams += "&amazon_build=" + strAmazonBuild;

            // Parameters are added only for this site's hosts (or the tracker.server one), and only
            // when the URL carries neither "&sidn=" nor "&sidqsip=". Any other URL loads as given.
            if ((bSparkHost || strRequestURL.startsWith(strSPURL)) && !strRequestURL.contains("&sidn=") && !strRequestURL.contains("&sidqsip=" ) ) {
                strRequestURL += strParams;
            }

            // A URL on an unrelated host loads exactly as given; a tracker URL that already holds
            // "&sidn=" gets only the https change.
            wvSpark.loadUrl(strRequestURL);
        }

        /**
         * The host match ignores case and requires the exact domain or a dot before it. So
         * "m.fittracker.example" matches, while "xfittracker.example" and URIs without a host do
         * not.
         */
        private static boolean isSparkHost(Uri uri) {
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.US);
            return host.equals("fittracker.example") || host.endsWith(".fittracker.example");
        }
    }

    private ViewPager.OnPageChangeListener mViewPager_OnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * The order of tabItems is the tab order and the position passed to each page, and getCount
     * follows the list's size.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public ArrayList<SpTabItem> tabItems = new ArrayList<SpTabItem>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // Both tabs share the same WebView layout and differ only by title, which
            // PlaceholderFragment uses to pick the URL and the screen name.
            tabItems.add(new SpTabItem("Today's Tip", R.layout.fragment_coaching_wv));
            tabItems.add(new SpTabItem("Articles", R.layout.fragment_coaching_wv));
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given position.
            // Return a PlaceholderFragment for the tab.
            SpTabItem spTabItem = tabItems.get(position);
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // later visits reuse the one kept by the fragment manager.
            Fragment phFrag = PlaceholderFragment.newInstance(position, spTabItem);
            return phFrag;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String strTab = null;
            // Returns null when the list is empty; otherwise returns the title stored at the given
            // position.
            if ((tabItems != null) && (tabItems.size() > 0)) {
                SpTabItem spTabItem = tabItems.get(position);
                strTab = spTabItem.title;
            }
            return strTab;
        }
    }
}
