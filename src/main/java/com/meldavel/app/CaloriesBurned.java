/*
 * Shows the user's calories burned against a goal as a bar graph, and loads a monthly cardio
 * report into a second web view. onCreate sends a logged-out user to Splash, builds the screen and
 * starts a background bar-data request. Its handler draws the bar, then either fetches a session
 * value or, when one is already stored in the shared UserData, loads the report directly. Worker
 * threads only fill fields and post 0 (success) or -1 (failure); all view and dialog work runs in
 * the handlers on the main thread. Both kinds of request share httpTryCount and the single
 * progress dialog.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;
import static com.meldavel.androidtracker.utils.Utilities.isNetworkAvailable;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CaloriesBurned extends Activity {
	
    private static final String TAG = "CaloriesBurned";
	/**
	 * Application context cast to UserData; it holds the login state, the encrypted credentials
	 * and the session value that the report address is built from.
	 */
	UserData appState;
	
	private String strResponseBar = "";
	private String strResponseGetSID = "";
	
	private ProgressDialog progressDialog1 = null;
	/**
	 * Set true whenever this class shows the dialog and cleared when a handler dismisses it, so
	 * dismiss is only called for a dialog this screen opened.
	 */
	private boolean progressOpen = false;
	
	WebView barView;
	WebView pieView;
	
	/**
	 * Day sent with the bar request as MM/dd/yyyy; it stays null until onCreate sets it to now.
	 */
	private Date currentDate;
	
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Attempts made for the current request. Each fetch method increments it before starting its
	 * thread, and the handlers test "< 2", so a request runs at most twice: a failure at count 1
	 * retries, and a failure at count 2 shows the alert.
	 */
	private int httpTryCount = 0;
	private String eUsername = "";
	private String ePassword = "";
	
	/**
	 * Written by parseDataBar on the worker thread and read by handlerBar after the message
	 * arrives; both are reset to 0 before each bar request, so an unparsable reply draws an empty
	 * bar.
	 */
	private int calBurnedValue = 0;
	private int calBurnedGoal = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    appState = ((UserData)getApplicationContext());
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
	    // Runs before setContentView; when logged out it starts Splash and calls finish, but
	    // onCreate still goes on to build the screen and send the request.
	    checkLogin();

	    setContentView(R.layout.caloriesburned);
	    
	    TextView lbl = (TextView) findViewById(R.id.titlebarlabel);
	    lbl.setText("Calories Burned");

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 20, this);
		
		NavBar nb = ((NavBar) findViewById(R.id.navBarCaloriesBurned));
	    nb.setTabActive(4);
	    
	    isNetworkAvailable(this);

		barView = (WebView)findViewById(R.id.caloriesburned_barwebview);
		pieView = (WebView)findViewById(R.id.caloriesburned_piewebview);
		
		if(currentDate == null)
			currentDate = new Date();

	    tracker.trackPageView("/caloriesBurnedScreen");
		
		getThreadedHTTPDataBar();
	}
	
	@Override
	public void onResume() {

	    super.onResume();
	    
	    // Rechecks on every return to this screen, so a logout made elsewhere sends the user back
	    // to Splash.
	    checkLogin();
	}
	
	public void checkLogin(){
		if(!appState.isLoggedIn()){
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			this.finish();
		}
	}
	
	/**
	 * Handles results from the bar worker thread. On a retry the dialog is still showing, so
	 * getThreadedHTTPDataBar does not open a second one.
	 */
	private Handler handlerBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == -1 && httpTryCount < 2)
				getThreadedHTTPDataBar();
			else if(msg.what == -1 && httpTryCount >= 2){
				if (progressOpen && progressDialog1 != null){
					progressDialog1.dismiss();
					progressOpen = false;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CaloriesBurned.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				if(!CaloriesBurned.this.isFinishing())
					builder.show();
			}
				
			if(msg.what == 0){
				httpTryCount = 0;
				
				String graphHTML = Utilities.barGraphHTML(calBurnedValue, calBurnedGoal, calBurnedGoal, "#9EB7CB", "#6583BF", "#d84440", true);
				// Relative references in the generated HTML resolve against the given base URL.
				barView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);
				
				// An empty stored session value must be fetched first; the dialog then stays open
				// until handlerGetSID runs, and the report is loaded from there.
				if(appState.getSIDN().length() < 1)
					//getSID
					getThreadedHTTPDataGetSID();
				else{
					populateWebView();
					
					if (progressOpen && progressDialog1 != null){
						progressDialog1.dismiss();
						progressOpen = false;
					}
				}

			}
		}
	};

	/**
	 * Handles results from the session request. It dismisses the dialog before deciding what to
	 * do, so a retry reopens it because no dialog is showing any more.
	 */
	private Handler handlerGetSID = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressOpen && progressDialog1 != null){
				progressDialog1.dismiss();
				progressOpen = false;
			}
			
			if(msg.what == -1 && httpTryCount < 2)
				getThreadedHTTPDataGetSID();
			else if(msg.what == -1 && httpTryCount >= 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(CaloriesBurned.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				if(!CaloriesBurned.this.isFinishing())
					builder.show();
			}
			else if(msg.what == 0){
				httpTryCount = 0;
				
				populateWebView();
			}
		}
	};
	    
	
	/**
	 * Builds the report address from the same server base as the requests, swapping the handler
	 * path for the report path. The stored session value is appended right after "?", so it serves
	 * as the query string, followed by "&dtype=iphone".
	 */
	private void populateWebView(){
		// The server base comes from the system property "tracker.server", with a built-in default
		// when the property is unset.
		String url = System.getProperty("tracker.server", "http://www.tracker-site.example") + "/iphone/iphone_handler2.asp?";
		url = url.replace("iphone/iphone_handler2.asp", "myspark/myreport_monthlycardio.asp");
		String graphHTML = url + appState.getSIDN() + "&dtype=iphone";
		pieView.loadUrl(graphHTML);
	}
	
	private void getThreadedHTTPDataBar() {
		httpTryCount++;
		// Shows the dialog only when none is showing and the activity is not finishing, so a
		// closing screen never gets a new dialog.
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !CaloriesBurned.this.isFinishing()){
			progressDialog1 = ProgressDialog
								.show(
									CaloriesBurned.this,
									"", 
									"Loading...", 
									true,
									false);
			progressOpen = true;
		}
		
		calBurnedValue = 0;
		calBurnedGoal = 0;
		
		// The network call runs off the main thread; its results reach the UI only through
		// handlerBar.
		Thread t = new Thread() {
			
			public void run() {
				try{
					String DATE_FORMAT = "MM/dd/yyyy";
					// Locale.US keeps the date digits and format the same whatever the device
					// locale.
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
					
					//set timeout for connection
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
	
					String requestURL = System.getProperty("tracker.server", "http://www.tracker-site.example") + "/iphone/iphone_handler2.asp?" +
							"a=25" +
							"&u=" + URLEncoder.encode(eUsername, "UTF-8") +
							"&p=" + URLEncoder.encode(ePassword, "UTF-8") +
							"&dteDateShowing=" + sdf.format(currentDate) +
							"&did=android";
	
					HttpGet httpget = new HttpGet(requestURL);
	
	
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler returns the body as a string and throws for status
						// 300 or above, which lands in the catch and takes the -1 path.
						strResponseBar = httpclient.execute(httpget, responseHandler);
					} finally {
						// A new client is made for every request, so its connection manager is
						// shut down whether execute returns or throws.
						httpclient.getConnectionManager().shutdown();
					}
					// Parsing happens on the worker thread before the success message is sent, so
					// the handler sees the final values.
					parseDataBar(strResponseBar);
	
					// Send empty message to signal we are finished
					handlerBar.sendEmptyMessage(0);
					
				}catch(Exception e){
					e.printStackTrace();
					handlerBar.sendEmptyMessage(-1);
				}
			}
		};

		t.start();
	}
	
	/**
	 * Example: "head}}}}}a|b|120|300" splits into exactly two parts on five closing braces, and
	 * the second part gives four "|" fields, so the value becomes 120 and the goal 300. Any other
	 * number of parts, or fewer than four fields, leaves both at the 0 set before the request.
	 */
	private void parseDataBar(String response){

		if(response.length() > 0){
			String[] tmpArr = response.split("\\}\\}\\}\\}\\}");
			if(tmpArr.length == 2){
				// second part is "|"-separated; fields 2 and 3 hold calories burned and the goal
				String[] tmpArr2 = tmpArr[1].split("\\|");

				if(tmpArr2.length > 3){
					calBurnedValue = Utilities.safeParseInt(tmpArr2[2]);
					calBurnedGoal = Utilities.safeParseInt(tmpArr2[3]);
				}
			}
		}
	}
	
	/**
	 * Follows the same pattern as the bar fetch, but with no date and a different action value.
	 * The reply goes to parseDataGetSID before handlerGetSID is messaged.
	 */
	private void getThreadedHTTPDataGetSID() {
		httpTryCount++;
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !CaloriesBurned.this.isFinishing() ){
			progressDialog1 = ProgressDialog
								.show(
									CaloriesBurned.this,
									"", 
									"Loading...", 
									true,
									false);
			progressOpen = true;
		}
		
		Thread t = new Thread() {
			
			public void run() {
				try{
					//set timeout for connection
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
	
					String requestURL = System.getProperty("tracker.server", "http://www.tracker-site.example") + "/iphone/iphone_handler2.asp?" +
							"a=32" +
							"&u=" + URLEncoder.encode(eUsername, "UTF-8") +
							"&p=" + URLEncoder.encode(ePassword, "UTF-8") +
							"&did=android";
	
					HttpGet httpget = new HttpGet(requestURL);
	
	
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponseGetSID = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					parseDataGetSID(strResponseGetSID);
	
					// Send empty message to signal we are finished
					handlerGetSID.sendEmptyMessage(0);
					
				}catch(Exception e){
					handlerGetSID.sendEmptyMessage(-1);
				}
			}
		};

		t.start();
	}
	
	/**
	 * Stores the whole reply in UserData only when it starts with "sidn". Any other reply is
	 * ignored and the stored value stays empty, so the next bar success asks for it again.
	 */
	private void parseDataGetSID(String response){
		if(response.length() > 0){
			if(response.startsWith("sidn")){
				appState.setSIDN(response);
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the tracker started in onCreate.
		tracker.stop();
	}
	

}
