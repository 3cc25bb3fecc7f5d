/*
 * Lets the user create, edit or delete one manual fitness entry (name, minutes, calories burned)
 * by sending it to a remote handler over HTTP GET. onCreate reads launch extras into fields that
 * pick the mode and where to go afterwards, then wires the save and delete buttons. Save validates
 * the fields, builds an add or edit request on a worker thread and posts 0 or -1 to a Handler;
 * delete asks for confirmation first and uses its own thread and Handler. Both Handlers dismiss
 * the shared progress dialog, then either finish with navigation or show an error, and
 * httpTryCount drives one automatic retry of a failed save.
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

public class CreateFitness extends Activity {
	private static final String TAG = "CreateFitness";
	UserData appState;
	TextView fitc_namelabel;
	EditText fitc_nameedittext;
	EditText fitc_minutesvalue;
	EditText fitc_caloriesburnedvalue;
	Button fitc_savebtn;
	Button fitc_deletebtn;
	private Float userWeight;
	private Boolean isMetric;
	/**
	 * Values from the launch extras, shown in the fields only in edit mode.
	 */
	private int caloriesBurnedPassed = 0;
	private int minutesPassed = 0;
	private String strResponseAddFitnessItem = "";
	private String strResponseDeleteActivity = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Number of attempts in the current save or delete; the save Handler retries while it is below
	 * 2, and both Handlers reset it to 0 once they reach a final outcome.
	 */
	private int httpTryCount = 0;
	/**
	 * Stays -1 when no extras are passed, which sends every fromIntent switch below to its default
	 * branch.
	 */
	private int fromIntent = -1;
	/**
	 * Set only by the delete path, so only the delete Handler checks it before dismissing.
	 */
	private boolean progressOpen = false;
	private String strDate;
	private long fitnessID;
	private String fitnessName;
	private boolean isEditMode;
	private String eUsername ="";
	private String ePassword ="";
	GoogleAnalyticsTracker tracker;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Cast to the specific Application subclass
        appState = ((UserData)getApplicationContext());
		
		// get stored credentials
        eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();   
        
        setContentView(R.layout.createfitness);  
        
        // Google analytics
        tracker = GoogleAnalyticsTracker.getInstance();
		// Started here and stopped in onDestroy so each launch of the screen has a matching start
		// and stop.
		tracker.start("UA-XXXXXXXX-X", 20, this);
		tracker.trackPageView("/fitnessManualEntryScreen");
        
        fitc_namelabel = (TextView) findViewById(R.id.fitc_namelabel);
        fitc_nameedittext = (EditText) findViewById(R.id.fitc_nameedittext);
        fitc_minutesvalue = (EditText) findViewById(R.id.fitc_minutesvalue);
        fitc_caloriesburnedvalue = (EditText) findViewById(R.id.fitc_caloriesburnedvalue);
        fitc_savebtn = (Button) findViewById(R.id.fitc_savebtn);
        fitc_deletebtn = (Button) findViewById(R.id.fitc_deletebtn);
        
        
		// Without extras, isEditMode stays false and strDate stays null, so the screen opens as a
		// blank new entry.
		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			fromIntent = extras.getInt("com.meldavel.app.fromIntent");
			fitnessName = extras.getString("com.meldavel.app.fitnessName");
			fitnessID = extras.getLong("com.meldavel.app.fitnessID");
			isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
			strDate = extras.getString("com.meldavel.app.fitnessDate");
			minutesPassed = extras.getInt("com.meldavel.app.fitnessMinutes");
			caloriesBurnedPassed = extras.getInt("com.meldavel.app.fitnessCaloriesBurned");
		}
		
        TextView titleNameTV; // title of page
		titleNameTV = (TextView) findViewById(R.id.titlebarlabel);
		titleNameTV.setText("Fitness Detail");
		
		// Edit mode fills all three fields from the extras; the numbers go through
		// Integer.toString, so 45 minutes shows as "45".
		if(isEditMode)
		{
			fitc_nameedittext.setText(fitnessName);
			fitc_minutesvalue.setText(Integer.toString(minutesPassed));
			fitc_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedPassed));
		}
			
			
		// Delete is offered only for an existing entry, because its request needs fitnessID.
		if(isEditMode == true){
			fitc_deletebtn.setVisibility(View.VISIBLE);
        } else {
        	
        	fitc_deletebtn.setVisibility(View.GONE);
        }
		
		
		fitc_savebtn.setOnClickListener(saveButtonListener);
		fitc_deletebtn.setOnClickListener(deleteButtonListener);
		
		userWeight = appState.getUserWeight();
		isMetric = appState.getIsMetric();
		
		// A missing weight or one below 1 (for example 0.5) falls back to 150.
		if(userWeight == null || userWeight < 1){
			userWeight = 150f; // default weight
		}
		
		if(isMetric == null){
			isMetric = false;
		}
		
		
		// Fills in the name even outside edit mode; on save, this same fromIntent value makes the
		// new-entry request send cbFavorites=no.
		if(fromIntent == 14){
			fitc_nameedittext.setText(fitnessName);
		}
     
    }
    
    @Override
	protected void onDestroy() {		
		super.onDestroy();
		tracker.stop();
    }
    
    
    private View.OnClickListener deleteButtonListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure you wish to delete this activity for this day?");
			builder.setPositiveButton("Yes", null);
	        // This listener replaces the null one set just above, so tapping Yes starts the delete
	        // request.
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	   getThreadedHTTPDataDeleteActivity();
	                }
	            });
	        
	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    // Cancel the dialog
	                }
	            });

	        // Showing a dialog on a finishing activity would fail, so each dialog here is shown
	        // only while the activity is alive.
	        if (!CreateFitness.this.isFinishing()){builder.show();}
			
		}
    };
    
    /**
	 * thread for deleting the activity
	 */
	private void getThreadedHTTPDataDeleteActivity(){
		// Counted the same way as saves; the delete Handler resets it on both outcomes and never
		// retries.
		httpTryCount++;
		// Opens a dialog only when none is showing, so repeated taps don't stack spinners; it is
		// modal and not cancelable.
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !CreateFitness.this.isFinishing()){
			progressDialog1 = ProgressDialog.show(CreateFitness.this, "", "Deleting Activity...", true, false);
			progressOpen=true;
		}
		
    	// The anonymous thread can only capture final locals, so the stored credentials are copied
    	// here.
    	final String username = eUsername;
    	final String password = ePassword;
		
		
		final Thread t1 = new Thread() {
    		public void run() {
    			try {	
    		    	HttpParams httpParameters = new BasicHttpParams();
    		    	// With a 3 s connect and a 5 s read timeout, a stalled server fails after
    		    	// about 8 s rather than hanging the spinner.
    		    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);      // timeout for establishing connection
    				HttpConnectionParams.setSoTimeout(httpParameters, 5000);        	  // timeout when reading
    		    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
    				
    		    	String requestURL = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp"
										+ "?a=23"
										+ "&u="
										+ URLEncoder.encode(username, "UTF-8")
										+ "&p="
										+ URLEncoder.encode(password, "UTF-8")
										+ "&iDeleteID="
										+ Long.toString(fitnessID)
										+ "&did=android";

    		        HttpGet httpget = new HttpGet(requestURL);
    					
    		        // Create a response handler
    		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		        try {
    		        	// BasicResponseHandler throws on a status of 300 or more, which lands in
    		        	// the outer catch and reports failure (-1).
    		        	strResponseDeleteActivity = (String) httpclient.execute(httpget, responseHandler);
    		        } finally {
    		        	// Runs even when execute throws, so each attempt releases its connection
    		        	// manager.
    		        	httpclient.getConnectionManager().shutdown();
    		        }
    				// Success means the body starts with "OK"; anything else is reported as -1.
    				if(parseDataAddFitnessItem(strResponseDeleteActivity)){
    					handlerDeleteActivity.sendEmptyMessage(0);
    				}else{
    					handlerDeleteActivity.sendEmptyMessage(-1);
    				}
    				
    			}catch (Exception e) {
    				handlerDeleteActivity.sendEmptyMessage(-1);
    				 
    			}
    		}
    	};
    	t1.start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there, where dialogs and startActivity are allowed.
	 */
	private Handler handlerDeleteActivity = new Handler() {
    	public void handleMessage(Message msg)	{
    		if(progressOpen && progressDialog1 != null){
    			progressDialog1.dismiss();
    			progressOpen=false;
    		}
    		
    		if(msg.what == 0){
    			// Success, finish activity and show Fitness screen
    			httpTryCount = 0;
    			
    			// With fromIntent 8, the caller gets RESULT_OK back; otherwise a new Fitness
    			// screen is opened, and this screen closes in both cases.
    			if(fromIntent == 8){
    				setResult(RESULT_OK); // tell previous screen we're done
    			} else { // Default behavior
    				Intent intent = new Intent(CreateFitness.this, com.meldavel.app.Fitness.class);
    				startActivity(intent);
    			}
    			finish();
    		}
    		
    		else {
    			// A failed delete goes straight to the error dialog with no retry.
    			httpTryCount = 0;
    			AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
		        builder.setPositiveButton("ok", null);
		        if (!CreateFitness.this.isFinishing()){builder.show();}
    		}
    	}
    };
	
	private View.OnClickListener saveButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			String newName = fitc_nameedittext.getText().toString();
			String newMinutes = fitc_minutesvalue.getText().toString();
			String newCaloriesBurned = fitc_caloriesburnedvalue.getText().toString();
			// All three checks run even after one fails, so a single dialog lists every problem
			// found.
			boolean isError = false;
			String errorMsg = "";
			
			// validate name
			if(newName.length() <  1){
				isError = true;
				errorMsg += "Activity Name must not be blank.\n";
			}
			
			// validate minutes
			if(newMinutes.length() <  1){
				isError = true;
				errorMsg += "How Long must not be blank.\n";
			}
			try{
				// Parsing happens even when the field is blank, so a blank field can add both a
				// blank message and a range message.
				double min = Utilities.safeParseDouble(newMinutes);
				// Accepted minutes are 1 to 500; for example 0 or 600 gives the range error.
				if(min <1 || min > 500){
					isError = true;
					errorMsg += "How Long value is out of range.\n";
				}
			}catch (Exception e){
				// A parse exception flags the error without adding a message; if nothing else
				// failed, the fallback text at display time is used.
				isError = true;
			}
			
			// validate calories
			if(newCaloriesBurned.toString().length() <1){
				isError = true;
				errorMsg += "Calories Burned must not be blank.\n";
			}
			try{
				double cb = Utilities.safeParseDouble(newCaloriesBurned);
				// Accepted calories are 1 to 1000.
				if(cb <1 || cb > 1000){
					isError = true;
					errorMsg += "Calories Burned value is out of range.";
				}
			}catch (Exception e){
				isError = true;
			}
			
			if(isError){
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
				builder.setTitle("Error");
				// Covers the case where only a parse exception set isError and errorMsg is still
				// empty.
				if(errorMsg.length() == 0){errorMsg = "Please fix input values";}
				builder.setMessage(errorMsg);
		        builder.setPositiveButton("ok", null);
		        if (!CreateFitness.this.isFinishing()){builder.show();}
			}else{
				// all input is good, send to server
				getThreadedHTTPDataAddFitnessItem();
			}
		}
    };
    
    /**
	 * thread for saving the fitness item
	 */
	private void getThreadedHTTPDataAddFitnessItem(){
		// First save makes this 1 and the retry makes it 2, which stops further retries in
		// handlerAddFitnessItem.
		httpTryCount++;
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !CreateFitness.this.isFinishing()){
			progressDialog1 = ProgressDialog.show(CreateFitness.this, "", "Saving...", true, false);
		}

		final Thread t1 = new Thread() {
    		public void run() {
    			try {	
    		    	HttpParams httpParameters = new BasicHttpParams();
    		    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);      // timeout for establishing connection
    				HttpConnectionParams.setSoTimeout(httpParameters, 5000);        	  // timeout when reading
    		    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
    				
    		    	String requestURL;
    		    	
    		    	// Edit mode sends a=22 with the entry's ID so the server updates that item;
    		    	// otherwise a=26 creates a new one on strDate.
    		    	if(isEditMode){
    		    		requestURL = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp" +
									 "?a=22" +
									 "&u=" + URLEncoder.encode(eUsername, "UTF-8") +
									 "&p=" + URLEncoder.encode(ePassword, "UTF-8") +
									 "&dteDateShowing=" + URLEncoder.encode(strDate, "UTF-8");
    		    			
    		    			// Sent with an empty value in both branches.
    		    			requestURL += "&iGoalNum=";
    		    			
    		    			// Minutes and calories go as the raw field text, not the parsed
    		    			// doubles, so "30.0" is sent as 30.0; only the description and dates
    		    			// are URL-encoded.
    		    			requestURL += "&iExEditID=" +
    		    				    fitnessID +
    		    				    "&txtMinutes=" +
    		    				    fitc_minutesvalue.getText().toString() +
    		    				    "&txtCalories=" +
    		    				    fitc_caloriesburnedvalue.getText().toString() +
    		    				    "&extype=manual" +
    		    				    "&txtUserDescription=" +
    		    				    URLEncoder.encode(fitc_nameedittext.getText().toString(), "UTF-8") +
    		    				    "&selDayAdded=" +
    		    				    URLEncoder.encode(strDate, "UTF-8") +
    		    				    "&cbFavorites=no" +
    		    				    "&did=android";
    		    		
    		    	}else{
    		    		
    		    		requestURL = "http://www.fitnesstracker.example/iphone/iphone_handler2.asp" +
				 						 "?a=26" +
				 						 "&u=" +
				 						 URLEncoder.encode(eUsername, "UTF-8") +
				 						 "&p=" +
				 						 URLEncoder.encode(ePassword, "UTF-8") +
				 						 "&dteDateShowing=" +
				 						 URLEncoder.encode(strDate, "UTF-8");
    		    		
    		    		requestURL += "&iGoalNum=";
				 		
				 		requestURL += "&txtUserDescription=" +
							 		  URLEncoder.encode(fitc_nameedittext.getText().toString(), "UTF-8") +
							 		  "&txtMinutes=" +
							 		  fitc_minutesvalue.getText().toString() +
							 		  "&txtCalories=" +
							 		  fitc_caloriesburnedvalue.getText().toString() +
							 		  "&selDayAdded=" +
							 		  URLEncoder.encode(strDate, "UTF-8");
				 		
    		    		// Only fromIntent 14 sends no; every other new entry, including launches
    		    		// without extras, sends yes.
    		    		if(fromIntent == 14){
    		    			requestURL += "&cbFavorites=no";
    		    		}else{
    		    			requestURL += "&cbFavorites=yes";
    		    		}
    		    		         
    		    		requestURL += "&did=android";
    		    	}
    		    	
    		        HttpGet httpget = new HttpGet(requestURL);
    					
    		        // Create a response handler
    		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		        try {
    		        	strResponseAddFitnessItem = (String) httpclient.execute(httpget, responseHandler);
    		        } finally {
    		        	httpclient.getConnectionManager().shutdown();
    		        }
    				// Same "OK" prefix test as delete; the result is posted to the save Handler,
    				// never handled on this thread.
    				if(parseDataAddFitnessItem(strResponseAddFitnessItem)){
    					handlerAddFitnessItem.sendEmptyMessage(0);
    				}else{
    					handlerAddFitnessItem.sendEmptyMessage(-1);
    				}
                    
    			}catch (Exception e) {
    				// The exception is only logged; the user sees the generic message once retries
    				// run out.
    				Log.d(TAG, "Error occurred during load " + e);
    				handlerAddFitnessItem.sendEmptyMessage(-1);
    				 
    			}
    		}
    	};
    	t1.start();
	}
	
    /**
     * Dismisses the dialog on every message; a retry then opens a new one because none is showing.
     */
    private Handler handlerAddFitnessItem = new Handler() {
    	public void handleMessage(Message msg)	{
    		if(progressDialog1 != null){
    			progressDialog1.dismiss(); 
    		}
    		
    		// Trace: first attempt fails with count 1, so it retries; the second fails with count
    		// 2, so the error dialog shows and the count goes back to 0.
    		if(msg.what == -1 && httpTryCount < 2){
				// error on load, load again
				getThreadedHTTPDataAddFitnessItem(); 
			}else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitness.this);
		        builder.setTitle("Oops");
		        builder.setMessage("An error occurred. Please make sure you are connected and try again.");
		        builder.setPositiveButton("ok", null);
		        if (!CreateFitness.this.isFinishing()){builder.show();}
			}
    		else if(msg.what == 0){
    			// Successful, go to the Fitness screen or return to the caller
    			httpTryCount = 0;
    			
    			// fromIntent 11 opens Fitness on the saved date and passes 13 as its fromIntent,
    			// 12 just returns RESULT_OK, and any other value opens Fitness on the saved date.
    			switch(fromIntent){
    			case 11:
    	    			Intent intent = new Intent(CreateFitness.this, com.meldavel.app.Fitness.class);
    					intent.putExtra("com.meldavel.app.currentDate", strDate);
    					intent.putExtra("com.meldavel.app.fromIntent", 13);
    	    			startActivity(intent);
    	    			break;
    			case 12:
    					setResult(RESULT_OK); // tell previous screen we're done
    					break;
	    	        default:
	    	        	Intent intent2 = new Intent(CreateFitness.this, com.meldavel.app.Fitness.class);
						intent2.putExtra("com.meldavel.app.currentDate", strDate);
		    			startActivity(intent2);
	    	        	break;
		        }
    			// Every successful branch closes this screen, including case 12, whose caller
    			// regains focus.
    			finish();
    		}
    	}
    };	
    	
    /**
	 * parse response from saving the fitness item
	 */
	private boolean parseDataAddFitnessItem(String response){
		// True only for a non-empty body starting with "OK"; for example "OK" or "OK 5" gives
		// true, and "" or "Error" gives false.
		boolean retVal = false;
		
		if(response.length() > 0 && response.startsWith("OK")){
			retVal = true;
		}
		
		return retVal;
	}

}
