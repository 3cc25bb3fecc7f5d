/*
 * Shows member blog pages in a two-tab pager, each tab a WebView that loads a page from the site
 * with app and session query parameters appended. The outer fragment builds the pager and reads a
 * starting tab and a from-profile flag, first from the activity intent and then from its own
 * arguments. When that flag is 1 it hides the tabs. Its adapter creates one PlaceholderFragment
 * per tab and hands down the flag and any requested page path. Each PlaceholderFragment picks its
 * URL, sets up the WebView, and opens post, photo, status or profile dialogs from the toolbar or
 * from page JavaScript; every dialog callback reloads the page.
 */
package com.meldavel.androidtracker.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.BlogPostDialog;
import com.meldavel.androidtracker.dialogs.PhotoUploadDialog;
import com.meldavel.androidtracker.dialogs.ProfileUpdateDialog;
import com.meldavel.androidtracker.dialogs.StatusUpdateDialog;
import com.meldavel.androidtracker.extensions.SPWebViewClient;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.OnBlogUpdate;
import com.meldavel.androidtracker.listeners.OnPhotoUpload;
import com.meldavel.androidtracker.listeners.OnProfileUpdate;
import com.meldavel.androidtracker.listeners.OnStatusUpdate;
import com.meldavel.androidtracker.models.SpTabItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MemberBlogFrag extends SpFragment {

    private static final String TAG = MemberBlogFrag.class.getSimpleName();
    public ProgressDialog progressDialog1 = null;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Index of the tab to show first; 0 selects "All" unless the intent or arguments supply
     * another index.
     */
    int tabDefault = 0;
    /**
     * A value of 1 means the screen was opened from a profile: the title changes and the tab strip
     * is hidden; the adapter also forwards this value to each page.
     */
    int intFromProfile = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has the name when its own onCreate
        // runs.
        fragmentName = "Mobile Blog";
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        isViewAttached = true;

        View rootView = inflater.inflate(R.layout.fragment_member_blog, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up the ViewPager with the sections adapter.
        curActivity.getSupportActionBar().setTitle("Member Blogs");

        // Child fragment manager, so the page fragments belong to this fragment rather than to the
        // activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) getView().findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The tab strip lives in the activity layout, not in this fragment's view, so it may be
        // absent; every use below is guarded against null.
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        mViewPager.addOnPageChangeListener(mViewPager_OnPageChangeListener);

        intFromProfile = 0;

        // Intent extras are read first and fragment arguments second, so a value in the arguments
        // overrides the intent's. Any key missing from both keeps the current field value.
        Bundle bArgs = getActivity().getIntent().getExtras();
        if (bArgs != null){
            tabDefault = bArgs.getInt("com.meldavel.androidtracker.tabIndex", tabDefault);
            intFromProfile = bArgs.getInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
        }

        bArgs = getArguments();
        if (bArgs != null){
            tabDefault = bArgs.getInt("com.meldavel.androidtracker.tabIndex", tabDefault);
            intFromProfile = bArgs.getInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
        }

        // Only indexes below the tab count (2) are applied; for example, a tabIndex of 5 leaves
        // the pager on tab 0.
        if (tabDefault < mSectionsPagerAdapter.tabItems.size()){
            mViewPager.setCurrentItem(tabDefault);
        }

        if(intFromProfile == 1) {
            curActivity.getSupportActionBar().setTitle("My Blog Post");
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Page titles and layouts come from tabItems, so the number of pages is the number of entries
     * added in the constructor.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<SpTabItem> tabItems = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            tabItems.add(new SpTabItem("All", R.layout.fragment_member_blog_wv));
            tabItems.add(new SpTabItem("Featured", R.layout.fragment_member_blog_wv));
        }

        @Override
        public Fragment getItem(int position) {
            // Called when the pager needs a new page; position indexes tabItems directly and must
            // be below getCount().
            SpTabItem tabItem = tabItems.get(position);
            Fragment phFrag = PlaceholderFragment.newInstance(position, tabItem);
            // Reads the outer fragment's intFromProfile at call time and writes it into the new
            // page's argument bundle, where the page reads it back in its own onActivityCreated.
            if(intFromProfile == 1){
                phFrag.getArguments().putInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
            }
            // in MainActivity (screen 23) a link's page comes in this fragment's arguments, not the intent
            if (getArguments() != null && getArguments().containsKey("com.meldavel.androidtracker.viewurl")) {
                phFrag.getArguments().putString("com.meldavel.androidtracker.viewurl", getArguments().getString("com.meldavel.androidtracker.viewurl"));
            }
            return phFrag;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle = null;
            // Returns null for the title when tabItems is empty.
            if (tabItems != null && tabItems.size() > 0) {
                tabTitle = tabItems.get(position).title;
            }
            return tabTitle;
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

    /**
     * Shows a single blog list in a WebView. Its arguments come from newInstance plus any keys the
     * adapter adds, and they select the layout, the tab title and the URL.
     */
    public static class PlaceholderFragment extends SpFragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_LAYOUT_RESOURCE = "layout_resource";
        private static final String ARG_TAB_TITLE = "tab_title";

        private WebView wvSpark;
        private SwipeRefreshLayout swlContainer;
        private Date currentDate;
        /**
         * Copy of the from-profile flag as seen by this page; refilled from the intent and then
         * from the arguments on each onActivityCreated.
         */
        private int intFromProfile = 0;

        public PlaceholderFragment() {
        }

        /**
         * The layout resource id and title are stored in the arguments so onCreateView and
         * onActivityCreated can rebuild the page from the bundle alone.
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

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            Bundle args = getArguments();
            // Inflates whatever layout the tab item named. That layout must contain the wvSpark
            // and swlContainer views used later.
            View rootView = inflater.inflate(args.getInt(ARG_LAYOUT_RESOURCE), container, false);
            return rootView;
        }

        /**
         * Lets the host give the back press to the WebView first. It returns true only when the
         * page history had an entry to go back to, and it relies on wvSpark having been set in
         * onActivityCreated.
         */
        @Override
        public boolean fragOnBack() {
            boolean fragHandledBack = false;

            if(wvSpark.canGoBack()){
                fragHandledBack = true;
                wvSpark.goBack();
            }

            return fragHandledBack;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String tabTitle = getArguments().getString(ARG_TAB_TITLE);

            // Falls back to the current time when the app state holds no date.
            currentDate = appState.currentDate;

            if (currentDate == null){
                currentDate = new Date();
            }

            wvSpark = (WebView) getView().findViewById(R.id.wvSpark);
            // Below API 21 the WebView is switched to software rendering.
            if (Build.VERSION.SDK_INT < 21) {
                //APIv20 or lower
                wvSpark.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            WebSettings webSettings = wvSpark.getSettings();
            // JavaScript, pop-up windows and DOM storage are switched on because the blog pages
            // run scripts and call back into fireActivity.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // Exposes this fragment's @JavascriptInterface methods to page scripts under the
            // global name "Android", so a page calls Android.fireActivity(name, id).
            wvSpark.addJavascriptInterface(this, "Android");
            wvSpark.setWebChromeClient(new WebChromeClient());
            wvSpark.setWebViewClient(new SPWebViewClient());

            String viewUrl = "/mobile-chat/blog-main.asp?list_type=new";
            intFromProfile = 0;

            // The tab title, compared without case, picks the list type: "Featured" lists featured
            // posts and every other title lists new posts.
            if (tabTitle.equalsIgnoreCase("Featured")){
                viewUrl = "/mobile-chat/blog-main.asp?list_type=featured";
            }


            // A viewurl in the intent replaces the tab's default, and one in the arguments
            // replaces both. Because the adapter copies the parent's viewurl into every page, both
            // tabs then load the same page.
            Bundle bArgs = getActivity().getIntent().getExtras();
            if (bArgs != null){
                viewUrl = bArgs.getString("com.meldavel.androidtracker.viewurl", viewUrl);

                intFromProfile = bArgs.getInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
            }
            bArgs = getArguments();
            if (bArgs != null){
                viewUrl = bArgs.getString("com.meldavel.androidtracker.viewurl", viewUrl);

                intFromProfile = bArgs.getInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
            }




            swlContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swlContainer);

            // Reload is started and the spinner is cleared at once, so the spinner does not wait
            // for the page to finish loading.
            swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    wvSpark.reload();
                    swlContainer.setRefreshing(false);
                }
            });

            LoadWVPage(viewUrl);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Adds the add action to the toolbar; setHasOptionsMenu in onCreate is what makes this
            // callback run.
            inflater.inflate(R.menu.add_action, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch(item.getItemId()){
                case R.id.action_add:

                    BlogPostDialog bpDialog = new BlogPostDialog();
                    bpDialog.setOnBlogUpdateListener(BlogPostDialog_OnBlogUpdateListener);
                    // The dialog is skipped when the activity is already finishing, so it is never
                    // shown over a closing screen.
                    if (!getActivity().isFinishing()) {
                        bpDialog.show(getActivity().getSupportFragmentManager(), "BLOGPOSTIALOG");
                    }

                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Builds the full URL from viewUrl and loads it. An empty string falls back to the blog
         * main page without a list type. A relative path is made absolute on the site domain. The
         * query string then gets the session id, app identifiers and flags unless it already
         * carries a session marker.
         */
        public void LoadWVPage(String viewUrl){
            String requestURL;
            String requestURLData;
            String qsSeperator;
            String domain = "http://www.meldavel.com";
            requestURL = "/mobile-chat/blog-main.asp";
            if (!"".equals(viewUrl)){
                requestURL = viewUrl;
            }

            // Anything that is not an http(s) URL on the site domain is treated as a path on that
            // domain. For example, "blog.asp" becomes the domain followed by "/blog.asp".
            if (!isMeldaVelUrl(requestURL)) {
                if (!requestURL.startsWith("/")) {
                    requestURL = "/" + requestURL;
                }
                requestURL = domain + requestURL;
            }

            // If the URL already has a query, the extra parameters start with "&"; otherwise they
            // start with "?". For the default "/mobile-chat/blog-main.asp?list_type=new" the
            // separator is "&".
            qsSeperator = "?";
            if (requestURL.contains("?")) {
                qsSeperator = "&";
            }
            // The session id is appended as it stands, straight after the separator, with no key
            // of its own.
            requestURLData = qsSeperator + appState.session_ID;

            qsSeperator = "&";
            requestURLData = requestURLData + qsSeperator + "showHeader=0";
            requestURLData = requestURLData + qsSeperator + "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

            // b=no and bApp=true are added only when the URL does not already contain them, so a
            // URL that has been built once does not collect duplicates.
            if (requestURL.contains("b=no") == false) {
                requestURLData = requestURLData + qsSeperator + "b=no";
            }

            if (requestURL.contains("bApp=true") == false) {
                requestURLData = requestURLData + qsSeperator + "bApp=true";
            }

            String amazonBuild = "0";

            requestURLData = requestURLData + "&amazon_build=" + amazonBuild;

            // When the URL already holds "&sidn=" or "&sidqsip=", the whole built parameter block
            // is dropped and the URL loads unchanged.
            if (!requestURL.contains("&sidn=") && !requestURL.contains("&sidqsip=")) {
                requestURL = requestURL + requestURLData;
            }

            wvSpark.loadUrl(requestURL);

        }

        /**
         * Returns true only for an http or https URL whose host, ignoring case, is the site domain
         * itself or a subdomain of it. A relative path has no scheme, so it returns false.
         */
        private static boolean isMeldaVelUrl(String url) {
            // Any backslash rejects the URL before parsing, as does null.
            if (url == null || url.indexOf('\\') >= 0) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Uri.parse gives a null scheme or host for relative paths and other incomplete
            // strings.
            if (scheme == null || host == null) {
                return false;
            }
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            host = host.toLowerCase(Locale.US);
            return host.equals("meldavel.com") || host.endsWith(".meldavel.com");
        }

        /**
         * Each of these four listeners ignores the values the dialog reports and only reloads the
         * WebView, so the server page shows the change.
         */
        private OnBlogUpdate BlogPostDialog_OnBlogUpdateListener = new OnBlogUpdate() {
            @Override
            public void onBlogUpdate(String txtTitle, String txtEntry, Bitmap imgBlog) {
                wvSpark.reload();
            }
        };
        private OnStatusUpdate StatusUpdateDialog_OnStatusUpdateListener = new OnStatusUpdate() {
            @Override
            public void onStatusUpdate(String txtStatus, Bitmap imgStatus) {
                wvSpark.reload();
            }
        };
        private OnPhotoUpload PhotoUpload_OnPhotoUploadListener = new OnPhotoUpload() {
            @Override
            public void onPhotoUpload(String txtCpation, Bitmap imgBlog) {
                wvSpark.reload();
            }
        };
        private OnProfileUpdate ProfileUpdateDialog_OnProfileUpdateListener = new OnProfileUpdate() {
            @Override
            public void onProfileUpdate(String txtTitle, String txtIntro, Bitmap imgProfile) {
                wvSpark.reload();
            }
        };

        //Called from the page's JavaScript to open the matching dialog
        @JavascriptInterface
        public void fireActivity(String activity, String blogId) {
            // Runs on the thread WebView uses for JavaScript calls, not the main thread. Nothing
            // is shown once the fragment is detached or the activity is finishing, and an unknown
            // activity name does nothing.
            if ( (getActivity() != null) && (!getActivity().isFinishing()) ) {
                if (activity.equalsIgnoreCase("updateprofile")){
                    ProfileUpdateDialog puDialog = new ProfileUpdateDialog();
                    puDialog.setOnProfileUpdateListener(ProfileUpdateDialog_OnProfileUpdateListener);
                    puDialog.show(getActivity().getSupportFragmentManager(), "PROFILEUPDATEDIALOG");
                } else if (activity.equalsIgnoreCase("addphoto")){
                    PhotoUploadDialog puDialog = new PhotoUploadDialog();
                    puDialog.setOnPhotoUploadListener(PhotoUpload_OnPhotoUploadListener);
                    puDialog.show(getActivity().getSupportFragmentManager(), "PHOTOUPLOADDIALOG");
                } else if (activity.equalsIgnoreCase("updatestatus")){
                    StatusUpdateDialog suDialog = new StatusUpdateDialog();
                    suDialog.setOnStatusUpdateListener(StatusUpdateDialog_OnStatusUpdateListener);
                    suDialog.show(getActivity().getSupportFragmentManager(), "STATUSUPDATEDIALOG");
                } else if (activity.equalsIgnoreCase("editblog")) {
                    BlogPostDialog bpDialog = new BlogPostDialog();
                    Bundle bArgs = new Bundle();
                    bArgs.putString("blogid", blogId);
                    bpDialog.setArguments(bArgs);
                    bpDialog.setOnBlogUpdateListener(BlogPostDialog_OnBlogUpdateListener);
                    bpDialog.show(getActivity().getSupportFragmentManager(), "BLOGPOSTIALOG");
                } else if (activity.equalsIgnoreCase("addblog")){
                    BlogPostDialog bpDialog = new BlogPostDialog();
                    bpDialog.setOnBlogUpdateListener(BlogPostDialog_OnBlogUpdateListener);
                    bpDialog.show(getActivity().getSupportFragmentManager(), "BLOGPOSTIALOG");
                }

            }
        }


    }
}
