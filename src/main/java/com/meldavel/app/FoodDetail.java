/*
 * Shows one food item so the user can choose a meal, an amount and a serving unit, view its
 * nutrition facts, and save or delete the logged entry through HTTP GET requests to a remote
 * handler. onCreate reads the launch extras and starts the meal-list request. That request's
 * handler fills the meal spinner and calls getNutritionalInformation, which either sets up a
 * grouped entry locally or fetches servings and nutrients; the nutrition handler then fills the
 * serving spinner and starts the favorite-status request. Each request runs on its own thread and
 * posts 0 or -1 to a main-thread Handler. The handlers share one attempt counter and two
 * progress-dialog slots.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * All screen state lives in instance fields. Worker threads write the response strings,
 * servingList, nutrientMap and the parsed values, and each matching Handler reads them on the main
 * thread only after the thread has posted its message.
 */
public class FoodDetail extends Activity {
    private static final String TAG = "FoodDetail";
    
    /**
     * Application object cast to UserData. It supplies the encrypted credentials, the goal number
     * and the last-used meal number, and it is told to refresh the Today screen after a save or
     * delete; the cast throws ClassCastException if the application object is not a UserData.
     */
    UserData appState;
    			
	TextView fd_foodnametextview;
	Spinner fd_spinner;
	EditText fd_servingvalue;
	Spinner fd_servingspinner;
	TextView fd_favoritelabel;
	CheckBox fd_checkbox;
	Button fd_savebtn;
	Button fd_nutbtn;
	Button fd_deletebtn;
	
	private ArrayAdapter<CharSequence> mealAdapter;
	private ArrayAdapter<CharSequence> servingAdapter;
	
	private String foodName;
	private long foodID;
	private double servingSize;
	private String servingUnit;
	/**
	 * -1 means no serving unit chosen yet; the nutrition handler only looks for a matching serving
	 * when this is not -1. When extras exist but lack this key, Bundle.getLong returns 0 instead.
	 */
	private long servingUnitID = -1;
	private String mealName;
	/**
	 * Server id of an already logged entry, sent as edit_id when saving in edit mode and as del_id
	 * when deleting.
	 */
	private long delID = -1;
	private String strDate;
	private boolean isEditMode = false;
	private boolean isFoodGrouping;
	/**
	 * Empty until set from the extras; getString may put null here, so every use checks for null
	 * before reading the length.
	 */
	private String upcCode = "";
	private String upcFormat = "";
	private static final int NUM_NUTRIENTS_FOR_LIST = 13;
	
	// nutrient values keyed by nutrient id, one value per serving index
	HashMap<Integer, List<Double>> nutrientMap;
			
	/**
	 * Filled by parseData in response order. After the nutrition handler rebuilds servingAdapter
	 * from it, spinner position i is servingList.get(i), and i is also the index into each
	 * nutrientMap value list.
	 */
	List<ServingItem> servingList = new ArrayList<ServingItem>();
	List<Nutrient> nutrientList = new ArrayList<Nutrient>();
	/**
	 * Kept parallel to mealAdapter: the four fixed meals first, then custom meals, so meal spinner
	 * position i is mealList.get(i).
	 */
	List<Meals> mealList = new ArrayList<Meals>();
	private boolean isFoodFavorite;
	
	/**
	 * Raw response bodies, assigned on worker threads and read after the matching Handler message
	 * arrives.
	 */
	private String strResponseNutInfo = "";
	private String strResponseIsFoodFavorite = "";
	private String strResponseAddFoodItem = "";
	private String strResponseGetMTGoalNum = "";
	private String strResponseDeleteFood = "";
	private String strResponseGetCustomMeal = "";
	/**
	 * Slot 1 serves the nutrition, add and delete requests, and slot 2 serves the meal-list and
	 * goal-number requests. The progressOpen flags record whether a dismiss is still owed, so a
	 * handler and onSaveInstanceState do not both dismiss.
	 */
	private ProgressDialog progressDialog1 = null;
	private ProgressDialog progressDialog2 = null;
	private boolean progressOpen1 = false;
	private boolean progressOpen2 = false;
    /**
     * Shared by every request. Each attempt adds one, and success or final failure resets it to 0,
     * so with the threshold of 2 a request gets one retry: the first failure leaves it at 1 and
     * retries, the second failure leaves it at 2 and shows an alert.
     */
    private int httpTryCount = 0;	
	/**
	 * Last position picked in the serving spinner, used to choose which per-serving nutrient value
	 * the facts dialog multiplies.
	 */
	private int selectedServingIndex = 0;
	/**
	 * Stays -1 without extras; with extras and no key Bundle.getInt gives 0. After a save or
	 * delete, 0 means return a result to the caller, and any other value opens the Food screen.
	 */
	private int fromIntent = -1;
	
	GoogleAnalyticsTracker tracker;

	/**
	 * Read once in onCreate and URL-encoded into every request.
	 */
	private String eUsername = "";
	private String ePassword = "";
	
	
    /**
     * Order matters here: the layout is set before findViewById, and adapters are attached before
     * any data arrives. The serving spinner starts with a placeholder entry that the nutrition
     * response replaces. The method ends by starting the meal-list request, and all later loading
     * chains from that request's handler.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = (UserData)getApplicationContext();
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        
        setContentView(R.layout.fooddetail);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", 20, this);
        tracker.trackPageView("/foodDetailScreen");
        
		// Created before any request so parseData can add to it from the worker thread.
		nutrientMap = new HashMap<Integer, List<Double>>();

    	fd_foodnametextview = (TextView)findViewById(R.id.fd_foodnamelabel);
    	fd_spinner = (Spinner)findViewById(R.id.fd_spinner);
    	fd_servingvalue = (EditText)findViewById(R.id.fd_servingvalue);
    	fd_servingspinner = (Spinner)findViewById(R.id.fd_servingspinner);
    	fd_favoritelabel = (TextView)findViewById(R.id.fd_favoritelabel);
    	fd_checkbox = (CheckBox)findViewById(R.id.fd_checkbox);
    	fd_savebtn = (Button)findViewById(R.id.fd_savebtn);
    	fd_nutbtn = (Button)findViewById(R.id.fd_nutbtn);
    	fd_deletebtn = (Button)findViewById(R.id.fd_deletebtn);
		
		mealAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		mealAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fd_spinner.setAdapter(mealAdapter);
		
		servingAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		servingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fd_servingspinner.setAdapter(servingAdapter);
		// Placeholder shown until the nutrition handler clears the adapter and refills it from
		// servingList.
		servingAdapter.add("grams");
		
		isFoodGrouping = false;

        // Without extras, foodName stays null, foodID stays 0 and the remaining fields keep their
        // defaults.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
        	fromIntent = extras.getInt("com.meldavel.app.fromIntent");
        	foodName = extras.getString("com.meldavel.app.foodName");
        	foodID = extras.getLong("com.meldavel.app.foodID");
        	// Passed as a float extra and widened to double.
        	servingSize = extras.getFloat("com.meldavel.app.foodServings");
        	servingUnit = extras.getString("com.meldavel.app.foodServingUnits");
        	servingUnitID = extras.getLong("com.meldavel.app.foodAmtID");
        	mealName = extras.getString("com.meldavel.app.mealName");
        	delID = extras.getLong("com.meldavel.app.delID");
        	isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
        	strDate = extras.getString("com.meldavel.app.foodDate");
        	
        	isFoodGrouping = extras.getBoolean("com.meldavel.app.isFoodGrouping");

        	upcCode = extras.getString("com.meldavel.app.upcCode");
        	upcFormat = extras.getString("com.meldavel.app.upcFormat");

        	fd_foodnametextview.setText(foodName);
        }

        // Deleting needs delID from an existing entry, so the delete button is shown only in edit
        // mode.
        if (isEditMode)
        {
        	fd_deletebtn.setVisibility(View.VISIBLE);
        }else{
        	fd_deletebtn.setVisibility(View.GONE);
        }

        fd_savebtn.setOnClickListener(saveButtonListener);
		fd_nutbtn.setOnClickListener(nutButtonListener);
		fd_deletebtn.setOnClickListener(deleteButtonListener);
		
		// setSelection calls in the handlers also fire this listener. The position is stored even
		// when it is past the end of servingList, for example for the placeholder entry, but the
		// unit id and description change only for a real serving.
		fd_servingspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	selectedServingIndex = position;
		    	if (position < servingList.size())
		    	{
		    		ServingItem si = servingList.get(position);

		    		servingUnitID = si.id;
			    	servingUnit = si.description;
		    	}
		    }

		    // Keeps the last chosen unit when the selection is cleared.
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }

		});

		// Title bar text view from the shared layout.
		TextView t = (TextView) findViewById(R.id.titlebarlabel);
        t.setText("Food Detail");
        
    	// First network call; the meal list must exist before the nutrition handler or
    	// getNutritionalInformation index mealList.
    	getThreadedHTTPDataGetCustomMeals();
        
    }
    
    /**
     * Dismisses any showing progress dialog before the state is saved, so a dialog is not left
     * attached to a window that is being torn down, for example on rotation. Clearing the flags
     * stops a later handler from dismissing again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// dismiss any open progress dialogs
		if (progressOpen1)
		{
	    	if (progressDialog1 != null)
	    	{
	    		progressDialog1.dismiss();
	    	}

	    	progressOpen1 = false;
		}
		if (progressOpen2)
		{
	    	if (progressDialog2 != null)
	    	{
	    		progressDialog2.dismiss();
	    	}

	    	progressOpen2 = false;
		}
		
		super.onSaveInstanceState(outState);
		
        Log.d(TAG, "onSaveInstanceState");

    }    	
    
    /**
     * Fetches servings and nutrient values for foodID. The worker thread runs parseData itself, so
     * servingList and nutrientMap are filled before message 0 is posted. Any exception, including
     * a parse error, posts -1.
     */
    private void getThreadedHTTPDataNutrition() {
        httpTryCount++;

        // Reuses a dialog that is already showing, so a retry does not stack a second one, and
        // shows nothing once the activity is finishing.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing())
        {
        	progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
        	progressOpen1 = true;
        }

        Thread t = new Thread() {
        	public void run() {
        		try{

                    // Create a new HttpClient with timeout so we don't get stuck here
                    HttpParams httpParameters = new BasicHttpParams();
                	// 3-second connect and 5-second read timeouts turn a stalled server into an
                	// exception, and so into message -1.
                	int timeoutSocketConnection = 3000; // in milliseconds
                	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
                	int timeoutSocketRead = 5000;
                	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

    	    		// Create a new HttpClient
    	    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    	
                    String requestURL = "";
                    
                    // Only the credentials are URL-encoded; foodID is a number and needs no
                    // encoding.
                    requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?a=34&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
                    	+ "&niid=" + Long.toString(foodID) 
                    	+ "&did=android";
                    
    	            HttpGet httpget = new HttpGet(requestURL);
    
    	    		// Handler to handle server-response (if any)
    	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
    	            
    	    		// HTTP-call and data retrieval
    	    		try {
    	    			// BasicResponseHandler returns the body as a string and throws for status
    	    			// codes of 300 and above, which ends in the catch block as -1.
    	    			strResponseNutInfo = httpclient.execute(httpget, responseHandler);
    	    		} finally {
    	    			// Runs whether or not execute threw, so the client's connections are
    	    			// released on both paths.
    	    			httpclient.getConnectionManager().shutdown();
    	    		}
    	            
    	            parseData(strResponseNutInfo);

    	            handler.sendEmptyMessage(0);
    	        } catch (Exception e) {

    	        	handler.sendEmptyMessage(-1);
    	        }
        	}
        };
        t.start();
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. The dialog is dismissed first, whatever the outcome.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// unlock the screen here
        	if (progressOpen1)
        	{
	        	if (progressDialog1 != null)
	        	{
	        		progressDialog1.dismiss();
	        	}
	    		progressOpen1 = false;
        	}


        	// One retry: the count is 1 after the first attempt, so a first failure retries. A
        	// second failure reaches 2 and shows the alert instead.
        	if (msg.what == -1 && httpTryCount < 2)
        	{
        		// keep trying to get data
        		getThreadedHTTPDataNutrition();
        	}else if (msg.what == -1 && httpTryCount >= 2)
        	{
            	// Reset so the next user action starts with a full retry budget.
            	httpTryCount = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            	builder.setTitle("Oops");
            	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            	builder.setPositiveButton("ok", null);
    	    	if (!FoodDetail.this.isFinishing())
    	    	{
    	    		builder.show();
    	    	}        		
        	}else if (msg.what == 0)
        	{	
        		// successful data retrieval
        		httpTryCount = 0;
        		
        		// sync isFoodFavorite asynchronously
        		getThreadedHTTPDataIsFoodFavorite();
        		
        		// Rebuilds the spinner from servingList and records where the saved unit sits. For
        		// example, ids 10, 22, 35 with servingUnitID 22 give editPosition 1. With no
        		// match, or an empty list, it stays 0.
        		servingAdapter.clear();
    			int editPosition = 0;
    			int ctr = 0;
    			for (ServingItem si : servingList) {
    				servingAdapter.add(si.description);
    				if (servingUnitID != -1 && servingUnitID == si.id)
    				{
    					editPosition = ctr;
    				}
    				ctr++;
    			}

    			// Edit mode restores the saved amount and unit, then selects the meal whose
    			// caption equals mealName. If several match, the last one wins; with no match the
    			// first meal is used.
    			if (isEditMode)
    			{
    				fd_servingvalue.setText(Double.toString(servingSize));
    				fd_servingspinner.setSelection(editPosition);

            		// select the meal the food was logged to
        			int idx = 0;
        			if (mealList.size() > 0)
        			{
        				for (int i = 0; i < mealList.size(); i++)
        				{
        					if (mealList.get(i).caption.equals(mealName))
        					{
        						idx = i;
        					}
        				}
        			}
        			fd_spinner.setSelection(idx);
        						
    			}else{

        			// default to the first serving's amount
        			if (servingList.size() > 0)
        			{
        				if (servingList.get(0) != null)
        				{
    						fd_servingvalue.setText(Double.toString(servingList.get(0).amount));
                        	fd_servingspinner.setSelection(0);
    					}else{
    						fd_servingvalue.setText("1");
    						fd_servingspinner.setSelection(0);
    					}
        			}
        			
        			int idx = 0;

            		// select the meal they last submitted food to
            		long savedMealNum = appState.getLastMealNum();
        			for (int i = 0; i < mealList.size(); i++)
        			{
        				if (mealList.get(i).mealNum == savedMealNum)
        				{
        					idx = i;
        				}
        			}
        			fd_spinner.setSelection(idx);

    			}

			}

    	}
    };    	
    
	/**
	 * Expected format: two sections split by ***. The first holds serving records split by ~~~,
	 * each desc|id|amount. The second holds groups split by ^^^, each a ~~~ list of nutId|value
	 * pairs. For example, Cup|10|1.0~~~Slice|22|0.5***208|120~~~204|3^^^208|60~~~204|1.5 gives
	 * servings Cup and Slice and nutrientMap {208:[120,60], 204:[3,1.5]}.
	 */
	private void parseData(String response) {
		if (response.length() > 0)
		{
			String[] topLevelArr = response.split("\\*\\*\\*");
			// With any section count other than two, nothing is parsed. The handler still receives
			// 0 and ends up with an empty serving spinner.
			if (topLevelArr.length == 2)
			{
				String[] level1AArr = topLevelArr[0].split("\\~\\~\\~");
				if (level1AArr.length > 0)
				{
					// PARSE THE SERVING LIST SECTION
					for (int j = 0; j < level1AArr.length; j++)
					{
						// A record with fewer than three fields throws
						// ArrayIndexOutOfBoundsException, which the thread's catch turns into
						// message -1.
						String[] level1BArr = level1AArr[j].split("\\|");
			    		ServingItem si = new ServingItem(level1BArr[0], Utilities.safeParseLong(level1BArr[1]), Utilities.safeParseDouble(level1BArr[2]));
			    		servingList.add(si);
					}
				}
				
				String[] level2AArr = topLevelArr[1].split("\\^\\^\\^");
				if (level2AArr.length > 0)
				{
					for (int k = 0; k < level2AArr.length; k++)
					{
						String[] level2BArr = level2AArr[k].split("\\~\\~\\~");
						if (level2BArr.length > 0)
						{
							for (int l = 0; l < level2BArr.length; l++)
							{
								// A pair without a value field also throws here and is reported as
								// -1.
								String[] level2CArr = level2BArr[l].split("\\|");
								if (level2CArr.length > 0)
								{
									int nutCursor = Utilities.safeParseInt(level2CArr[0]);
									double nutValue = Utilities.safeParseDouble(level2CArr[1]);
									
						    		// The first value seen for a nutrient id creates its list, and
						    		// later ones are appended. The nth value therefore belongs to
						    		// the nth group, which the facts dialog matches to serving
						    		// index n.
						    		if (nutrientMap.get(nutCursor) == null)
						    		{
						    			List<Double> tmpValList = new ArrayList<Double>();
						    			tmpValList.add(nutValue);
						    			nutrientMap.put(nutCursor, tmpValList);
						    		}else{						    			
						    			nutrientMap.get(nutCursor).add(nutValue);
						    		}
								}
							}
						}
					}
				}				
			}
		}
	}	

    /**
     * One serving unit. The description is shown in the spinner, the id is sent as the amount
     * parameter and matched against servingUnitID, and amount seeds the default quantity.
     */
    class ServingItem {
    	String description;
    	long id;
    	double amount;
    	ArrayList<Nutrient> nutList;
    	
    	ServingItem(String description, long id, double amount)
    	{
    		this.description = description;
    		this.id = id;
    		this.amount = amount;
    	}
    	
    	/**
    	 * The cast throws ClassCastException unless the list passed in is an ArrayList.
    	 */
    	protected void setNutList(List<Nutrient> nutrientList)
    	{
    		nutList = (ArrayList<Nutrient>) nutrientList;
    	}
    }

    /**
     * Nutrient record with id, value, unit and description; the no-argument constructor leaves
     * every field at its default.
     */
    class Nutrient {
    	int id;
    	double value;
    	String unit;
    	String description;
    	
    	Nutrient()
    	{
    		
    	}
    	Nutrient(int id, double value, String unit, String description)
    	{
    		this.id = id;
    		this.value = value;
    		this.unit = unit;
    		this.description = description;
    	}
    }    
    
    /**
     * Asks the server whether foodID is a favorite. No progress dialog is shown, and the answer is
     * parsed into isFoodFavorite on the worker thread before message 0 is posted.
     */
    private void getThreadedHTTPDataIsFoodFavorite() {
        httpTryCount++;
        
        Thread t = new Thread() {
        	public void run() {
        		try{

                    // Create a new HttpClient with timeout so we don't get stuck here
                    HttpParams httpParameters = new BasicHttpParams();
                	int timeoutSocketConnection = 3000; // in milliseconds
                	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
                	int timeoutSocketRead = 5000;
                	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

    	    		// Create a new HttpClient
    	    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    	
                    String requestURL = "";
                    
                    requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?a=19&u=" 
                    	+ URLEncoder.encode(eUsername, "UTF-8") 
                    	+ "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
                    	+ "&foodID=" + Long.toString(foodID) 
                    	+ "&did=android";
                    
    	            HttpGet httpget = new HttpGet(requestURL);
    
    	    		// Handler to handle server-response (if any)
    	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
    	            
    	    		// HTTP-call and data retrieval
    	    		try {
    	    			strResponseIsFoodFavorite = httpclient.execute(httpget, responseHandler);
    	    		} finally {
    	    			httpclient.getConnectionManager().shutdown();
    	    		}
    	            
    	            parseDataIsFoodFavorite(strResponseIsFoodFavorite);

    	            handlerIsFoodFavorite.sendEmptyMessage(0);
    	        } catch (Exception e) {

    	        	handlerIsFoodFavorite.sendEmptyMessage(-1);
    	        }
        	}
        };
        t.start();
	}

	/**
	 * Retries once, like the other handlers. A final failure only resets the counter, with no
	 * alert, so the favorite row keeps its layout state. Success updates the checkbox and label.
	 */
	private Handler handlerIsFoodFavorite = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == -1 && httpTryCount < 2)
        	{
        		// keep trying to get data
        		getThreadedHTTPDataIsFoodFavorite();
        	}else if (msg.what == -1)
        	{
        		httpTryCount = 0;
        	}else if (msg.what == 0)
        	{	
        		// successful data retrieval
        		httpTryCount = 0;
        		
        		setFoodFavoriteDisplay();
        	}
    	}
    };
    
	/**
	 * A body starting with YES means favorite. Any other body, including an empty one, means not a
	 * favorite.
	 */
	private void parseDataIsFoodFavorite(String response) {
		boolean isFavorite = false;
		if (response.length() > 0)
		{
			if (response.startsWith("YES"))
			{
				isFavorite = true;
			}
		}
		isFoodFavorite = isFavorite;
	}
	
	/**
	 * A favorite hides the checkbox, since there is nothing left to add. INVISIBLE keeps its
	 * layout space so the label does not shift.
	 */
	private void setFoodFavoriteDisplay() {
		if (isFoodFavorite)
		{
			fd_checkbox.setVisibility(View.INVISIBLE);
			fd_favoritelabel.setText("This food is saved as a favorite");
		}else{
			fd_checkbox.setVisibility(View.VISIBLE);
			fd_favoritelabel.setText("Check to save as favorite");
		}
	}	
	
    /**
     * A goal number below 1 has not been loaded yet, so the goal-number request runs first and its
     * handler then starts the add request.
     */
    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        public void onClick(View view) {

        	if (appState.getMTGoalNum() < 1)
        	{
        		// they need to pull MTGN before they can proceed
            	getThreadedHTTPDataGetMTGoalNum();
        	}else{
        		getThreadedHTTPDataAddFoodItem();
        	}

        }
    };
    
    /**
     * Saves the entry. Grouped foods send foodID as mealnum with a serving count. Single foods
     * send nut_id, edit_id (blank for a new entry), qty, meal, the selected serving's id, cupboard
     * set to foodID when the checkbox is ticked, and upc when a code was passed in. The entry only
     * counts as saved when the body starts with OK.
     */
    private void getThreadedHTTPDataAddFoodItem() {
        httpTryCount++;

        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing())
        {
        	progressDialog1 = ProgressDialog.show(this, "", "Syncing...", true, false);
        	progressOpen1 = true;
        }

        Thread t = new Thread() {
        	public void run() {
        		try{

                    // Create a new HttpClient with timeout so we don't get stuck here
                    HttpParams httpParameters = new BasicHttpParams();
                	int timeoutSocketConnection = 3000; // in milliseconds
                	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
                	int timeoutSocketRead = 5000;
                	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

    	    		// Create a new HttpClient
    	    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    	
                    String requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?";
                    if (isFoodGrouping)
                    {
                    	requestURL += "a=48&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
                    		+ "&dteDateShowing=" + strDate
                    		+ "&iMTGoalNum=" + Long.toString(appState.getMTGoalNum())
                    		+ "&mealnum=" + Long.toString(foodID)
                    		+ "&meal=" + Integer.toString(mealList.get(fd_spinner.getSelectedItemPosition()).mealNum)
                    		+ "&numServings=" + Utilities.safeParseDouble(fd_servingvalue.getText().toString());

                    }else{
                        requestURL += "a=3&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
                        	+ "&dteDateShowing=" + strDate
                        	+ "&iMTGoalNum=" + Long.toString(appState.getMTGoalNum()) 
                        	+ "&nut_id=" + Long.toString(foodID);
                        if (isEditMode)
                        {
                        	requestURL += "&edit_id=" + Long.toString(delID);
                        }else{
                        	requestURL += "&edit_id=";
                        }
                        requestURL += "&add_favorite="
                        	+ "&group_food=" // always blank
                        	+ "&qty=" + Utilities.safeParseDouble(fd_servingvalue.getText().toString()) 
                        	+ "&meal=" + Integer.toString(mealList.get(fd_spinner.getSelectedItemPosition()).mealNum)
                        	+ "&amount=" + Long.toString(servingList.get(fd_servingspinner.getSelectedItemPosition()).id);

                        if (fd_checkbox.isChecked())
                        {
                        	// add to cupboard is turned on
                        	requestURL += "&cupboard=" + foodID;
                        }else{
                        	requestURL += "&cupboard=";
                        }

                        if (upcCode != null && upcCode.length() > 0)
                        {
                        	requestURL += "&upc=" + URLEncoder.encode(upcCode, "UTF-8");
                        }

                    }
                    
                    // append in android did
                    requestURL += "&did=android";

    	            HttpGet httpget = new HttpGet(requestURL);
    	            
                    // save the selected meal num (to use as default next time)
                    appState.setLastMealNum(mealList.get(fd_spinner.getSelectedItemPosition()).mealNum);

    	    		// Handler to handle server-response (if any)
    	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
    	            
    	    		// HTTP-call and data retrieval
    	    		try {
    	    			strResponseAddFoodItem = httpclient.execute(httpget, responseHandler);
    	    		} finally {
    	    			httpclient.getConnectionManager().shutdown();
    	    		}

    	    		// A response that does not start with OK is treated the same as a network
    	    		// failure and goes through the retry path.
    	    		if (parseDataAddFoodItem(strResponseAddFoodItem))
    	    		{
    	    			handlerAddFoodItem.sendEmptyMessage(0);
    	    		}else{
    	    			handlerAddFoodItem.sendEmptyMessage(-1);
    	    		}


    	        } catch (Exception e) {
    	        	Log.d(TAG, "Error occurred during load " + e);
    	        	
    	        	handlerAddFoodItem.sendEmptyMessage(-1);
    	        }
        	}
        };
        t.start();
	}

	/**
	 * Handles add results: one retry, then an alert, or on success it flags the Today screen for
	 * refresh and leaves. A retry calls the add request again and reuses the current spinner
	 * selections.
	 */
	private Handler handlerAddFoodItem = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// unlock the screen here
        	if (progressOpen1)
        	{
	        	if (progressDialog1 != null)
	        	{
	        		progressDialog1.dismiss();
	        	}
	    		progressOpen1 = false;
        	}

        	Log.d(TAG, "response handler: " + msg);
        	Log.d(TAG, "response text: " + strResponseAddFoodItem);

        	if (msg.what == -1 && httpTryCount < 2)
        	{
        		// keep trying to get data
        		getThreadedHTTPDataAddFoodItem();
        	}else if (msg.what == -1 && httpTryCount >= 2)
        	{
            	httpTryCount = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            	builder.setTitle("Oops");
            	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            	builder.setPositiveButton("ok", null);
    	    	if (!FoodDetail.this.isFinishing())
    	    	{
    	    		builder.show();
    	    	}        		
        	}else if (msg.what == 0)
        	{	
        		// successful data retrieval
        		httpTryCount = 0;
        		
            	appState.setShouldUpdateTodayScreen(true);
            	
            	// send the user back to the food list
    			switch (fromIntent)
    			{
    				// Case 0 returns RESULT_OK to the caller. Case 3 and every other value open
    				// Food with the current date, so those two branches behave the same.
    				case 0:
    					setResult(RESULT_OK);
    					break;
    				case 3:
    	            	Intent intent = new Intent(FoodDetail.this, Food.class);
    	            	intent.putExtra("com.meldavel.app.currentDate", strDate);
    	                startActivity(intent);
    					break;
    				default:
    	            	Intent intent2 = new Intent(FoodDetail.this, Food.class);
    	            	intent2.putExtra("com.meldavel.app.currentDate", strDate);
    	                startActivity(intent2);
    					break;
    			}
    			
                // Runs on every success path, so this screen is closed whether a result was set or
                // Food was started.
                FoodDetail.this.finish();
    	    	
        	}
    	}
    };        
	
	/**
	 * True only for a non-empty body beginning with OK.
	 */
	private boolean parseDataAddFoodItem(String response) {
		boolean retVal = false;
		if (response.length() > 0)
		{
			if (response.startsWith("OK"))
			{
				retVal = true;
			}
		}
		return retVal;
	}	
	
	/**
	 * Builds the facts dialog from the current form. It re-reads the amount text into servingSize,
	 * falls back to the spinner's unit when none was set, and multiplies each nutrient's value at
	 * selectedServingIndex by that amount. Each line sits in its own try, so a nutrient id missing
	 * from nutrientMap (null list) or a short list leaves only that line with its layout text.
	 */
	private View.OnClickListener nutButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            builder.setTitle("Nutrition Facts");
            builder.setPositiveButton("Close", null);
            
            servingSize = Utilities.safeParseDouble(fd_servingvalue.getText().toString());
            if (servingUnit == null)
            {
		    	int idx = fd_servingspinner.getSelectedItemPosition();
		    	if (idx > -1 && idx < servingList.size())
		    	{
		    		servingUnit = servingList.get(idx).description;
		    	}
            }

            
            Context mContext = getApplicationContext();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.nutinfo,
                           (ViewGroup) FoodDetail.this.findViewById(R.id.nutinforoot));

            // "0.0" gives one decimal, so 12.34 prints as 12.3. "0.00" gives two, so 1.5 prints as
            // 1.50.
            DecimalFormat onePlace = new DecimalFormat("0.0");
            DecimalFormat twoPlaces = new DecimalFormat("0.00");
            
            

            TextView nid_servingsize = (TextView) layout.findViewById(R.id.nid_servingsize);
            // For example, an amount of 2 and unit Cup display as Serving Size: 2.00 Cup.
            nid_servingsize.setText("Serving Size: " + twoPlaces.format(servingSize) + " " + servingUnit + "  ");
            
            // calories
            try{
            	TextView nid_calories = (TextView) layout.findViewById(R.id.nid_calories);
	            // Calories use the values keyed 208. For example, with [120.0, 60.0], serving
	            // index 1 and servingSize 2, this shows 60 × 2 = 120.0.
	            nid_calories.setText((onePlace.format(nutrientMap.get(208).get(selectedServingIndex) * servingSize)) + "  " );
            }catch(Exception e){}
            
            // fat
            try{
            	TextView nid_totalfat = (TextView) layout.findViewById(R.id.nid_totalfat);
	            nid_totalfat.setText((onePlace.format(nutrientMap.get(204).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
            	TextView nid_saturatedfat = (TextView) layout.findViewById(R.id.nid_saturatedfat);
	            nid_saturatedfat.setText((onePlace.format(nutrientMap.get(606).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
            	TextView nid_polyunsaturatedfat = (TextView) layout.findViewById(R.id.nid_polyunsaturatedfat);
	            nid_polyunsaturatedfat.setText((onePlace.format(nutrientMap.get(646).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
            	TextView nid_monounsaturatedfat = (TextView) layout.findViewById(R.id.nid_monounsaturatedfat);
	            nid_monounsaturatedfat.setText((onePlace.format(nutrientMap.get(645).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
            	TextView nid_transfat = (TextView) layout.findViewById(R.id.nid_transfat);
	            nid_transfat.setText((onePlace.format(nutrientMap.get(605).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            
            // cholesterol
            try{
            	TextView nid_cholesterol = (TextView) layout.findViewById(R.id.nid_cholesterol);
	            nid_cholesterol.setText((onePlace.format(nutrientMap.get(601).get(selectedServingIndex) * servingSize)) + " mg  " );
            }catch(Exception e){}
            
            // sodium
            try{
            	TextView nid_sodium = (TextView) layout.findViewById(R.id.nid_sodium);
	            nid_sodium.setText((onePlace.format(nutrientMap.get(307).get(selectedServingIndex) * servingSize)) + " mg  " );
            }catch(Exception e){}
            
            // potassium
            try{
	            TextView nid_potassium = (TextView) layout.findViewById(R.id.nid_potassium);
	            nid_potassium.setText((onePlace.format(nutrientMap.get(306).get(selectedServingIndex) * servingSize)) + " mg  " );
            }catch(Exception e){}
            
            // carbs
            try{
	            TextView nid_totalcarbohydrate = (TextView) layout.findViewById(R.id.nid_totalcarbohydrate);
	            nid_totalcarbohydrate.setText((onePlace.format(nutrientMap.get(205).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
		        TextView nid_dietaryfiber = (TextView) layout.findViewById(R.id.nid_dietaryfiber);
		        nid_dietaryfiber.setText((onePlace.format(nutrientMap.get(291).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
		        TextView nid_sugars = (TextView) layout.findViewById(R.id.nid_sugars);
		        nid_sugars.setText((onePlace.format(nutrientMap.get(269).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}
            try{
                TextView nid_protein = (TextView) layout.findViewById(R.id.nid_protein);
                nid_protein.setText((onePlace.format(nutrientMap.get(203).get(selectedServingIndex) * servingSize)) + " g  " );
            }catch(Exception e){}


    		builder.setView(layout);
    		builder.create();
    		
	    	// Showing a dialog on a finishing activity fails, so it is skipped then.
	    	if (!FoodDetail.this.isFinishing())
	    	{
	    		builder.show();
	    	}

        }
    };
    
	/**
	 * Loads the goal number the add request needs, using dialog slot 2. It is parsed into appState
	 * on the worker thread.
	 */
	private void getThreadedHTTPDataGetMTGoalNum() {
	    httpTryCount++;

	    if ((progressDialog2 == null || !progressDialog2.isShowing()) && !isFinishing())
	    {
	    	progressDialog2 = ProgressDialog.show(this, "", "Syncing...", true, false);
	    	progressOpen2 = true;
	    }

	    Thread t = new Thread() {
	    	public void run() {
	    		try
	    		{	    			
	                // Create a new HttpClient with timeout so we don't get stuck here
	                HttpParams httpParameters = new BasicHttpParams();
	            	int timeoutSocketConnection = 3000; // in milliseconds
		        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
	            	int timeoutSocketRead = 5000;
		        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

		    		// Create a new HttpClient
		    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
		    	
		            String requestURL = "";
		            
		            requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?a=15&u=" 
		            	+ URLEncoder.encode(eUsername, "UTF-8") 
		            	+ "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
		            	+ "&did=android";
		            
		            HttpGet httpget = new HttpGet(requestURL);

		    		// Handler to handle server-response (if any)
		    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		            
		    		// HTTP-call and data retrieval
		    		try {
		    			strResponseGetMTGoalNum = httpclient.execute(httpget, responseHandler);
		    		} finally {
		    			httpclient.getConnectionManager().shutdown();
		    		}

		    		parseDataGetMTGoalNum(strResponseGetMTGoalNum);
		          	handlerGetMTGoalNum.sendEmptyMessage(0);

		        } catch (Exception e) {
		        	handlerGetMTGoalNum.sendEmptyMessage(-1);
		        }
	    	}
	    };
	    t.start();
	}
	
	/**
	 * On success the counter is reset before the add request starts, so the add gets its own retry
	 * budget.
	 */
	private Handler handlerGetMTGoalNum = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	// release the dialog (MTGN)
        	if (progressOpen2)
        	{
	        	if (progressDialog2 != null)
	        	{
	        		progressDialog2.dismiss();
	        	}
	    		progressOpen2 = false;
        	}

        	if (msg.what == -1 && httpTryCount < 2)
        	{
        		// keep trying to get data
        		getThreadedHTTPDataGetMTGoalNum();
        	}else if (msg.what == -1 && httpTryCount >= 2)
        	{
            	httpTryCount = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            	builder.setTitle("Oops");
            	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            	builder.setPositiveButton("ok", null);
    	    	if (!FoodDetail.this.isFinishing())
    	    	{
    	    		builder.show();
    	    	}        		
        	}else if (msg.what == 0)
        	{	
        		// successful data retrieval
        		httpTryCount = 0;
        		
        		// now that weve pulled MTGN, try inserting again (tail-end call to addfooditem)
        		getThreadedHTTPDataAddFoodItem();        		
        	}

    	}
    };	
    
	/**
	 * Expects label:number. Only a body with exactly one colon updates the goal number; otherwise
	 * it stays as it was, and the handler still goes on to the add request.
	 */
	private void parseDataGetMTGoalNum(String response) {
		if (response.length() > 0)
		{
			String[] tmpArr = response.split(":");
			if (tmpArr.length == 2)
			{
				long MTGoalNum = Utilities.safeParseLong(tmpArr[1]);
				appState.setMTGoalNum(MTGoalNum);
			}
		}
	}

	/**
	 * Asks for confirmation first, because deleting cannot be undone from this screen.
	 */
	private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
        	builder.setTitle("Confirm");
        	builder.setMessage("Are you sure you wish to delete this food item for this day?");
        	builder.setPositiveButton("Yes", null);
        	// Yes starts the delete request; No only closes the dialog.
        	builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
        	     public void onClick(DialogInterface dialog, int whichButton) {
        	         getThreadedHTTPDataDeleteFood();
        	     }});        	
        	builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
        	     public void onClick(DialogInterface dialog, int whichButton) {
        	     }});
        	if (!FoodDetail.this.isFinishing())
        	{
        		builder.show();
        	}
        }
    };    
    
	/**
	 * Deletes the entry by delID and the current goal number. The body is stored but not checked,
	 * so any successful HTTP response counts as a delete.
	 */
	private void getThreadedHTTPDataDeleteFood() {
	    httpTryCount++;

	    if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing())
	    {
	    	progressDialog1 = ProgressDialog.show(this, "", "Deleting Food...", true, false);
	    	progressOpen1 = true;
	    }

	    Thread t = new Thread() {
	    	public void run() {
	    		try
	    		{
	                // Create a new HttpClient with timeout so we don't get stuck here
	                HttpParams httpParameters = new BasicHttpParams();
	            	int timeoutSocketConnection = 3000; // in milliseconds
		        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
	            	int timeoutSocketRead = 5000;
		        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

		    		// Create a new HttpClient
		    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
		    	
		            String requestURL = "";
		            requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?a=4&u=" 
		            	+ URLEncoder.encode(eUsername, "UTF-8") 
		            	+ "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
		            	+ "&del_id=" + Long.toString(delID)
		            	+ "&MTGoalNum=" + Long.toString(appState.getMTGoalNum())
		            	+ "&did=android";
		            
		            HttpGet httpget = new HttpGet(requestURL);

		    		// Handler to handle server-response (if any)
		    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		            
		    		// HTTP-call and data retrieval
		    		try {
		    			strResponseDeleteFood = httpclient.execute(httpget, responseHandler);
		    		} finally {
		    			httpclient.getConnectionManager().shutdown();
		    		}

		          	handlerDeleteFood.sendEmptyMessage(0);
		          	
		        } catch (Exception e) {
		        	handlerDeleteFood.sendEmptyMessage(-1);
		        }
	    	}
	    };
	    t.start();
	}
	
	/**
	 * No retry for deletes: any failure resets the counter and shows the alert. On success the
	 * flow is like the save path, but Food is started without the date extra.
	 */
	private Handler handlerDeleteFood = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		// Dismisses slot 1 only when it is both marked open and exists.
    		if (progressOpen1 && progressDialog1 != null)
    		{
	        	progressDialog1.dismiss();
            	progressOpen1 = false;
    		}
    		
            if (msg.what == 0)
            {
        		httpTryCount = 0;

        		appState.setShouldUpdateTodayScreen(true);
            	
            	// send the user back to the food list
    			if (fromIntent == 0)
    			{
    				setResult(RESULT_OK);
    			}else{
	            	Intent intent = new Intent(FoodDetail.this, Food.class);
	                startActivity(intent);
    			}
    			
            	FoodDetail.this.finish();
            }else{
            	httpTryCount = 0;

            	// display alert to let user know something went wrong
            	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            	builder.setTitle("Oops");
            	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            	builder.setPositiveButton("ok", null);
    	    	if (!FoodDetail.this.isFinishing())
    	    	{
    	    		builder.show();
    	    	}
            }
            
        }
    };    
    
	/**
	 * First request of the screen: loads the user's custom meals, using dialog slot 2. The body is
	 * parsed later, on the main thread, in the handler.
	 */
	private void getThreadedHTTPDataGetCustomMeals() {
	    httpTryCount++;

	    if ((progressDialog2 == null || !progressDialog2.isShowing()) && !isFinishing())
	    {
	    	progressDialog2 = ProgressDialog.show(this, "", "Loading...", true, false);
	    	progressOpen2 = true;
	    }

	    Thread t = new Thread() {
	    	public void run() {
	    		try
	    		{
	                // Create a new HttpClient with timeout so we don't get stuck here
	                HttpParams httpParameters = new BasicHttpParams();
	            	int timeoutSocketConnection = 3000; // in milliseconds
		        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocketConnection); 
	            	int timeoutSocketRead = 5000;
		        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocketRead);  

		    		// Create a new HttpClient
		    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
		    	
		            String requestURL = "";
		            requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp?a=59&u=" + URLEncoder.encode(eUsername, "UTF-8") 
		            	+ "&p=" + URLEncoder.encode(ePassword, "UTF-8") 
		            	+ "&did=android";
		            
		            HttpGet httpget = new HttpGet(requestURL);

		    		// Handler to handle server-response (if any)
		    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		            
		    		// HTTP-call and data retrieval
		    		try {
		    			strResponseGetCustomMeal = httpclient.execute(httpget, responseHandler);
		    		} finally {
		    			httpclient.getConnectionManager().shutdown();
		    		}

		    		handlerGetCustomMeal.sendEmptyMessage(0);

		    		
		        } catch (Exception e) {
		        	handlerGetCustomMeal.sendEmptyMessage(-1);
		        }
	    	}
	    };
	    t.start();
	}
	
	/**
	 * On success it rebuilds the meal spinner: four fixed meals, then custom meals from
	 * ~~~-separated id|name records. Records that do not have exactly two fields are skipped. For
	 * example, 7|Brunch~~~9|Late lands at positions 4 and 5. Only after that does it start the
	 * food-specific loading.
	 */
	private Handler handlerGetCustomMeal = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		// unlock the screen here
    		if (progressOpen2 && progressDialog2 != null)
    		{
	        	progressDialog2.dismiss();
	            progressOpen2 = false;
    		}

    		if (msg.what == -1 && httpTryCount < 2)
        	{
        		// keep trying to get data
    			getThreadedHTTPDataGetCustomMeals();
        	}else if (msg.what == -1 && httpTryCount >= 2)
        	{
            	httpTryCount = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
            	builder.setTitle("Oops");
            	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            	builder.setPositiveButton("ok", null);
    	    	if (!FoodDetail.this.isFinishing())
    	    	{
    	    		builder.show();
    	    	}        		
        	}else if (msg.what == 0)
        	{	
        		// successful data retrieval
        		httpTryCount = 0;

        		mealAdapter.clear();
    			mealAdapter.add("Breakfast");
    			mealAdapter.add("Lunch");
    			mealAdapter.add("Dinner");
    			mealAdapter.add("Snack");
    			
    			// store a meal object for each default meal we add above
    			Meals mealBreakfast = new Meals("Breakfast", new ArrayList<FoodListItem>(), 0, 0);
    			mealList.add(mealBreakfast);
    			Meals mealLunch = new Meals("Lunch", new ArrayList<FoodListItem>(), 0, 1);
    			mealList.add(mealLunch);
    			Meals mealDinner = new Meals("Dinner", new ArrayList<FoodListItem>(), 0, 2);
    			mealList.add(mealDinner);
    			Meals mealSnack = new Meals("Snack", new ArrayList<FoodListItem>(), 0, 3);
    			mealList.add(mealSnack);
       			
        		// An empty body leaves only the four fixed meals.
        		if (strResponseGetCustomMeal.length() > 0)
        		{
        			String[] tmpArr1 = strResponseGetCustomMeal.split("~~~");
        			if (tmpArr1.length > 0)
        			{
        				for (int i = 0; i < tmpArr1.length; i++)
        				{
	        				String[] tmpArr2 = tmpArr1[i].split("\\|");
	        				if (tmpArr2.length == 2)
	        				{
	        					// The name is the second field and the numeric id the first,
	        					// parsed for the last constructor argument.
	        					Meals foodMeal = new Meals(tmpArr2[1], new ArrayList<FoodListItem>(), 0, Utilities.safeParseInt(tmpArr2[0]));
				    			mealList.add(foodMeal);
	        					mealAdapter.add(foodMeal.caption);
	        				}        					
        				}
        			}
        		}
        		
        		// Called last so that mealList is complete before any meal selection indexes it.
        		getNutritionalInformation();
        		
        	}

    	}
    };	
    
	/**
	 * Grouped foods skip the nutrition request. They get a single serving unit with amount 1.0 and
	 * are marked as favorites, which hides the checkbox. The meal is chosen the same way the
	 * nutrition handler does it. Other foods show the facts button and fetch servings and
	 * nutrients.
	 */
	private void getNutritionalInformation() {
		if (isFoodGrouping)
		{
			// hide the nutrition facts button
			fd_nutbtn.setVisibility(View.GONE);
			
			servingAdapter.clear();
			servingAdapter.add("serving");
			fd_servingvalue.setText("1.0");
			
			// Forces the favorite display; the grouped save request sends no cupboard value
			// anyway.
			isFoodFavorite = true;
			
			setFoodFavoriteDisplay();
			
			// select the meal to show
			int idx = 0;
			
			if (isEditMode) {
				// search through the meal list and find a match to scroll to 
				for (int i = 0; i < mealList.size(); i++)
				{
					if (mealList.get(i).caption.equals(mealName))
					{
						idx = i;
					}
				}
			}else{
				// select the last meal num they submitted food to
				long savedMealNum = appState.getLastMealNum();
				for (int i = 0; i < mealList.size(); i++)
				{
					if (mealList.get(i).mealNum == savedMealNum)
					{
						idx = i;
					}
				}				
			}
			fd_spinner.setSelection(idx);
			
		}else{
			// show nutrition facts button
			fd_nutbtn.setVisibility(View.VISIBLE);
			
			getThreadedHTTPDataNutrition();
		}
	}

	/**
	 * Stops the tracker started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		// Stop the tracker when it is no longer needed.
		super.onDestroy();
		tracker.stop();
	}	

}
