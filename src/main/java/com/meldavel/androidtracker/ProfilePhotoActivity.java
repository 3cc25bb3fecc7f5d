/*
 * Shows a web-based photo gallery in a WebView and opens native dialogs for profile, photo, status
 * and blog edits. The dialogs open when the page calls fireActivity through the "Android"
 * JavaScript bridge, or when the add action is pressed. onCreate configures the WebView and
 * pull-to-refresh, reads an optional URL and a flag from the intent extras, and passes the URL to
 * LoadWVPage. LoadWVPage forces the URL onto the expected domain and appends session and app query
 * parameters. Each dialog's listener reloads the WebView after an update, onResume reloads while
 * the gallery page is shown, and Back walks the WebView history before leaving.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

public class ProfilePhotoActivity extends SpActivity {

    private static final String TAG = ProfilePhotoActivity.class.getSimpleName();
    /**
     * Shared by the refresh handler, onResume, onBackPressed and every dialog listener, all of
     * which reload or navigate this one view.
     */
    WebView wvSpark;
    private ProgressDialog progressDialog1 = null;
    private SwipeRefreshLayout swlContainer;
    ActionBar actionBar;
    int intFromProfile = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Profile Photos";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);
        actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Photos");

        // wv
        wvSpark = (WebView) findViewById(R.id.wvSpark);
        // Below API 19 the WebView is drawn with a software layer instead of hardware
        // acceleration.
        if (Build.VERSION.SDK_INT < 19) {
            wvSpark.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebViewClient wvc = new SPWebViewClient();
        wvSpark.setWebViewClient(wvc);
        WebSettings webSettings = wvSpark.getSettings();
        // JavaScript is enabled and this activity is exposed as "Android", so page scripts can
        // call the @JavascriptInterface method fireActivity.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        wvSpark.addJavascriptInterface(this, "Android");
        wvSpark.setWebChromeClient(new WebChromeClient());

        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                wvSpark.reload();
                // The spinner is hidden as soon as the reload starts, not when the page finishes
                // loading.
                swlContainer.setRefreshing(false);
            }
        });

        intFromProfile = 0;
        String viewUrl = "";

        // The viewurl extra defaults to "", which LoadWVPage treats as the default gallery page;
        // fromprofile defaults to 0.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            viewUrl = bundle.getString("com.meldavel.androidtracker.viewurl", viewUrl);
            intFromProfile = bundle.getInt("com.meldavel.androidtracker.fromprofile", intFromProfile);
        }
        if (intFromProfile == 1) {
        }
        LoadWVPage(viewUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up goes straight to the superclass back handling, bypassing the WebView history walk
            // in this class's onBackPressed.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.action_add:
                // Dialogs are shown only while the activity is alive and not finishing, because
                // they are added through its fragment manager.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    PhotoUploadDialog puDialog = new PhotoUploadDialog();
                    puDialog.setOnPhotoUploadListener(PhotoUpload_OnPhotoUploadListener);
                    puDialog.show(getActivity().getSupportFragmentManager(), "PHOTOUPLOADDIALOG");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (wvSpark.canGoBack()) {
            // Web View's history is not empty.
            wvSpark.goBack();
        } else {
            // The history is empty, call super to close activity.
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the gallery page is reloaded on return, so newly uploaded photos show; other pages
        // keep their state.
        if ((wvSpark.getUrl() != null) && (wvSpark.getUrl().contains("mobile-chat/profile-gallery.asp"))) {
            wvSpark.reload();
        }
    }

    /**
     * Builds and loads the final URL. Trace for an empty viewUrl: the default path has no scheme
     * or host, so the domain is prefixed and accepted. The result is the gallery URL followed by
     * "?", the session id, "&showHeader=0", the fixed app parameters, "&b=no", "&bApp=true" and
     * "&amazon_build=0".
     */
    public void LoadWVPage(String viewUrl)  {

        String requestURL = "/mobile-chat/profile-gallery.asp";
        String domain = "http://www.meldavel.com";

        if (!"".equals(viewUrl)) { requestURL = viewUrl; }
        // A relative path gets the domain prefix; a URL still rejected after that falls back to
        // the default gallery page on the built-in domain.
        if( ! isMeldaVelUrl(requestURL))
            requestURL = domain + requestURL;
        if( ! isMeldaVelUrl(requestURL))
            requestURL = domain + "/mobile-chat/profile-gallery.asp";

        // The first appended parameter uses "?" unless the URL already has a query, in which case
        // it uses "&"; every later parameter uses "&".
        String qsSeperator = "?";
        String requestURLData;
        if(requestURL.contains("?"))
            qsSeperator = "&";

        // The session id is appended as is, with no parameter name added here.
        requestURLData = qsSeperator + appContext.session_ID;
        qsSeperator = "&";
        requestURLData += qsSeperator + "showHeader=0";
        requestURLData += qsSeperator + "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        // These flags are added only when not already present; the check is a plain substring
        // match, so text such as "xb=no" also counts as present.
        if(!requestURL.contains("b=no"))
            requestURLData += qsSeperator + "b=no";
        if(!requestURL.contains("bApp=true"))
            requestURLData += qsSeperator + "bApp=true";
        String amazonBuild = "0";

        requestURLData += "&amazon_build=" + amazonBuild;

        // When the URL already carries "&sidn=" or "&sidqsip=", none of the built parameters are
        // appended and the URL is loaded unchanged.
        if (!requestURL.contains("&sidn=") && !requestURL.contains("&sidqsip=")) {
            requestURL = requestURL + requestURLData;
        }
        wvSpark.loadUrl(requestURL);
    }

    /**
     * Returns true only for an http or https URL whose host contains only letters, digits, dots
     * and hyphens and ends with the dotted domain suffix below. Relative paths return false
     * because they have no scheme or host, and the bare domain without a subdomain also fails
     * because the leading dot is required.
     */
    private static boolean isMeldaVelUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        if (!host.matches("[A-Za-z0-9.-]+")) return false;
        return host.toLowerCase(Locale.US).endsWith(".meldavel.com");
    }

    /**
     * Names are matched case-insensitively and unknown names do nothing. blogId is passed on only
     * for "editblog", as the "blogid" argument; "addblog" opens the same dialog with no arguments.
     */
    @JavascriptInterface
    public void fireActivity(String activity, String blogId)
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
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

    /**
     * Each listener ignores the data the dialog returns and simply reloads the page so it shows
     * the server's updated content.
     */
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

}
