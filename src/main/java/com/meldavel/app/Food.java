/*
 * Shows one day's food log as a sectioned list of meals, with nutrient totals and goals in a
 * footer, and lets the user move between days, open or add foods and toggle meal plan items. Each
 * load runs an HTTP GET on a background thread. The thread parses the delimited response into
 * adapterList, dailyTotals and footerList, then posts to a Handler that rebuilds the adapter and
 * footer on the UI thread. A tap on a meal plan item flips its eaten flag at once and sends it to
 * the server; on success the meal and daily totals are adjusted in place, and on failure the flag
 * is flipped back. currentDate, httpTryCount, progressOpen and the parsed arrays are fields shared
 * by every path, and gesture callbacks set the performClick flag that gates list taps.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.meldavel.androidtracker.FoodDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.FoodViewHeaderWrapper;
import com.meldavel.androidtracker.models.FoodViewWrapper;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.utils.NavBar;
import com.meldavel.androidtracker.adapters.SectionedAdapter;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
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

/**
 * A ListActivity whose list is the SectionedAdapter below, rebuilt after each successful load of
 * the food log for currentDate.
 */
public class Food extends ListActivity {
 
    /**
     * One Meals entry per meal number in the loaded day; cleared before each load, filled by
     * parseData on the worker thread, then sorted and turned into adapter sections by handler.
     */
    List<Meals> adapterList = new ArrayList<Meals>();
	private Date currentDate;
    UserData appState;
	/**
	 * Low and high goal for each of the four nutrients, in the footer order calories, carbs, fat,
	 * protein; filled by loadDailyGoals and later used by determineRange to recompute the
	 * remaining ranges.
	 */
	private int[][] dailyGoalRange = new int[4][2];
	/**
	 * Eaten totals in the same nutrient order as dailyGoalRange; index 0 is an exact integer sum
	 * of calories, and indexes 1 to 3 are rounded from the float sums below.
	 */
	private int[] dailyTotals = new int[4];
	/**
	 * Unrounded eaten sums of carbs, fat and protein, kept so that later meal plan toggles can add
	 * or subtract fractions before rounding again.
	 */
	private float carbsTotal, fatTotal, proteinTotal;
	/**
	 * Footer fields split from the response: indexes 0 to 3 are goal ranges and indexes 4 to 7 are
	 * remaining ranges, in the same nutrient order as dailyTotals.
	 */
	private String[] footerList;
    private static final String TAG = "Food"; 
    private String strResponse = "";
    private String strResponseToggleMP = "";
    private static final String SAVED_DATE = "savedDate"; 
	private static final int NUM_NUTRIENTS = 4;
    private static final int MENU_ADD_FOOD_SEARCH = 0;
    private static final int MENU_ADD_FOOD_FAVORITE = 1;
    private static final int MENU_TOGGLE_MEAL_PLAN = 2;
    private ProgressDialog progressDialog1 = null;
    private ProgressDialog progressDialogMP = null;
    private boolean progressOpen = false;
    private int httpTryCount = 0;
    GoogleAnalyticsTracker tracker;
    /**
     * Taken from field 8 of the parsed items, so the last item parsed decides it; a value above
     * zero is needed before a meal plan change is sent to the server.
     */
    private long MTGoalNum = 0;
    List<FoodListItem> foodList = new ArrayList<FoodListItem>();
	private boolean isMealPlan = false;
	/**
	 * Set by the gesture listener on a single tap or an unclear fling, and cleared by a horizontal
	 * swipe, so onListItemClick acts only when the touch was a tap.
	 */
	private boolean performClick = false;
	/**
	 * Section headers show a meal caption with its calories, and rows show the meal's FoodListItem
	 * entries; addSection in handler supplies the data.
	 */
	SectionedAdapter adapter = new SectionedAdapter() {
		// Reuses a recycled row when the list passes one in, pulling its FoodViewWrapper back from
		// the view tag instead of inflating the layout and finding its views again.
		@Override
		protected View getCustomView(int position, View convertView, ViewGroup parent, Object obj) {
			View row = convertView;
			FoodListItem item = (FoodListItem) obj;
			FoodViewWrapper wrapper;
			
			if (row == null) {
				row = Food.this.getLayoutInflater().inflate(R.layout.foodviewwrapper, parent, false);
				wrapper = new FoodViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (FoodViewWrapper)row.getTag();
			}
			wrapper.populateFrom(item);
			return row;
		}
		
		// Builds or reuses a header row the same way as the item rows, and hands the header
		// wrapper a fresh Meals built from the caption, calories and meal ID of this section.
		@Override
		protected View getHeaderView(String caption, int calories, int mealID, Date dt, int index, View convertView, ViewGroup parent) {
			View row = convertView;
			FoodViewHeaderWrapper headerWrapper;
			
			if (row == null) {
				row = Food.this.getLayoutInflater().inflate(R.layout.foodviewheaderwrapper, null);
				headerWrapper = new FoodViewHeaderWrapper(row, appState, null); // a ListActivity can't show the nutrient dialog
				row.setTag(headerWrapper);
			} else {
				headerWrapper = (FoodViewHeaderWrapper)row.getTag();
			}
			headerWrapper.populateFrom(caption, calories, mealID, dt, new Meals(caption, calories, mealID));
			return row;
		}

		// The adapter's filter hands its filtered section list back through this hook, which
		// replaces the adapter's sections outright.
		@Override
		protected void SetSectionFiltered(List<Section> sectionsFiltered) {
			sections = sectionsFiltered;
		}

		@Override
		protected Filter getCustomFilter(List<Section> sectionsOrig) {
			return null; // the meal list has no text filter
		}
	};
	TextView footertextview;
	TextView footercaloriestotal;
	TextView footerproteintotal;
	TextView footercarbstotal;
	TextView footerfattotal;
	TextView footercaloriesgoal;
	TextView footerproteingoal;
	TextView footercarbsgoal;
	TextView footerfatgoal;
	TextView footercaloriesremaining;
	TextView footerproteinremaining;
	TextView footercarbsremaining;
	TextView footerfatremaining;
	
	private String eUsername = "";
    private String ePassword = "";

    /**
     * checkLogin runs before setContentView, so a logged-out user is sent to Splash before any
     * layout or network work starts. After that the date is chosen, the buttons are wired, the
     * first load starts, and then the footer views and the swipe detector are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application object doubles as the shared UserData store; its stored credentials are
        // read once here and reused by every request this screen builds.
        appState = ((UserData)getApplicationContext());
    	eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        checkLogin();
        
        setContentView(R.layout.food);
        
        tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker, dispatching every 20 seconds
		tracker.start("UA-XXXXXXXX-X", 20, this);
		
		NavBar nb = (NavBar)findViewById(R.id.navBarFood);
		nb.setTabActive(1);
		
		// A date passed by the calling screen in MM/dd/yyyy form wins; if it cannot be parsed,
		// currentDate stays null so that a saved or current date can fill it below.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			String strDate = extras.getString("com.meldavel.app.currentDate");
			try {
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
				currentDate = df.parse(strDate);
			}
			catch (Exception e)
			{
				currentDate = null;
			}
		}
		
		// On recreation the date saved by onSaveInstanceState is used only when no extra supplied
		// one. If the saved string cannot be parsed, the catch sets today's date even when an
		// extra date was already set.
		if(savedInstanceState != null){
            try{
            	// The saved value is Date.toString output, which the deprecated Date.parse reads
            	// back as milliseconds since the epoch.
            	long savedDateLong = Date.parse(savedInstanceState.getString(SAVED_DATE));
            	Date savedDate = new Date(savedDateLong);
            	if (currentDate == null)
            	{
            		currentDate = savedDate;
            	}
			} catch (Exception e){
				currentDate = new Date();
			}
        }
		
		// Final fallback, so every later format and calendar call has a non-null date.
		if (currentDate == null)
		{
			currentDate = new Date();
		}
		
        final ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToPrevDay();
            }
        });
        
        final ImageButton btnLeftEdge = (ImageButton)findViewById(R.id.btn_left_edge);
        btnLeftEdge.setClickable(true);
        btnLeftEdge.setVisibility(View.VISIBLE);
        btnLeftEdge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	// When an app answers the barcode scan action, it is started for a result, and
            	// onActivityResult forwards the scanned code; otherwise a dialog offers to open
            	// the scanner's store page.
            	if(Utilities.isIntentAvailable(Food.this, "com.google.zxing.client.android.SCAN")){
            		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            		intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            		intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_SCANNER);
            		startActivityForResult(intent, Constants.INTENT_FOOD_TO_SCANNER);
            	} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Food.this);
					dialog.setTitle("Scanner Required");
					dialog.setMessage("This feature requires the free Barcode Scanner app from Google Play.");
			         dialog.setPositiveButton("Get App", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		Intent intent = new Intent(Intent.ACTION_VIEW, 
			        		Uri.parse("market://details?id=com.google.zxing.client.android"));
			        		startActivity(intent);
			        	    return;
			        	}});
			         dialog.setNegativeButton("Cancel", null);
					dialog.show();
            	}
            }
        });
        
        final ImageButton btnRightEdge = (ImageButton)findViewById(R.id.btn_right_edge);
        btnRightEdge.setClickable(true);
        btnRightEdge.setVisibility(View.VISIBLE);
        btnRightEdge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	
        		// Opens food search for the day on screen; the date goes out as MM/dd/yyyy in the
        		// US locale, the same form onCreate parses from incoming extras.
        		Intent intent = new Intent(Food.this, FoodSearch.class);
        		final String DATE_FORMAT = "MM/dd/yyyy";
        		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        		String strDate = sdf.format(currentDate);
        		
        		intent.putExtra("com.meldavel.app.currentDate", strDate);
        		intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_SEARCH);
        		startActivity(intent);
            }
        });
        
        // The middle button shows the current date and jumps back to today when pressed; handler
        // sets its text again after each load.
        final Button btnMiddle = (Button)findViewById(R.id.btn_middle);
        final String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT); 
        btnMiddle.setText(sdf.format(currentDate));
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                goToToday();
            }
        });
        
        final ImageButton btnRight = (ImageButton)findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	goToNextDay();
            }
        });
        
		SharedPreferences appStatus = getSharedPreferences(
				"USERINFO", 0);
		
		appStatus.contains("FIRSTLOADFOOD_2_0_3");
		
       // The load is started before the footer views are looked up; setFooterText only runs in
       // handler on the UI thread after onCreate returns, so those views are assigned by then.
       getThreadedHTTPData();
        
        
        footertextview = (TextView) findViewById(R.id.footertextview);
    	footercaloriestotal = (TextView) findViewById(R.id.footercaloriestotal);
    	footercarbstotal = (TextView) findViewById(R.id.footercarbstotal);
    	footerfattotal = (TextView) findViewById(R.id.footerfattotal);
    	footerproteintotal = (TextView) findViewById(R.id.footerproteintotal);
    	footercaloriesgoal = (TextView) findViewById(R.id.footercaloriesgoal);
    	footercarbsgoal = (TextView) findViewById(R.id.footercarbsgoal);
    	footerfatgoal = (TextView) findViewById(R.id.footerfatgoal);
    	footerproteingoal = (TextView) findViewById(R.id.footerproteingoal);
    	footercaloriesremaining = (TextView) findViewById(R.id.footercaloriesremaining);
    	footercarbsremaining = (TextView) findViewById(R.id.footercarbsremaining);
    	footerfatremaining = (TextView) findViewById(R.id.footerfatremaining);
    	footerproteinremaining = (TextView) findViewById(R.id.footerproteinremaining);
    	
    	
    	// The touch listener hands every list touch to the gesture detector and returns false when
    	// no gesture consumed it, so the list view still scrolls and reports item clicks.
    	gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        
        getListView().setOnTouchListener(gestureListener);
    }
    
	/**
	 * Login is checked again on every resume, because the user may have logged out on another
	 * screen while this one was paused.
	 */
	@Override
	public void onResume()  // After a pause OR at startup
	{
	  super.onResume();
	  
      //done in onCreate as well, checked again on resume.
	  checkLogin();
	}
    
    /**
     * When UserData reports no login, Splash is opened and this activity finishes; callers keep
     * running the rest of their code after the call.
     */
    public void checkLogin() {
        if (!appState.isLoggedIn()) {
            Intent intent = new Intent(this, Splash.class);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        
    	// Any progress dialog still showing is dismissed before the activity state is saved, so it
    	// does not outlive the activity.
    	if(progressOpen){
    		if(progressDialog1 != null && progressDialog1.isShowing()){
    			progressDialog1.dismiss();
    		}
    		if(progressDialogMP != null && progressDialogMP.isShowing()){
    			progressDialogMP.dismiss();
    		}
    		progressOpen = false;
    	}
    	
    	// Saved with Date.toString so that onCreate can read it back through Date.parse.
    	savedInstanceState.putString(SAVED_DATE, currentDate.toString());
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
    }
    
    /**
     * Rebuilt each time the menu opens, so the meal plan item reads Turn Off or Turn On according
     * to isMealPlan from the latest parse.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Without clear, each opening of the menu would append another copy of the three items.
    	menu.clear();
    	menu.add(0, MENU_ADD_FOOD_SEARCH, 0, "Add Food via Search");
    	menu.add(0, MENU_ADD_FOOD_FAVORITE, 0, "Add Food from Favorites");
    	
        if(isMealPlan){
    	    menu.add(0, MENU_TOGGLE_MEAL_PLAN, 0, "Turn Off Meal Plan").setIcon(R.drawable.mealplan);
        } else {
        	menu.add(0, MENU_TOGGLE_MEAL_PLAN, 0, "Turn On Meal Plan").setIcon(R.drawable.mealplan);
        }
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The search and favorites items both pass the date in MM/dd/yyyy US form; the toggle item
     * triggers a server swap and then a full reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ADD_FOOD_SEARCH:
    		Intent intent = new Intent(this, FoodSearch.class);
    		final String DATE_FORMAT = "MM/dd/yyyy";
    		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    		String strDate = sdf.format(currentDate);
    		
    		intent.putExtra("com.meldavel.app.currentDate", strDate);
    		intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_SEARCH);
    		startActivity(intent);
            return true;
        case MENU_ADD_FOOD_FAVORITE:
    		Intent intentF = new Intent(this, FoodFavorites.class);
    		final String DATE_FORMATF = "MM/dd/yyyy";
    		SimpleDateFormat sdfF = new SimpleDateFormat(DATE_FORMATF, Locale.US);
    		String strDateF = sdfF.format(currentDate);
    		
    		intentF.putExtra("com.meldavel.app.currentDate", strDateF);
    		intentF.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_FAVORITES);
    		startActivity(intentF);
            return true;
        case MENU_TOGGLE_MEAL_PLAN:
        	getThreadedHTTPDataToggleMP();
        	return true;
        }
        // Any other item ID is left unhandled so that the framework can process it.
        return false;
    }
    
    /**
     * Moves back one calendar day, keeping the time of day, and reloads the log; there is no lower
     * bound.
     */
    private void goToPrevDay(){
		GregorianCalendar calendar = new GregorianCalendar(); 
		calendar.setTime(currentDate);
		calendar.add(Calendar.DAY_OF_MONTH, -1); 
		currentDate = calendar.getTime();
		
		getThreadedHTTPData();
    }
    
    /**
     * Moves forward one day and reloads only while the new date is still earlier than exactly
     * seven days from now. The comparison includes the time of day.
     */
    private void goToNextDay(){
		GregorianCalendar calendar = new GregorianCalendar(); 
		calendar.setTime(currentDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		currentDate = calendar.getTime();
		
		//now check to make sure we aren't going 7+ days beyond today
		//if we are, then don't go to the next day
		  Calendar cal2 = Calendar.getInstance();
		 cal2.setTime(new Date());
		  
		  cal2.add(Calendar.DATE, 7);
		  
		  if(currentDate.before(cal2.getTime())){
			  getThreadedHTTPData();
		  }
		  else
		  {
			  // Past the limit, the date is pinned to now plus seven days and no reload is made,
			  // so the list and the middle button keep showing the previous day's data.
			  currentDate = cal2.getTime();
		  }
    }
    
    /**
     * Sets currentDate to the current moment, time included, and reloads.
     */
    private void goToToday(){
		GregorianCalendar calendar = new GregorianCalendar(); 
		calendar.setTime(new Date());
		currentDate = calendar.getTime();

		getThreadedHTTPData();
    }
 
    
    /*
     * Handles the result of the food log request on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
    		// One progressOpen flag serves both progress dialogs; here it closes the loading
    		// dialog opened by getThreadedHTTPData.
    		if(progressOpen){
    			progressDialog1.dismiss();
    			progressOpen = false;
        	}
    		
    		// httpTryCount is raised before each attempt, so the first failure (count 1) retries
    		// silently and the second (count 2) shows the error and resets the count. A toggle
    		// request also raises the count, but its handler resets it before reloading.
    		if(msg.what == -1 && httpTryCount < 2){
    			getThreadedHTTPData();
    		} else if(msg.what == -1 && httpTryCount >= 2){
    			AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
    			builder.setTitle("Oops");
    			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
    			builder.setPositiveButton("ok", null);
    			if(!isFinishing()){
    			  builder.show();
    			}
    			if(progressDialog1 != null){
    			   progressDialog1.dismiss();
    			}
    			httpTryCount = 0;
    		} else if(msg.what == 0){
                httpTryCount = 0;
                
                // Sections from the previous day are dropped before rebuilding, because
                // adapterList was cleared and refilled by the worker thread.
                adapter.clearAllSections();
                // Sorting by meal number puts the sections in meal order whatever order the items
                // arrived in; setMealPlanItemPressed relies on section index matching the
                // adapterList index.
                Collections.sort(adapterList, new MealComparator());
                for(Meals m : adapterList) {
                	Log.d(TAG, "in Meals m : adapterList: " + m.arrList.size() + ", currentDate: " + currentDate);
                	
            		// Each section caption is the meal name, three spaces, two colons, three
            		// spaces and the eaten calories, the same form setMealPlanItemPressed rebuilds
            		// later.
            		adapter.addSection(m.caption + "   ::   " + m.calories + " calories", new ArrayAdapter<FoodListItem>(Food.this, R.layout.foodviewwrapper, m.arrList), m.calories, m.mealNum, currentDate);
                }
                
                setListAdapter(adapter);
                setFooterText();
                
                String DATE_FORMAT = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT); 
                Button btnMiddle = (Button)findViewById(R.id.btn_middle);
                btnMiddle.setText(sdf.format(currentDate));

                
                SharedPreferences appStatus = getSharedPreferences(
        				"USERINFO", 0);
        		
        		
        		// Only whether the key exists is checked, so the welcome dialog appears on the
        		// first successful load and the stored false value is never read.
        		boolean firstTimeDaily = appStatus.contains("FIRSTLOADFOOD");
        		
        		if (!firstTimeDaily) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(
        					Food.this);
        			builder.setTitle("Welcome");
        			builder.setMessage(R.string.food_firsttime_prompt);
        			builder.setPositiveButton("ok", null);
        			if(!isFinishing()){
	        			 builder.show();
        			}
        			SharedPreferences.Editor editor = appStatus.edit();
        			editor.putBoolean("FIRSTLOADFOOD", false);
        			editor.commit();
        		}
        		
        		tracker.trackPageView("/foodScreen");
            }
            
       		 Log.d(TAG , "response handler: " + msg);
       		 Log.d(TAG , "response text: " + strResponse);
       	
        }
    };
    
    /*
     * Loads the food log for the current date on a background thread.
     */
    private void getThreadedHTTPData() {
    	// Builds the M/d/yyyy request date without zero padding, unlike the MM/dd/yyyy strings
    	// passed in extras.
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.setTime(currentDate);
    	
    	int iDay = gc.get(Calendar.DAY_OF_MONTH);
		int iMonth = gc.get(Calendar.MONTH) + 1; // +1 because 
											    // java.util.Date's months
		                                        // start at 0! (January)
		int iYear = gc.get(Calendar.YEAR);
		
		final String strDate = iMonth + "/" + iDay + "/" + iYear;
    	
    	// Counted before the request so that handler can tell a first failure from a repeated one.
    	httpTryCount += 1;
    	// Meals and totals are reset on the UI thread before the worker starts, so parseData
    	// always adds to an empty list and zero totals.
    	adapterList.clear();
    	
    	//reset dailyTotals back to 0
    	dailyTotals[0] = 0;
    	dailyTotals[1] = 0;
    	dailyTotals[2] = 0;
    	dailyTotals[3] = 0;
    	
    	// A dialog is opened only when none is showing, which lets the toggle flow reuse its
    	// already open dialog for this reload.
    	if(progressDialog1 == null || !progressDialog1.isShowing()){
    		if(!isFinishing()){
    			progressDialog1 =  ProgressDialog.show(Food.this, "", "Loading...", true, false);
    			progressOpen = true;
    		}
    	}
                             
    	    Thread t = new Thread() {

    	        public void run() {
    	        	
    	        	try {
    					HttpParams httpParameters = new BasicHttpParams();
    					// Set the timeout in milliseconds until a connection is established.
    					int timeoutConnection = 3000;
    					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    					// Set the default socket timeout (SO_TIMEOUT) 
    					// in milliseconds which is the timeout for waiting for data.
    					int timeoutSocket = 5000;
    					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    					HttpClient httpclient = new DefaultHttpClient(httpParameters);
    					// Credentials and date are URL encoded; the base address can be overridden
    					// with the tracker.server system property.
    					String requestURL = System.getProperty("tracker.server", "https://www.tracker.example") + "/iphone/iphone_handler2.asp?a=1&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&dteDateShowing=" + URLEncoder.encode(strDate, "UTF-8") + "&showMealName=1&did=android";
    					Log.d(TAG, "Requesting food log for " + strDate);
    					HttpGet httpget = new HttpGet(requestURL);

    	                ResponseHandler<String> responseHandler = new BasicResponseHandler();
    	                try {
    	                	strResponse = httpclient.execute(httpget, responseHandler);
    	                } finally {
    	                	httpclient.getConnectionManager().shutdown();
    	                }
    	                // Parsing happens on the worker thread, and any exception from it, such as
    	                // an item line with fewer than sixteen fields, reaches the catch below and
    	                // is reported as a failure.
    	                parseData(strResponse.trim());
    	                handler.sendEmptyMessage(0);
    	        	} catch (Exception e) {
    	        		// Every failure posts -1, which handler turns into a retry or an error
    	        		// dialog.
    	        		Log.d(TAG, "Error occurred during load: " + e.getStackTrace().toString());
    	        		handler.sendEmptyMessage(-1);
    	        	}
    	        }
    	    };

    	    t.start();
    }
    
    
    /**
     * The response has an item part and a footer part; items are separated by three tildes and
     * their fields by pipes. Field order: 0 name, 1 nutrition ID, 2 meal number, 3 meal name, 4
     * servings, 5 unit, 6 calories, 7 eaten flag, 8 goal number, 9 weight, 10 amount ID, 11 meal
     * ID, 12 delete ID, 13 fat, 14 carbs, 15 protein.
     */
    private void parseData(String data){
    	int mealCalories = 0;
    	// Reset so that a day without meal plan items clears the flag left by the previous day.
    	isMealPlan = false;
    	// An empty response, or one without exactly two parts, leaves footerList as it was and
    	// fills adapterList with four empty meals.
    	if(data.length() > 0){
	    	String[] topLevelArr = data.split("\\*\\*\\*\\*\\*", -1); // split on sets of 5 asterisks
	    	Log.d(TAG, "topLevelArr[0]: __" + topLevelArr[0] + "__ topLevelArr[1]: __" + (topLevelArr.length > 1 ? topLevelArr[1] : "") + "__");
	    	Log.d(TAG, "topLevelArr length: " + Integer.toString(topLevelArr.length));
	    	
	    	// The split keeps trailing empty strings, so "items*****" with an empty footer
	    	// yields length 2 and the items are still parsed.
	    	if(topLevelArr.length == 2 && topLevelArr[0].length() > 0){
		    	//Build up adapterList
	    		String[] level1AArr = topLevelArr[0].split("\\~\\~\\~");
		    	
	    		if(level1AArr.length > 0){
	    			carbsTotal = 0; fatTotal = 0; proteinTotal = 0;
	    			for(int j = 0; j < level1AArr.length; j++){
	    		    	// The pipe is escaped because split takes a regular expression and a bare
	    		    	// pipe would match the empty string.
	    		    	String[] level1BArr = level1AArr[j].split("\\|");
	    		    	FoodListItem fli = new FoodListItem();
	    		    	
	    		    	fli.setName(level1BArr[0]);
	    				fli.setNutritionInfoID(Utilities.safeParseLong(level1BArr[1]));
	    		    	fli.setMealName(level1BArr[3].toString()); 
	    		    	fli.setMealNum(Utilities.safeParseInt(level1BArr[2]));
	    				
	    				fli.setNumServing(Utilities.safeParseFloat(level1BArr[4]));
	    				fli.setServingUnitName(level1BArr[5]);
	    				fli.setCalories(Utilities.safeParseInt(level1BArr[6]));
	    				
	    				MTGoalNum = Utilities.safeParseLong(level1BArr[8]);
	    				
	    				fli.setFoodWeight(Utilities.safeParseFloat(level1BArr[9]));
	    				fli.setAmtID(Utilities.safeParseLong(level1BArr[10]));
	    				fli.setMealID(Utilities.safeParseInt(level1BArr[11]));
	    				fli.setDeleteID(Utilities.safeParseLong(level1BArr[12]));
	    				
	    				fli.setFat(Utilities.safeParseFloat(level1BArr[13]));
	    				fli.setCarbs(Utilities.safeParseFloat(level1BArr[14]));
	    				fli.setProtein(Utilities.safeParseFloat(level1BArr[15]));
	    				
	    		    	boolean wasEaten = false;
	    				
	    		    	// Only items whose eaten flag parses to a non-zero number count toward the
	    		    	// meal and daily totals; uneaten items are still listed.
	    		    	if (Utilities.safeParseInt(level1BArr[7]) == 0){
	    		    		fli.setWasEaten(false);
	    		    	} else {
	    		    		fli.setWasEaten(true);
	    		    		wasEaten = true;
	    		    		
	    		    		mealCalories += fli.getCalories();
	    		    		// Carbs, fat and protein are summed as floats and rounded into
	    		    		// dailyTotals once after the loop, so fractions are not dropped per item.
	    		    		dailyTotals[0] += fli.getCalories();
	    		    		carbsTotal += fli.getCarbs();
	    		    		fatTotal += fli.getFat();
	    		    		proteinTotal += fli.getProtein();
	    		    	}
	    				
	    				// Items are grouped by meal number, not meal name, so two meals with the
	    				// same name but different numbers stay separate.
	    				if (adapterList.size() > 0){
		    				Meals foodMeal = mealsListWithNameInArray(fli.getMealNum());
		    				
		    				if(foodMeal == null){
		    					foodMeal = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
		    					adapterList.add(foodMeal);
		    				}
		    				
		    				foodMeal.arrList.add(fli);
		    				
		    				if(wasEaten){
		    					foodMeal.calories += fli.getCalories();
		    				}
	    				} else {
							Meals foodMeal = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
							adapterList.add(foodMeal);
	    					foodMeal.arrList.add(fli);
	    					
	    					if (wasEaten){
	    						foodMeal.calories += fli.getCalories();
	    					}
	    				}
	    				
	    				// isMealPlan is cleared at the start of parseData, so it ends up set when any item
	    				// in this response is a meal plan item.
	    				if(!isMealPlan){
	    					isMealPlan = fli.getIsMealPlan();
	    				}
	    		   }
	    			
	    			// Rounding happens once here, so three items with 0.4 g carbs each give 1.2
	    			// and a total of 1, not three rounded zeros.
	    			dailyTotals[1] = Math.round(carbsTotal);
	    			dailyTotals[2] = Math.round(fatTotal);
	    			dailyTotals[3] = Math.round(proteinTotal);
	    			// The goal number is shared through UserData for other screens.
	    			appState.setMTGoalNum(MTGoalNum);
	    		}
	    	} else { //if there are no food items yet
	    		loadEmptyMeals();
	    	}
	    		
	    	//handle footer data
	    	if(topLevelArr.length == 2 && topLevelArr[1].length() > 0){
		    	// With a footer, the goal ranges are parsed from its first four fields.
		    	footerList = topLevelArr[1].split("\\|");
		    	
		    	Log.d(TAG, "footerList length: " + footerList.length);
		    	
		    	loadDailyGoals();
	    	} else {
	    		// Without a footer, eight null slots are used so that setMealPlanItemPressed can
	    		// still write indexes 4 to 7.
	    		footerList = new String[8];
	    		loadDailyGoals();
	    		Log.d(TAG, "ELSE! ");
	    	}
    	} else {
    		loadEmptyMeals();
    	}
    }
    
    //if no meals, just load empty ones to display
    private void loadEmptyMeals(){
		// These placeholders use meal numbers 0 to 3, so an empty day still shows four sections in
		// this order after sorting.
		Meals mealBreakfast = new Meals("Breakfast", new ArrayList<FoodListItem>(), 0, 0);
		Meals mealLunch     = new Meals("Lunch",     new ArrayList<FoodListItem>(), 0, 1);
		Meals mealDinner    = new Meals("Dinner",    new ArrayList<FoodListItem>(), 0, 2);
		Meals mealSnack     = new Meals("Snack",     new ArrayList<FoodListItem>(), 0, 3);
		adapterList.add(mealBreakfast);
		adapterList.add(mealLunch);
		adapterList.add(mealDinner);
		adapterList.add(mealSnack);
    }
    
    /**
     * Linear search by meal number; returns the first match or null, and parseData uses null as
     * the sign to create a new meal.
     */
    private Meals mealsListWithNameInArray(int mealNum){
    	for (int i = 0; i < adapterList.size(); i++){
    		int tmpMealNum = adapterList.get(i).mealNum;
    		
    		if(tmpMealNum == mealNum){
    			return adapterList.get(i);
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Handles the meal plan sync result. msg.obj always carries the item that was sent, so both
     * branches can update or restore it.
     */
    private Handler handlerMP = new Handler() {
        @Override
		public void handleMessage(Message msg) {
    		if(progressOpen){
    			progressDialogMP.dismiss();
    			progressOpen = false;
        	}
    		
    		// On success the local totals are adjusted without a reload, and the today screen is
    		// flagged to refresh its own copy.
    		if(msg.what == 0){
                httpTryCount = 0;
                setMealPlanItemPressed((FoodListItem) msg.obj);
                
                appState.setShouldUpdateTodayScreen(true);
            } else {
            	// On failure the eaten flag flipped by onListItemClick is flipped back and the
            	// list redrawn, so the screen matches the server again.
            	FoodListItem failedItem = (FoodListItem) msg.obj;
            	failedItem.setWasEaten(!failedItem.getWasEaten());
            	adapter.notifyDataSetChanged();
            	httpTryCount = 0;
    			AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
    			builder.setTitle("Oops");
    			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
    			builder.setPositiveButton("ok", null);
    			if(!isFinishing()){
    			  builder.show();
    			}
            }
        }
    };
    
    
    /*
     * Sends the eaten state of a meal plan item to the server on a background thread.
     */
    private void getThreadedHTTPDataMealPlan(FoodListItem fli) {
    	
    	// Same unpadded M/d/yyyy date as the log request.
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.setTime(currentDate);
    	
    	int iDay = gc.get(Calendar.DAY_OF_MONTH);
		int iMonth = gc.get(Calendar.MONTH) + 1; // +1 because 
											    // java.util.Date's months
		                                        // start at 0! (January)
		int iYear = gc.get(Calendar.YEAR);
		
		final String strDate = iMonth + "/" + iDay + "/" + iYear;
		
		// A final copy is needed so the worker thread can read the item and pass it back in its
		// message.
		final FoodListItem flif = fli;
		
		// With MTGoalNum of 0 or less no request is sent and handlerMP is never called, so the
		// eaten flag flipped in onListItemClick is flipped back here.
		if(MTGoalNum > 0){
	    	// Counted like a log attempt, but handlerMP resets it on either result, so sync
	    	// failures never trigger a retry.
	    	httpTryCount += 1;
	    	
	    	if(progressDialogMP == null || !progressDialogMP.isShowing()){
	    		if(!isFinishing()){
	    			progressDialogMP =  ProgressDialog.show(Food.this, "", "Syncing...", true, false);
	    			progressOpen = true;
	    		}
	    	}
	                             
	    	    Thread t = new Thread() {

	    	        public void run() {
	    	        	
	    	        	try {
	    					HttpParams httpParameters = new BasicHttpParams();
	    					// Set the timeout in milliseconds until a connection is established.
	    					int timeoutConnection = 3000;
	    					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    					// Set the default socket timeout (SO_TIMEOUT) 
	    					// in milliseconds which is the timeout for waiting for data.
	    					int timeoutSocket = 5000;
	    					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    					HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    					// The item's eaten flag has already been flipped locally, so the
	    					// request sends the new state.
	    					String checked = "false";
	    					
	    					if (flif.getWasEaten()){
	    						checked = "true";
	    					} else {
	    						checked = "false";
	    					}
	    					
	    					// The meal field sends the meal number minus one, so an item in meal
	    					// number 2 is sent as 1.
	    					String requestURL = System.getProperty("tracker.server", "https://www.tracker.example") + "/iphone/iphone_handler2.asp?a=14"
	    			                   + "&u=" + URLEncoder.encode(eUsername, "UTF-8") +
	    				               "&p=" + URLEncoder.encode(ePassword, "UTF-8") +
	    				               "&iGoalDate=" + URLEncoder.encode(strDate, "UTF-8") +
	    				               "&iGoalNum=" + URLEncoder.encode(String.valueOf(MTGoalNum), "UTF-8") +
	    				               "&nutrition_id=" + URLEncoder.encode(String.valueOf(flif.getNutritionInfoID()), "UTF-8") +
	    				               "&gram_weight=" + URLEncoder.encode(String.valueOf(flif.getFoodWeight()), "UTF-8") +
	    				               "&meal=" + URLEncoder.encode(String.valueOf(flif.getMealNum()-1), "UTF-8") +
	    				               "&qty=" + URLEncoder.encode(String.valueOf(flif.getNumServing()), "UTF-8") +
	    				               "&amt_id=" + URLEncoder.encode(String.valueOf(flif.getAmtID()), "UTF-8") +
	    				               "&meal_id=" + URLEncoder.encode(String.valueOf(flif.getMealID()), "UTF-8") +
	    				               "&bChecked=" + checked + "&did=android";
	    					HttpGet httpget = new HttpGet(requestURL);

	    	                ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    	                try {
	    	                	strResponse = httpclient.execute(httpget, responseHandler);
	    	                } finally {
	    	                	httpclient.getConnectionManager().shutdown();
	    	                }
	    	                
	    	                // The item goes back on msg.obj so that handlerMP knows which row to
	    	                // update or restore.
	    	                Message msg = new Message();
	    	                msg.what = 0;
	    	                msg.obj = flif;
	    	                handlerMP.sendMessage(msg);
	    	        	} catch (Exception e) {
	    	        		handlerMP.sendMessage(handlerMP.obtainMessage(-1, flif));
	    	        	}
	    	        }
	    	    };

	    	    t.start();
		} else {
			fli.setWasEaten(!fli.getWasEaten());
			adapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Parses each goal range of the form low-high, for example 1200-1500 gives dash index 4, low
     * 1200 and high 1500.
     */
    private void loadDailyGoals(){
    	for(int i = 0; i < NUM_NUTRIENTS; i++){
    		int low = 0;
    		int high = 0;
        	
        	try{
        		// Only the four goal fields are read; a range without a dash makes substring
        		// throw, and the catch leaves both bounds at zero.
        		String range = Utilities.removeCommas(footerList[i]);
        		int dash = range.indexOf("-");
        		low = Integer.parseInt(range.substring(0, dash));
        		high = Integer.parseInt(range.substring(dash + 1, range.length()));
        	} catch(Exception e){
        		// Because high is parsed after low, a value such as 1200- parses low first, then
        		// fails on the empty high part, and the catch resets low so both bounds end up
        		// zero.
        		low = 0;
        	}
        	
        	dailyGoalRange[i][0] = low;
        	dailyGoalRange[i][1] = high;
        	
    	}
    	
    }

    /**
     * Subtracts the eaten amount from both ends of a goal range and clamps each end at zero, for
     * example range 1200 to 1500 with 1350 eaten gives 0-150.
     */
    private String determineRange(int lowRange, int highRange, int modifier){
    	
    	int newLow = lowRange - modifier;
    	int newHigh = highRange - modifier;
    	
    	if(newLow < 0){
    		newLow = 0;
    	}
    	if(newHigh < 0){
    		newHigh = 0;
    	}
    	
		return Integer.toString(newLow) + "-" + Integer.toString(newHigh);
    }
    
    /**
     * Each field sits in its own try block, so a missing or bad entry blanks only that text view
     * and leaves the others filled.
     */
    private void setFooterText(){
    	
    	// footerList stays null until the first parse that reaches the footer step, so an empty
    	// first response leaves the footer untouched.
    	if(footerList != null){
    		try{
        		// Totals come from dailyTotals, goals from footerList indexes 0 to 3, and
        		// remaining ranges from indexes 4 to 7.
        		footercaloriestotal.setText(Integer.toString(dailyTotals[0]));
        	} catch(Exception e){
        		footercaloriestotal.setText("");
        	}
        	try{
        		footercarbstotal.setText(Integer.toString(dailyTotals[1]));
        	} catch(Exception e){
        		footercarbstotal.setText("");
        	}
        	try{
        		footerfattotal.setText(Integer.toString(dailyTotals[2]));
        	} catch(Exception e){
        		footerfattotal.setText("");
        	}
        	try{
        		footerproteintotal.setText(Integer.toString(dailyTotals[3]));
        	} catch(Exception e){
        		footerproteintotal.setText("");
        	}
        	try{
        		// Only the calorie goal and calorie remaining values pass through removeCommas;
        		// the nutrient values are shown as received.
        		footercaloriesgoal.setText(Utilities.removeCommas(footerList[0]));
        	} catch(Exception e){
        		footercaloriesgoal.setText("");
        	}
        	try{
        		footercarbsgoal.setText(footerList[1]);
        	} catch(Exception e){
        		footercarbsgoal.setText("");
        	}
        	try{
        		footerfatgoal.setText(footerList[2]);
        	} catch(Exception e){
        		footerfatgoal.setText("");
        	}
        	try{
        		footerproteingoal.setText(footerList[3]);
        	} catch(Exception e){
        		footerproteingoal.setText("");
        	}
        	
        	//Remaining:
        	try{
        		footercaloriesremaining.setText(Utilities.removeCommas(footerList[4]));
        	} catch(Exception e){
        		footercaloriesremaining.setText("");
        	}
        	try{
        		footercarbsremaining.setText(footerList[5]);
        	} catch(Exception e){
        		footercarbsremaining.setText("");
        	}
        	try{
        		footerfatremaining.setText(footerList[6]);
        	} catch(Exception e){
        		footerfatremaining.setText("");
        	}
        	try{
        		footerproteinremaining.setText(footerList[7]);
        	} catch(Exception e){
        		footerproteinremaining.setText("");
        	}
    	} else {
    		Log.d(TAG, "footerList is NULL!");
    	}
    }
    
    /**
     * Casts the adapter's item at the list position to a food row.
     */
    private FoodListItem getModel(int position) {
		return(((FoodListItem)adapter.getItem(position)));
    }
        
    /**
     * Runs only after a tap gesture set performClick, and clears it so a later click without a new
     * tap is ignored.
     */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
    	//only react to taps, not to the end of a swipe
    	if(performClick){
    	
    	    performClick = false;
	    	FoodListItem fli = getModel(position);
	    	
	    	// Meal plan items are toggled locally first, so the check mark changes before the sync
	    	// finishes; the handlers keep or undo the change.
	    	if (fli.getIsMealPlan()){
	    		
	    		if (fli.getWasEaten()){
	    			fli.setWasEaten(false);
	    		} else {
	    			fli.setWasEaten(true);
	    		}
	    		
	    		getThreadedHTTPDataMealPlan(fli);
	    	} else {
	        	// Other items open the detail screen in edit mode with their IDs and the current
	        	// date; a RESULT_OK reply reloads the log.
	        	Intent intent = new Intent(this, FoodDetail.class);
	    		intent.putExtra("com.meldavel.app.foodName", fli.getName());
	    		intent.putExtra("com.meldavel.app.foodID", fli.getNutritionInfoID());
	    		intent.putExtra("com.meldavel.app.foodServings", fli.getNumServing());
	    		intent.putExtra("com.meldavel.app.foodServingUnits", fli.getServingUnitName());
	    		intent.putExtra("com.meldavel.app.foodAmtID", fli.getAmtID());
	    		intent.putExtra("com.meldavel.app.mealName", fli.getMealName());
	    		intent.putExtra("com.meldavel.app.delID", fli.getDeleteID());
	    		intent.putExtra("com.meldavel.app.isEditMode", true);
	    		
	    		final String DATE_FORMAT = "MM/dd/yyyy";
	    		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	    		String strDate = sdf.format(currentDate);
	    		intent.putExtra("com.meldavel.app.foodDate", strDate);
	    		intent.putExtra("com.meldavel.app.MTGoalNum", MTGoalNum);
	    		intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_DETAIL);
	    		startActivityForResult(intent, Constants.INTENT_FOOD_TO_FOOD_DETAIL);
	    	}
    	}
    }
    
    /**
     * Applies a synced meal plan toggle to the section caption, daily totals and remaining ranges
     * without reloading from the server.
     */
    private void setMealPlanItemPressed(FoodListItem fli){
    	
    	int mealIDNum = fli.getMealNum();
    	
    	// Used only to choose the caption name through mealNameFromID, which knows numbers 1 to 4;
    	// the meal itself is still found by the unclamped number.
    	if (mealIDNum < 1){
    		mealIDNum = 1;
    	}
    	
    	if (fli.getIsMealPlan()){
    		// The adapterList index equals the section index because handler built the sections
    		// from the sorted adapterList in the same order.
    		int mealIndex = adapterList.indexOf(mealsListWithNameInArray(fli.getMealNum()));
    		if (fli.getWasEaten()){
    			// The item's meal is found by meal number and its position in adapterList, which
    			// matches the section order, is used. Meal number below 1 is treated as 1 for the
    			// caption name. footerList must already hold at least eight entries.
    			adapterList.get(mealIndex).calories += fli.getCalories();
    			adapter.modifySectionCaption(mealNameFromID(mealIDNum) + "   ::   " + adapterList.get(mealIndex).calories + " calories", mealIndex, adapterList.get(mealIndex).calories);
    			
    			if(dailyTotals != null)
    			{	
        		    dailyTotals[0] += fli.getCalories();
        		    // The float sums are updated and then rounded, so fractions from earlier items
        		    // carry over; with carbsTotal 10.4 and 0.3 added, the total shows 11.
        		    dailyTotals[1] = Math.round(carbsTotal += fli.getCarbs());
		    		dailyTotals[2] = Math.round(fatTotal += fli.getFat());
		    		dailyTotals[3] = Math.round(proteinTotal += fli.getProtein());
		    		
		    		// Remaining ranges are recomputed from the goals parsed by loadDailyGoals; a
		    		// goal range that failed to parse stays 0-0.
		    		footerList[4] = determineRange(dailyGoalRange[0][0],dailyGoalRange[0][1], dailyTotals[0]); 
		    		footerList[5] = determineRange(dailyGoalRange[1][0],dailyGoalRange[1][1], dailyTotals[1]);
		    		footerList[6] = determineRange(dailyGoalRange[2][0],dailyGoalRange[2][1], dailyTotals[2]);
		    		footerList[7] = determineRange(dailyGoalRange[3][0],dailyGoalRange[3][1], dailyTotals[3]);
        		    
		    		setFooterText();
    			}
    		} else {
    			// Unchecking reverses the same steps, subtracting the item's calories and
    			// nutrients.
    			adapterList.get(mealIndex).calories -= fli.getCalories();
    			adapter.modifySectionCaption(mealNameFromID(mealIDNum) + "   ::   " + adapterList.get(mealIndex).calories + " calories", mealIndex, adapterList.get(mealIndex).calories);
    			
    			if(dailyTotals != null)
    			{	
        		    dailyTotals[0] -= fli.getCalories();
        		    dailyTotals[1] = Math.round(carbsTotal -= fli.getCarbs());
		    		dailyTotals[2] = Math.round(fatTotal -= fli.getFat());
		    		dailyTotals[3] = Math.round(proteinTotal -= fli.getProtein());
        		    
		    		footerList[4] = determineRange(dailyGoalRange[0][0],dailyGoalRange[0][1], dailyTotals[0]); 
		    		footerList[5] = determineRange(dailyGoalRange[1][0],dailyGoalRange[1][1], dailyTotals[1]);
		    		footerList[6] = determineRange(dailyGoalRange[2][0],dailyGoalRange[2][1], dailyTotals[2]);
		    		footerList[7] = determineRange(dailyGoalRange[3][0],dailyGoalRange[3][1], dailyTotals[3]);
        		    
		    		setFooterText();
    			}
    		}
    		// Both branches change data that the list shows, so it is told to redraw.
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Maps meal numbers 1 to 4 to names; any other number gives an empty string.
     */
    public String mealNameFromID(int mealID){
    	String retString = "";
    	
    	switch(mealID){
	    	case 1: retString = "Breakfast"; break;
	    	case 2: retString = "Lunch"; break;
	    	case 3: retString = "Dinner"; break;
	    	case 4: retString = "Snack"; break;
    	}
    	
    	return retString;
    }
    
    /**
     * Reverse of mealNameFromID; names are matched exactly and case-sensitively, and any other
     * name or null gives 0.
     */
    public int mealIDFromName(String name){
    	int returnID = 0;
    	
    	if ("Breakfast".equals(name))
    		returnID = 1;
    	else if ("Lunch".equals(name))
    		returnID = 2;
    	else if ("Dinner".equals(name))
    		returnID = 3;
    	else if ("Snack".equals(name))
        	returnID = 4;
    	
    	return returnID;
    }
    
    /**
     * A detail screen that returns RESULT_OK triggers a reload; a successful scan forwards the
     * code and its format to the scan results screen for the current date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
          if (requestCode == Constants.INTENT_FOOD_TO_FOOD_DETAIL) {
                if (resultCode == RESULT_OK ) {
                	getThreadedHTTPData();
                }
                
          } else if(requestCode == Constants.INTENT_FOOD_TO_SCANNER) {
              if(resultCode == RESULT_OK){
                  // The returned intent is read only on RESULT_OK, where the scanner supplies the
                  // scan extras.
                  String contents = intent.getStringExtra("SCAN_RESULT");
                  String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                  @SuppressWarnings("unused")
                  String findFood = intent.getStringExtra("FROM_FINDER");
              	
              	Intent searchIntent = new Intent(this, FoodScanResults.class);
        		final String DATE_FORMAT = "MM/dd/yyyy";
        		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        		String strDate = sdf.format(currentDate);
        		searchIntent.putExtra("com.meldavel.app.currentDate", strDate);
        		searchIntent.putExtra("com.meldavel.app.upcCode", contents);
        		searchIntent.putExtra("com.meldavel.app.upcFormat", format);
        		searchIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_SCAN_RESULTS);
        		startActivity(searchIntent);
              }
          }
    }
     
    /**
     * Sends the meal plan swap request, then on success reloads the whole day so isMealPlan and
     * the menu label follow the server.
     */
    private void getThreadedHTTPDataToggleMP() {
    	
    	// Counted so that the reload that follows starts its own retry count after the handler
    	// resets this one.
    	httpTryCount += 1;
    	
    	// This dialog is left open on success and reused by getThreadedHTTPData, whose handler
    	// then closes it.
    	if(progressDialog1 == null || !progressDialog1.isShowing()){
    		if(!isFinishing()){
    			progressDialog1 =  ProgressDialog.show(Food.this, "", "Loading...", true, false);
    			progressOpen = true;
    		}
    	}
    	
	    Thread t = new Thread() {
	        public void run() {
	        	try {
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					
					// The request carries only the credentials and swap flag, with no date, and
					// its response body is stored but not parsed.
					String requestURL = System.getProperty("tracker.server", "https://www.tracker.example") + "/iphone/iphone_handler2.asp?a=31&u=" + URLEncoder.encode(eUsername, "UTF-8") +
				               "&p=" + URLEncoder.encode(ePassword, "UTF-8") +
				               "&swap=1&did=android";
					
	                HttpGet httpget = new HttpGet(requestURL);

	                ResponseHandler<String> responseHandler = new BasicResponseHandler();
	                try {
	                	strResponseToggleMP = httpclient.execute(httpget, responseHandler);
	                } finally {
	                	httpclient.getConnectionManager().shutdown();
	                }
	                
	                handlerToggleMP.sendEmptyMessage(0);
	        	} catch (Exception e) {
	        		handlerToggleMP.sendEmptyMessage(-1);
	        	}
	        }
	    };
	    t.start();
    }
    
    /**
     * Success hands over to a normal log reload, which keeps the progress dialog; failure closes
     * it and shows an error.
     */
    private Handler handlerToggleMP = new Handler() {
        @Override
		public void handleMessage(Message msg) {
    		if(msg.what == 0){
                httpTryCount = 0;
                // The count is reset first so that the reload has its own two attempts.
                getThreadedHTTPData();
            } else {
            	// On failure no reload will close the dialog, so it is closed here.
            	if(progressOpen){
            		progressDialog1.dismiss();
            		progressOpen = false;
            	}
            	httpTryCount = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
    			builder.setTitle("Oops");
    			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
    			builder.setPositiveButton("ok", null);
    			if(!isFinishing()){
    			  builder.show();
    			}
            }
        }
    };
    
    /**
     * Orders meals by ascending meal number; equal numbers compare as 0, so Collections.sort keeps
     * their parse order.
     */
    class MealComparator implements Comparator
    {
        public int compare(Object meal1, Object meal2)
        {
            int meal1Num = ((Meals)meal1).mealNum;
            int meal2Num = ((Meals)meal2).mealNum;
            
            // Explicit comparison avoids the overflow that subtracting two int meal numbers could
            // produce.
            return meal1Num > meal2Num ? 1 : (meal1Num < meal2Num ? -1 : 0);
        }
    }
    
    /**
     * Stops the analytics tracker started in onCreate.
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        tracker.stop();
    }
    
    //Swipe detection
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Gesture limits in pixels and pixels per second: a fling counts as a day change only when it
     * moves more than 120 horizontally, drifts no more than 250 vertically, and goes faster than
     * 200 horizontally.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Created in onCreate and shared by the activity touch handler and the list view's touch
     * listener.
     */
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Touches outside the list view come here, so swipes work on the rest of the screen too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * Turns horizontal flings into day changes and taps into permission for the next list click.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 pixels vertically is treated as a tap, not a
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                	performClick = true;
                    return false;
                }
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	performClick = false;
                	goToNextDay();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	performClick = false;
                	goToPrevDay();
                }
            } catch (Exception e) {
                //assume this is just a press, and call it a click
            	performClick = true;
            }
            // Returning false leaves the event unconsumed, so the list view still handles its own
            // scrolling and clicks.
            return false;
        }
        
        /**
         * A single tap sets performClick, which the framework's item click then reads and clears
         * in onListItemClick.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	performClick = true;
        	
            return false;
        }
    }
}
