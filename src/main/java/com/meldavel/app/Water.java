package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;
import static com.meldavel.androidtracker.utils.Utilities.isNetworkAvailable;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Water extends Activity
{
	private static final String TAG = "Water";
	UserData appState;
	private String strResponseGetCups = "";
	private String strResponseUpdateCups = "";
	private ProgressDialog progressDialog1 = null;
	private boolean progressOpen = false;
	private int httpTryCount = 0;
	
	private String eUsername = "";
	private String ePassword = "";
	private Date currentDate;
	
	LinearLayout rootLayout;
	TextView waterCountTextView;
	ImageButton plusButton;
	ImageButton minusButton;
	Button updateButton;
	
	int waterCount = 0;						// this number should be 0 thru 9.  it is used to determine what image to show
	int waterCountActual = 0;				// this is the number for display.  it is the number of cups.
	private long waterGoalNum = 0;			// this is the number of cups per day goal
	
	// fling information
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	private boolean performClick = false;
	
	// analytics information for logging 
	GoogleAnalyticsTracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        
        // get reference to our global class
        appState = ((UserData)getApplicationContext());

        this.eUsername = appState.getEncryptedUserName();
        this.ePassword = appState.getEncryptedPassword();
        
        // make sure the user is still logged in
        checkLogin();
		
        
        // set the layout
        setContentView(R.layout.water);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // Start the tracker with a dispatch period of 20
        tracker.start("UA-XXXXXXXX-X", 20, this);
		
        // setup the navbar
        NavBar navBar = (NavBar) this.findViewById(R.id.navBarWater);
		navBar.setTabActive(4);
        
		// check to see if the network is connected
		isNetworkAvailable(this);
		
		
		// get references to images and text views
		rootLayout = (LinearLayout) findViewById(R.id.water_root);
		waterCountTextView = (TextView) findViewById(R.id.water_count);
		plusButton = (ImageButton) findViewById(R.id.water_plusbtn);
		minusButton = (ImageButton) findViewById(R.id.water_minusbtn);
		updateButton = (Button) findViewById(R.id.water_saveebtn);
		
		// setup listeners
		plusButton.setOnClickListener(plusButtonListener);
		minusButton.setOnClickListener(minusButtonListener);
		updateButton.setOnClickListener(updateButtonListener);
		
		// setup the title buttons
		if (currentDate == null){
			currentDate = new Date();
		}
		
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToPrevDay();				
			}
		});		
		
		Button btnMiddle = (Button) findViewById(R.id.btn_middle);
		String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf =  new SimpleDateFormat(DATE_FORMAT);
		btnMiddle.setText(sdf.format(currentDate));
		btnMiddle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToToday();				
			}
		});		
		
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToNextDay();				
			}
		});		
        
       
        // get data..this will also set the view up
        getThreadedHTTPDataGetCups();
		
		
		
        // setup fling stuff
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        minusButton.setOnTouchListener(gestureListener);
        plusButton.setOnTouchListener(gestureListener);
        updateButton.setOnTouchListener(gestureListener);
    }
    
    @Override
   	public void onResume()
       {
          super.onResume();
          
          // make sure the user is still logged in
          checkLogin();
       }
    
    
    public void checkLogin() 
	{
		if (appState.isLoggedIn() == false)
		{
			// return back to startup screen
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			finish();
		}

	}
    
    private void goToPrevDay()
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(currentDate);

		// set prev day
		gc.add(Calendar.DATE, -1);
		currentDate = gc.getTime();
		
		// update screen
		getThreadedHTTPDataGetCups();
	}
	
	
	private void goToNextDay()
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(currentDate);
				
		// set next day
		gc.add(Calendar.DATE, 1);
		currentDate = gc.getTime();
				
		// now, only move ahead if it is less than 7 days past today. If it
		// isn't, set it to the limit.
		gc.setTime(new Date());			// set to todays date
		
		// add 7 days to todays date
		gc.add(Calendar.DATE, 7);
		
		if (currentDate.before(gc.getTime()))
		{
			// update screen
			getThreadedHTTPDataGetCups();
		}
		else
		{
			// we moved too far ahead, set it to the limit
			currentDate = gc.getTime(); 
			
			// but... don't update the screen.  just act like nothing happened.
		}
	}
	
	
	private void goToToday()
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());
				
		// set the current date to the current date
		currentDate = gc.getTime();
				
		// update the screen
		getThreadedHTTPDataGetCups();
	}
		
	
	
	 /*      HANDLERS
    *******************************************************************/
    private View.OnClickListener plusButtonListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
     	   if (performClick == true) 
     	   {
	    	   performClick = false;
	    	  
	    	   waterCount++;
	    	   waterCountActual++;
	    	   
	    	   if (waterCount < 0)
	    	   {
	    		   waterCount = 0;
	    		   waterCountActual = 0;
	    	   }
	    	   
	    	   if (waterCount > 8)
	    	   {
	    		   waterCount = 9;
	    	   }
	    	   
	    	   rootLayout.setBackgroundResource(getWaterImageResource(waterCount));
	    	   
	    	   waterCountTextView.setText(Integer.toString(waterCountActual));
	    	   updateButton.setVisibility(View.VISIBLE);
     	   }
        }
    };
    
    private View.OnClickListener minusButtonListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
     	   if (performClick == true) 
     	   {
	    	   performClick = false;
	    	   
	    	   waterCount--; 
	    	   waterCountActual--;
	    	   
	    	   if (waterCount < 0)
	    	   {
	    		   waterCount = 0;
	    		   waterCountActual = 0;	    		   
	    	   }
	    	   
	    	   if (waterCountActual > 8)
	    	   {
	    		   waterCount = 9;	    		   
	    	   }
	    	   
	    	   rootLayout.setBackgroundResource(getWaterImageResource(waterCount));
	    	   waterCountTextView.setText(Integer.toString(waterCountActual));
	    	   updateButton.setVisibility(View.VISIBLE);
     	   }
        }
    };
	
	private View.OnClickListener updateButtonListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
     	   if (performClick == true) 
     	   {
	    	   performClick = false;
	    	   
	    	   getThreadedHTTPDataUpdateCups(waterCountActual);
	    	   updateButton.setVisibility(View.INVISIBLE);
     	   }
        }
    };
	
	
	
	private Handler handlerGetCups = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (progressOpen && (progressDialog1 != null)) 
			{
				progressDialog1.dismiss();
				progressOpen = false;
			}
			
			// show message if there was an error
			if ((msg.what == -1) && (httpTryCount < 2))
			{
				// try again
				getThreadedHTTPDataGetCups();
			}
			else if ((msg.what == -1) && (httpTryCount >= 2))
			{
				httpTryCount = 0;
				// we failed..show message
				AlertDialog.Builder builder = new AlertDialog.Builder(Water.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				// don't show it if we're finishing
				if (!Water.this.isFinishing()) {
					builder.show();
				}
			}
			else if (msg.what == 0)
			{
				// we succeeded...reset the retry count and update the screen
				httpTryCount = 0;
				
				if (waterCount < 0)
				{
					waterCount = 0;
					waterCountActual = 0;
				}
				   
				if (waterCount > 8)
				{
					waterCount = 9;
				}
				   
				rootLayout.setBackgroundResource(getWaterImageResource(waterCount));
				waterCountTextView.setText(Integer.toString(waterCountActual));
				
				// update the top button with the date again
				Button btnMiddle = (Button) findViewById(R.id.btn_middle);
				String DATE_FORMAT = "MM/dd/yyyy";
		        SimpleDateFormat sdf =  new SimpleDateFormat(DATE_FORMAT);
				btnMiddle.setText(sdf.format(currentDate));
				
				// log screen tracking
				tracker.trackPageView("/waterScreen");
			}
		}
	};
	
	private Handler handlerUpdateCups = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (progressOpen && (progressDialog1 != null)) 
			{
				progressDialog1.dismiss();
				progressOpen = false;
			}
			
			// show message if there was an error
			if ((msg.what == -1) && (httpTryCount < 2))
			{
				// try again
				getThreadedHTTPDataUpdateCups(waterCountActual);
			}
			else if ((msg.what == -1) && (httpTryCount >= 2))
			{
				httpTryCount = 0;
				// we failed..show errors
				AlertDialog.Builder builder = new AlertDialog.Builder(Water.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				
				// don't show it if we're finishing
				if (!Water.this.isFinishing()) {
					builder.show();
				}
			}
			else if (msg.what == 0)
			{
				// reset the retry count
				httpTryCount = 0;
			}
		}
	};
	
	
	
	 /*      UI FUNCTIONS
     *******************************************************************/
	// update the background to show the correct image
	// (number is between 0 and 9)
	private int getWaterImageResource(int newWaterCount)
	{
		int retVal = R.drawable.isp_w0;
		
		switch (newWaterCount) {
		case 0:
			retVal = R.drawable.isp_w0;
			break;
		case 1:
			retVal = R.drawable.isp_w1;
			break;
		case 2:
			retVal = R.drawable.isp_w2;
			break;
		case 3:
			retVal = R.drawable.isp_w3;
			break;
		case 4:
			retVal = R.drawable.isp_w4;
			break;
		case 5:
			retVal = R.drawable.isp_w5;
			break;
		case 6:
			retVal = R.drawable.isp_w6;
			break;
		case 7:
			retVal = R.drawable.isp_w7;
			break;
		case 8:
			retVal = R.drawable.isp_w8;
			break;
		case 9:
			retVal = R.drawable.isp_w9;
			break;
		default:
			break;
		}
		
		return retVal;
	}
	
	
   
   
   /*      GET AND SET INFO FROM HTTP (threaded)
    *******************************************************************/
   
   private void getThreadedHTTPDataGetCups()
   {
	    httpTryCount++;
		
	    // only show the progress dialog if it isn't already showing
		if (((progressDialog1 == null) || (!progressDialog1.isShowing())) && (!this.isFinishing()))
		{
			progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
			progressOpen = true; 
		}
		
		Thread t = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// get date format
			    	String DATE_FORMAT = "MM/dd/yyyy";
				 	SimpleDateFormat sdf =  new SimpleDateFormat(DATE_FORMAT, Locale.US);
				   
					HttpParams httpParameters = new BasicHttpParams();
					
					// Set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					
					// do the http stuff
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					String requestURL = System.getProperty("tracker.server", "http://www.fitness-tracker.example") + "/iphone/iphone_handler2.asp?a=6&u=" + URLEncoder.encode(eUsername,"UTF-8") + "&p=" + URLEncoder.encode(ePassword,"UTF-8") + "&dt=" + URLEncoder.encode(sdf.format(currentDate),"UTF-8") + "&did=android";
					
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();

					try
					{
						strResponseGetCups = httpclient.execute(httpget, responseHandler);
					}
					finally
					{
						httpclient.getConnectionManager().shutdown();
					}
					
					// parse the data
					parseDataGetCups(strResponseGetCups);
					
					// send a message to the handler saying we are good
					handlerGetCups.sendEmptyMessage(0);
				}
				catch (Exception e) 
				{
					// send a message saying we are not good because it threw an error
					handlerGetCups.sendEmptyMessage(-1);
				}
			} 
		};
		t.start();		
	}   
   	
   
   private void parseDataGetCups(String response)
   {
	   if (response.length() > 0) 
	   {
		   String[] parts = (response.split("\\|"));   
		   
		   if (parts.length == 1) 
		   {
			   // a single part means no cups were returned
			   waterCount = 0;
			   waterCountActual = 0;
			   
			   waterGoalNum = Utilities.safeParseLong(parts[0]);
		   }
		   else if (parts.length == 2) 
		   {
			   // we got cups to start with
		   	   // this string example is "Cups|CupsGoalNumber"
			   waterCount = Utilities.safeParseInt(parts[0]);
			   waterCountActual = waterCount;
			   waterGoalNum = Utilities.safeParseLong(parts[1]);
		   }
		}	   
   }
   
   
   private void getThreadedHTTPDataUpdateCups(final int waterCount)
   {
	   httpTryCount++;
		
	   // only show the progress dialog if it isn't already showing
		if (((progressDialog1 == null) || (!progressDialog1.isShowing())) && (!this.isFinishing()))
		{
			progressDialog1 = ProgressDialog.show(this, "", "Syncing...", true, false);
			progressOpen = true; 
		}
		
		Thread t = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// get date format
			    	String DATE_FORMAT = "MM/dd/yyyy";
				 	SimpleDateFormat sdf =  new SimpleDateFormat(DATE_FORMAT, Locale.US);
				   
					HttpParams httpParameters = new BasicHttpParams();
					
					// Set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					
					// do the http stuff
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
					String requestURL = System.getProperty("tracker.server", "http://www.fitness-tracker.example") + "/iphone/iphone_handler2.asp?a=7&u=" + URLEncoder.encode(eUsername,"UTF-8") + "&p=" + URLEncoder.encode(ePassword,"UTF-8") + "&dt=" + URLEncoder.encode(sdf.format(currentDate),"UTF-8") + "&goalNum=" + Long.toString(waterGoalNum) + "&scoreVal=" + Integer.toString(waterCountActual) + "&did=android";
					
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();

					try
					{
						strResponseUpdateCups = httpclient.execute(httpget, responseHandler);
					}
					finally
					{
						httpclient.getConnectionManager().shutdown();
					}
					
					// send a message to the handler saying we are good
					handlerUpdateCups.sendEmptyMessage(0);
				}
				catch (Exception e) 
				{
					// send a message saying we are not good because it threw an error
					handlerUpdateCups.sendEmptyMessage(-1);
				}
			} 
		};
		t.start();		
	}   
   
   
    @Override
	protected void onDestroy() 
	{
    	super.onDestroy(); 
    	
    	// now, stop tracking and send the stored pageviews 
    	tracker.stop();
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent me) 
    {
		// create link for fling events
        return gestureDetector.onTouchEvent(me);
    }
    
    
    // fling stuff...click, swipe left/right
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            try 
            {
            	if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            	{
            		// treat like click
                	performClick = true;
            	}	            	
            	else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	                {					                	
	                	performClick = false;
	                	
	                	// go to next page
	                	goToNextDay();
	                }
	                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	                {
	                	performClick = false;
	                	
	                	// go to previous page
	                	goToPrevDay();
	                }
            } 
            catch (Exception e) 
            {
            	// stop ignoring touch events
            	performClick = true;
            }
            
            return false;
        }
        
        @Override
    	public boolean onSingleTapUp(MotionEvent e) 
        {
        	// a tap allows the click
        	performClick = true;
        	return false;
    	}
    }
}
