package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

public class CreateFitnessStrength extends Activity {

	//***============================================================================================
	//***     CLASS VARIABLES
	//***============================================================================================

	// Class variables
		private static final String TAG = "CreateFitnessStrength";
		private long fitnessDeleteID = 0;
		private int setsPassed = 0;
		private int repsPassed = 0;
		private int weightPassed = 0;
		private int sets = 0;
		private int reps = 0;
		private int weight = 0;
		private String strResponseAddFitnessItem = "";
		private String strResponseDeleteFitnessItem = "";
		private ProgressDialog progressDialog1 = null;
		private String strDate;  // comes from intent
		private int httpTryCount = 0;  // keep track of how many times we have tried connecting to the internet
		private int fromIntent = -1; // where this activity came from
		private boolean progressOpen = false;
		private boolean isFitnessFavorite = false; // default, if new fitness item from createfitness
		private String eUsername = "";
		private String ePassword = "";
	
	// Objects
		UserData appState;
		GoogleAnalyticsTracker tracker;  // google analytics
	
	// Activity Data
		private boolean isEditMode;  // same activity is used when adding or editing fitness
		private String  fitnessName; // from intent
		private long    fitnessNumber;
		private Float userWeight;
		private Boolean isMetric;  // yes/no
	
	// Views
		TextView cfs_namelabel;
		EditText cfs_nameedittext;
		EditText cfs_setsvalue;
		EditText cfs_repsvalue;
		EditText cfs_weightvalue;
		CheckBox cfs_checkbox;
		Button cfs_savebtn;
		Button cfs_deletebtn;
	
	//***============================================================================================
	//***     ACTIVITY LIFE CYCLE
	//***============================================================================================

			@Override
			public void onCreate(Bundle savedInstanceState) {
				
				super.onCreate(savedInstanceState);
				appState =  (UserData)getApplicationContext();  
		    	eUsername = appState.getEncryptedUserName();
		    	ePassword = appState.getEncryptedPassword(); 
		        setContentView(R.layout.createfitnessstrength);						
						
				    // google analytics
					tracker = GoogleAnalyticsTracker.getInstance();
					tracker.start("UA-00000000-0", 20, this);
					tracker.trackPageView("/createFitnessStrengthScreen");
				
				// set up views
				    cfs_namelabel = (TextView) findViewById(R.id.cfs_namelabel);		
				    cfs_nameedittext = (EditText) findViewById(R.id.cfs_nameedittext);	
					cfs_setsvalue = (EditText) findViewById(R.id.cfs_setsvalue);
					cfs_repsvalue = (EditText) findViewById(R.id.cfs_repsvalue);
					cfs_weightvalue = (EditText) findViewById(R.id.cfs_weightvalue);
					cfs_checkbox = (CheckBox) findViewById(R.id.cfs_checkbox);
					cfs_savebtn = (Button) findViewById(R.id.cfs_savebtn);	
					cfs_deletebtn = (Button) findViewById(R.id.cfs_deletebtn);
					
					// set next focus when using next button on keyboard
					cfs_setsvalue.setNextFocusDownId(R.id.cfs_repsvalue);
					cfs_repsvalue.setNextFocusDownId(R.id.cfs_weightvalue);
						
				// get passed in info
					Bundle extras = getIntent().getExtras();
				    if (extras != null) {
				    	fromIntent 	 = extras.getInt("com.meldavel.app.fromIntent");
				    	
				    	// if we are coming from favorites set the favorite flag for this item. we will default to checked for a favorite item
				    	if (fromIntent == 27) isFitnessFavorite = true;
				    	
				    	fitnessName  = extras.getString("com.meldavel.app.fitnessName");
				    	fitnessNumber  = extras.getLong("com.meldavel.app.fitnessID");
				    	fitnessDeleteID  = extras.getLong("com.meldavel.app.fitnessDeleteID"); // exercise id sent to the server when editing
				    	isEditMode  = extras.getBoolean("com.meldavel.app.isEditMode"); // flag, is editing or adding
				    	strDate  = extras.getString("com.meldavel.app.fitnessDate"); // which date are we adding this to?
				    	setsPassed  = extras.getInt("com.meldavel.app.fitnessSets"); // for edit mode - existing sets
				    	repsPassed  = extras.getInt("com.meldavel.app.fitnessReps"); // for edit mode - existing reps
				    	weightPassed  = extras.getInt("com.meldavel.app.fitnessWeight"); // for edit mode - existing weight
				    }
				    
				    // set titlebar label
				    TextView titlebarlabel = (TextView) findViewById(R.id.titlebarlabel);
				    titlebarlabel.setText("Fitness Detail");

				// set fitness item name for label and search function
				    if (fitnessName != null) cfs_nameedittext.setText(fitnessName);
				    
				// set favorite check box to checked if this is coming from favorite
				    if (isFitnessFavorite){
				    	cfs_checkbox.setChecked(true);
				    } else {
				    	cfs_checkbox.setChecked(false);
				    }
				    
				// if this is initiated from edit mode, attempt to fill previous values
				    if (isEditMode) {
				    	cfs_setsvalue.setText(Integer.toString(setsPassed));
				    	cfs_repsvalue.setText(Integer.toString(repsPassed));
				    	cfs_weightvalue.setText(Integer.toString(weightPassed));
				    	cfs_deletebtn.setVisibility(View.VISIBLE);
				    } else {
				    	cfs_deletebtn.setVisibility(View.GONE);
				    }

				
				// button listeners
				    cfs_savebtn.setOnClickListener(saveButtonListener);
				    
			}
			
			@Override
			protected void onDestroy() {
				super.onDestroy();	
				tracker.stop();
			}
	//***============================================================================================
	//***     END - ACTIVITY LIFE CYCLE
	//***============================================================================================
			
	//***============================================================================================
	//***     USER INPUT
	//***============================================================================================

			private View.OnClickListener saveButtonListener = new View.OnClickListener() {
				public void onClick(View v) { 
	    			
	    			String errorMsg = ""; // warn users about invalid inputs
	    			boolean isError = false; // keep track of input errors and attempt to fix
	    			
	    			// pull text values from numeric input fields
				    String newName = cfs_nameedittext.getText().toString(); 
				    String newSets = cfs_setsvalue.getText().toString(); 
				    String newReps = cfs_repsvalue.getText().toString(); 
				    String newWeight = cfs_weightvalue.getText().toString(); 
				    
				    
				 // initial validation
				    
				    // don't allow user to add a blank name, must have something
	    			if (newName.length() < 1){
	    				isError = true;
	    				errorMsg += "Must provide a name for this exercise.";
	    			}
	    			
	    			// attempt to correct blank numeric fields
	    			if (newSets.length() < 1){
	    				newSets = "0";
	    				cfs_setsvalue.setText("0");
	    			}
	    			if (newReps.length() < 1) {
	    				newReps = "0";
	    				cfs_repsvalue.setText("0");
	    			}
	    			if (newWeight.length() < 1) {
	    				newWeight = "0";
	    				cfs_weightvalue.setText("0");
	    			}
	    			
	    			// pull out favorites checkbox state. we will add or remove based on this
	    			isFitnessFavorite = cfs_checkbox.isChecked();
	    			
					// range validation
	    			try {
	    				int iSets = Utilities.safeParseInt(newSets);
	    				int iReps = Utilities.safeParseInt(newReps); 
	    				int iWeight = Utilities.safeParseInt(newWeight);
	    				if (iSets < 0 || iSets > 500){
	    					isError = true;
	    					errorMsg += "Sets value is out of range." ;
	    				}
	    				if (iReps < 0 || iReps > 500){
	    					isError = true;
	    					errorMsg += "Reps value is out of range." ;
	    				}
	    				if (iWeight < 0 || iWeight > 1000){
	    					isError = true;
	    					errorMsg += "Weight value is out of range.";
	    				}
	    				
	    				sets = iSets; // send as int to server
		    			reps = iReps; // send as int to server
		    			weight = iWeight; // send as number to server
	    			} catch (Exception e){
	    				isError = true;
	    			}
	    			
	    			// error 
	    			if (isError){
	    				AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
	    				builder.setTitle("Error");
	    				if (errorMsg.length() == 0) errorMsg = "Please fix input values";
	    				builder.setMessage(errorMsg);
	    				builder.setPositiveButton("ok", null); 
	    				if (!isFinishing()){ builder.show(); }
	    			}
	    			
	    			// no errors - save to server
	    			else {
	    				
	    				addEditCustomFitness();
	    				
	    			}

				} 
			};	
	//***============================================================================================
	//***     END - USER INPUT
	//***============================================================================================
			
	//***============================================================================================
	//***     ADD OR EDIT CUSTOM FITNESS
	//***============================================================================================
				
	    private void addEditCustomFitness() {
			httpTryCount++;
			
			if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()){
				progressDialog1 = ProgressDialog.show(CreateFitnessStrength.this, "", "Loading...", true, false);
				progressOpen = true;
			}
			
        	Thread t = new Thread() {
				public void run() {
					
					try  {
						
						HttpParams httpParameters = new BasicHttpParams(); 
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
					    int timeoutSocket = 5000; 
					    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
						HttpClient httpclient = new DefaultHttpClient(httpParameters); 
					    String requestURL; 
					    
					    if (isEditMode) {
					    	requestURL = 
							"http://www.fitnessapp.example/iphone/iphone_handler2.asp?"+
							"a=54"+
							"&u="+URLEncoder.encode(eUsername, "UTF-8")+
							"&p="+URLEncoder.encode(ePassword, "UTF-8")+
							"&exercise_id="+fitnessDeleteID+
							"&sets="+sets+
							"&reps="+reps+
							"&weight="+weight+
					    	"&did=android";
					    } else {
					    	requestURL = 
							"http://www.fitnessapp.example/iphone/iphone_handler2.asp?"+
							"a=51"+
							"&u="+URLEncoder.encode(eUsername, "UTF-8")+
							"&p="+URLEncoder.encode(ePassword, "UTF-8")+
							"&dowhat="+"addex"+
							"&DateShowing="+strDate+  
							"&type="+"2"+
							"&strNewExercise="+URLEncoder.encode(cfs_nameedittext.getText().toString(), "UTF-8")+ 
							"&intNewExerciseSets="+sets+
							"&intNewExerciseReps="+reps+
							"&intNewExerciseWeight="+weight;	
					    	if (isFitnessFavorite) {
					    		requestURL = requestURL + "&cbAddToFavorites=true";
					    	} else {
					    		requestURL = requestURL + "&cbAddToFavorites=false";
					    	}
					    	requestURL = requestURL + "&did=android";
					    }
					    
                        HttpGet httpget = new HttpGet(requestURL); 
                        ResponseHandler<String> responseHandler = new BasicResponseHandler(); 
                        
                        try {
                        	strResponseAddFitnessItem = httpclient.execute(httpget, responseHandler); 
                        } finally {
                        	httpclient.getConnectionManager().shutdown();
                        }
                        
                        if (parseDataAddEditCustomFitness(strResponseAddFitnessItem)) {
                        	handlerAddEditCustomFitness.sendEmptyMessage(0);
                        } else {
                        	handlerAddEditCustomFitness.sendEmptyMessage(-1);
                        }
						
					} catch(Exception e) {
						e.printStackTrace();
						handlerAddEditCustomFitness.sendEmptyMessage(-1);
					}
				}
			};
			t.start();
		}
		
	    // we aren't doing too much with the data here so only verify the response from server
	    private boolean parseDataAddEditCustomFitness(String response) {
	    	
	    	boolean retVal = false;
	    	
	    	if (response.length() > 0) {
	    		if (response.startsWith("OK")) { retVal = true; }
	    	}
			return retVal;	
	    }  
	//***============================================================================================
	//***     END - ADD OR EDIT CUSTOM FITNESS
	//***============================================================================================
			
	//***============================================================================================
	//***     HANDLERS
	//***============================================================================================
				
			private Handler handlerAddEditCustomFitness = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					if (progressOpen && (progressDialog1 != null)){
						progressDialog1.dismiss();
						progressOpen = false;
					}
					
					// something went wrong, retry
					if (msg.what == -1 && httpTryCount < 2) {
						addEditCustomFitness();
					}
					
					// something went wrong, max tries reached
					else if (msg.what == -1 && httpTryCount >= 2) {
						httpTryCount = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(CreateFitnessStrength.this);
						builder.setTitle("Oops");
						builder.setMessage("An error occurred. Please make sure you are connected and try again.");
						builder.setPositiveButton("ok", null); 
						if (!isFinishing()){ builder.show(); }
					} 
					
					// success
					else if (msg.what == 0) {
						httpTryCount = 0;
						switch (fromIntent) {
							case 25:
								Intent todoIntent = new Intent(CreateFitnessStrength.this, Fitness.class);
								todoIntent.putExtra("com.meldavel.app.currentDate", strDate);
								todoIntent.putExtra("com.meldavel.app.fromIntent", 29);
								startActivity(todoIntent);				
								break;
							// return to the calling activity
							case 28:
								setResult(RESULT_OK);
								break;
							// default, go to the fitness screen
							default:
								Intent favIntent = new Intent(CreateFitnessStrength.this, Fitness.class);
								favIntent.putExtra("com.meldavel.app.currentDate", strDate);
								startActivity(favIntent);
								break;
						}
						finish();
					}
				}
			};
			
	//***============================================================================================
	//***     END - HANDLERS
	//***============================================================================================
	} // end class
