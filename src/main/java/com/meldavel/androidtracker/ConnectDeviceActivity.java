/*
 * Hosts a WebView that shows a device-connection page, or a URL taken from intent extras, with app
 * and session query parameters added when the URL has no session marker yet. Links carrying the
 * js-frame prefix, and new-window requests from user taps, are handed to an external app through
 * ACTION_VIEW. Every other navigation stays inside the WebView. The page is reloaded on each
 * resume, and Back steps through the WebView history before leaving.
 */
package com.meldavel.androidtracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavel.androidtracker.extensions.SpActivity;

public class ConnectDeviceActivity extends SpActivity {

    private final static String TAG = ConnectDeviceActivity.class.getSimpleName();

    WebView wvSpark;
    /**
     * Optional full URL from the extras that replaces the default page.
     */
    String viewUrl = "";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Connect Devices";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Connect Devices");

        wvSpark = (WebView) findViewById(R.id.wvSpark);
        // use software rendering below Lollipop
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the WebView is drawn with a software layer.
            wvSpark.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        wvSpark.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // Every HTTP auth challenge is answered with the same fixed credentials, whatever
                // the host or realm.
                handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
            }


            // Both overloads send the URL to handleUri: this one on older platforms, and the
            // request form on API 24 and up.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(view, uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(view, uri);
            }

            // Returns true only for URLs with the js-frame prefix, which are opened outside the
            // app; returning false lets the WebView load the URL itself. For example, the prefix
            // followed by "/p?a=1" opens "/p?a=1&b=no&fromApp=tracker&bApp=true".
            private boolean handleUri(WebView view, Uri uri){
                String url = uri.toString();

                boolean handled = false;

                if (url.contains("js-frame:openSafariWithURL:")) {

                    String loadURL = url.replace("js-frame:openSafariWithURL:", "");

                    String qsSep = "?";
                    if (loadURL.contains("?")) {
                        qsSep = "&";
                    }

                    loadURL += qsSep + "b=no&fromApp=tracker&bApp=true";

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadURL));
                    Context context = view.getContext();
                    context.startActivity(intent);
                    handled = true;
                }

                return handled;
            }

        });

        WebSettings webSettings = wvSpark.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        wvSpark.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                WebView.HitTestResult result = view.getHitTestResult();
                if (result != null && userGesture) {
                    String data = result.getExtra();
                    if (data != null) {
                        if (data.contains("js-frame:openSafariWithURL:")) {
                            data = data.replace("js-frame:openSafariWithURL:", "");
                        }

                        String qsSep = "?";
                        if (data.contains("?")) {
                            qsSep = "&";
                        }

                        data += qsSep + "b=no";


                        Context context = view.getContext();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                        context.startActivity(browserIntent);
                    }
                }
                return false;
            }
        });

        viewUrl = "";
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            viewUrl = bundle.getString("com.meldavel.androidtracker.viewurl", viewUrl);
        }

        String requestURL = "/myspark/connect-your-device.asp";
        String domain = "http://www.fitness-tracker.example";
        requestURL = domain + requestURL;

        // A supplied URL replaces the default page completely.
        if (!viewUrl.isEmpty()) {
            requestURL = viewUrl;
        }

        // The separator becomes '&' when the URL already has a query, so added parameters join the
        // existing ones.
        String qsSeperator = "?";
        if (requestURL.contains("?")) {
            qsSeperator = "&";
        }

        String requestURLData = "";
        // The session string is added only when the URL's host matches the default domain,
        // ignoring case; other hosts never receive it.
        if (isAppHost(requestURL, domain)) {
            requestURLData += qsSeperator +  this.appContext.session_ID;
            qsSeperator = "&";
        }

        requestURLData += qsSeperator + "vliQSInApp=yes";
        // After the first added parameter every further one needs '&'.
        qsSeperator = "&";
        requestURLData += qsSeperator + "showHeader=0";
        requestURLData += qsSeperator + "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        // b=no is added unless the URL already contains it after an '&'.
        if (!requestURL.contains("&b=no")) {
            requestURLData += "&b=no";
        }

        if (!requestURL.contains("bApp=true")) {
            requestURLData += qsSeperator + "bApp=true";
        }

        String amazonBuild = "0";
        requestURLData += "&amazon_build=" + amazonBuild;

        // If the URL already carries a sidn or sidqsip parameter, none of the extra parameters are
        // added and it loads unchanged.
        if (!requestURL.contains("&sidn=") && !requestURL.contains("&sidqsip=")) {
            requestURL = requestURL + requestURLData;
        }

        wvSpark.loadUrl(requestURL);

    }

    /**
     * A URL with no host, such as a relative path, never matches.
     */
    private static boolean isAppHost(String url, String domain) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(domain).getHost());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after the loadUrl in onCreate.
        wvSpark.reload();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (wvSpark.canGoBack()) {
            wvSpark.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
