package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.Start;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.utils.DBAdapter;
import com.meldavel.utils.NavBar;
import static com.meldavel.androidtracker.utils.Utilities.isNetworkAvailable;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.DateFormat;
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

public class Today extends Activity {
    private static final String TAG = "Today";
	TextView          nameLabel ,boxDateLabel;
	TextView          calEatenMessageLabel ,calBurnedMessageLabel;
	WebView			  calEatenWebView ,calBurnedWebView;
	Button            btnTrackFood ,btnTrackFitness ,btnScanner ;
	private Date      currentDate ;
	private String    calEatenMessage = "";
	private String    calBurnedMessage = "";
	private int       calEatenRangeHigh = 0;
	private int       calEatenRangeLow = 0;
	private int       calEatenValue = 0;
	private int       calBurnedValue = 0;
	private int       calBurnedGoal = 0;
	private String    strResponseCalEaten = "";
	private String    strResponseCalBurned = "";
	private ProgressDialog progressDialog1 = null;
	private boolean   progressOpen = false;
	private int       httpTryCount = 0;
	private String    eUsername = "";
	private String    ePassword = "";
	private Date      sleepTimer =  null ;
	private boolean   orientationChange = false;
	private boolean   threadRunning = false;
	UserData          appState ;
	DBAdapter         db ;
	GoogleAnalyticsTracker tracker;
	
	
	@Override
	public void onResume(){
		 super.onResume();
		 // If we aren't actually logged in, go to the splash screen
		 if( !appState.isLoggedIn()  ){
			 Intent intent = new Intent(Today.this, Splash.class);
			 Today.this.startActivity(intent);
			 Today.this.finish();
		 }
		 
		 if( appState.getShouldUpdateTodayScreen() ){
			 appState.setShouldUpdateTodayScreen(false);
		   reload();
		 }
		
	}
	
	@Override
	public void onPause(){
		 super.onPause();
		 Log.d(TAG,"onPause");		 
	}
	
	public void reload() {
	   startActivity(new Intent(this, Today.class));
	   finish();
	}
	
	
 	public void onCreate(Bundle savedInstanceState) {
 	    appState = ((UserData)getApplicationContext());
 	    eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
 	   
 	    if( currentDate == null ){
			 // Get report date
		     currentDate = new Date();
    	};
    	
		Log.d(TAG,"onCreate called");

        // General super call
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.today);
		
       // Tracking stuff
       tracker = GoogleAnalyticsTracker.getInstance();
       // Start the tracker with a 20 second dispatch period
       tracker.start("UA-00000000-0", 20, this);
       
       // onscreen layout
       ((NavBar)findViewById(R.id.navBarToday)).setTabActive(0);
       
       // Check whether logged in
		if( !appState.isLoggedIn()  ){
			// Not logged into the application instance so
			// check whether we have credentials saved in 
			// the db
			Log.d(TAG,"not logged in");
			String usernameFromDB = "";
			String passwordFromDB = "";
			String usernumberFromDB = "";
			db = null ;
			Cursor c = null ;
			try{
				db = new DBAdapter(this);
				db.open();
				c = db.getAllUsers();
				if (c.moveToFirst()){
					do {
						usernameFromDB = c.getString(1);
						passwordFromDB = c.getString(2);
						usernumberFromDB = c.getString(3);
						//just one user allowed
					} while (c.moveToNext());
				}
			} catch(Exception e){
				Log.d(TAG,"problem with database" + e.getLocalizedMessage() );
			}
			// Close DB
			if (c != null ) c.close();
			if (db != null) {	
				db.close();
			}
			
			if( usernameFromDB.length() > 0 && passwordFromDB.length() > 0 && usernumberFromDB.length() > 0  ){
				// We have some cached credentials, so populate the appState instance with them,
				// which logs us in
				appState.setUserName(usernameFromDB);
				appState.setPassword(passwordFromDB);
				appState.setUserNumber(Utilities.safeParseLong(usernumberFromDB));
				eUsername = appState.getEncryptedUserName();
				ePassword = appState.getEncryptedPassword();
				// We should now be good....
				Log.d(TAG,"nli - got credentials from db");
			} else {
				// no DB credentials were found, so
				// we have to send the user back to
				// the start screen
				Log.d(TAG,"nli - goto start.java");
				Intent intent = new Intent(Today.this, Start.class);
				Today.this.startActivity(intent);
				Today.this.finish();
				return;
			}		
				
		} // end if not logged in
		
		
        // Link variables to UI elements
		nameLabel = (TextView) findViewById(R.id.td_namelabel);
		boxDateLabel = (TextView) findViewById(R.id.td_boxdatelabel);
		calEatenMessageLabel = (TextView) findViewById(R.id.td_caleatenmessagelabel);
		calBurnedMessageLabel = (TextView) findViewById(R.id.td_calburnedmessagelabel);
		calEatenWebView = (WebView) findViewById(R.id.td_caleatenwebview);
		calEatenWebView.getSettings().setJavaScriptEnabled(true);
		calBurnedWebView = (WebView) findViewById(R.id.td_calburnedwebview);
		calBurnedWebView.getSettings().setJavaScriptEnabled(true);
	    btnTrackFood  = (Button) findViewById(R.id.btn_trackfood );
	    btnTrackFitness= (Button) findViewById(R.id.btn_trackfitness );
	    btnScanner= (Button) findViewById(R.id.btn_scanfood );
	    btnTrackFood.setOnClickListener(trackFoodButtonListener);
        btnTrackFitness.setOnClickListener(trackFitnessButtonListener);
        btnScanner.setOnClickListener(scanFoodButtonListener);
       
        // Set Name
        if( appState.getUserName().contains("droid_") ){
        	nameLabel.setText("");
        } else {
        	nameLabel.setText(appState.getUserName() + "!");
        }
       
        // Set date
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
       	boxDateLabel.setText(df.format(currentDate));
       	
       	// Update 2.0 check
       	SharedPreferences appStatus = getSharedPreferences("USERINFO", 0);
       	if ( ! appStatus.contains("UPDATE_VERSION_2_0") ) {
       		// Store the update flag the first time it is missing
       		SharedPreferences.Editor editor = appStatus.edit();
       		editor.putBoolean("UPDATE_VERSION_2_0", false);
       	    editor.commit();
       	}
       	
       	
       	// Tracking stuff
       	tracker.trackPageView("/todayScreen");
       	
       	
       	// Check Network
       	if( !isNetworkAvailable(this) ){
       		// No network... send to error page
   			Intent intent = new Intent(Today.this, Error.class);
   			intent.putExtra("com.meldavel.app.errorMessage", "You must be connected to the internet to use this app. Please retry once connected." );
			Today.this.startActivity(intent);
			Today.this.finish();
   		} else {
   			// Fire off the food request thread...
   			// this KICKS off the whole process once
   			// we get connected
   			getThreadedHTTPDataCalEaten();
   		}

        
	} // End onCreate
 	
 	public void onConfigurationChanged(Configuration newConfig) {
 		  super.onConfigurationChanged(newConfig);	
 	}
 	
 	
    private View.OnClickListener trackFoodButtonListener =
       	new View.OnClickListener() {
       		public void onClick(View v) {
       			Log.d(TAG,"track food clicked");
       			Intent intent = new Intent(v.getContext(), FoodSearch.class);
       			// Date
    			String DATE_FORMAT = "MM/dd/yyyy";
    	        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    			intent.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate) );
    			// Store the intent name in a variable so that when results come back from FoodSearch
    			// we know what to do with them
    			intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_TODAY_TO_FOOD_SEARCH);
       			Today.this.startActivity(intent);
       		}
        }; // end track button listener
        
        private View.OnClickListener trackFitnessButtonListener =
           	new View.OnClickListener() {
           		public void onClick(View v) {
           			Log.d(TAG,"track fitness clicked");
           			Intent intent = new Intent(v.getContext(), FitnessSearch.class);
           			// Date
        			String DATE_FORMAT = "MM/dd/yyyy";
        	        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        			intent.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate) );
        			// Store the intent name in a variable so that when results come back from FitnessSearch
        			// we know what to do with them
        			intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_TODAY_TO_FITNESS_SEARCH);
           			Today.this.startActivity(intent);
           		}
            }; // end track fitness button listener

        private View.OnClickListener scanFoodButtonListener =
           	new View.OnClickListener() {
           		public void onClick(View v) {
           			Log.d(TAG,"scan food clicked");
       				if( Utilities.isIntentAvailable(Today.this, "com.google.zxing.client.android.SCAN") ){
           			    // Barcode scanner is available
	           			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	           			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
	        			// Store the intent name in a variable so that when the scan result comes back
	        			// we know what to do with it
	           			intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_TODAY_TO_FOOD_SCANNER);
	           	        startActivityForResult(intent, Constants.INTENT_TODAY_TO_FOOD_SCANNER);
            		} else {
	           			// Barcode scanner is not available, so notify they can press market button
            			AlertDialog.Builder builder = new AlertDialog.Builder(Today.this);
            			builder.setTitle("Scanner Required");
            			builder.setMessage("This feature requires the free Barcode Scanner app from Google Play.");
            			builder.setPositiveButton("Get App", new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.zxing.client.android"));
            					startActivity(intent);
            				}
            			});
            			builder.setNegativeButton("Cancel", null);
            			builder.show();           				
           			}
           		}
            }; // end scan food button listener
                
    // Get result from calling activity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( requestCode == Constants.INTENT_TODAY_TO_FOOD_SCANNER && resultCode == RESULT_OK ){
        	String contents = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            intent.getStringExtra("FROM_FINDER");
            Intent searchIntent = new Intent(Today.this, FoodScanResults.class);
            String DATE_FORMAT = "MM/dd/yyyy";
     	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            searchIntent.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate) );
            searchIntent.putExtra("com.meldavel.app.upcCode",contents);
            searchIntent.putExtra("com.meldavel.app.upcFormat",format);
            // This is the startIntentFlag
            searchIntent.putExtra("com.meldavel.app.fromIntent",32);
			startActivity(searchIntent);
        }
    }


	
	// BEGIN GRAPH HTTP 
	
	private Handler handlerCalEaten = new Handler(){
		  public void handleMessage(Message msg) { 
				// Receive message from thread
			  // on fail, try again
			  if( msg.what == -1 && httpTryCount < 2 ){
				  getThreadedHTTPDataCalEaten();
			  // on 2nd failure, show an error
			  } else if( msg.what == -1 && httpTryCount >= 2 ){
				   if( progressOpen ){
					   progressDialog1.dismiss();	
					   progressOpen = false;
				   }
				   AlertDialog.Builder builder = new AlertDialog.Builder(Today.this);
				   builder.setTitle("Oops");
				   builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				   builder.setPositiveButton("ok", null);
				   if( !isFinishing() ){
				      builder.show();
				   }
			  // on success, get the right text and update gui
			  } else if( msg.what == 0 ){
				  httpTryCount = 0;
				  calEatenMessageLabel.setText(calEatenMessage);
				  String graphHTML = Utilities.barGraphHTML(calEatenValue, calEatenRangeHigh, calEatenRangeLow, "#d2de8a", "#94a533", "#d84440", false);
				  calEatenWebView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);
				  calEatenWebView.setBackgroundColor(0);
				  // Kick off the burned request...
		  		  getThreadedHTTPDataCalBurned();
			  }
		  } // end handle msg
		};  // end handler
			
		private void getThreadedHTTPDataCalEaten(){
			httpTryCount++;
			if( !progressOpen ){
			    progressDialog1 = ProgressDialog.show(Today.this,"","Loading...",true,false);
				progressOpen = true;
				threadRunning = true;
			}
			Thread t = new Thread() {
	        	public void run() {
			   		try {
				   		HttpParams httpParameters = new BasicHttpParams();
				   		// Set the timeout in milliseconds
				   		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				   		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				   		
				   		HttpClient httpclient = new DefaultHttpClient(httpParameters);
				   				   		
				   		String requestURL = 
				   			System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp?a=35&u=" + 
				   			URLEncoder.encode(eUsername, "UTF-8") + 
				   			"&p=" + URLEncoder.encode(ePassword, "UTF-8") +
				   			"&did=" + "android";
				   		
				   		HttpGet httpget = new HttpGet( requestURL );
				    	// Create a response handler
				    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
				    	try {
				    		strResponseCalEaten = httpclient.execute(httpget, responseHandler);
				    	} finally {
				    		httpclient.getConnectionManager().shutdown();
				    	}
				    	// Parse it...
				    	parseDataCalEaten(strResponseCalEaten);
				    	
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		handlerCalEaten.sendEmptyMessage(-1);
			    		return;
			    	}			    	
			    	 // send event to main thread for updating
			    	 handlerCalEaten.sendEmptyMessage(0);	    	 
	     }};
	     t.start(); // Go
		}; // end get data function
		
		private void parseDataCalEaten(String str){
			if( str.length() > 0 ){
				String[] tmpArr = str.split("\\|");
				if( tmpArr.length == 3 ){
					calEatenValue = Utilities.safeParseInt(tmpArr[0]);
					calEatenRangeLow = Utilities.safeParseInt(tmpArr[1]);
					calEatenRangeHigh = Utilities.safeParseInt(tmpArr[2]);
					// Set message
					if( calEatenValue < calEatenRangeLow ){
						calEatenMessage = "To reach your goal, you can eat " + Integer.toString((calEatenRangeLow - calEatenValue)) + " to " + (calEatenRangeHigh - calEatenValue) + " more calories today.";
					} else if( calEatenValue >= calEatenRangeLow && calEatenValue <= calEatenRangeHigh) {
						calEatenMessage = "Great work! You are within your calorie range for today";
					} else {
						calEatenMessage = "You have exceeded your goal by " + Integer.toString((calEatenValue - calEatenRangeHigh)) + " calories today.";
					}
				} // yay if the string split right
			}
		}; // end parse function
		
		
		
		
		
		// BEGIN HTTP
		
		private Handler handlerCalBurned = new Handler(){
			  public void handleMessage(Message msg) { 
					
				  if( progressOpen ){
				       progressDialog1.dismiss();	
				       progressOpen = false;
				  }
				// Receive message from thread
				  // on fail, try again
				  if( msg.what == -1 && httpTryCount < 2 ){
					  getThreadedHTTPDataCalBurned();
				  // on 2nd failure, show an error
				  } else if( msg.what == -1 && httpTryCount >= 2 ){
					   if( progressOpen ){
						   progressDialog1.dismiss();	
						   progressOpen = false;
					   }
					   AlertDialog.Builder builder = new AlertDialog.Builder(Today.this);
					   builder.setTitle("Oops");
					   builder.setMessage("An error occurred. Please make sure you are connected and try again.");
					   builder.setPositiveButton("ok", null);
					   if( !isFinishing() ){
					      builder.show();
					   }
				  // on success, get the right text and update gui
				  } else if( msg.what == 0 ){
					  httpTryCount = 0;
					  calBurnedMessageLabel.setText(calBurnedMessage);
					  String graphHTML = Utilities.barGraphHTML(calBurnedValue, calBurnedGoal, calBurnedGoal, "#9EB7CB", "#6583BF", "#d84440", true);
					  calBurnedWebView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);
					  calBurnedWebView.setBackgroundColor(0);
				  }
			  } // end handle msg
			};  // end handler
				
			private void getThreadedHTTPDataCalBurned(){
				httpTryCount++;
				if( !progressOpen ){
				    progressDialog1 = ProgressDialog.show(Today.this,"","Loading...",true,false);
					progressOpen = true;
					threadRunning = true;
				}
				Thread t = new Thread() {
		        	public void run() {
				   		try {
				   			// Set time out
					   		HttpParams httpParameters = new BasicHttpParams();
					   		// Set the timeout in milliseconds
					   		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					   		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					   		HttpClient httpclient = new DefaultHttpClient(httpParameters);
					   		// Get current date
					   		currentDate = new Date();
		     			    String DATE_FORMAT = "MM/dd/yyyy";
			               	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
					   				   		
					   		String requestURL = 
					   			System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp?a=25&u=" + 
					   			URLEncoder.encode(eUsername, "UTF-8") + 
					   			"&p=" + URLEncoder.encode(ePassword, "UTF-8") +
					   			"&dteDateShowing=" + sdf.format(currentDate) +
					   			"&did=" + "android";
					   		
					   		HttpGet httpget = new HttpGet( requestURL );
					    	// Create a response handler
					    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
					    	try {
					    		strResponseCalBurned = httpclient.execute(httpget, responseHandler);
					    	} finally {
					    		httpclient.getConnectionManager().shutdown();
					    	}
					    	// Parse it...
					    	parseDataCalBurned(strResponseCalBurned);
					    	
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    		handlerCalBurned.sendEmptyMessage(-1);
				    		return;
				    	}			    	
				    	 // send event to main thread for updating
				    	 handlerCalBurned.sendEmptyMessage(0);	    	 
		     }};
		     t.start(); // Go
			}; // end get data function
			
			private void parseDataCalBurned(String str){
				if( str.length() > 0 ){
					// split by 5 }
					String[] tmpArr = str.split("\\}\\}\\}\\}\\}");
					if( tmpArr.length == 2 ){
						String calBurnedString = tmpArr[1];
						// Must wrap the | in a leading \\ to escape it since it is
						// a special character
						String[] tmpArr2 = calBurnedString.split("\\|");
						if( tmpArr2.length > 3 ){
					        calBurnedValue = Utilities.safeParseInt(tmpArr2[2]);
					        calBurnedGoal =  Utilities.safeParseInt(tmpArr2[3]);
					        boolean noGoalToday = false;
					        if( calBurnedGoal == 0 ){
					        	noGoalToday = true;
					        }
							if( noGoalToday && calBurnedValue == 0 ){
								calBurnedMessage = "No cardio is scheduled for today, but you can still exercise and track more.";
							} else if( noGoalToday && calBurnedValue > 0 ){
								calBurnedMessage = "You burned " + Integer.toString(calBurnedValue) + " calories today. Great work!";
							} else if( !noGoalToday && calBurnedValue == 0 ){
								calBurnedMessage = "Your goal is to burn " + Integer.toString(calBurnedGoal) + " calories today.";
							} else if( calBurnedValue > 0 && calBurnedValue < calBurnedGoal ){
								calBurnedMessage = "To reach your goal you should burn " + Integer.toString(calBurnedGoal - calBurnedValue) + " more calories today.";
							} else if( calBurnedValue == calBurnedGoal ){
								calBurnedMessage = "Great work! You met your calorie burning goal today.";
							} else {
								calBurnedMessage = "Woohoo! You have surpassed your calories burned goal today.";
							}
						} // end if are right count
					} // end if length is right
				} // end if passed a non-empty string
			}; // end parse function
		
		
		
		// END GRAPH HTTP
		
		

	
	
	protected void onDestroy() {
      super.onDestroy();
      Log.d(TAG,"onDestroy");
      try{
    	  progressDialog1.dismiss();
      } catch(Exception e){};
      tracker.stop();
    	} // end on destroy method
	
	






}
