package com.meldavel.androidtracker;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meldavel.androidtracker.extensions.SpActivity;

/**
 * Shows the forgot-password page in a WebView, with session and app parameters added to its query
 * string.
 */
public class ForgotActivity extends SpActivity {
	private static final String TAG = ForgotActivity.class.getSimpleName();
	WebView wvSpark;
	RelativeLayout rlMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityName = "Forgot Password";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Show up navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// display title
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Forgot Password");

		rlMain = (RelativeLayout) findViewById(R.id.rlMain);
		wvSpark = (WebView) findViewById(R.id.wvSpark);
		// Below API 19 the WebView renders in a software layer.
		if (Build.VERSION.SDK_INT < 19) {
			wvSpark.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		WebSettings webSettings = wvSpark.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		wvSpark.setWebChromeClient(new WebChromeClient());

		wvSpark.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				String serverHost = Uri.parse(System.getProperty("tracker.server", "https://mobile.tracker.example")).getHost();
				if (host != null && (host.endsWith(".tracker.example") || host.equalsIgnoreCase(serverHost))) {
					handler.proceed("YOUR_HTTP_AUTH_USER", "YOUR_HTTP_AUTH_PASSWORD");
				} else {
					handler.cancel();
				}
			}
		});

		String viewUrl = "";

		LoadWVPage(viewUrl);
	}

	/**
	 * A non-empty viewUrl replaces the default page, and a URL without the tracker host (or the server
	 * that the tracker.server setting names) gets the domain prefixed.
	 */
	public void LoadWVPage(String viewUrl) {

		String requestURL = System.getProperty("tracker.server", "https://mobile.tracker.example") + "/forgotpass.asp";
		String domain = System.getProperty("tracker.server", "https://www.tracker.example");
		// if we have a page to go to as well
		if (!"".equals(viewUrl)) {
			requestURL = viewUrl;
		}

		// add domain to URL if needed
		if (!requestURL.contains(".tracker.example") && !requestURL.startsWith(domain)) {
			requestURL = domain + requestURL;
		}

		// The first parameter uses "?" unless the URL already has a query. Every later parameter
		// uses "&".
		String qsSeperator = "?";
		if (requestURL.contains("?")) {
			qsSeperator = "&";
		}

		// build the query string with a subset of necessary parameters
		String requestURLData = "";
		// session_ID is appended as is, already in key=value form.
		if ((appContext.session_ID != null)
				&& !appContext.session_ID.isEmpty()) {
			// the session key is now all in the sessionid
			requestURLData += qsSeperator + appContext.session_ID;
			qsSeperator = "&";
		}
		requestURLData += qsSeperator + "showHeader=0";
		qsSeperator = "&";

		requestURLData += qsSeperator
				+ "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

		// b=no and bApp=true are added only when absent, so they are never duplicated.
		if (!requestURL.contains("b=no")) {
			requestURLData += qsSeperator + "b=no";
		}

		if (!requestURL.contains("bApp=true")) {
			requestURLData += qsSeperator + "bApp=true";
		}

		String amazonBuild = "0";
		// A literal "&" is correct here because showHeader=0 is always appended before this.
		requestURLData += "&amazon_build=" + amazonBuild;

		// if you have a regular web view and you need to restore
		// all session data, then also make sure add this section
		if (!requestURL.contains("&sidn=")
				&& !requestURL.contains("&sidqsip=")) {
			requestURL += requestURLData;
		}
		wvSpark.loadUrl(requestURL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation skips WebView history and leaves the activity directly.
			super.onBackPressed(); // Implemented by activity
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back steps through WebView history before leaving the activity.
		if (wvSpark.canGoBack())
			wvSpark.goBack();
		else
			super.onBackPressed();
	}
}
