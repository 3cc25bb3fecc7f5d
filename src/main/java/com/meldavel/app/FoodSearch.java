/*
 * Runs the food search screen: the user types a term, picks an all-words or any-word mode and one
 * of three source filters, and the results are fetched over HTTP and listed. Every search path
 * goes through getThreadedHTTPDataSearch, which shows a progress dialog and starts a background
 * thread. That thread stores the reply in strResponse and posts 0 or -1 to handler, which on the
 * UI thread parses adapterList, swaps the list adapter or retries. The date and UPC values from
 * the launching intent are passed on to each screen it opens.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.CreateFood;
import com.meldavel.androidtracker.FoodDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FoodSearchItem;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class FoodSearch extends ListActivity implements TextView.OnEditorActionListener {

	private static final String TAG = "FoodSearch";
	private static final int MENU_ADD_FOOD_FAVORITE = 0;
	private static final int MENU_ADD_FOOD_MANUAL = 1;

	private Button searchButton;
	private Button allButton;
	private Button anyButton;
	private Button normalButton;
	private Button manuallyButton;
	private Button usersharedButton;
	private EditText searchEditText;
	/**
	 * Sent as strSearchType: the All button sets "AND", the Any button "LIKE".
	 */
	private String primarySearchType = "AND";
	/**
	 * Source filter turned into the manually and shared flags: 0 neither, 1 manually=TRUE, 2
	 * shared=TRUE.
	 */
	private int subSearchType = 0;
	/**
	 * Parsed results, rebuilt by parseData on the UI thread and indexed by row position in
	 * getModel.
	 */
	List<FoodSearchItem> adapterList = new ArrayList<FoodSearchItem>();
	/**
	 * Raw reply body, written by the worker thread before it posts 0 and read by handler.
	 */
	private String strResponse = "";
	/**
	 * Date passed on to every screen opened; from the launching intent, or today when there were
	 * no extras.
	 */
	private String strDate = "";
	/**
	 * Both UPC values are passed through unchanged and stay empty when the intent had no extras.
	 */
	private String upcCode = "";
	private String upcFormat = "";
	UserData appState;
	GoogleAnalyticsTracker tracker;
	
    /**
     * Reused while it is showing, so back-to-back searches do not stack dialogs.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * True while the dialog from getThreadedHTTPDataSearch is up; cleared by handler and
     * onSaveInstanceState.
     */
    private boolean progressOpen = false;
    /**
     * Attempts in the current search chain; handler retries while it is below 2 and resets it on
     * success or final failure.
     */
    private int httpTryCount = 0;
    private String eUsername = "";
    private String ePassword = "";
    /**
     * Set when a search starts and saved so onRestoreInstanceState can run the search again.
     */
    private boolean threadRunning = false;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);              
		    // The cast only works if UserData is the app's declared application class, otherwise
		    // it throws ClassCastException.
		    appState = ((UserData)getApplicationContext());
		    eUsername = appState.getEncryptedUserName();
		    ePassword = appState.getEncryptedPassword();	    
		    this.setContentView(R.layout.foodsearch);
		    
		    tracker = GoogleAnalyticsTracker.getInstance();

            tracker.start("UA-XXXXXXXX-X", 20, this);
            tracker.trackPageView("/foodSearchScreen");
		    
		    searchEditText=(EditText)findViewById(R.id.fs_searchedittext);
		    searchButton = (Button)findViewById(R.id.fs_searchbutton);
		    allButton = (Button)findViewById(R.id.fs_searchall_btn);
		    anyButton = (Button)findViewById(R.id.fs_searchany_btn);
		    normalButton = (Button)findViewById(R.id.fs_searchnormal_btn);
		    manuallyButton = (Button)findViewById(R.id.fs_searchmanually_btn);
		    usersharedButton = (Button)findViewById(R.id.fs_searchusershared_btn);
		    TextView   title=(TextView)findViewById(R.id.titlebarlabel);
	        title.setText("Food Search");
		    
	        searchButton.setOnClickListener(searchButtonListener);
		    allButton.setOnClickListener(allButtonListener);
		    anyButton.setOnClickListener(anyButtonListener);
		    normalButton.setOnClickListener(normalButtonListener);
		    manuallyButton.setOnClickListener(manuallyButtonListener);
		    usersharedButton.setOnClickListener(usersharedButtonListener);
		    searchEditText.setOnEditorActionListener(this);
		    
		    String [] tmp = {"Please enter a search term"};
		    // The prompt is a String adapter while adapterList is still empty, so a click on it
		    // reaches onListItemClick with nothing to index.
		    this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp));
		       
		    String DATE_FORMAT = "MM/dd/yyyy";
		    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);           
		    Bundle extras = getIntent().getExtras(); 
			
			if (extras != null) {
			    strDate = extras.getString("com.meldavel.app.currentDate");
			    upcCode = extras.getString("com.meldavel.app.upcCode");
			    upcFormat = extras.getString("com.meldavel.app.upcFormat");
			} else {
				// No extras: today's date as MM/dd/yyyy in the US locale, with the UPC fields left
				// empty.
				strDate = sdf.format(new Date());				
			}
			
			//btn for left edge of screen
		    ImageButton btnLeftEdge = (ImageButton)findViewById(R.id.btn_left_edge);
		    btnLeftEdge.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						Intent intent = null;
						 
						//go to food favorites
						intent = new Intent(FoodSearch.this, FoodFavorites.class);
        				intent.putExtra("com.meldavel.app.currentDate", strDate);
        				intent.putExtra("com.meldavel.app.upcCode", upcCode);
        				intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
        				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_FOOD_FAVORITES);
        				startActivity(intent);
						
					}
				});
		}
		
		/**
		 * Dismisses an open dialog because it belongs to this activity's window; progressOpen is
		 * cleared before it is written, so the saved value is false either way.
		 */
		public void onSaveInstanceState(Bundle savedInstanceState) {
		    if(progressOpen) {
		    	progressDialog1.dismiss();
		    	progressOpen = false;
		    }
		    
		    savedInstanceState.putBoolean("threadRunning", threadRunning);
	    	savedInstanceState.putBoolean("progressOpen", progressOpen);
	    	super.onSaveInstanceState(savedInstanceState);
	    	Log.d(TAG, "onSaveInstanceState");
		}

		/**
		 * A saved threadRunning of true starts the search again, which shows a new dialog and adds
		 * one to httpTryCount.
		 */
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			threadRunning = savedInstanceState.getBoolean("threadRunning");
			progressOpen = savedInstanceState.getBoolean("progressOpen");
			Log.d(TAG, "onRestoreInstanceState");
			
			if (threadRunning)
			{
				getThreadedHTTPDataSearch();
			}
		}
		
		@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
			 menu.add(0, MENU_ADD_FOOD_FAVORITE, 0, "Add Food from Favorites");
			 menu.add(0, MENU_ADD_FOOD_MANUAL, 0, "Add food not listed");
	       
	       return true;
	     }
		
		/**
		 * Both handled items forward strDate and the UPC values plus a fromIntent code naming this
		 * screen as the origin; any other id returns false.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			   
			boolean result = true;
			Intent intent = null;
		
			switch (item.getItemId()) {
		    
			//Add food from Favorites
			case MENU_ADD_FOOD_FAVORITE:
								
				//go to food favorites
				intent = new Intent(FoodSearch.this, FoodFavorites.class);
				intent.putExtra("com.meldavel.app.currentDate", strDate);
				intent.putExtra("com.meldavel.app.upcCode", upcCode);
				intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_FOOD_FAVORITES);
				startActivity(intent);			
			
			break;
			
			//Add food manually
			case MENU_ADD_FOOD_MANUAL:
								
				//go to create food
				intent = new Intent(FoodSearch.this, CreateFood.class);
				intent.putExtra("com.meldavel.app.currentDate", strDate);
				intent.putExtra("com.meldavel.app.upcCode", upcCode);
				intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_CREATE_FOOD);
				startActivity(intent);			
			
			break;
			
			default:
				result = false;
			break;
		    }
			
		    return result;
		}
		
		/**
		 * Highlights All and dims Any; reruns the search only when there is text and the mode
		 * really changes from LIKE, else just records AND.
		 */
		private View.OnClickListener allButtonListener = new View.OnClickListener() {
			  public void onClick(View v) {
				  allButton.setBackgroundResource(R.drawable.food_btn_bg_top);
				  anyButton.setBackgroundResource(R.drawable.btn_off_dk_top);  
				  if ((searchEditText.getText().toString().length() > 0) && (primarySearchType == "LIKE")) {
					  primarySearchType = "AND";
					  getThreadedHTTPDataSearch();
				  } else {
					  primarySearchType = "AND";
				  }
			  }
		};
		 
		/**
		 * Mirror of the All listener: reruns only on a real change from AND to LIKE with text
		 * present.
		 */
		private View.OnClickListener anyButtonListener = new View.OnClickListener() {
			  public void onClick(View v) {
				  allButton.setBackgroundResource(R.drawable.btn_off_dk_top);
				  anyButton.setBackgroundResource(R.drawable.food_btn_bg_top); 
				  if ((searchEditText.getText().toString().length() > 0) && (primarySearchType == "AND")) {
					  primarySearchType = "LIKE";
					  getThreadedHTTPDataSearch();
				  } else {
					  primarySearchType = "LIKE";
				  }
			  }
		};
		
		/**
		 * The three source buttons share one pattern: highlight this one, dim the other two, and
		 * rerun only when there is text and the filter value changes.
		 */
		private View.OnClickListener normalButtonListener = new View.OnClickListener() {
			  public void onClick(View v) {
				  normalButton.setBackgroundResource(R.drawable.food_btn_bg_sub);
				  manuallyButton.setBackgroundResource(R.drawable.btn_off_lt_sub);  
				  usersharedButton.setBackgroundResource(R.drawable.btn_off_lt_sub);  
				  if ((searchEditText.getText().toString().length() > 0) && (subSearchType != 0)) {
					  subSearchType = 0;
					  getThreadedHTTPDataSearch();
				  } else {
					  subSearchType = 0;
				  }
			  }
		};
		
		private View.OnClickListener manuallyButtonListener = new View.OnClickListener() {
			  public void onClick(View v) {
				  normalButton.setBackgroundResource(R.drawable.btn_off_lt_sub);
				  manuallyButton.setBackgroundResource(R.drawable.food_btn_bg_sub);  
				  usersharedButton.setBackgroundResource(R.drawable.btn_off_lt_sub);  
				  if ((searchEditText.getText().toString().length() > 0) && (subSearchType != 1)) {
					  subSearchType = 1;
					  getThreadedHTTPDataSearch();
				  } else {
					  subSearchType = 1;
				  }
			  }
		};
		
		private View.OnClickListener usersharedButtonListener = new View.OnClickListener() {
			  public void onClick(View v) {
				  normalButton.setBackgroundResource(R.drawable.btn_off_lt_sub);
				  manuallyButton.setBackgroundResource(R.drawable.btn_off_lt_sub);  
				  usersharedButton.setBackgroundResource(R.drawable.food_btn_bg_sub);  
				  if ((searchEditText.getText().toString().length() > 0) && (subSearchType != 2)) {
					  subSearchType = 2;
					  getThreadedHTTPDataSearch();
				  } else {
					  subSearchType = 2;
				  }
			  }
		};
		
		private View.OnClickListener searchButtonListener = new View.OnClickListener() {
			  // Runs even with an empty box; the term is trimmed and sent as is.
			  public void onClick(View v) {
				  getThreadedHTTPDataSearch();
			  }
		};
		
		/**
		 * Only the search action starts a search, but returning true marks every editor action as
		 * handled.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				getThreadedHTTPDataSearch();
		    }
			return true;
		}            
		
		/**
		 * Built on the UI thread, so its messages run there; the worker posts 0 on success and -1
		 * on any exception.
		 */
		private Handler handler=new Handler() {
			
				public void handleMessage(Message msg) {
			    
					if (progressOpen && progressDialog1!=null) {
				    	progressDialog1.dismiss();
						progressOpen = false;
				    }
				
					// Example: a new search sets httpTryCount to 1; a failure posts -1 and 1 < 2,
					// so it retries at 2; a second failure goes to the next branch, which resets
					// the count and alerts.
					if (msg.what == -1 && httpTryCount < 2)
				    {
						getThreadedHTTPDataSearch();
				    }
					else if (msg.what == -1 && httpTryCount >= 2)
				    {
						httpTryCount = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(FoodSearch.this);
				    		
				    	   	builder.setTitle("Oops");
				    	   	builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				    	    builder.setPositiveButton("ok", null);
				    	    
				    	   	// Skipped when the activity is finishing, so no dialog is shown on a
				    	   	// window that is going away.
				    	   	if(!isFinishing()) {
				    	   		builder.show();
				    	   	}
				    	   	
				    }
				    else if (msg.what == 0)
				    {
				    		httpTryCount = 0;
				    		parseData(strResponse);
				    		if (adapterList.size() > 0) {
				    			// The first item decides: an id above 0 shows the parsed list,
				    			// otherwise a single no-results row is shown while that item stays
				    			// in adapterList.
				    			if (adapterList.get(0).id > 0) {
				    				FoodSearch.this.setListAdapter(new ArrayAdapter<FoodSearchItem>(FoodSearch.this,R.layout.listview_single_textview,adapterList));
						    	} else {
						    		String [] tmp = {"No results found"};
						    		FoodSearch.this.setListAdapter(new ArrayAdapter<String>(FoodSearch.this, R.layout.listview_single_textview, tmp)); 
						    	}
				    		} else {
				    			String [] tmp = {"No results found"};
					    		FoodSearch.this.setListAdapter(new ArrayAdapter<String>(FoodSearch.this, R.layout.listview_single_textview, tmp)); 
				    		}				    		
					    
				    }
				    InputMethodManager imm = (InputMethodManager)getSystemService(
				    	      INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			}
        };
        
        /**
         * Counts the attempt, shows a progress dialog unless one is already showing, then runs the
         * request on a new thread off the UI thread.
         */
        private void getThreadedHTTPDataSearch()
        {
        	httpTryCount++;
        	if (progressDialog1 == null || progressDialog1.isShowing() == false)
        	{
        		if(!isFinishing()) {
        			progressDialog1 = ProgressDialog.show(FoodSearch.this, "", "Searching...",  true, false);
        			progressOpen = true;
        			threadRunning = true;
        		}
        	}
        			 	
        	Thread t = new Thread() {
	    		public void run() {
			    try {
			    	    HttpParams httpParameters = new BasicHttpParams();
			    	    // 3 s to connect and 5 s per read; a timeout throws and ends as a -1
			    	    // message.
			    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			    	    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
			    	    
				    	// The base address can be replaced through the tracker.server system
				    	// property; values are URL-encoded, so " apple pie " is sent as
				    	// strFood=apple+pie, asking for 40 results.
				    	String requestURL = System.getProperty("tracker.server", "https://www.foodtracker.example") + "/iphone/iphone_handler2.asp?a=2&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&NumResults=40&strFood=" + URLEncoder.encode(searchEditText.getEditableText().toString().trim(),"UTF-8") + "&strSearchType=" + primarySearchType;
				    	
				    	// Both flags are always appended: neither set for 0, manually for 1, and
				    	// shared for any other value.
				    	if (subSearchType == 0) {
				    		requestURL += "&manually=&shared=";
				    	} else if (subSearchType == 1) {
				    		requestURL += "&manually=TRUE&shared="; 
				    	} else {
				    		requestURL += "&manually=&shared=TRUE";
				    	}
				    	requestURL += "&did=android";
			    	    
			    	    HttpGet httpget = new HttpGet(requestURL);
			    	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    	    try {
			    	    	// BasicResponseHandler returns the body as a string and throws for
			    	    	// statuses of 300 and above, which also ends as -1.
			    	    	strResponse = httpclient.execute(httpget, responseHandler);
			    	    } finally {
			    	    	// Runs even when execute throws; the exception still reaches the outer
			    	    	// catch.
			    	    	httpclient.getConnectionManager().shutdown();
			    	    }
			    	    
			    	    // adapterList is refilled from strResponse by the handler on the UI thread.
			    	    handler.sendEmptyMessage(0);
			    } catch (Exception e) {
			    	    // Any failure, whether encoding, network or HTTP status, is reported as
			    	    // -1, and strResponse keeps its previous value.
			    	    e.printStackTrace();
			    	    handler.sendEmptyMessage(-1);  
			            }
	    		}
	    	};
	    	t.start(); 
        }
        
        // response format: description|id entries separated by ~~~
        private void parseData(String str)
        {
        	if (str.length() > 0)
        	{
        	  		adapterList.clear();
        			String [] level1Arr;  
        	  		// Example: "Apple|12~~~Pear|7" splits into two entries and gives items (12,
        	  		// Apple) and (7, Pear).
        	  		level1Arr = str.split("\\~\\~\\~");	
        	     	
        			if (level1Arr.length > 0) { 
        				
        				for (int i=0; i < level1Arr.length;i++) {
        					String [] level2Arr = level1Arr[i].split("\\|");	
        	    			
        					// Entries without exactly two parts are dropped: "a|b|c" has three,
        					// and "Apple|" splits to one because split drops trailing empty
        					// strings.
        					if (level2Arr.length == 2) {		 		
        						FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0]);
        						adapterList.add(fsi);
        					}
        				}        
        			}
        	}
        }
        
        /**
         * Position indexes adapterList directly; a no-results row holds an id of 0 or less, and
         * the prompt row throws on the empty list into the empty catch, so neither opens anything.
         */
        @Override
        public void onListItemClick(ListView parent, View v, int position, long id) {      	
        		try
        		{
        		
	        		FoodSearchItem fsi = getModel(position);
	        		// A row with an id of 0 or less is the no results row and does nothing.
	        		if (fsi.id <= 0) return;
	        		
					// start food detail activity
					Intent intent = new Intent(this, FoodDetail.class);
					intent.putExtra("com.meldavel.app.foodName", fsi.description);
					intent.putExtra("com.meldavel.app.foodID", fsi.id);
					intent.putExtra("com.meldavel.app.isEditMode", false);
					intent.putExtra("com.meldavel.app.foodDate", strDate);
    				intent.putExtra("com.meldavel.app.upcCode", upcCode);
    				intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
    				intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SEARCH_TO_FOOD_DETAIL);
					startActivity(intent);
					
        		}catch (Exception e){}
        }
        
		private FoodSearchItem getModel(int position) {
			return (adapterList.get(position));
		}
		
		
		@Override
		protected void onDestroy() {
		   super.onDestroy();
		   // Stop the tracker when it is no longer needed.
		   tracker.stop();
		}
		
};
