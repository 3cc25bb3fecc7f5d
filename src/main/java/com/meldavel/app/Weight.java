/*
 * Shows the user's current weight and last weigh-in, and saves a new weight, through a chain of
 * background HTTP GETs whose results return to the UI thread via Handlers. On create, a session
 * request runs first; its success triggers the weight fetch, whose success fills the labels and
 * loads a weight report page into the WebView. Saving validates the entry, sends it, then
 * re-fetches the weight, or the session first if none was obtained. The three chains share the
 * retry counter and progress dialog fields, and the worker threads write response fields that the
 * handlers read only after the message arrives.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;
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

public class Weight extends Activity {
	
private static final String TAG = "Weight";
TextView currentweightlabel;
TextView lastweighinlabel;
EditText currentweightedittext;
Button savebtn;
WebView webview;

/**
 * Keeps the bare prefix "sidn=" until a session response arrives; the whole response then replaces
 * it and is appended as the report URL's query, so the prefix alone means no session yet.
 */
private String sidParam = "sidn=";
private String lastWeighInDateStr = "";
private String strDateParam = "";
private double weightVal;
private String strNewWeightParam = "";
private long weightGoal;

UserData appState;
private String eUsername = "";
private String ePassword = "";
private String strResponseGetSID = "";
private String strResponseGetWeight = "";
private String strResponseSaveWeight = "";
private ProgressDialog progressDialog1 = null;

/**
 * Shared by all three request chains: each attempt adds one, a failure retries while it is below 2
 * (two attempts in total), and both final failure and success reset it to 0.
 */
private int httpTryCount = 0;
/**
 * Tracks whether progressDialog1 is showing, so the handlers and lifecycle methods dismiss it only
 * once.
 */
private boolean progressOpen = false;
/**
 * Limits setLabelValues to a single automatic reload when no session was obtained.
 */
private boolean reloaded = false;
GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The application object must be a UserData, or this cast throws ClassCastException.
		appState = (UserData)  getApplicationContext();
		
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
		
		// Runs before the layout is set; finish() only schedules closing, so the rest of onCreate
		// still runs.
		checkLogin();
		
		setContentView(R.layout.weight);
		
		// analytics!
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 20, this);
		tracker.trackPageView("/weightScreen");

		((NavBar) findViewById(R.id.navBarWeight)).setTabActive(3);
		((TextView) findViewById(R.id.titlebarlabel)).setText("Weigh-In");
		
		currentweightlabel = (TextView) findViewById(R.id.wt_currentweightlabel);
		lastweighinlabel = (TextView) findViewById(R.id.wt_lastweighinlabel);
		currentweightedittext = (EditText) findViewById(R.id.wt_currentweightedittext);
		savebtn = (Button) findViewById(R.id.wt_savebtn);
		webview = (WebView) findViewById(R.id.wt_webview);
		webview.getSettings().setJavaScriptEnabled(false); //disable javascript
		
		savebtn.setOnClickListener(saveButtonListener);			
		// Starts the load chain: session, then weight, then labels and WebView.
		getThreadedHTTPDataGetSID();
		
	}
	
	
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean boolDataError = false;
			// A goal above 0 exists only after a successful weight fetch, so saving before that
			// fails validation.
			if(weightGoal > 0){
				//save
				String DATE_FORMAT = "MM/dd/yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
				// Formats today as month/day/year with US digits; the value is added to the save
				// URL as-is.
				strDateParam = sdf.format(new Date());
				
				//validate new weight num
				double tmpNewWeight = Utilities.safeParseDouble(currentweightedittext.getText().toString());
				
				// Accepts only weights strictly between 0 and 601: 180.5 becomes "180.5", while 0
				// and 601 are both rejected.
				if(tmpNewWeight > 0 && tmpNewWeight < 601){
					strNewWeightParam = Double.toString(tmpNewWeight);
					
				}else{
					boolDataError = true;
				}
				
				
			}else{
				boolDataError = true;
			}
			
			if(boolDataError){
				//error, bad data
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Weight.this);
				builder.setTitle("Oops");
				builder.setMessage("Please enter a valid new weight value.");
				builder.setPositiveButton("ok",null);
				builder.show();
				
			}else{
				//save it
				getThreadedHTTPDataSaveWeight();
			}
			
		}
	};
	
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Closes any open dialog and clears the flag so later dismiss checks stay consistent.
		if(progressOpen){
			progressDialog1.dismiss();
			progressOpen = false;
		}
		super.onSaveInstanceState(savedInstanceState);
		Log.d("Weight", "onSaveInstanceState");
	}

	@Override
	public void onResume() {
		super.onResume();
		
        // Re-checks on every return to the screen, so a session that has since logged out goes
        // back to Splash.
        checkLogin();

	}
	
	public void checkLogin(){
		if(!appState.isLoggedIn()){
			Intent intent = new Intent(this, Splash.class);
            startActivity(intent);
			finish();
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		if(progressOpen && progressDialog1 != null){
			progressDialog1.dismiss();
			progressOpen = false;
		}
	}
	
	/**
	 * Re-runs onCreate in place, which repeats the login check, tracker start, view lookup and the
	 * whole session/weight chain.
	 */
	public void reload(){
		this.onStop();
		onCreate(getIntent().getExtras());
	}
	
	
	
	
	private void setLabelValues(){
		
		
		// The prefix alone means the session response did not start with "sidn"; one reload
		// retries the chain, and after that nothing is shown.
		if(sidParam.equals("sidn=")){
			if(!reloaded){
				reloaded = true;
				reload();
			}
		}else{
			try {
				currentweightlabel.setText(Double.toString(weightVal));
				if(lastWeighInDateStr != null && lastWeighInDateStr.length() > 0){
					lastweighinlabel.setText(" on "+lastWeighInDateStr+" ");
				}
				
				
			} catch (Exception e) {}
			
			
			//load webview
			String url = System.getProperty("tracker.server", "http://www.weightracker.example") + "/iphone/iphone_handler2.asp?".replace("iphone/iphone_handler2.asp?", "myspark/myreport_weight.asp?");
			url += sidParam;
			url += "&dtype=android";
			url += "&gr="+457;
			
			webview.loadUrl(url);
		}
		
	}
	

	
	
	
	private void getThreadedHTTPDataGetSID(){
		httpTryCount++;

		// Reuses a dialog that is already showing, so a retry or a chained request keeps one
		// dialog instead of stacking a second; none is opened while finishing.
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", "Loading...",
					true, false);
			progressOpen = true;
		}

		Thread t = new Thread() {
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3 * 1000); //three second timeout
					HttpConnectionParams.setSoTimeout(httpParameters, 5 * 1000); //give up after 5 seconds
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					String requestURL  = System.getProperty("tracker.server", "http://www.weightracker.example") + "/iphone/iphone_handler2.asp?a=32&";
							requestURL += "u="+URLEncoder.encode(eUsername, "UTF-8");
							requestURL += "&p="+URLEncoder.encode(ePassword, "UTF-8");
							requestURL += "&did=android";
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler throws on a non-2xx status, so server errors reach
						// the catch and count as failures, like timeouts.
						strResponseGetSID = httpclient.execute(httpget,responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					// Runs on the worker thread, so sidParam is set before the success message
					// reaches the handler.
					parseDataGetSID(strResponseGetSID);
					
					handlerGetSID.sendEmptyMessage(0);
				} catch (Exception e) {
					handlerGetSID.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
	
	private Handler handlerGetSID = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Handlers are created with the activity on the main thread, so this runs there and
			// may touch views and dialogs.
			if(msg.what == -1 && httpTryCount < 2){
				//failed, try again!
				getThreadedHTTPDataGetSID();
				
			}else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				if(progressOpen){
					progressDialog1.dismiss();
					progressOpen = false;
				}
				
				// pop error dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(Weight.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok",null);
				builder.show();
				
			}else if(msg.what == 0){
				
				//success
				
				httpTryCount = 0;
				
				// The dialog stays open on success so the weight fetch reuses it.
				getThreadedHTTPDataGetWeight();
			}
			
		}
	};
	private void parseDataGetSID(String response){
		
		// Only a response starting with "sidn" is kept, both here and in appState; anything else
		// leaves the prefix alone, which setLabelValues detects.
		if(response.length() > 0){
				if(response.startsWith("sidn")){
				sidParam = response;
				appState.setSIDN(sidParam);
			}
			
		}
	}
	
	
	
	
	
	/**
	 * Same request pattern as the session call, but the server returns the current weight, goal
	 * and last weigh-in date.
	 */
	private void getThreadedHTTPDataGetWeight(){
		httpTryCount++;

		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", "Loading...",
					true, false);
			progressOpen = true;
		}

		Thread t = new Thread() {
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3 * 1000); //three second timeout
					HttpConnectionParams.setSoTimeout(httpParameters, 5 * 1000); //give up after 5 seconds
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					String requestURL  = System.getProperty("tracker.server", "http://www.weightracker.example") + "/iphone/iphone_handler2.asp?a=27&";
							requestURL += "u="+URLEncoder.encode(eUsername, "UTF-8");
							requestURL += "&p="+URLEncoder.encode(ePassword, "UTF-8");
							requestURL += "&did=android";
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponseGetWeight = httpclient.execute(httpget,responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataGetWeight(strResponseGetWeight);
					handlerGetWeight.sendEmptyMessage(0);
				} catch (Exception e) {
					handlerGetWeight.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
	
	private Handler handlerGetWeight = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Dismissed before the branch; a retry then reopens it, because the guard sees no
			// showing dialog.
			if(progressOpen){
				progressDialog1.dismiss();
				progressOpen = false;
			}
			
			if(msg.what == -1 && httpTryCount < 2){
				//failed, try again!
				getThreadedHTTPDataGetWeight();
				
			}else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				
				// pop error dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(Weight.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok",null);
				builder.show();
				
			}else if(msg.what == 0){
				
				//success
				
				httpTryCount = 0;
				// Labels and the WebView load only after a successful fetch, so weightVal and
				// weightGoal are fresh here.
				setLabelValues();
			}
			
		}
	};
	private void parseDataGetWeight(String response){
		
		if(response.length() > 0){
			
			// split takes a regex, so the pipe is escaped; "182.4|170|x" gives weightVal 182.4,
			// weightGoal 170 and date "x".
			String[] tmpArr = response.split("\\|");
			// currentWt|goalWt|dteDate
			
			
			if(tmpArr.length > 0){
				try {
					weightVal = Utilities.safeParseDouble(tmpArr[0]);
					// With fewer than three fields the index throws and is swallowed: weightVal is
					// already updated, while the goal and date keep their old values.
					weightGoal = Utilities.safeParseLong(tmpArr[1]);
					lastWeighInDateStr = tmpArr[2];
				} catch (Exception e) {}
			}
			
			
		}
	}
	
	
	
	
	/**
	 * Sends the validated weight with today's date and the goal from the last fetch; the goal must
	 * be loaded first or the click handler rejects the save.
	 */
	private void getThreadedHTTPDataSaveWeight(){
		httpTryCount++;
		
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", "Syncing...",
					true, false);
			progressOpen = true;
		}

		Thread t = new Thread() {
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3 * 1000); //three second timeout
					HttpConnectionParams.setSoTimeout(httpParameters, 5 * 1000); //give up after 5 seconds
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					String requestURL  = System.getProperty("tracker.server", "http://www.weightracker.example") + "/iphone/iphone_handler2.asp?a=28&";
							requestURL += "u="+URLEncoder.encode(eUsername, "UTF-8");
							requestURL += "&p="+URLEncoder.encode(ePassword, "UTF-8");
							// strDateParam and strNewWeightParam are set by the click handler on
							// the UI thread before this thread starts.
							requestURL += "&dteDateShowing="+strDateParam;
							requestURL += "&txtGoalNum="+Long.toString(weightGoal);
							requestURL += "&txtWeightMeas="+strNewWeightParam;
							requestURL += "&did=android";
							
							
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponseSaveWeight = httpclient.execute(httpget,responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataSaveWeight(strResponseSaveWeight);
					
					handlerSaveWeight.sendEmptyMessage(0);
				} catch (Exception e) {
					handlerSaveWeight.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
	
	private Handler handlerSaveWeight = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == -1 && httpTryCount < 2){
				//failed, try again!
				getThreadedHTTPDataSaveWeight();
				
			}else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				if(progressOpen){
					progressDialog1.dismiss();
					progressOpen = false;
				}
				
				// pop error dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(Weight.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok",null);
				builder.show();
				
			}else if(msg.what == 0){
				
				//success
				
				httpTryCount = 0;
				
				// A length above 5 means more than the bare "sidn=" prefix, so only the weight
				// needs re-fetching; otherwise the session is requested first. On success the open
				// dialog is reused by that request.
				if(sidParam.length() > 5){
					getThreadedHTTPDataGetWeight();
				}else{
					getThreadedHTTPDataGetSID();
				}
				
				
			}
			
			// Runs on every outcome, including a retry, so the keyboard closes after any save
			// attempt.
			InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentweightedittext.getWindowToken(), 0);
			
			
			
		}
	};
	private void parseDataSaveWeight(String response){
		
		if(response.length() > 0){
			
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop the tracker when it is no longer needed.
		   tracker.stop();
	}
}
