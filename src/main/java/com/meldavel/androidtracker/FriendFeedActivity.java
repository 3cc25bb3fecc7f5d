/*
 * Shows a web feed inside a WebView and lets the page open native editing dialogs. onCreate sets
 * up the WebView, pull-to-refresh and the optional "viewurl" extra, then hands that URL to
 * LoadWVPage. LoadWVPage turns it into an absolute address and appends session and app query
 * parameters. Page script calls fireActivity through the "Android" bridge to open profile, photo,
 * status or blog dialogs. Each dialog's listener reloads the page.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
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
import com.meldavel.androidtracker.listeners.OnBlogUpdate;
import com.meldavel.androidtracker.listeners.OnPhotoUpload;
import com.meldavel.androidtracker.listeners.OnProfileUpdate;
import com.meldavel.androidtracker.listeners.OnStatusUpdate;

import java.util.Locale;

public class FriendFeedActivity extends SpActivity {

    private static final String TAG = FriendFeedActivity.class.getSimpleName();
    private ProgressDialog progressDialog1 = null;
    ActionBar actionBar;

    WebView wvSpark;
    private SwipeRefreshLayout swlContainer;

    @Override public void onCreate(Bundle savedInstanceState) {

        // activityName is assigned before super.onCreate so the value is already set while the
        // superclass's onCreate runs.
        activityName = "Friend Feed";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_feed);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Friend Feed");

        //*** set up webclient
        wvSpark = (WebView)findViewById(R.id.wvSpark);
        // On API levels below 19 the WebView is drawn on a software layer instead of a hardware
        // one.
        if (Build.VERSION.SDK_INT < 19) wvSpark.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        wvSpark.setWebViewClient(new SPWebViewClient());

        WebSettings webSettings = wvSpark.getSettings();
        // JavaScript must stay enabled or the page could not reach the "Android" bridge registered
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        // Page script sees this activity as window.Android and can call its @JavascriptInterface
        // methods, e.g. Android.fireActivity("addphoto", "").
        wvSpark.addJavascriptInterface(this, "Android");

        wvSpark.setWebChromeClient(new WebChromeClient());

        //*** pull to refresh reloads the page
        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        // The spinner is switched off straight after reload() is called, so it does not wait for
        // the page to finish loading.
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                wvSpark.reload();
                swlContainer.setRefreshing(false);
            }
        });

        //*** capture the viewurl from extras
        String viewUrl = "";
        // With no extras, or no "viewurl" key, viewUrl stays "" and LoadWVPage falls back to the
        // default feed path.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            viewUrl = bundle.getString("com.meldavel.androidtracker.viewurl", viewUrl);
        }

        //*** load the url
        LoadWVPage(viewUrl);

    }//onCreate method


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_action, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_add:
                // Does nothing beyond consuming the click when there is no activity or it is
                // already finishing.
                if (getActivity() == null || getActivity().isFinishing()) return true;
                StatusUpdateDialog suDialog = new StatusUpdateDialog();
                suDialog.setOnStatusUpdateListener(StatusUpdateDialog_OnStatusUpdateListener);
                suDialog.show(getActivity().getSupportFragmentManager(), "STATUSUPDATEDIALOG");
                return true;
            case android.R.id.home:
                // Calls super.onBackPressed directly, skipping the override below, so the up arrow
                // leaves the screen even when the WebView has history.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's page history first and only closes the activity once there is
        // nothing left to go back to.
        if (wvSpark.canGoBack()) {
            wvSpark.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void LoadWVPage(String viewUrl) {

        //*** prepare the url
        String requestURL = "/mobile-chat/friendfeed-main.asp";
        String domain = "http://www.meldavel.com";
        if (!"".equals(viewUrl)) {
            requestURL = viewUrl;
        }
        // Anything that is not an http(s) URL on a meldavel.com subdomain is treated as a path
        // under the fixed domain, including a full URL on another host.
        if (!isMeldaVelUrl(requestURL)) {
            if (!requestURL.startsWith("/")) {
                requestURL = "/" + requestURL;
            }
            requestURL = domain + requestURL;
        }

        // Only the first appended parameter uses "?" or "&" depending on whether the URL already
        // has a query; qsSeperator is forced to "&" for every parameter after it.
        String qsSeperator = "?";
        if (requestURL.contains("?")) {
            qsSeperator = "&";
        }
        String requestURLData = qsSeperator + appContext.session_ID;
        qsSeperator = "&";
        requestURLData = requestURLData + qsSeperator + "showHeader=0";
        requestURLData = requestURLData + qsSeperator + "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        // These are plain substring checks, so "b=no" anywhere in the URL counts as already
        // present.
        if (!requestURL.contains("b=no")) {
            requestURLData = requestURLData + qsSeperator + "b=no";
        }

        if (!requestURL.contains("bApp=true")) {
            requestURLData = requestURLData + qsSeperator + "bApp=true";
        }

        String amazonBuild = "0";
        requestURLData = requestURLData + "&amazon_build=" + amazonBuild;

        // urls that already carry sidn or sidqsip get no extra parameters
        if (!(requestURL.contains("&sidn=") || requestURL.contains("&sidqsip="))) {
            // The check needs a leading "&", so a URL whose first parameter is sidn (right after
            // "?") still gets the parameters. When it is skipped, the session ID is not added
            // either.
            requestURL = requestURL + requestURLData;
        }

        wvSpark.loadUrl(requestURL);

    }//LoadWVPage method

    private static boolean isMeldaVelUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || url.contains("\\")) return false;
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        // Lower-casing with Locale.US keeps the host comparison free of locale-specific case
        // rules.
        return host.toLowerCase(Locale.US).endsWith(".meldavel.com");
    }


    /**
     * Called from page script with an action name; matching is case-insensitive, so "AddPhoto"
     * opens the photo dialog. Unknown names do nothing. blogId is read only for "editblog".
     */
    @JavascriptInterface
    public void fireActivity(final String activity, final String blogId) {

        if (getActivity() == null || getActivity().isFinishing()) return;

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
            // Editing passes the blog id as the "blogid" argument; "addblog" opens the same dialog
            // with no arguments.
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


    //*** Listeners

    private OnProfileUpdate ProfileUpdateDialog_OnProfileUpdateListener = new OnProfileUpdate() {
        // The dialog's values are ignored; the page is reloaded so it shows the server's updated
        // data. The three listeners below do the same.
        public void onProfileUpdate(String txtTitle, String txtIntro, Bitmap imgProfile) {
            wvSpark.reload();
        }//method
    };//listener


    private OnPhotoUpload PhotoUpload_OnPhotoUploadListener = new OnPhotoUpload() {
        public void onPhotoUpload(String txtCpation, Bitmap imgBlog) {
            wvSpark.reload();
        }//method
    };//listener


    private OnStatusUpdate StatusUpdateDialog_OnStatusUpdateListener = new OnStatusUpdate() {
        public void onStatusUpdate(String txtStatus, Bitmap imgStatus) {
            wvSpark.reload();
        }//method
    };//listener


    private OnBlogUpdate BlogPostDialog_OnBlogUpdateListener = new OnBlogUpdate() {
        public void onBlogUpdate(String txtTitle, String txtEntry, Bitmap imgBlog) {
            wvSpark.reload();
        }//method
    };//listener

}
