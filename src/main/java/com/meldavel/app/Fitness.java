/*
 * Shows one day's logged cardio and strength exercises in a sectioned list, with daily and weekly
 * footer totals, and lets the user move between days, add entries from the options menu, or open
 * an entry for editing. Each day change starts getThreadedHTTPData: its worker thread fetches a
 * delimited text response, parseData fills fitnessList, adapterList and dailyGoalRange, and
 * handler then rebuilds the list on the UI thread. After a successful day load the handler fetches
 * the unit preference and then the weight, but only while those values are missing from the shared
 * application state, and the loading dialog stays open until that chain ends. All three fetches
 * share httpTryCount, which allows one retry per request, and the performClick flag set by the
 * gesture detector gates list clicks so a swipe does not also open a row.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.CreateFitness;
import com.meldavel.androidtracker.CreateFitnessStrength;
import com.meldavel.androidtracker.FitnessDetail;
import com.meldavel.androidtracker.FitnessStrengthDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FitnessListItem;
import com.meldavel.androidtracker.models.FitnessSection;
import com.meldavel.androidtracker.models.FitnessViewWrapper;
import com.meldavel.utils.NavBar;
import com.meldavel.androidtracker.adapters.SectionedAdapter;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Fitness extends ListActivity {
	private static final String TAG = "Fitness";
	 	
	/**
	 * Item ids for onCreateOptionsMenu; onOptionsItemSelected switches on the same values, so both
	 * must change together.
	 */
	private static final int MENU_ADD_FITNESS_SEARCH = 0;
	   private static final int MENU_ADD_FITNESS_FAVORITES = 1;
	   private static final int MENU_ADD_FITNESS_MANUAL = 2;
	   private static final int MENU_ADD_FITNESS_STRENGTH_MANUAL = 3;
	   
	   /**
	    * Bundle key under which onSaveInstanceState stores currentDate as Date.toString text,
	    * which onCreate reads back with Date.parse.
	    */
	   private static final String SAVED_DATE = "savedDate";
	   
	   /**
	    * Sections handed to the sectioned adapter. parseData adds at most one Cardio section
	    * (number 0) and one Strength section (number 1), in the order their first rows arrive, and
	    * both lists are cleared at the start of every day fetch.
	    */
	   List<FitnessSection> adapterList = new ArrayList<FitnessSection>();
	   /**
	    * Flat list of every parsed row; in the error case the handler replaces its contents with a
	    * single message row and shows it through a plain ArrayAdapter.
	    */
	   List<FitnessListItem> fitnessList = new ArrayList<FitnessListItem>();
	   
	   private String strResponse = "";
	   private String strResponseMetric = "";
	   private String strResponseWeight = "";
	   private ProgressDialog progressDialog1 = null;
	   TextView fit_footerdailyminutes;
	   TextView fit_footerdailycaloriesburned;
	   TextView fit_footerweeklyminutes;
	   TextView fit_footerweeklycaloriesburned;
	   /**
	    * Attempt counter shared by the day, unit and weight fetches. Each fetch adds one before
	    * starting, and a handler retries while the count is below 2, so a failing request gets one
	    * retry before the handler resets the counter to 0.
	    */
	   private int httpTryCount = 0;
	   /**
	    * Four footer pairs filled from the goals part of the day response: rows 0 to 3 feed daily
	    * minutes, daily calories burned, weekly minutes and weekly calories burned, and each pair
	    * is shown as first/second. The array is not cleared between fetches, so fields missing
	    * from a response keep their previous values.
	    */
	   private int[][] dailyGoalRange = new int[4][2];
	   /**
	    * Text shown as the lone list row when boolDataError or boolShowMessage is set; the handler
	    * resets all three after using them.
	    */
	   private String displayMessageString = "";
	   private boolean boolDataError = false;
	   private boolean boolShowMessage = false;
	   private static final String FITNESS_GENERAL_ERROR_MESSAGE = "An error occurred. Please try again.";
	   /**
	    * Day being shown; requests, the date label and child intents all format it as MM/dd/yyyy.
	    */
	   private Date currentDate;
	   UserData appState;
	   /**
	    * Tracks whether progressDialog1 is showing, so that each dismissal happens once across the
	    * chained handlers.
	    */
	   private boolean progressOpen = false;
	   /**
	    * Fling thresholds in pixels and pixels per second, read by MyGestureDetector.onFling.
	    */
	   private static final int SWIPE_MIN_DISTANCE = 120;
	   private static final int SWIPE_MAX_OFF_PATH = 250;
	   private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	   private GestureDetector gestureDetector;
	   View.OnTouchListener gestureListener;
	   private int fromIntent = -1;
	   private String strDate = "";
	   GoogleAnalyticsTracker tracker;
	   private String eUsername = "";
	   private String ePassword = "";
	   
	   /**
	    * Set by a tap or by a mostly vertical fling, and cleared by a horizontal swipe.
	    * onListItemClick acts only when it is true and then resets it, so a swipe that changes the
	    * day does not also open the touched row.
	    */
	   private boolean performClick = false;
	   
	
	@Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      
       
      // The credentials are copied from the application object once here, and all three background
      // requests send them.
      appState = ((UserData) getApplicationContext());
      eUsername = appState.getEncryptedUserName();
      ePassword = appState.getEncryptedPassword();
      // Runs before the layout is set. If nobody is logged in it starts Splash and calls finish,
      // but finish does not stop this method, so the layout and the first fetch are still set up.
      checkLogin();
      
      setContentView(R.layout.fitness);
      
      // google analytics setup
      tracker = GoogleAnalyticsTracker.getInstance();
      // Analytics tracking starts here and is stopped in onDestroy.
      tracker.start("UA-XXXXXXXX-X", 20, this);
   	
      NavBar navBar = (NavBar)findViewById(R.id.navBarFitness);
      navBar.setTabActive(2);
      
      // get any date that was passed along
      Bundle extras = getIntent().getExtras();
       
      // The launching screen may pass a date as MM/dd/yyyy. A missing or unparsable string leaves
      // currentDate null, so the steps below can fill it.
      if (extras != null) {
    	  fromIntent = extras.getInt("com.meldavel.app.fromIntent");
    	  strDate = extras.getString("com.meldavel.app.currentDate");
          
          try {
       	   SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
       	   currentDate = df.parse(strDate);
          } catch (Exception e) {
       	   currentDate = null;
          }
      }
      
      // After recreation the saved Date.toString text is parsed back. It fills currentDate only
      // when the extras gave no date, but if parsing throws, the catch sets today even over a date
      // taken from the extras.
      if (savedInstanceState != null ) {

          long savedDateLong;
   	   try {
   		   savedDateLong = Date.parse(savedInstanceState.getString(SAVED_DATE));
   		   
   		   Date savedDate = new Date(savedDateLong);
	   		   if (currentDate == null) {
	            	currentDate = savedDate;
	            }
   	   } catch (Exception e) {
   		   currentDate = new Date();
   	   }

   	}
      
      // might still be null, so force it
      if (currentDate == null) {
    	  currentDate = new Date();
      }
      
      // The toolbar buttons step one day back, jump to today, or step one day forward. Each change
      // is followed by a fetch, except when goToNextDay reaches its limit.
      ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_left);
  	  btnLeft.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  			  // change the date to the date previous to the currentDate and refresh the screen
  			  goToPrevDay();
  		  }
  	  });
  	  
  	 Button btnMiddle = (Button)findViewById(R.id.btn_middle);
	  String DATE_FORMAT = "MM/dd/yyyy";
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
      // The label is set here and rewritten by handler after each successful load, so it matches
      // the day whose data is shown.
      btnMiddle.setText(sdf.format(currentDate));
  	  btnMiddle.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  			  // change the date to today
  			 goToToday();
  		  }
  	  });
  	  
  	  ImageButton btnRight = (ImageButton)findViewById(R.id.btn_right);
  	  btnRight.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  			  // change the date to the day after the currentDate and refresh the screen
  			 goToNextDay();
  		  }
  	  });
  	  
  	  // The right-edge button is made visible and clickable to open FitnessSearch for the shown
  	  // day. The intent carries the date in US-locale MM/dd/yyyy together with the
  	  // fitness-to-search origin code.
  	  ImageButton btnRightEdge = (ImageButton)findViewById(R.id.btn_right_edge);
  	  btnRightEdge.setClickable(true);
  	  btnRightEdge.setVisibility(View.VISIBLE);
  	  btnRightEdge.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  			  // shortcut to the exercise search for the current date
  			  
  			  Intent i = new Intent(Fitness.this, FitnessSearch.class);
  			  String DATE_FORMAT = "MM/dd/yyyy";
  		      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
  			  i.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate));
  			  i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_SEARCH);
  			  startActivity(i);
  		  }
  	  });

      
      // The first load starts before the footer views are looked up below. This works because
      // handler messages are queued to this UI thread and are handled only after onCreate returns.
      getThreadedHTTPData();
      
      fit_footerdailyminutes = (TextView)findViewById(R.id.fit_footerdailyminutes);
      fit_footerdailycaloriesburned = (TextView)findViewById(R.id.fit_footerdailycaloriesburned);
      fit_footerweeklyminutes = (TextView)findViewById(R.id.fit_footerweeklyminutes);
      fit_footerweeklycaloriesburned = (TextView)findViewById(R.id.fit_footerweeklycaloriesburned);
      
      
      // Gesture detection
      gestureDetector = new GestureDetector(new MyGestureDetector());
      // Touches on the list go through the gesture detector, so swipes change the day and taps set
      // performClick, which onListItemClick checks.
      gestureListener = new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
              return gestureDetector.onTouchEvent(event);
          }
      };
      
      getListView().setOnTouchListener(gestureListener);
    
   }
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The open loading dialog is dismissed and its flag cleared before state is saved, so
		// handlers that run later do not dismiss it again.
		if (progressOpen) {
			progressDialog1.dismiss();
			progressOpen = false;
		}
		
		// Saved as Date.toString text, which onCreate reads back with Date.parse.
		savedInstanceState.putString(SAVED_DATE, currentDate.toString());
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Login is checked again on every resume, so a session lost while the screen was in the
		// background sends the user to Splash.
		checkLogin();
	}
   
	public void checkLogin() {
		   if (!appState.isLoggedIn()) {
			   Intent intent = new Intent(this, Splash.class);
			   startActivity (intent);
			   this.finish();
		   }
	   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   // Order values 0 to 3 keep the four add choices in this order in the menu.
	   menu.add(0, MENU_ADD_FITNESS_SEARCH, 0, "Add Exercise via Search");
	   menu.add(0, MENU_ADD_FITNESS_FAVORITES, 1, "Add Exercise from Favorites");
	   menu.add(0, MENU_ADD_FITNESS_MANUAL, 2, "Add Custom Cardio");
	   menu.add(0, MENU_ADD_FITNESS_STRENGTH_MANUAL, 3, "Add Custom Strength");
	   return true;
   }
   
   
   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   // The method returns false only for ids this screen did not add.
	   boolean result = true;
	    
	    String DATE_FORMAT = "MM/dd/yyyy";
	    // The US locale keeps the date text as MM/dd/yyyy digits whatever the device settings are.
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	    
	    switch (item.getItemId()) {
	        // Search and favorites receive the date under the currentDate key, while the two
	        // custom-entry screens below read it under fitnessDate.
	        case MENU_ADD_FITNESS_SEARCH:
	        	Intent i = new Intent(Fitness.this, FitnessSearch.class);
	        	i.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate));
	        	i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_SEARCH);
	        	startActivity(i);
	            break;
	        case MENU_ADD_FITNESS_FAVORITES:
	        	Intent iii = new Intent(Fitness.this, FitnessFavorites.class);
	        	iii.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate));
	        	iii.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_FAVORITES);
	        	startActivity(iii);
	        	break;
	        case MENU_ADD_FITNESS_MANUAL:
	        	Intent ii = new Intent(Fitness.this, CreateFitness.class);
	        	ii.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
	        	ii.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_MENU_TO_CREATE_FITNESS);
	        	startActivity(ii);
	        	break;
	        case MENU_ADD_FITNESS_STRENGTH_MANUAL:
	        	Intent iv = new Intent(Fitness.this, CreateFitnessStrength.class);
	        	iv.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
	        	iv.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_MENU_TO_CREATE_FITNESS_STRENGTH);
	        	startActivity(iv);
	        	break;
	        default:
	            result = false;
	    }
	    return result;
    }
   /**
    * Moves back one calendar day with no lower bound and reloads; GregorianCalendar handles month
    * and year rollover.
    */
   private void goToPrevDay() {
	   GregorianCalendar c = new GregorianCalendar();
	   c.setTime(currentDate);
	   c.add(GregorianCalendar.DATE, -1);
	   
	   currentDate = c.getTime();
	   getThreadedHTTPData();
   }
   
   /**
    * Moves forward one day but caps at seven days from now. The limit is the current moment plus 7
    * days: if the shown day was 6 days ahead, the new day falls before the limit and loads. From 7
    * days ahead the new date reaches or passes the limit, so currentDate is set to the limit
    * itself and nothing is fetched.
    */
   private void goToNextDay() {
	   GregorianCalendar c = new GregorianCalendar();
	   c.setTime(currentDate);
	   c.add(GregorianCalendar.DATE, 1);
	   
	   // sets user to a max of 7 days in the future
	   currentDate = c.getTime();
	   c.setTime(new Date());
	   c.add(GregorianCalendar.DATE, 7);

	   if (currentDate.before(c.getTime())) {
		   getThreadedHTTPData();
	   } else {
		   currentDate = c.getTime();
	   }
   }
   
   /**
    * Resets to the current moment, time of day included, and reloads.
    */
   private void goToToday() {
	   GregorianCalendar c = new GregorianCalendar();
	   c.setTime(new Date());
	   currentDate = c.getTime();
	   getThreadedHTTPData();
   }
   
   /**
    * Starts the day load. It counts an attempt, opens the loading dialog unless one is already
    * showing or the activity is finishing, and empties both row lists. It then fetches and parses
    * on a worker thread and reports 0 to handler for success or -1 for any exception.
    */
   private void getThreadedHTTPData() {
		// need to use a new Thread since HTTP is network traffic
		// that can block the UI Thread and cause an ANR
		httpTryCount += 1;
		// Retries reuse the dialog that is still showing instead of stacking a second one.
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(Fitness.this, "", "Loading...", true, false);
			progressOpen = true;
		}
		// The lists are emptied before the thread starts because parseData only appends to them.
		fitnessList.clear();
		adapterList.clear();
		Thread t = new Thread() {
			public void run() {
				try{
					// A connection timeout of 3 s and a read timeout of 5 s bound how long a
					// failed attempt takes before the retry.
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    
				   	// The request carries the shown day twice, as the displayed date and as the
				   	// goal date, both in US-locale MM/dd/yyyy and URL-encoded, along with the
				   	// stored credentials.
				   	String DATE_FORMAT = "MM/dd/yyyy";
				    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
				    
					// Host+Path of your script
					String requestURL = System.getProperty("tracker.server", "http://www.fitapp.example") + "/iphone/iphone_handler2.asp?a=" + 53 + 
					"&u=" + URLEncoder.encode(eUsername, "UTF-8") + 
					"&p="+ URLEncoder.encode(ePassword, "UTF-8") + 
					"&dteDateShowing=" + URLEncoder.encode(sdf.format(currentDate), "UTF-8") +
					"&iGoalDate=" + URLEncoder.encode(sdf.format(currentDate), "UTF-8") + 
					"&did=android";

					HttpGet httpget = new HttpGet(requestURL);

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// The connection manager is shut down in finally so the connection is released
					// whether the request succeeds or throws. A status of 300 or above makes
					// BasicResponseHandler throw, and that counts as a failed attempt.
					try {
						strResponse = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					// Parsing runs on the worker thread, and any exception it throws also ends in
					// the -1 message.
					parseData(strResponse);
					
					handler.sendEmptyMessage(0);
				} catch(Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
   
	/**
	 * Runs on the UI thread. A -1 on the first attempt retries at once: the count is 1, and the
	 * retry raises it to 2. A -1 on that second attempt resets the counter, closes the dialog and
	 * shows an alert. A 0 shows either the message row or the sections, refreshes the footer and
	 * the date label, then continues the setup chain.
	 */
	private Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(msg.what == -1 && httpTryCount < 2) {
	    		// we encountered some kind of error in the thread so let's try to connect again
	    		getThreadedHTTPData();
	    	} else if (msg.what == -1 && httpTryCount >= 2) {
	    		httpTryCount = 0;
	    		// we encountered some kind of error and have tried and failed to download the data twice
	    		if (progressOpen) {
	    			progressDialog1.dismiss();
	    			progressOpen = false;
	    		}
				AlertDialog.Builder builder = new AlertDialog.Builder(Fitness.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if (!isFinishing()) {
					builder.show();
				}
	    	} else if (msg.what == 0 ) {
	    		httpTryCount = 0;
	    		// A data error or a server message replaces everything with one row, drawn with a
	    		// plain single-text layout and given exercise id -1.
	    		if (boolDataError || boolShowMessage){
	    			// if an error in displayed message occurred, empty out the fitnessList
	    			// to make room for the error text that occurred
	    			fitnessList.clear();
	    			FitnessListItem fli = new FitnessListItem();
	    			fli.setExerciseName(displayMessageString);
	    			fli.setExerciseID(-1L);
	    			fitnessList.add(fli);
	    			boolDataError = false;
	    			boolShowMessage = false;
	    			displayMessageString = "";
	    			
	    			setListAdapter(new ArrayAdapter<FitnessListItem>(Fitness.this, R.layout.listview_single_textview_multiline, fitnessList));
	    			
	    		} else {
	    			// Sections are rebuilt from scratch on each load. Each section gets its own
	    			// ArrayAdapter over its row list, plus the current date.
	    			adapter.clearAllSections();
	    			Iterator<FitnessSection> x = adapterList.iterator();
		              while (x.hasNext()) {
		                  final FitnessSection fs = x.next();
		                  Log.d(TAG, "in FitnessSection fs : adapterList: " + fs.arrList.size() + ", currentDate: " + currentDate);
		                  adapter.addSection(fs.caption, new ArrayAdapter<FitnessListItem>(Fitness.this, R.layout.fitnessviewwrapper, fs.arrList), 99, fs.sectionNum, currentDate);   
		                  
		              }
		              setListAdapter(Fitness.this.adapter);
	    		}
		        // The footer is refreshed in both branches, so after an error it still shows
		        // dailyGoalRange values from this response or an earlier one.
		        setFooterText();
		        
		        // update the date button on the toolbar
		        Button btnMiddle = ((Button)findViewById(R.id.btn_middle));
		        String DATE_FORMAT = "MM/dd/yyyy";
			    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			    btnMiddle.setText(sdf.format(currentDate));
			    
			    // The dialog stays up while missing settings are fetched. An unknown unit
			    // preference triggers that fetch, whose handler may then fetch the weight; an
			    // unknown weight triggers the weight fetch; only when both are known is the dialog
			    // closed here.
			    if (appState.getIsMetric() == null) {
		          	getThreadedHTTPDataIsMetric();
		          } else if (appState.getUserWeight() == null) {
		          	getThreadedHTTPDataWeight();
		          } else {
		        	if (progressOpen) {
		        		progressDialog1.dismiss();
		        		progressOpen = false;
		        	}
		          }
		        
	    	    
		        // A page view is recorded after each successful day load.
		        tracker.trackPageView("/fitnessScreen");
	    	}
	    };
	};
	
	/**
	 * Parses the day response, which has up to two parts split by *****. The first part must split
	 * on }}}}} into exactly two pieces, the cardio rows (or a MESSAGE: line) and the goals footer,
	 * and the optional second part holds strength rows. For example, cardio text followed by }}}}}
	 * and 30|60|250|400|90|300|900|2000 yields cardio rows and the footer pairs 30/60, 250/400,
	 * 90/300 and 900/2000. Broken structure sets boolDataError and the general message.
	 */
	private void parseData(String str) {
		// An empty body is treated as an error.
		if (str.length() > 0) {
			// a basic check to see if we got any data
			// if there is no data something went wrong
			// so we flag an error condition for the handler
			String[] arrStr1;
			arrStr1 = str.split("\\*\\*\\*\\*\\*");
			if (arrStr1.length > 0 ) {
				// the cardio and strength sections are separated by ***** at the first level of output
				String[] arrStr2;
				arrStr2 = arrStr1[0].split("\\}\\}\\}\\}\\}");
                if ( arrStr2.length == 2 ) {
                	// either a server side message was returned, or the cardio list,
                	// followed by the daily goal totals
					if (arrStr2[0].startsWith("MESSAGE:")) {
						// Message form: the text after MESSAGE: and before ~~~ becomes one Cardio
						// row of type 0, and the piece after ~~~ is stored as the goal number. If
						// no ~~~ piece exists, that index throws and the whole load ends as a -1
						// failure.
						String[] arrStr2A;
						arrStr2A = arrStr2[0].split("\\~\\~\\~");
						if (arrStr2A.length > 0) {
							String[] arrStr2B;
							arrStr2B = arrStr2A[0].split("MESSAGE:");
							// A bare MESSAGE: with no text splits into an empty array, which is
							// reported as the general error.
							if (arrStr2B.length > 0) {
								FitnessListItem fli = new FitnessListItem();
								fli.setSectionNum(0);
								fli.setType(0);
	                    		
	                    		// arrStr2B[1] is the text of the message
	                    		fli.setExerciseName(Utilities.cleanFitnessHTMLString(arrStr2B[1]));
	                    		
	                    		fitnessList.add(fli);
	                    		
	                    		// The lookup keeps a single Cardio section: the first row creates
	                    		// it and later rows join it.
	                    		if (adapterList.size() > 0) {
	    		                	  // sections have already been created before
	                    			FitnessSection fSection;
	                					fSection = sectionListWithNumInArray(fli.getSectionNum());
	                					
		                    			if (fSection == null) {
		                    				fSection = new FitnessSection("Cardio", new ArrayList<FitnessListItem>(), fli.getSectionNum());
		                    				adapterList.add(fSection);
		                    			}
	                    			
	                    			fSection.arrList.add(fli);
	    	                		
	    		                }  else {
	    		                	FitnessSection fSection;
	    	                		fSection = new FitnessSection("Cardio", new ArrayList<FitnessListItem>(), 0);
	    	                		adapterList.add(fSection);
	    	                		fSection.arrList.add(fli);
	    		                }
							} else {
								displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
	                    		boolDataError = true;
							}
							appState.setFitnessGoalNum(Utilities.safeParseLong(arrStr2A[1]));
						}
                	} else {
                		// this is the regular condition of cardio followed by goal stuff

                		// arrStr2[0] is the cardio exercises that have been documented
        				String[] arrStr3 = arrStr2[0].split("\\~\\~\\~");
                        // Each cardio row is one ~~~ separated entry whose | fields are read by
                        // position: 0 goal number, 3 exercise id, 4 entry-method text, 5 name, 6
                        // calories, 7 equation, 8 minutes, 9 info id. Fields 1 and 2 are not read.
                        for (int i=0; i<arrStr3.length; i++) {
                        	String[] arrStr4;
    						arrStr4 = arrStr3[i].split("\\|");
    						if (arrStr4.length > 0 ) {
    							// A row with fewer than ten fields throws at the first missing
    							// index, before the row is added, so the empty catch drops that
    							// row while the other rows still load.
    							try {
	    							FitnessListItem fli = new FitnessListItem();
	                        		
	                        		// fitness goal number
	                        		fli.setFitnessGoalNum(Utilities.safeParseLong(arrStr4[0]));
	                        		// Every row overwrites the shared goal number, so the last
	                        		// row's value is the one that stays.
	                        		appState.setFitnessGoalNum(fli.getFitnessGoalNum());
	                        		
	                        		// mark as a regular cardio row so it can be selected below
	                        		fli.setType(1);
	                        		
	                        		// exercise id 
	                        		fli.setExerciseID(Utilities.safeParseLong(arrStr4[3]));
	                        		
	                        		// found home made
	                        		if (arrStr4[4].contains("manual")) {
	                        			// howEntered 1 marks rows whose method text contains
	                        			// manual. onListItemClick opens those rows in
	                        			// CreateFitness and rows marked -1 in FitnessDetail.
	                        			fli.setHowEntered(1);
	                        		} else {
	                        			// indicate that a value wasn't entered manually
	                        			fli.setHowEntered(-1);
	                        		}
	                        		
	                        		// friendly name of exercise to display
	                        		fli.setExerciseName(arrStr4[5]);
	                        		
	                        		// calories burned
	                        		fli.setCaloriesBurned(Utilities.safeParseInt(arrStr4[6]));
	                        		
	                        		// equation used
	                        		fli.setCaloriesBurnedEquation(arrStr4[7]);
	                        		
	                        		// minutes
	                        		fli.setMinutes(Utilities.safeParseInt(arrStr4[8]));
	                        		
	                        		// The info id is passed on to the detail and create screens
	                        		// when the row is opened.
	                        		fli.setExerciseInfoID(Utilities.safeParseInt(arrStr4[9]));
	                        		
	                        		// All cardio rows belong to section 0.
	                        		fli.setSectionNum(0);
	                        		
	                        		fitnessList.add(fli);
	                        		
	                        		if (adapterList.size() > 0) {
	        		                	  // sections have already been created before
	        		                	  FitnessSection fSection;
	                					
	                					// Finds section 0 so that this row joins the section
	                					// created by an earlier row.
	                					fSection = sectionListWithNumInArray(fli.getSectionNum());
	                					
			                    			if (fSection == null) {
			                    				fSection = new FitnessSection("Cardio", new ArrayList<FitnessListItem>(), fli.getSectionNum());
			                    				adapterList.add(fSection);
			                    			}
		                    			
		                    			fSection.arrList.add(fli);
		    	                		
		    		                }  else {
		    		                	FitnessSection fSection;
		    	                		fSection = new FitnessSection("Cardio", new ArrayList<FitnessListItem>(), 0);
		    	                		adapterList.add(fSection);
		    	                		fSection.arrList.add(fli);
		    		                }
	                        		
    							} catch (Exception e) {}
    						} else {
    							// show an error since the exercise has no fields in it
                    			displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
                    			boolDataError = true;
    						}
                        }
                	}
					// Footer pairs are read in order. If fewer than eight fields arrive, the
					// missing index throws after the earlier pairs are set, and the empty catch
					// keeps the old values for the rest.
					if (arrStr2[1].length() > 0) {
						// Goals footer stuff is separated by |
						String[] arrStr3;
						arrStr3 = arrStr2[1].split("\\|");
						if (arrStr3.length > 0 ) {
							try {
		                		dailyGoalRange[0][0] = Utilities.safeParseInt(arrStr3[0]);
		                		dailyGoalRange[0][1] = Utilities.safeParseInt(arrStr3[1]);
		                		
		                		dailyGoalRange[1][0] = Utilities.safeParseInt(arrStr3[2]);
		                		dailyGoalRange[1][1] = Utilities.safeParseInt(arrStr3[3]);
		                		
		                		dailyGoalRange[2][0] = Utilities.safeParseInt(arrStr3[4]);
		                		dailyGoalRange[2][1] = Utilities.safeParseInt(arrStr3[5]);
		                		
		                		dailyGoalRange[3][0] = Utilities.safeParseInt(arrStr3[6]);
		                		dailyGoalRange[3][1] = Utilities.safeParseInt(arrStr3[7]);
							} catch (Exception e) {}
						}
						
					} else {
						// there was no footer stuff, so error out
						displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
						boolDataError = true;
					}                  
                } else {
                	// show an error since there were not exactly 2 items on the list after using the delimiter
                	displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
					boolDataError = true;
                }
			}
			
			// Strength rows are read only when the response had exactly two *****-separated parts.
			// Entries split on ^^^ and fields on |: 0 exercise number, 1 delete id, 2 name, 3 demo
			// id, 4 sets, 5 reps, 6 weight, 7 edit flag.
			if (arrStr1.length == 2) {
				// the strength portion of the data set
				String[] arrStr2;
				arrStr2 = arrStr1[1].split("\\^\\^\\^");
				if (arrStr2.length > 0) {
					for (int i=0; i<arrStr2.length; i++) {
                    	String[] arrStr3;
						arrStr3 = arrStr2[i].split("\\|");
						if (arrStr3.length > 0) {
							// As with cardio, a short row throws before it is added and is
							// skipped.
							try {
		                		FitnessListItem fli = new FitnessListItem();
		                		fli.setType(2);
		                		
		                		// exercise number - a value of -1 means that it is a custom item
		                		fli.setExerciseNumber(Utilities.safeParseLong(arrStr3[0]));
		                		
		                		// Exercise number -1 marks a custom strength item, which gets
		                		// howEntered 1.
		                		if (fli.getExerciseNumber() == -1) {
		                			fli.setHowEntered(1);
		                		} else {
		                			// indicate that a value wasn't entered manually
		                			fli.setHowEntered(-1);
		                		}
		                		
		                		// delete id
		                		fli.setDeleteID(Utilities.safeParseLong(arrStr3[1]));
		                		
		                		// display name of the exercise
		                		fli.setExerciseName(arrStr3[2]);
		                		
		                		// demo id
		                		fli.setDemoID(Utilities.safeParseLong(arrStr3[3]));
		                		
		                		// sets
		                		fli.setSets(Utilities.safeParseInt(arrStr3[4]));
		                		
		                		// reps
		                		fli.setReps(Utilities.safeParseInt(arrStr3[5]));
		                		
		                		// weight
		                		fli.setWeight(Utilities.safeParseInt(arrStr3[6]));
		                		
		                		// allow the edit mode
		                		fli.setAllowEdit(Utilities.safeParseBoolean(arrStr3[7]));
		                		
		                		// section number
		                		fli.setSectionNum(1);
		                		
		                		fitnessList.add(fli);
		                		
		                		// Strength rows go to section 1. When no cardio row arrived, the
		                		// Strength section becomes the first entry in adapterList and is
		                		// shown first.
		                		if (adapterList.size() > 0) {
				                	  // sections have already been created before
				                	  FitnessSection fSection;
		        					
		        					fSection = sectionListWithNumInArray(fli.getSectionNum());
		        					
		    		                	if (fSection == null) {
		    		                		fSection = new FitnessSection("Strength", new ArrayList<FitnessListItem>(), fli.getSectionNum());
		    		                		adapterList.add(fSection);
		    		                	} 
		                			
		                			fSection.arrList.add(fli);
		            	                		
		            		        }  else {
		            		        	FitnessSection fSection;
		            		        	fSection = new FitnessSection("Strength", new ArrayList<FitnessListItem>(), 1);
		            		        	adapterList.add(fSection);
		            		        	fSection.arrList.add(fli);
		            		        }
							} catch (Exception e) {}
						} else {
							displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
							boolDataError = true;
						}
                		
                    }   
				} 
			} 
			
		}  else {
    		// if we don't get any results and there was supposed to be more, 
			// show an error
			displayMessageString = FITNESS_GENERAL_ERROR_MESSAGE;
    		boolDataError = true;
    	}
	}
	
	/**
	 * Writes each pair as first/second; for example, row 1 holding 250 and 400 shows 250/400 under
	 * daily calories burned.
	 */
	private void setFooterText() {
		
		if (dailyGoalRange != null) {
			fit_footerdailyminutes.setText(Integer.toString(dailyGoalRange[0][0]) + "/" + Integer.toString(dailyGoalRange[0][1]));
			fit_footerdailycaloriesburned.setText(Integer.toString(dailyGoalRange[1][0]) + "/" + Integer.toString(dailyGoalRange[1][1]));
			fit_footerweeklyminutes.setText(Integer.toString(dailyGoalRange[2][0]) + "/" + Integer.toString(dailyGoalRange[2][1]));
			fit_footerweeklycaloriesburned.setText(Integer.toString(dailyGoalRange[3][0]) +"/" + Integer.toString(dailyGoalRange[3][1]));
		}
	}
	
	private void loadEmptySections() {
        FitnessSection sectionCardio = new FitnessSection("Cardio", new ArrayList<FitnessListItem>(), 0);
        FitnessSection sectionStrength = new FitnessSection("Strength", new ArrayList<FitnessListItem>(), 1);
        adapterList.add(sectionCardio);
        adapterList.add(sectionStrength);
    }
	
	/**
	 * Linear search over adapterList for the section with the given number, returning the first
	 * match or null. Setting i past the size ends the loop at the first match.
	 */
	private FitnessSection sectionListWithNumInArray(int sectionNum) {
		FitnessSection tmpSection = null;
		int tmpSectionNum;
		for(int i = 0; i<adapterList.size(); i++) {
	   		 tmpSectionNum = adapterList.get(i).sectionNum;
	   		 if (tmpSectionNum == sectionNum) {
	   			tmpSection = adapterList.get(i);
	   			i = adapterList.size() + 1;
	   		 }
	   	 }
		return tmpSection;
	}
	
	private FitnessListItem getModel(int position) {
	    return((FitnessListItem)adapter.getItem(position));
	}
	
	
	/**
	 * Opens a row for editing only after a tap. Type 1 cardio rows with a positive exercise id go
	 * to FitnessDetail when howEntered is -1 and to CreateFitness otherwise. Type 2 strength rows
	 * go to FitnessStrengthDetail when editing is allowed, or show an explanation alert when it is
	 * not. Message rows do nothing. Each editor is started for a result with its own request code,
	 * so onActivityResult can reload.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		if (performClick) { //only run if not part of a gesture
				performClick = false;
				// get the item in the list that was clicked on
				FitnessListItem fli = getModel(position);
				if (fli != null) {
					if (fli.getType() == 1) {
						if (fli.getExerciseID() > 0) {
							String DATE_FORMAT = "MM/dd/yyyy";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

							if (fli.getHowEntered() == -1) {
								// edit a cardio item that wasn't entered manually
								Intent i = new Intent(this, FitnessDetail.class);
					      		i.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
					      		i.putExtra("com.meldavel.app.fitnessID", fli.getExerciseID());
					      		i.putExtra("com.meldavel.app.fitnessInfoID", fli.getExerciseInfoID());
					      		i.putExtra("com.meldavel.app.fitnessEquation", fli.getCaloriesBurnedEquation());
					      		i.putExtra("com.meldavel.app.isEditMode", true);
					      		// The date goes out in US-locale MM/dd/yyyy, like the other dates
					      		// this screen passes on.
					      		i.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
					      		i.putExtra("com.meldavel.app.fitnessMinutes", fli.getMinutes());
					      		i.putExtra("com.meldavel.app.fitnessCaloriesBurned", fli.getCaloriesBurned());
					      		i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_DETAIL);
					      		startActivityForResult(i, Constants.INTENT_FITNESS_TO_FITNESS_DETAIL);
							} else {
								// edit a home made cardio item
								Intent i = new Intent(this, CreateFitness.class);
					      		i.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
					      		i.putExtra("com.meldavel.app.fitnessID", fli.getExerciseID());
					      		i.putExtra("com.meldavel.app.fitnessInfoID", fli.getExerciseInfoID());
					      		i.putExtra("com.meldavel.app.isEditMode", true);
					      		i.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
					      		i.putExtra("com.meldavel.app.fitnessMinutes", fli.getMinutes());
					      		i.putExtra("com.meldavel.app.fitnessCaloriesBurned", fli.getCaloriesBurned());
					      		i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_CREATE_FITNESS);
					      		startActivityForResult(i, Constants.INTENT_FITNESS_TO_CREATE_FITNESS);
							}
						} 
						
					}  else if (fli.getType() == 2) {
						if (fli.getAllowEdit()) {
							String DATE_FORMAT = "MM/dd/yyyy";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
							
							Intent i = new Intent(this, FitnessStrengthDetail.class);
				      		i.putExtra("com.meldavel.app.fitnessName", fli.getExerciseName());
				      		// For strength rows the exercise number goes under the fitnessID key,
				      		// and the delete id is sent separately.
				      		i.putExtra("com.meldavel.app.fitnessID", fli.getExerciseNumber());
				      		i.putExtra("com.meldavel.app.fitnessDeleteID", fli.getDeleteID());
				      		i.putExtra("com.meldavel.app.isEditMode", true);
				      		i.putExtra("com.meldavel.app.fitnessDate", sdf.format(currentDate));
				      		i.putExtra("com.meldavel.app.fitnessSets", fli.getSets());
				      		i.putExtra("com.meldavel.app.fitnessReps", fli.getReps());
				      		i.putExtra("com.meldavel.app.fitnessWeight", fli.getWeight());
				      		i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL);
				      		startActivityForResult(i, Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL);
							
						} else {
						   AlertDialog.Builder builder = new AlertDialog.Builder(Fitness.this);
						   builder.setTitle("Strength Plan Exercise");
						   builder.setMessage("This exercise was added via the website and is part of a strength plan. For that reason, details cannot be edited on the device.");
						   builder.setPositiveButton("ok", null);
						   if (!isFinishing()) {
							   builder.show();
						   }
						}
					}
			}
		}
	}
	
	/**
	 * Supplies row and header views for the sectioned list. Both reuse convertView and keep their
	 * wrapper in the view tag, so a recycled view is repopulated instead of inflated again.
	 */
	SectionedAdapter adapter = new SectionedAdapter() {
		
		@Override
		protected View getCustomView(int position, View convertView,
				ViewGroup parent, Object obj) {
			View result=convertView;
			FitnessViewWrapper wrapper = null;
			FitnessListItem fli = (FitnessListItem)obj;
			
			if (result==null) {
				// Inflated against the parent without attaching it, so the row layout's parameters
				// come from the list.
				result=getLayoutInflater().inflate(R.layout.fitnessviewwrapper,
				                                   parent, false);
				wrapper=new FitnessViewWrapper(result);
				result.setTag(wrapper);
			}
			else {
				wrapper=(FitnessViewWrapper)result.getTag();
			}
			
			wrapper.populateFrom(((FitnessListItem)obj));
			
			return(result);
		}
		
		@Override
		protected View getHeaderView(String caption, int calories, int mealID,
				Date dt, int index, View convertView,
				ViewGroup parent) {
			View result=convertView;
			FitnessViewHeaderWrapper wrapper = null;
			
			if (result==null) {
				// Headers are inflated with no parent and show only the section caption; the other
				// arguments are not used here.
				result=getLayoutInflater().inflate(R.layout.fitnessviewheaderwrapper,
				                                   null);
				wrapper=new FitnessViewHeaderWrapper(result);
				result.setTag(wrapper);
			}
			else {
				wrapper=(FitnessViewHeaderWrapper)result.getTag();
			}
			
			wrapper.populateFrom(caption);
			return(result);
		}

		// Stores the filtered sections straight into the adapter's sections list.
		@Override
		protected void SetSectionFiltered(List<Section> sectionsFiltered) {
			sections = sectionsFiltered;
		}

		@Override
		protected Filter getCustomFilter(List<Section> sectionsOrig) {
			return null; // the exercise list has no text filter
		}
	};
	
	/**
	 * Fetches the user's unit preference on a worker thread with the same timeouts as the day
	 * load, stores it through parseDataMetric, and reports 0 or -1 to handlerMetric.
	 */
	private void getThreadedHTTPDataIsMetric() {
		// need to use a new Thread since HTTP is network traffic
		// that can block the UI Thread and cause an ANR
		httpTryCount+=1;
		Thread t = new Thread() {
			public void run() {
				try{
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    
					String requestURL = System.getProperty("tracker.server", "http://www.fitapp.example") + "/iphone/iphone_handler2.asp?a=" + 45 + 
					"&u=" + URLEncoder.encode(eUsername, "UTF-8") + 
					"&p=" + URLEncoder.encode(ePassword, "UTF-8") + 
					"&did=android";

					HttpGet httpget = new HttpGet(requestURL);

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponseMetric = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataMetric(strResponseMetric);
					
					handlerMetric.sendEmptyMessage(0);
				} catch(Exception e) {
					e.printStackTrace();
					handlerMetric.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
	
	/**
	 * A -1 on the first attempt retries; a second failure resets the counter and closes the
	 * dialog, with no alert. A 0 resets the counter, then moves on to the weight fetch when no
	 * weight is stored, or closes the dialog otherwise.
	 */
	private Handler handlerMetric = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(msg.what == -1 && httpTryCount < 2) {
	    		// we encountered some kind of error in the thread so let's try to connect again
	    		getThreadedHTTPDataIsMetric();
	    	} else if (msg.what == -1) {
	    		httpTryCount = 0;
	    		// tried and failed twice, so release the loading dialog
	    		if (progressOpen && progressDialog1 != null) {
	    			progressDialog1.dismiss();
	    			progressOpen = false;
	    		}
	    	}
	    	
	    	if (msg.what == 0) {
	    		httpTryCount = 0;
	    		if (appState.getUserWeight() == null) {
	          		// weight not set, so fetch it
	          		getThreadedHTTPDataWeight();
	          	} else {
	          		if (progressOpen && progressDialog1 != null) {
	          			progressDialog1.dismiss();
	          			progressOpen = false;
	          		}
	          	}
	    	}
		}
	};
	
	/**
	 * A non-empty response starting with YES turns metric on, and any other non-empty text turns
	 * it off. An empty response leaves the preference unset, so the next day load asks again.
	 */
	private void parseDataMetric(String str) {
		if (str.length() > 0) { 
			if (str.startsWith("YES")) {
				appState.setIsMetric(true);
			} else {
				appState.setIsMetric(false);
			}
		}
	}
	
	/**
	 * Fetches the last recorded weight and a goal id in the same way, and reports to
	 * handlerWeight.
	 */
	private void getThreadedHTTPDataWeight() {
		// need to use a new Thread since HTTP is network traffic
		// that can block the UI Thread and cause an ANR
		httpTryCount+=1;
		Thread t = new Thread() {
			public void run() {
				try{
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    
					String requestURL = System.getProperty("tracker.server", "http://www.fitapp.example") + "/iphone/iphone_handler2.asp?a=" + 27 + 
					"&u=" + URLEncoder.encode(eUsername, "UTF-8") + 
					"&p=" + URLEncoder.encode(ePassword, "UTF-8") + 
					"&did=android";

					HttpGet httpget = new HttpGet(requestURL);

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponseWeight = httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					
					parseDataWeight(strResponseWeight);
					
					handlerWeight.sendEmptyMessage(0);
				} catch(Exception e) {
					e.printStackTrace();
					handlerWeight.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Retries once on -1. On success, or after a second failure, it resets the counter and closes
	 * the loading dialog, ending the chain with no alert.
	 */
	private Handler handlerWeight = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(msg.what == -1 && httpTryCount < 2) {
	    		// we encountered some kind of error in the thread so let's try to connect again
	    		getThreadedHTTPDataWeight();
	    		return;
	    	}
	    	
	    	httpTryCount = 0;
	    	
	    	if (progressOpen && progressDialog1 != null) {
	    		progressDialog1.dismiss();
        		progressOpen = false;
	    	}
	    	
		}
	};
	
	/**
	 * Expects at least two | fields, the weight and then the goal id. For example, 72.5|3 stores
	 * the parsed weight and uses goal 3 only when the stored goal number is -1. Shorter or empty
	 * responses change nothing and leave the weight unset.
	 */
	private void parseDataWeight(String str) {
		if (str.length() > 0) { 
			String[] tmpArr;
			tmpArr = str.split("\\|");
			if (tmpArr.length > 1) {
				// lastWeight
				float tmpWeight = Utilities.safeParseFloat(tmpArr[0]);
				
				// goal id
				long tmpGoal = Utilities.safeParseLong(tmpArr[1]);
				
				appState.setUserWeight(tmpWeight);
				
				if (appState.getFitnessGoalNum() == -1) {
					// only set the goal number if there isn't already a goal number set
					appState.setFitnessGoalNum(tmpGoal);
				}
				
			}
		} 
	}
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the three edit screens opened from onListItemClick trigger a reload, and only when
		// they return RESULT_OK; the add screens in the menu are started without asking for a
		// result.
		if ((requestCode == Constants.INTENT_FITNESS_TO_FITNESS_DETAIL 
				|| requestCode == Constants.INTENT_FITNESS_TO_CREATE_FITNESS 
				|| requestCode == Constants.INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL) && resultCode == RESULT_OK) {
			// an item add, delete or update was made so reload the data
			getThreadedHTTPData();
		}
	}
   
   @Override
	protected void onDestroy() {
		// stop the tracker when it is no longer needed
		super.onDestroy();
		// Stops the tracker started in onCreate.
		tracker.stop();
		
	}
   
   // Gesture Detection
   @Override
   public boolean onTouchEvent(MotionEvent me) {
       // Touches that reach the activity also go to the detector, so swipes outside the list
       // change the day too.
       return gestureDetector.onTouchEvent(me);
   }
   
   /**
    * Turns flings into day changes. A vertical drift over 250 px is left as a scroll and allows
    * clicks, while a horizontal move over 120 px faster than 200 px/s changes the day. For
    * example, a drag from x 400 to x 200 with 30 px of drift at -800 px/s moves to the next day.
    * Returning false leaves the events for other handlers.
    */
   class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
       @Override
       public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
           
    	   try {
               if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
            	   // too high or too low of a gesture swipe
            	   // indicates another action, like scrolling
            	   performClick = true;
               } else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                   // right to left swipe
            	   performClick = false;
            	   goToNextDay();
               } else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	   // left to right swipe
            	   performClick = false;
            	   goToPrevDay();
               }
               
           } catch (Exception e) {
        	   // Any exception while reading the events re-enables clicks.
        	   performClick = true;
           }
           return false;
       }
       
       @Override
       public boolean onSingleTapUp(MotionEvent e) {
    	   // A tap enables the next onListItemClick.
    	   performClick = true;
    	   return false;
       }
   }
}
