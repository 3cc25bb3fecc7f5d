package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WeightGoal extends Activity {
	
	private static final String TAG = "WeightGoal";
	
	UserData appState;
	
	private String eUsername = "";
	private String ePassword = "";
	private String strResponseMTGoalNum = "";
	private String strResponseCurrentGoal = "";
	private String strResponseSaveGoal = "";
	
	TextView currentgoaltextlabel;
	TextView currentweightlabel;
	EditText targetweightedittext;
	Button bywhenbtn;
	TextView newdatelabel;
	Button savebtn;
	TextView newgoalpacelabel;
	TextView newgoalerrorlabel;
	
	private ProgressDialog progressDialog1 = null;
	private int httpTryCount = 0;
	private boolean progressOpen = false;
	
	private boolean isSpark5 = false;
	private Double currentWeight = 0.0;
	private Double endWeight = 0.0;
	private Date goalTargetDate = null;
	
	//Fields for the save
	private Date newGoalTargetDate = null;
	private Double startWeight = 0.0;
	private Date baselineDate = null;
	private Integer height1 = 0;
	private Integer height2 = 0;
	private int heightUnit = -1;
	private boolean isLose = false;
	
	//For Date Selector
	private int mYear;
    private int mMonth;
    private int mDay;
    static final int DATE_DIALOG_ID = 0;
    //End Fields for Date Selector
    
    GoogleAnalyticsTracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = (UserData) getApplicationContext();
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
		
		checkLogin();
		
        setContentView(R.layout.weightgoal);  //inflate activity layout XML
        
        //Begin Google Analytics Code
	    tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-00000000-0", 20, this);
	    tracker.trackPageView("/weightGoalScreen");
	    //End Google Analytics Code
        
        NavBar navBar = (NavBar) findViewById(R.id.navBarWeightGoal);
		navBar.setTabActive(4);
		
		TextView titleField = (TextView) findViewById(R.id.titlebarlabel);
		titleField.setText("Manage Weight Goal");
		
		
		currentgoaltextlabel = (TextView) findViewById(R.id.wg_currentgoaltextlabel);
		currentweightlabel = (TextView) findViewById(R.id.wg_currentweightlabel);
		targetweightedittext = (EditText) findViewById(R.id.wg_targetweightedittext);
		bywhenbtn = (Button) findViewById(R.id.wg_bywhenbtn);
		newdatelabel = (TextView) findViewById(R.id.wg_newdatelabel);
		savebtn = (Button) findViewById(R.id.wg_savebtn);
		newgoalpacelabel = (TextView) findViewById(R.id.wg_newgoalpacelabel);
		newgoalerrorlabel = (TextView) findViewById(R.id.wg_newgoalerrorlabel);
		
		savebtn.setOnClickListener(saveButtonListener);
		
		//get date selector ready
		//Begin Date Selector stuff
		bywhenbtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        showDialog(DATE_DIALOG_ID);
		    }
		});
		
        // get the current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        //End Date Selector Stuff
        
        //If we don't have the MTGoalNum yet, go ahead and try to get it.
        if(appState.getMTGoalNum() < 0){
        	getThreadedHTTPDataMTGoalNum();
        } else {
        	getThreadedHTTPDataCurrentGoal();
        }
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	checkLogin();
    }
	
    //Checks to see if user is currently logged in.
	public void checkLogin(){
		//If user is NOT logged in, take them back to the login page
		if(!appState.isLoggedIn()){
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			finish();
		}
	}
	
	//Date Selector Stuff
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    
                    Calendar newCal = new GregorianCalendar(mYear, mMonth, mDay);
                    newGoalTargetDate = newCal.getTime();
                    
                    updateDisplay();
                }
            };
            
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
        }
        return null;
    }

    // updates the date in the TextView
    private void updateDisplay() {
        newdatelabel.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(mMonth + 1).append("/")
                    .append(mDay).append("/")
                    .append(mYear).append(" "));
    }
    //End Date Selector Stuff
    
    //Begin Screen Initialization
    private void getThreadedHTTPDataMTGoalNum(){
		
		httpTryCount++;
		
		//Start up the progress dialog, if its not already up.
		if ((progressDialog1 == null || !progressDialog1.isShowing() ) && ! isFinishing()){
			//Retain dialog, but show progress indicator.
	        progressDialog1 = ProgressDialog.show(WeightGoal.this, "", 
	                        "Loading...", true, false);
	        progressOpen = true; //we have an open progress dialog!		            	
		}
		
	    Thread t = new Thread() {
			public void run() {
			
				try{
					//Create a connection timeout and socket timeout so that no thread will
					//lock up.
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
					String requestURL = System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp?a=15&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&did=android";
					HttpGet httpget = new HttpGet(requestURL);
						
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
						
					//Send request and retrieve response as a string
					try {
						strResponseMTGoalNum = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataMTGoalNum(strResponseMTGoalNum);
						
					handlerMTGoalNum.sendEmptyMessage(0);
			            
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	handlerMTGoalNum.sendEmptyMessage(-1);
		        }
			}
		};
		t.start();
	}
	
	private Handler handlerMTGoalNum = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//One reason this may run is an exception. Retry.
	        if(msg.what == -1 && httpTryCount < 2){//Re-run the http data retrieval
	        	getThreadedHTTPDataMTGoalNum();
	        }else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				if(progressOpen && progressDialog1 != null){
					progressDialog1.dismiss();
					progressOpen = false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(WeightGoal.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			}else if(msg.what == 0){
	        	httpTryCount = 0; //reset
	        	//Go ahead and get the current weight goal data needed for this page.
	        	getThreadedHTTPDataCurrentGoal();	        	
	        }
		}
	};
	
	private void parseDataMTGoalNum(String response){
		if(response.length() > 0){
			String[] tmpArr = response.split(":");
			
			if(tmpArr.length == 2){				
				appState.setMTGoalNum(Utilities.safeParseLong(tmpArr[1]));
				
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(WeightGoal.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			}
		}
	}
	
	private void getThreadedHTTPDataCurrentGoal(){
		
		httpTryCount++;
		
		//Start up the progress dialog, if its not already up.
		if ((progressDialog1 == null || !progressDialog1.isShowing() ) && ! isFinishing() ){
			//Retain dialog, but show progress indicator.
	        progressDialog1 = ProgressDialog.show(WeightGoal.this, "", 
	                        "Loading...", true, false);
	        progressOpen = true; //we have an open progress dialog!		            	
		}
		
	    Thread t = new Thread() {
			public void run() {
			
				try{
					//Create a connection timeout and socket timeout so that no thread will
					//lock up.
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
					String requestURL = System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp?a=41&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&did=android";
					HttpGet httpget = new HttpGet(requestURL);
						
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
						
					//Send request and retrieve response as a string
					try {
						strResponseCurrentGoal = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataCurrentGoal(strResponseCurrentGoal.trim());
						
					handlerCurrentGoal.sendEmptyMessage(0);
			            
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	handlerCurrentGoal.sendEmptyMessage(-1);
		        }
			}
		};
		t.start();
	}
	
	private Handler handlerCurrentGoal = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//One reason this may run is an exception. Retry.
	        if(msg.what == -1 && httpTryCount < 2){//Re-run the http data retrieval
	        	getThreadedHTTPDataCurrentGoal();
	        	return;
	        }else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(WeightGoal.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			}else if(msg.what == 0){
	        	httpTryCount = 0; //reset
	        	
	        	if(isSpark5){
	        		AlertDialog.Builder builder = new AlertDialog.Builder(WeightGoal.this);
	        		builder.setTitle("Spark5 User");
	        		builder.setMessage("You are currently in our \"Spark5 - Maintaining a Healthy Lifestyle\" program which does not include weight loss goals. To change programs, please visit account settings at tracker.example.");
	        		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int id) {
	        	            finish();
	        	        }
	        	    });
					if(!isFinishing()) builder.show();
	        	} else {
	        		//Update the TextViews
		        	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	        		if(goalTargetDate == null){
	        			currentgoaltextlabel.setText("Go from " + startWeight.toString() + " to " + endWeight.toString());
	        		}else{
	        			currentgoaltextlabel.setText("Go from " + startWeight.toString() + " to " + endWeight.toString() + " by " + df.format(goalTargetDate));
	        		}
	        		
	        		currentweightlabel.setText("Current: " + currentWeight.toString() + " ");
	        	}
	        }
	        if(progressOpen && progressDialog1 != null){
				progressDialog1.dismiss();
				progressOpen = false;
			}
		}
	};
	
	private void parseDataCurrentGoal(String response){
		if(response.length() > 0){
			
			if(response.startsWith("NO") || response.startsWith("ERROR")){
				//If Spark5, then the startWeight and endWeight should be zero.
				//We can use this fact to show an error message instead of the current goal
				//info. We know it is Spark5 if the response starts with "NO".
				isSpark5 = true;
				startWeight = 0.0;
				endWeight = 0.0;
			}else{
				//Data structure from server
				//symbol (string)
				//currentweight (float)
				//targetweight (float)
				//targetdate (mm/dd/yyyy)
				//startweight (float)
				//baselinedate (mm/dd/yyyy)
				//heightOne (integer)
				//heightTwo (integer)
				//heightUnit (1 for lb, ft, in)
				String[] tmpArr = response.split("\\|");
			
				String DATE_FORMAT = "MM/dd/yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				
				try{
					if ("YES".equals(tmpArr[0])){
						isSpark5 = true;
					} else {
						isSpark5 = false;
					}
					currentWeight = Utilities.safeParseDouble(tmpArr[1]);
					endWeight = Utilities.safeParseDouble(tmpArr[2]);
					goalTargetDate = sdf.parse(tmpArr[3]);
					startWeight = Utilities.safeParseDouble(tmpArr[4]);
					baselineDate = sdf.parse(tmpArr[5]);
					height1 = Utilities.safeParseInt(tmpArr[6]);
					height2 = Utilities.safeParseInt(tmpArr[7]);
					heightUnit = Utilities.safeParseInt(tmpArr[8]);
				}catch(Exception e){
					// A short or malformed response keeps the values parsed so far
				}
			}
			
		}else{
			//If Spark5
			isSpark5 = true;
			startWeight = 0.0;
			endWeight = 0.0;
		}
	}
	//End Screen Initialization Code
	
	private View.OnClickListener saveButtonListener =
			new View.OnClickListener() {
				public void onClick(View v) {
					//Figure out weightlossrate and validate it
					//Hide the button
					savebtn.setVisibility(View.GONE);
					
					if(isWeightLossRateValid()){
						getThreadedHTTPDataSaveGoal();
					}
				}
	};
	
	private boolean isWeightLossRateValid(){
		boolean retVal = true;
		
		//First, validate that they have entered values in each of the fields. If not, show
		//an error.
		if(targetweightedittext.getText().toString().length() > 0 && newGoalTargetDate != null){
			double inputWeight = Utilities.safeParseDouble(targetweightedittext.getText().toString());
			double weightDiff = currentWeight - inputWeight;
			
			if(weightDiff >= 0){
				isLose = true;
			}else{
				isLose = false;
			}
			
			double numWeeksBetween = Utilities.getTimeInterval((new Date()), newGoalTargetDate)/1000.0/60.0/60.0/24.0/7.0;
			//A goal date in the past counts as zero weeks.
			if (numWeeksBetween < 0){
				numWeeksBetween = 0;
			}
			double weightLossRate = weightDiff / numWeeksBetween;
			if (weightLossRate < 0){
				weightLossRate = weightLossRate * (-1.0);
			}
			
			//Check to see if the value is over 2. If it is, show a message and don't
			//allow the save.
			String paceStr = "";
			String errStr = "";
			if (isLose){
				paceStr += "Weight loss pace: " + Double.toString(weightLossRate) + " lbs/week. (" + Double.toString(numWeeksBetween) + " wks)";
				if (weightLossRate > 2.0){
					errStr = "Your weight loss rate is too high. At most, it can be 2 lbs/week.";
					newgoalerrorlabel.setText(errStr);
					newgoalerrorlabel.setVisibility(View.VISIBLE);
					retVal = false;
				}
			}else{
				paceStr += "Weight gain pace: " + Double.toString(weightLossRate) + " lbs/week. (" + Double.toString(numWeeksBetween) + " wks)";
				if (weightLossRate > 2.0){
					errStr = "Your weight gain rate is too high. At most, it can be 2 lbs/week.";
					newgoalerrorlabel.setText(errStr);
					newgoalerrorlabel.setVisibility(View.VISIBLE);
					retVal = false;
				}
			}
			
			newgoalerrorlabel.setVisibility(View.VISIBLE);
			newgoalpacelabel.setText(paceStr);
			newgoalerrorlabel.setText(errStr);
			
			savebtn.setVisibility(View.VISIBLE);
			
		} else {
			newgoalpacelabel.setVisibility(View.GONE);
			newgoalerrorlabel.setText("Must enter a value for Target weight and date.");
			newgoalerrorlabel.setVisibility(View.VISIBLE);
			savebtn.setVisibility(View.VISIBLE);
			retVal = false;
		}
		
		return retVal;
	}
	
	private void getThreadedHTTPDataSaveGoal(){
		
		httpTryCount++;
		
		//Start up the progress dialog, if its not already up.
		if ((progressDialog1 == null || !progressDialog1.isShowing() ) && ! isFinishing()){
			//Retain dialog, but show progress indicator.
	        progressDialog1 = ProgressDialog.show(WeightGoal.this, "", 
	                        "Saving...", true, false);
	        progressOpen = true; //we have an open progress dialog!	            	
		}
		
	    Thread t = new Thread() {
			public void run() {
			
				try{
					SimpleDateFormat sdfm = new SimpleDateFormat("M", Locale.US);
					SimpleDateFormat sdfd = new SimpleDateFormat("d", Locale.US);
					SimpleDateFormat sdfy = new SimpleDateFormat("yyyy", Locale.US);
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					
					// Create a new HttpClient and Post Header
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
					HttpPost httppost = new HttpPost(System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp");
					
					// Add your data
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(22);
		            nameValuePairs.add(new BasicNameValuePair("a", "42"));
		            nameValuePairs.add(new BasicNameValuePair("u", eUsername));
		            nameValuePairs.add(new BasicNameValuePair("p", ePassword));
		            
		            nameValuePairs.add(new BasicNameValuePair("txtCurrentWeight", Double.toString(currentWeight)));
		            
		            if(heightUnit == 1){
		            	nameValuePairs.add(new BasicNameValuePair("selMeasure", "Pounds"));
		            	nameValuePairs.add(new BasicNameValuePair("selMeasure2", "pounds"));
		            	nameValuePairs.add(new BasicNameValuePair("strHeightMeas", "Feet"));
		            }else{
		            	nameValuePairs.add(new BasicNameValuePair("selMeasure", "Kilograms"));
		            	nameValuePairs.add(new BasicNameValuePair("selMeasure2", "kilograms"));
		            	nameValuePairs.add(new BasicNameValuePair("strHeightMeas", "meters"));
		            }
		            
		            nameValuePairs.add(new BasicNameValuePair("txtTargetWeight", targetweightedittext.getText().toString()));
		            
		            //For new target date
		            nameValuePairs.add(new BasicNameValuePair("strMonth", sdfm.format(newGoalTargetDate)));
		            nameValuePairs.add(new BasicNameValuePair("strDay", sdfd.format(newGoalTargetDate)));
		            nameValuePairs.add(new BasicNameValuePair("strYear", sdfy.format(newGoalTargetDate)));
		            
		            nameValuePairs.add(new BasicNameValuePair("iStartWeight", "android"));
		            
		            //For baseline date
		            nameValuePairs.add(new BasicNameValuePair("strStartMonth", sdfm.format(baselineDate)));
		            nameValuePairs.add(new BasicNameValuePair("strStartDay", sdfd.format(baselineDate)));
		            nameValuePairs.add(new BasicNameValuePair("strStartYear", sdfy.format(baselineDate)));
		            
		            nameValuePairs.add(new BasicNameValuePair("iHeight", Integer.toString(height1)));
		            nameValuePairs.add(new BasicNameValuePair("iHeight2", Integer.toString(height2)));
		            nameValuePairs.add(new BasicNameValuePair("txtAlreadyQuesitoned", "no"));
		            nameValuePairs.add(new BasicNameValuePair("txtEditOld", "yes"));
		            nameValuePairs.add(new BasicNameValuePair("editgoalnum", Long.toString(appState.getMTGoalNum())));
		            nameValuePairs.add(new BasicNameValuePair("txtTargetDate", sdf.format(newGoalTargetDate)));
		            nameValuePairs.add(new BasicNameValuePair("did", "android"));
		            
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					
					try {
						strResponseSaveGoal = httpclient.execute(httppost, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataSaveGoal(strResponseSaveGoal);
						
					handlerSaveGoal.sendEmptyMessage(0);
			            
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	handlerSaveGoal.sendEmptyMessage(-1);
		        }
			}
		};
		t.start();
	}
	
	private Handler handlerSaveGoal = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//One reason this may run is an exception. Retry.
	        if(msg.what == -1 && httpTryCount < 2){//Re-run the http data retrieval
	        	getThreadedHTTPDataSaveGoal();
	        	return;
	        }else if(msg.what == -1 && httpTryCount >= 2){
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(WeightGoal.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			}
			if(msg.what == 0){
	        	httpTryCount = 0; //reset
	        	//Give message.
	        	newgoalpacelabel.setText("");
	        	newgoalerrorlabel.setText("");
	        	savebtn.setVisibility(View.VISIBLE);
	        	Context context = getApplicationContext();
	        	CharSequence text = "New weight goal saved!";
	        	int duration = Toast.LENGTH_LONG;
	        	Toast toast = Toast.makeText(context, text, duration);
	        	toast.show();
	        	//We hope the save happened. Refresh and get new values.
	        	getThreadedHTTPDataCurrentGoal();
	        }
	        if(progressOpen && progressDialog1 != null){
				progressDialog1.dismiss();
				progressOpen = false;
			}
		}
	};
	
	private void parseDataSaveGoal(String response){
	}
    
    @Override
	protected void onDestroy(){
    	super.onDestroy();
    	
    	//Begin Google Analytics Code
	    tracker.stop();
	    //End Google Analytics Code
    }
}
