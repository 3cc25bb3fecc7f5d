/*
 * Lets the user enter sets, reps and weight for one strength exercise on a given date, then saves
 * or deletes that entry on a remote server. onCreate reads the exercise, date, mode and earlier
 * values from the launching Intent's extras and fills the form. The save listener validates input
 * before addEditFitness runs, and the delete listener asks for confirmation before
 * getThreadedHTTPDataDeleteExercise runs. Each request does an HTTP GET on a background thread and
 * reports back through a Handler message, and the Handler then retries once, shows an error or
 * leaves the screen. Both request paths share httpTryCount and progressDialog1.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FitnessStrengthDetail extends Activity {
	GoogleAnalyticsTracker tracker;
	UserData appState;
	EditText fitsd_setsvalue;
	EditText fitsd_repsvalue;
	EditText fitsd_weightvalue;
	TextView fitsd_namelabel;
	Button fitsd_savebtn;
	Button fitsd_deletebtn;
	
	/**
	 * Set from the extras; when true the form starts with the passed values, the delete button
	 * shows, and saving updates the existing entry instead of adding one.
	 */
	private boolean isEditMode;
	/**
	 * Server-side id of the existing entry, used both to update it in edit mode and to delete it;
	 * Bundle.getLong gives 0 when the extra is absent.
	 */
	private long fitnessDeleteID = 0;
	private String fitnessName;
	/**
	 * Id sent with an add request, either as a favorite or as an exercise depending on
	 * isFitnessFavorite.
	 */
	private long fitnessNumber;
	private String strDate;
	private int setsPassed = 0;
	private int repsPassed = 0;
	private int weightPassed = 0;
	/**
	 * The save listener copies validated values here so the background thread can put them into
	 * the request URL.
	 */
	private int sets = 0;
	private int reps = 0;
	private int weight = 0;
	private String strResponseAddFitnessItem = "";
	private String strResponseDeleteFitnessItem = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Attempts made for the current request; each request method increments it, and the handlers
	 * reset it to 0 after success or after giving up.
	 */
	private int httpTryCount = 0;
	/**
	 * Code from the extras that decides what happens after success and marks favorites when it is
	 * 24; it stays -1 only when there are no extras at all.
	 */
	private int fromIntent = -1;
	/**
	 * Records that this screen opened progressDialog1, so a handler dismisses only a dialog it
	 * knows is open.
	 */
	private boolean progressOpen = false;
	private boolean isFitnessFavorite = false;
	
	/**
	 * Read once from the application state and URL-encoded into each request.
	 */
	private String eUsername = "";
	private String ePassword = "";
	
	private static final String TAG = "FitnessStrengthDetail";    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The cast only succeeds when the application object is a UserData.
        appState = ((UserData)getApplicationContext());
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
		
		setContentView(R.layout.fitnessstrengthdetail);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", 20, this);
		tracker.trackPageView("/fitnessDetailScreen");
		
		fitsd_namelabel = (TextView) findViewById(R.id.fitsd_namelabel);
		fitsd_setsvalue = (EditText) findViewById(R.id.fitsd_setsvalue);
		fitsd_repsvalue = (EditText) findViewById(R.id.fitsd_repsvalue);
		fitsd_weightvalue = (EditText) findViewById(R.id.fitsd_weightvalue);
		fitsd_savebtn = (Button) findViewById(R.id.fitsd_savebtn);
		fitsd_deletebtn = (Button) findViewById(R.id.fitsd_deletebtn);
		
		// Moves keyboard focus from sets to reps to weight.
		fitsd_setsvalue.setNextFocusDownId(R.id.fitsd_repsvalue);
		fitsd_repsvalue.setNextFocusDownId(R.id.fitsd_weightvalue);
		
		//Intent passed info
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			fromIntent = extras.getInt("com.meldavel.app.fromIntent");
			
			if (fromIntent == 24) {
				isFitnessFavorite = true;
			}
			
            fitnessName = extras.getString("com.meldavel.app.fitnessName");
            fitnessNumber = extras.getLong("com.meldavel.app.fitnessID");
            
            fitnessDeleteID = extras.getLong("com.meldavel.app.fitnessDeleteID");
            isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
            strDate = extras.getString("com.meldavel.app.fitnessDate");
            setsPassed = extras.getInt("com.meldavel.app.fitnessSets");
            repsPassed = extras.getInt("com.meldavel.app.fitnessReps");
            weightPassed = extras.getInt("com.meldavel.app.fitnessWeight");
        }
		
		((TextView) findViewById(R.id.titlebarlabel)).setText("Fitness Detail");
		fitsd_namelabel.setText(fitnessName);
		
		if (isEditMode) {
			fitsd_setsvalue.setText(Integer.toString(setsPassed));
			fitsd_repsvalue.setText(Integer.toString(repsPassed));
			fitsd_weightvalue.setText(Integer.toString(weightPassed));
			fitsd_deletebtn.setVisibility(View.VISIBLE);
		} else {
			fitsd_deletebtn.setVisibility(View.GONE);
		}
		
		fitsd_savebtn.setOnClickListener(saveButtonListener);
		fitsd_deletebtn.setOnClickListener(deleteButtonListener);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Pairs with tracker.start in onCreate.
		tracker.stop();
    }
	
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// errorMsg collects one sentence per field that fails its range, appended in order; it
			// stays empty when the failure is an exception.
			String errorMsg = "";
			boolean isError = false;
			String newSets = fitsd_setsvalue.getText().toString();
			String newReps = fitsd_repsvalue.getText().toString();
			String newWeight = fitsd_weightvalue.getText().toString();
			
			// A blank field counts as 0, and the field is updated so the user sees the value that
			// will be sent.
			if (newSets.length() < 1) {
				newSets = "0";
				fitsd_setsvalue.setText("0");
			}
			if (newReps.length() < 1) {
				newReps = "0";
				fitsd_repsvalue.setText("0");
			}
			if (newWeight.length() < 1) {
				newWeight = "0";
				fitsd_weightvalue.setText("0");
			}
			
			try {
				
				int iSets = Utilities.safeParseInt(newSets);
				int iReps = Utilities.safeParseInt(newReps);
				int iWeight = Utilities.safeParseInt(newWeight);
				
				// Ranges are inclusive: sets and reps 0 to 500, weight 0 to 1000. For example,
				// sets 600 with weight 50 gives only the sets message.
				if (iSets < 0 || iSets > 500) {
					isError = true;
					errorMsg = errorMsg + "Sets value is out of range.";
				}
				if (iReps < 0 || iReps > 500) {
					isError = true;
					errorMsg = errorMsg + "Reps value is out of range.";
				}
				if (iWeight < 0 || iWeight > 1000) {
					isError = true;
					errorMsg = errorMsg + "Weight value is out of range.";
				}
				
				// These are copied even when out of range, but the request only starts when
				// isError is false.
				sets = iSets;
				reps = iReps;
				weight = iWeight;
			} catch (Exception e) {
				isError = true;
			}
			
			if (isError) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
				builder.setTitle("Error");
				if (errorMsg.length() == 0) {
					errorMsg = "Please fix input values";
				}
				builder.setMessage(errorMsg);
				builder.setPositiveButton("ok", null);
				
				// Showing a dialog needs a live window, so nothing is shown once the activity is
				// finishing.
				if (!FitnessStrengthDetail.this.isFinishing())
					builder.show();
			} else {
				// Starts the first attempt; the handlers set httpTryCount back to 0 after each
				// finished request.
				addEditFitness();
			}
		}
    }; 
    
    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure you wish to delete this activity for this day?");
			builder.setPositiveButton("Yes", null);
			
			// Only Yes starts the delete request; No just closes the dialog.
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) { 
		    		getThreadedHTTPDataDeleteExercise();
		    	}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) { 
					// Do nothing
		    	}
			});
			
			if (!FitnessStrengthDetail.this.isFinishing())
				builder.show();
		}
    };
    
  	// HTTP section
  	private Handler handlerAddEditFitness = new Handler() {  
  		// Created on the UI thread, so it can touch dialogs and start activities; msg.what is 0
  		// for success and -1 for failure, as sent by addEditFitness's thread.
  		public void handleMessage(Message msg) {  
  			// The spinner is dismissed first so a retry can open a fresh one.
  			if (progressOpen && progressDialog1 != null) {				
				progressDialog1.dismiss();
				progressOpen = false;
			}
					
  			// Check for a retry
  			if (msg.what == -1 && httpTryCount < 2) {
  				// After the first failure the counter is 1, so this makes a second attempt that
  				// raises it to 2; a second failure then takes the branch below, so each save is
  				// tried at most twice.
  				addEditFitness();
  			}
  			// No more retries
  			else if (msg.what == -1 && httpTryCount >= 2) {
  				// Reset so the next tap on save starts a fresh pair of attempts.
  				httpTryCount = 0;
  				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				if (!FitnessStrengthDetail.this.isFinishing())
					builder.show();
  			} 
  			else if (msg.what == 0) {
  				httpTryCount = 0;
  				
				// Code 20 returns RESULT_OK to the caller; 23 and any other code open the Fitness
				// screen for the same date instead.
				switch(fromIntent) {
				
				case 20:
					setResult(Activity.RESULT_OK);
					break;
				case 23:
					Intent intent = new Intent(FitnessStrengthDetail.this, Fitness.class);
	            	intent.putExtra("com.meldavel.app.currentDate", strDate);	            	
	            	startActivity(intent);
					break;
				default:
					Intent intent2 = new Intent(FitnessStrengthDetail.this, Fitness.class);
	            	intent2.putExtra("com.meldavel.app.currentDate", strDate);	            	
	            	startActivity(intent2);
					break;
				}
            	
            	// The screen closes after success in every case.
            	FitnessStrengthDetail.this.finish();
  			} 
  		}  
  	};
  	
  	/**
  	 * Counts this attempt, shows the spinner and does the network call off the UI thread; every
  	 * outcome is reported through handlerAddEditFitness.
  	 */
  	private void addEditFitness() {  
  		  		  		
  		httpTryCount++;
  		
  		// Only show progress spinner if screen is active
  		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !(isFinishing())) {
  			progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
  			progressOpen = true;
		}
  		
  		Thread t = new Thread() {  
  			public void run() {  
  				try {
  					// Set timeout
  					HttpParams httpParameters = new BasicHttpParams();
  					// Allows 3 seconds to connect and 5 seconds waiting for data; a timeout throws
  					// and is reported as failure.
  					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
  					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
  					
  					// Build the URL
  					HttpClient httpclient = new DefaultHttpClient(httpParameters);
  					String requestURL = "";
  					// Edit mode updates the entry by fitnessDeleteID; otherwise the add request
  					// carries the date and fitnessNumber. Only the credentials are URL-encoded,
  					// and the date is appended as passed.
  					if (isEditMode) {
  						requestURL = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp"+"?a=54"+"&u="+URLEncoder.encode(eUsername, "UTF-8")+"&p="+URLEncoder.encode(ePassword, "UTF-8")+
					    "&exercise_id="+fitnessDeleteID+"&sets="+sets+"&reps="+reps+"&weight="+weight+"&did=android";
					}  
  					else {
  						requestURL = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp"+"?a=51"+"&u="+URLEncoder.encode(eUsername, "UTF-8")+"&p="+URLEncoder.encode(ePassword, "UTF-8")+
						"&dowhat=addex&DateShowing="+strDate;
  						// Favorites and ordinary exercises use different parameter names for the
  						// same three values.
  						if (isFitnessFavorite) {
  							requestURL += "&type=3&selFavorites="+fitnessNumber+"&intFavoritesSets="+sets+"&intFavoritesReps="+reps+
  								"&intFavoritesWeight="+weight;
  						} else {
  							requestURL += "&type=1&selSPExercises="+fitnessNumber+"&intSPSets="+sets+"&intSPReps="+reps+
  								"&intSPWeight="+weight;
  						}
  						requestURL += "&did=android";
  					}
  					
  					// The URL carries the credentials, so it is not logged
  					Log.d(TAG, "Sending fitness item request");
  					
  					HttpGet httpget = new HttpGet(requestURL);
  			        
  			        // Create a response handler
  			        ResponseHandler<String> responseHandler = new BasicResponseHandler();
  			        try {
  			        	// BasicResponseHandler returns the body as a string and throws for a
  			        	// non-2xx status, which reaches the catch as a failure.
  			        	strResponseAddFitnessItem = httpclient.execute(httpget, responseHandler);
  			        } finally {
  			        	// Shutting the manager down in finally releases the connection whether or
  			        	// not execute threw; each attempt builds a new client.
  			        	httpclient.getConnectionManager().shutdown();
  			        }
  			        
  			        if (parseDataAddEditFitness(strResponseAddFitnessItem)) {
  			        	handlerAddEditFitness.sendEmptyMessage(0);
  			        } else {
  			        	handlerAddEditFitness.sendEmptyMessage(-1);
  			        }
  				}
  				catch (Exception e) {  
  					e.printStackTrace();
  					// Any exception, whether from encoding, connecting, timing out or a bad
  					// status, becomes a -1 message and so a retry or the error dialog.
  					handlerAddEditFitness.sendEmptyMessage(-1);
  				}  
  			}  
  		};  
  		t.start();
  	} 
  	
  	/**
  	 * Returns true only for a non-empty response that begins with OK; for example "OK 12" passes,
  	 * while "" or "ERROR" fails.
  	 */
  	private boolean parseDataAddEditFitness(String response) {
  		boolean retVal = false;
  		
  		if (response.length() > 0) {
  			if (response.startsWith("OK")) {
  				retVal = true;
  			}
  		}
  		
  		return retVal;
  	}
  	
  	private Handler handlerDeleteFitness = new Handler() {  
  		// Follows the same retry and dialog rules as handlerAddEditFitness and shares
  		// httpTryCount; on success it returns RESULT_OK only for code 20, and otherwise opens
  		// Fitness for the same date.
  		public void handleMessage(Message msg) {  
  			if (progressOpen && progressDialog1 != null) {				
				progressDialog1.dismiss();
				progressOpen = false;
			}
					
  			// Check for a retry
  			if (msg.what == -1 && httpTryCount < 2) {
  				// Retries the delete once, as with saving.
  				getThreadedHTTPDataDeleteExercise();
  			}
  			// No more retries
  			else if (msg.what == -1 && httpTryCount >= 2) {
  				httpTryCount = 0;
  				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessStrengthDetail.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				if (!FitnessStrengthDetail.this.isFinishing())
					builder.show();
  			} 
  			else if (msg.what == 0) {
  				httpTryCount = 0;
  				
  				if (fromIntent == 20) {
  					setResult(Activity.RESULT_OK);
  				} else {  				
  					Intent intent = new Intent(FitnessStrengthDetail.this, Fitness.class);
  					intent.putExtra("com.meldavel.app.currentDate", strDate);
  					startActivity(intent);
  				}
            	
            	FitnessStrengthDetail.this.finish();
  			} 
  		}  
  	};
  	
  	/**
  	 * Works like addEditFitness, with the same counting, spinner and timeouts, but sends a delete
  	 * request that names fitnessDeleteID and the date.
  	 */
  	private void getThreadedHTTPDataDeleteExercise() {  
  		  		  		
  		httpTryCount++;
  		
  		// Only show progress spinner if screen is active
  		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !(isFinishing())) {
  			progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
  			progressOpen = true;
		}
  		
  		Thread t = new Thread() {  
  			public void run() {  
  				try {
  					// Set timeout
  					HttpParams httpParameters = new BasicHttpParams();
  					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
  					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
  					
  					// Build the URL
  					HttpClient httpclient = new DefaultHttpClient(httpParameters);
  					// The credentials are URL-encoded, while the date and entry id are appended as
  					// they are.
  					String requestURL  = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp"+"?a=55"+"&u="+URLEncoder.encode(eUsername, "UTF-8")+"&p="+URLEncoder.encode(ePassword, "UTF-8")+
					"&iGoalDate="+strDate+"&userEntered=1&delete_item="+fitnessDeleteID+"&did=android";
  					
  					HttpGet httpget = new HttpGet(requestURL);
  			        
  			        // Create a response handler
  			        ResponseHandler<String> responseHandler = new BasicResponseHandler();
  			        try {
  			        	strResponseDeleteFitnessItem = httpclient.execute(httpget, responseHandler);
  			        } finally {
  			        	httpclient.getConnectionManager().shutdown();
  			        }
  			        
  			        if (parseDataDeleteFitness(strResponseDeleteFitnessItem)) {
  			        	handlerDeleteFitness.sendEmptyMessage(0);
  			        } else {
  			        	handlerDeleteFitness.sendEmptyMessage(-1);
  			        }
  				}
  				catch (Exception e) {  
  					e.printStackTrace();
  					handlerDeleteFitness.sendEmptyMessage(-1);
  				}  
  			}  
  		};  
  		t.start();
  	}
  	
  	/**
  	 * Same test as parseDataAddEditFitness.
  	 */
  	private boolean parseDataDeleteFitness(String response) {
  		boolean retVal = false;
  		
  		if (response.length() > 0) {
  			if (response.startsWith("OK")) {
  				retVal = true;
  			}
  		}
  		
  		return retVal;
  	}
}
