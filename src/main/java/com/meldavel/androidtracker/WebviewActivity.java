/*
 * Hosts one site page in a WebView. The page is picked from intent extras, either by an index into
 * a list of module names or by an explicit view URL. onCreate resolves the title and path, settles
 * the date (application, then extras, then saved state, else now), and makes the URL absolute on a
 * fixed domain. It appends the session and app query parameters and refines the title from the
 * final URL, then turns on JavaScript. The activity is exposed to page script as "Android", so
 * pages can call fireActivity to open native dialogs. Each dialog's listener reloads the page.
 * Back walks the WebView history first, and onResume passes the user's email to the data-export
 * page.
 */
package com.meldavel.androidtracker;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldavel.androidtracker.dialogs.BlogPostDialog;
import com.meldavel.androidtracker.dialogs.PhotoUploadDialog;
import com.meldavel.androidtracker.dialogs.ProfileUpdateDialog;
import com.meldavel.androidtracker.dialogs.StatusUpdateDialog;
import com.meldavel.androidtracker.extensions.SPWebViewClient;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnBlogUpdate;
import com.meldavel.androidtracker.listeners.OnPhotoUpload;
import com.meldavel.androidtracker.listeners.OnProfileUpdate;
import com.meldavel.androidtracker.listeners.OnStatusUpdate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WebviewActivity extends SpActivity {
    private static final String TAG = WebviewActivity.class.getSimpleName();
    /**
     * Date of the page in MM/dd/yyyy form, kept after it is sent as the "dt" query parameter.
     */
    private String strDateParam = "";

    ActionBar actionBar;
    String strTitle = "FitnessApp";
    String requestURL;
    WebView wvSpark;
    private Date currentDate;
    private SwipeRefreshLayout swlContainer;

    /**
     * Position in this list is the module index sent in the extras. The entry at that index
     * becomes the default title.
     */
    ArrayList<String> MODULELIST = new ArrayList<String>();

    /**
     * Defaults that are kept when the extras are missing or lack the matching key.
     */
    int moduleIdx = 0;
    int showBackNav = 0;
    String viewUrl = "";

    //region Activity Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        appContext = (SpApplication) getApplicationContext();
        //region module array
        MODULELIST.add("Friend Feed");
        MODULELIST.add("Top Stories");
        MODULELIST.add("SparkPoints");
        MODULELIST.add("Quick Track");
        MODULELIST.add("Team Bonus Points");
        MODULELIST.add("Goal Board");
        MODULELIST.add("Levels");
        MODULELIST.add("Leaderboard");
        MODULELIST.add("Spark Activity Tracker");
        MODULELIST.add("More Apps");
        MODULELIST.add("Forgot Password");
        MODULELIST.add("Connect Device");
        MODULELIST.add("Mobile Chat");
        MODULELIST.add("Coaching");
        MODULELIST.add("Member Blogs");
        MODULELIST.add("My Blogs");
        MODULELIST.add("Member Friends");
        MODULELIST.add("Member Gallery");
        MODULELIST.add("Profile Edit");
        MODULELIST.add("Profile Comments");
        MODULELIST.add("Activity Feed");
        MODULELIST.add("Data Export");
        //endregion

        moduleIdx = 0;
        showBackNav = 0;
        viewUrl = "";

        // Read through getActivity(), with a null Bundle when the intent carries no extras at all.
        Bundle extras = getActivity().getIntent().getExtras();
        // read options from the intent extras
        if (extras != null) {
            moduleIdx = extras.getInt("com.meldavel.androidtracker.webviewIndex", moduleIdx);
            showBackNav = extras.getInt("com.meldavel.androidtracker.showBack", showBackNav);
            viewUrl = extras.getString("com.meldavel.androidtracker.viewurl", viewUrl);
        }

        strTitle = "FitnessApp";
        // For example, index 7 gives "Leaderboard", while -1 or 22 leave "FitnessApp". Index 21 is
        // the last valid entry.
        if (moduleIdx > -1 && moduleIdx < MODULELIST.size()) {
            strTitle = MODULELIST.get(moduleIdx);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // The application's date wins. The extras and the saved state are consulted only when it
        // is null.
        currentDate = appContext.currentDate;
        if (currentDate == null) {
            if (extras != null) {
                String strDate = extras.getString("com.meldavel.app.currentDate");
                try {
                    // A missing or malformed string makes parse throw, which leaves the date null.
                    currentDate = sdf.parse(strDate);
                } catch (Exception ex) {
                    currentDate = null;
                }
            }
            // When a saved state exists it is parsed after the extras, so its result replaces
            // theirs. This is true even when it fails, and a failure resets the date to null.
            if (savedInstanceState != null) {
                String strDate = savedInstanceState.getString("savedDate");
                try {
                    currentDate = sdf.parse(strDate);
                } catch (Exception ex) {
                    currentDate = null;
                }
            }
        }

        // Falls back to now, so the date formatting below never receives null.
        if (currentDate == null) {
            currentDate = new Date();
        }

        // Used for indices with no branch below: 2, 3, 4, 5, 10 and any out-of-range value.
        requestURL = "/mobile5/tracker_modules.asp"; //placeholder if not defined
        if (moduleIdx == 0) { //friendfeed/dashboard
            requestURL = "/mobile-chat/friendfeed-main.asp";
        } else if (moduleIdx == 1) { //tracker_content
            requestURL = "/mobile5/tracker_content.asp";
        } else if (moduleIdx == 6) { //levels
            requestURL = "/myspark/sparkpoints_icons.asp";
        } else if (moduleIdx == 7) { //leaderboard
            requestURL = "/mobile5/leaderboard.asp";
        } else if (moduleIdx == 8) { //activity tracker
            requestURL = "/myspark/the-spark-activity-tracker-mobile.asp";
        } else if (moduleIdx == 9) { //more apps
            requestURL = "/mobile5/tracker_more_apps.asp";
        } else if (moduleIdx == 11) { //connect device
            requestURL = "/myspark/connect-your-device.asp";
        } else if (moduleIdx == 12) { //mobile chat
            requestURL = "/mobile-chat/chat-main.asp";
        } else if (moduleIdx == 13) { //notifications
            requestURL = "/iphone/local_notification.asp";
            requestURL += "?notif_type=1";
        } else if (moduleIdx == 14) { //blogs
            requestURL = "/mobile-chat/blog-main.asp";
        } else if (moduleIdx == 15) { //my blogs
            requestURL = "/mobile-chat/my-blogs.asp";
        } else if (moduleIdx == 16) { //friends
            requestURL = "/mobile-chat/friends.asp";
        } else if (moduleIdx == 17) { //photos
            requestURL = "/mobile-chat/profile-gallery.asp";
        } else if (moduleIdx == 18) { //profile
            requestURL = "/mobile-chat/profile_edit.asp";
        } else if (moduleIdx == 19) { //supporter wall
            requestURL = "/mobile-chat/profile-comments.asp";
        } else if (moduleIdx == 20) { //activity feed
            requestURL = "/mobile-chat/friendfeed-main.asp?feedType=activity";
        }else if (moduleIdx == 21) {
            requestURL = "/myspark/export-my-data.asp";
        }
        String domain = "http://www.fitness-tracker.example";

        // Module paths are always made absolute. A non-empty viewUrl then replaces the module URL
        // entirely.
        requestURL = domain + requestURL;
        if (!"".equals(viewUrl)) {
            // A relative viewUrl has no host, so it gets the domain prefixed. For example,
            // "/mobile-chat/profile.asp?x=1" becomes the domain followed by that path. Hosts
            // ending in either accepted suffix are loaded as given.
            String viewHost = Uri.parse(viewUrl).getHost();
            if (viewHost == null || (!viewHost.endsWith(".fitness-tracker.example") && !viewHost.endsWith(".meldavel.com"))) {
                viewUrl = domain + viewUrl;
            }
            requestURL = viewUrl;
            if (viewUrl.contains("mobile-chat/my-chats.asp")) {
                // Opening the personal chat list turns off the application's notification flag.
                appContext.bDisplayNotification = false;
            }
        }

        // Chooses "&" when the URL already has a query string. Only the first appended item can
        // use "?".
        String qsSeperator = "?";
        if (requestURL.contains("?")) {
            qsSeperator = "&";
        }

        // get signon values, build request url
        String requestURLData = qsSeperator + appContext.session_ID;
        qsSeperator = "&";
        requestURLData = requestURLData + qsSeperator + "modules=" + moduleIdx;
        requestURLData = requestURLData + qsSeperator + "showHeader=0";
        strDateParam = sdf.format(currentDate);
        requestURLData = requestURLData + qsSeperator + "dt=" + strDateParam;
        requestURLData = requestURLData + qsSeperator + "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        // "b=no" and "bApp=true" are added only when absent, so a viewUrl that already carries
        // them does not repeat them.
        if (!requestURL.contains("b=no")) {
            requestURLData = requestURLData + qsSeperator + "b=no";
        }
        if (!requestURL.contains("bApp=true")) {
            requestURLData = requestURLData + qsSeperator + "bApp=true";
        }
        String amazonBuild = "0";
        requestURLData = requestURLData + "&amazon_build=" + amazonBuild;

        // A URL that already has "&sidn=" or "&sidqsip=" gets none of these parameters. That means
        // no session, module, date or app flags, and the URL is loaded exactly as built.
        if (!(requestURL.contains("&sidn=")) && !(requestURL.contains("&sidqsip="))) {
            requestURL = requestURL + requestURLData;
        }

        //pick the title from the page being opened
        if (requestURL.contains("mobile-chat/chat-main.asp")) {
            strTitle = "Mobile Chat";
        } else if (requestURL.contains("mobile-chat/my-chats.asp")) {
            strTitle = "Member Chats";
        } else if (requestURL.contains("mobile-chat/profile.asp")) {
            strTitle = "Profile";
        } else if (requestURL.contains("mobile-chat/friends.asp")) {
            strTitle = "Friends";
        } else if (requestURL.contains("mobile-chat/profile-gallery.asp")) {
            strTitle = "Photos";
        } else if (requestURL.contains("mobile-chat/picture-detail.asp")) {
            strTitle = "Photos";
        } else if (requestURL.contains("mobile-chat/blog-main.asp")) {
            strTitle = "Member Blogs";
        } else if (requestURL.contains("mobile-chat/blog-detail.asp")) {
            strTitle = "Member Blog";
        } else if (requestURL.contains("mobile-chat/my-blogs.asp")) {
            strTitle = "Member Blogs";
        } else if (requestURL.contains("mobile-chat/status-update.asp")) {
            strTitle = "Update Status";
        } else if (requestURL.contains("mobile-chat/profile_edit.asp")) {
            strTitle = "Profile Edit";
        } else if (requestURL.contains("mobile-chat/profile-comments.asp")) {
            strTitle = "Profile Comments";
        } else if (requestURL.contains("mobile-chat/friendfeed-main.asp") && !requestURL.contains("feedType=activity")) {
            strTitle = "Friend Feed";
        }
        // Assigned before super.onCreate, so the value is already set when SpActivity's onCreate
        // runs.
        activityName = strTitle;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(strTitle);
        }
        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        // Reloads the current page and clears the spinner at once, without waiting for the load to
        // finish.
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                wvSpark.reload();
                swlContainer.setRefreshing(false);
            }
        });
        wvSpark = (WebView) findViewById(R.id.wvSpark);

        // Below KitKat the WebView is drawn with a software layer.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            wvSpark.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wvSpark.setWebViewClient(new SPWebViewClient());
        WebSettings webSettings = wvSpark.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        // Page script may open new windows on its own. DOM storage is enabled for pages that use
        // localStorage.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Every @JavascriptInterface method of this activity, meaning fireActivity, becomes
        // callable from page script as Android.fireActivity(...).
        wvSpark.addJavascriptInterface(this,"Android");
        wvSpark.setWebChromeClient(new WebChromeClient());
        wvSpark.loadUrl(requestURL);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up calls the base onBackPressed directly. It closes the screen rather than stepping
            // back through the WebView history as the hardware back key does.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history first and leaves the activity only when
        // there is nothing left to go back to.
        if (wvSpark.canGoBack()) {
            wvSpark.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // getUrl() is null until a load has begun, so there is nothing to update before then.
        if (wvSpark.getUrl() != null) {

            if (wvSpark.getUrl().contains("/myspark/export-my-data.asp")) {
                // escape for use inside a single-quoted JS string
                String jsEmail = appContext.UserEmail.toUpperCase().replace("\\", "\\\\").replace("'", "\\'");
                // From KitKat on, the script runs through evaluateJavascript. Older versions load
                // it as a "javascript:" URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wvSpark.evaluateJavascript("UpdateEmail('" + jsEmail + "');", null);
                } else {
                    wvSpark.loadUrl("javascript:UpdateEmail('" + jsEmail + "');");
                }
            }
        }
    }
    //endregion

    //JS Interface
    @JavascriptInterface
    public void fireActivity(String activity, String blogId) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (activity.equalsIgnoreCase("updateprofile")) {
                ProfileUpdateDialog puDialog = new ProfileUpdateDialog();
                puDialog.setOnProfileUpdateListener(ProfileUpdateDialog_OnProfileUpdateListener);
                puDialog.show(getActivity().getSupportFragmentManager(), "PROFILEUPDATEDIALOG");
            } else if (activity.equalsIgnoreCase("addphoto")) {
                PhotoUploadDialog puDialog = new PhotoUploadDialog();
                puDialog.setOnPhotoUploadListener(PhotoUpload_OnPhotoUploadListener);
                puDialog.show(getActivity().getSupportFragmentManager(), "PHOTOUPLOADDIALOG");
            } else if (activity.equalsIgnoreCase("updatestatus")) {
                StatusUpdateDialog suDialog = new StatusUpdateDialog();
                suDialog.setOnStatusUpdateListener(StatusUpdateDialog_OnStatusUpdateListener);
                suDialog.show(getActivity().getSupportFragmentManager(), "STATUSUPDATEDIALOG");
            } else if (activity.equalsIgnoreCase("editblog")) {
                BlogPostDialog bpDialog = new BlogPostDialog();
                Bundle bArgs = new Bundle();
                // Only "editblog" passes blogId to the dialog, under the key "blogid". "addblog"
                // opens the same dialog with no arguments.
                bArgs.putString("blogid", blogId);
                bpDialog.setArguments(bArgs);
                bpDialog.setOnBlogUpdateListener(BlogPostDialog_OnBlogUpdateListener);
                bpDialog.show(getActivity().getSupportFragmentManager(), "BLOGPOSTIALOG");
            } else if (activity.equalsIgnoreCase("addblog")) {
                BlogPostDialog bpDialog = new BlogPostDialog();
                bpDialog.setOnBlogUpdateListener(BlogPostDialog_OnBlogUpdateListener);
                bpDialog.show(getActivity().getSupportFragmentManager(), "BLOGPOSTIALOG");
            }
        }
    }

    //region Listeners
    private OnProfileUpdate ProfileUpdateDialog_OnProfileUpdateListener = new OnProfileUpdate() {
        @Override
        public void onProfileUpdate(String txtTitle, String txtIntro, Bitmap imgProfile) {
            wvSpark.reload();
        }
    };
    private OnPhotoUpload PhotoUpload_OnPhotoUploadListener = new OnPhotoUpload() {
        @Override
        public void onPhotoUpload(String txtCpation, Bitmap imgBlog) {
            wvSpark.reload();
        }
    };
    private OnStatusUpdate StatusUpdateDialog_OnStatusUpdateListener = new OnStatusUpdate() {
        @Override
        public void onStatusUpdate(String txtStatus, Bitmap imgStatus) {
            wvSpark.reload();
        }
    };
    private OnBlogUpdate BlogPostDialog_OnBlogUpdateListener = new OnBlogUpdate() {
        @Override
        public void onBlogUpdate(String txtTitle, String txtEntry, Bitmap imgBlog) {
            wvSpark.reload();
        }
    };
    //endregion

}
