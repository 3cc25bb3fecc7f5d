/*
 * Loads the user's exercise catalogue with one HTTP GET on a worker thread. The response is split
 * into a full cardio list and a full strength list, plus sublists by category, and one of them is
 * shown in the list view. The worker stores the body in strResponse and posts 0 or -1 to handler,
 * which parses on the UI thread, retries once on failure and then alerts. The cardio/strength
 * toggle and the category spinner choose the displayed list, and getModel repeats that choice so a
 * tapped row maps back to the right item. strDate is passed on to every screen started from here.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.CreateFitness;
import com.meldavel.androidtracker.CreateFitnessStrength;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.Constants;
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

public class FitnessSearch extends ListActivity {
	private static final String TAG = "FitnessSearch";
	
	/**
	 * Item ids for the options menu, offset from Menu.FIRST so each of the three entries gets a
	 * distinct id that onOptionsItemSelected switches on.
	 */
	private static final int MENU_ADD_FITNESS_FAVORITES = Menu.FIRST;
	private static final int MENU_ADD_FITNESS_MANUAL = Menu.FIRST + 1;
	private static final int MENU_ADD_FITNESS_STRENGTH_MANUAL = Menu.FIRST + 2;
	
	ArrayAdapter<FitnessSearchItem> adapter = null;
	/**
	 * Full cardio list filled by parseData; filterList1 to filterList4 hold the same items grouped
	 * by category values 1 to 4, and category 5 items also go into filterList4.
	 */
	List<FitnessSearchItem> adapterList = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterList1 = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterList2 = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterList3 = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterList4 = new ArrayList<FitnessSearchItem>();
	/**
	 * Strength counterparts: the full list, then the items with category 1, 2 and 3 respectively.
	 */
	List<FitnessSearchItem> adapterListStrength = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterListCore = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterListUpper = new ArrayList<FitnessSearchItem>();
	List<FitnessSearchItem> filterListLower = new ArrayList<FitnessSearchItem>();
	ArrayAdapter<CharSequence> fitnessCardioCategoryAdapter = null;
	ArrayAdapter<CharSequence> fitnessStrengthCategoryAdapter = null;
	GoogleAnalyticsTracker tracker;
	/**
	 * Last spinner position chosen in each mode; getModel reads these, so they must match the list
	 * handed to setListAdapter.
	 */
	private int selectedSpinnerIndex = 0;
	private int selectedStrengthSpinnerIndex = 0;

	private String strResponse = "";
	private String strDate = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Attempts made since the last success; getThreadedHTTPData increments it before each request
	 * and a successful reply resets it to 0.
	 */
	private int httpTryCount = 0;
	/**
	 * True while progressDialog1 is on screen, so the handler and onSaveInstanceState dismiss it
	 * only once.
	 */
	private boolean progressOpen = false;
	/**
	 * Chooses cardio or strength mode; read by the spinner listener, the handler, getModel and
	 * onListItemClick to pick lists and target screens.
	 */
	private boolean cardioSelected = true;
	private String eUsername = "";
	private String ePassword = "";
	UserData appState;
	private long MTGoalNum;

	Button fits_searchbutton;
	EditText fits_searchedittext;
	Spinner fits_spinner;
	Button fits_cardiobtn;
	Button fits_strengthbtn;
	/**
	 * Static, so the two button backgrounds are loaded from resources once and reused by later
	 * instances of this screen.
	 */
	static private Drawable btnSelectedBackground = null;
	static private Drawable btnUnSelectedBackground = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object is cast to UserData, so the manifest must declare that class as
		// the application; it supplies the credentials later placed in the request URL.
		appState = ((UserData) getApplicationContext());
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();

		setContentView(R.layout.fitnesssearch);
		
		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-XXXXXXXX-X", 20, this);
	    tracker.trackPageView("/fitnessSearchScreen");
	    
		fits_cardiobtn = (Button)findViewById(R.id.fits_cardiobtn);
		fits_cardiobtn.setOnClickListener(cardioButtonListener);
		fits_strengthbtn = (Button)findViewById(R.id.fits_strengthbtn);
		fits_strengthbtn.setOnClickListener(strengthButtonListener);
		fits_searchedittext = (EditText)findViewById(R.id.fits_searchedittext);
		fits_spinner = (Spinner) findViewById(R.id.fits_spinner);
		
		if (btnSelectedBackground == null) {
			btnSelectedBackground = getResources().getDrawable(R.drawable.food_btn_bg_top);
		}
		if (btnUnSelectedBackground == null) {
			btnUnSelectedBackground = getResources().getDrawable(R.drawable.btn_off_dk_top);
		}
		
		// Colours the toggle buttons and fills the spinner with the category names that belong to
		// the current mode.
		if (cardioSelected) {
			fits_cardiobtn.setBackgroundDrawable(btnSelectedBackground);
			fits_strengthbtn.setBackgroundDrawable(btnUnSelectedBackground);
			
			fitnessCardioCategoryAdapter = ArrayAdapter.createFromResource(
	                this, R.array.fitnesscategories,
	                android.R.layout.simple_spinner_item);
			fitnessCardioCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fits_spinner.setAdapter(fitnessCardioCategoryAdapter);
		} else {
			fits_cardiobtn.setBackgroundDrawable(btnUnSelectedBackground);
			fits_strengthbtn.setBackgroundDrawable(btnSelectedBackground);
			
			fitnessStrengthCategoryAdapter = ArrayAdapter.createFromResource(
	                this, R.array.fitnessstrengthcategories,
	                android.R.layout.simple_spinner_item);
			fitnessStrengthCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fits_spinner.setAdapter(fitnessStrengthCategoryAdapter);
		}
		
		TextView titlebarlabel = (TextView)findViewById(R.id.titlebarlabel);
		titlebarlabel.setText("Fitness Search");
		
		
		// Placeholder row shown until the first download finishes; tapping it while the lists are
		// still empty makes getModel throw, which onListItemClick catches.
		String[] tmp = { "Please enter a search term" };
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp));
		final String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

		// Uses the date passed in by the caller when extras exist; otherwise today's date
		// formatted as MM/dd/yyyy with US locale.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strDate = extras.getString("com.meldavel.app.currentDate");
		}
		else {
		      strDate = sdf.format(new Date());	
		}
		
		//The imagebutton is the "My Favorites" button
		ImageButton btnLeftEdge = (ImageButton) findViewById(R.id.btn_left_edge);
		// Opens the favourites screen for the same date, tagged with the constant that identifies
		// this screen as the source.
		btnLeftEdge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//My favorites list
				Intent i = new Intent(FitnessSearch.this, FitnessFavorites.class);
				i.putExtra("com.meldavel.app.currentDate", strDate);
				i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_FAVORITES);
				startActivity(i);	
				return;
			}
		});
		
		fits_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Stores the position for the active mode and shows that category's list; cardio
				// positions 4 and 5 both show filterList4, and position 0 or any unknown position
				// shows the full list of the mode.
				if (cardioSelected) {
					selectedSpinnerIndex = position;
					
					switch (selectedSpinnerIndex) {
					case 0:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, adapterList);
					    break;
					case 1:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterList1);
					    break;
					case 2:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterList2);
					    break;
					case 3:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterList3);
					    break;
					case 4:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterList4);
						break;
					case 5:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterList4);
					    break;    
					default:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, adapterList);
						break;
					}
				} else {
					selectedStrengthSpinnerIndex = position;
					
					switch (selectedStrengthSpinnerIndex) {
					case 0:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, adapterListStrength);
					    break;
					case 1:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterListCore);
					    break;
					case 2:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterListUpper);
					    break;
					case 3:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, filterListLower);
					    break;
					default:
						adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
								R.layout.listview_single_textview, adapterListStrength);
						break;
					}
				}
				// Example: in strength mode, position 2 shows filterListUpper, and a later tap on
				// row 0 resolves through getModel to filterListUpper.get(0).
				setListAdapter(adapter);
		    }

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// do nothing
			}

		});

		getThreadedHTTPData();
	}
	
	/**
	 * Dismisses the loading dialog before state is saved so it is not left attached when the
	 * activity is recreated; clearing progressOpen keeps the handler from dismissing it again.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
        if(progressOpen){
			progressDialog1.dismiss();
			progressOpen = false;
		}
    	super.onSaveInstanceState(savedInstanceState);
    	Log.d(TAG, "onSaveInstanceState");
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The last argument is the display order, placing favourites first and the two
		// custom-exercise entries after it.
		menu.add(0, MENU_ADD_FITNESS_FAVORITES, 0, "Add Exercise from Favorites");
		menu.add(0, MENU_ADD_FITNESS_MANUAL, 1, "Add Custom Cardio Exercise");
		menu.add(0, MENU_ADD_FITNESS_STRENGTH_MANUAL, 2, "Add Custom Strength Exercise");
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays false for ids not added in onCreateOptionsMenu, leaving those items to default
    	// handling.
    	boolean handled = false;
    	
        switch (item.getItemId()) {
        case MENU_ADD_FITNESS_FAVORITES:
        	Intent i = new Intent(FitnessSearch.this, FitnessFavorites.class);
			i.putExtra("com.meldavel.app.currentDate", strDate);
			i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_FAVORITES);
			startActivity(i);
			handled = true;
            break;
        case MENU_ADD_FITNESS_MANUAL:
        	Intent i2 = new Intent(this, CreateFitness.class);
            // Create screens receive the date under the fitnessDate key, whereas the favourites
            // screen receives it as currentDate.
            i2.putExtra("com.meldavel.app.fitnessDate", strDate);
            i2.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS);
    		startActivity(i2);
 			handled = true;
            break;
        case MENU_ADD_FITNESS_STRENGTH_MANUAL:
        	Intent i3 = new Intent(this, CreateFitnessStrength.class);
            i3.putExtra("com.meldavel.app.fitnessDate", strDate);
            i3.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS_STRENGTH);
    		startActivity(i3);
 			handled = true;
            break;
        }

        return handled;
    }

	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may touch
	 * dialogs, adapters and the list; what 0 means the download succeeded and -1 that it failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(progressOpen && progressDialog1 != null){
				progressDialog1.dismiss();
				progressOpen = false;
			}
			// Retry rule: the first request sets httpTryCount to 1, so a failure retries; the
			// retry sets it to 2, so a second failure shows the alert instead, giving at most two
			// attempts per round.
			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPData();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FitnessSearch.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				// Skips the alert while the activity is finishing, since there is no live window
				// to show it in.
				if(!isFinishing())builder.show();
			} else if (msg.what == 0) {
				// Resetting lets a later download start again with two attempts; strResponse was
				// assigned by the worker thread before it sent this message.
				httpTryCount = 0;
				parseData(strResponse); //process response on the UI thread
				// After parsing, the full list of the current mode is shown, regardless of the
				// spinner's current category.
				if (cardioSelected) {
					adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
							R.layout.listview_single_textview, adapterList);
				} else {
					adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
							R.layout.listview_single_textview, adapterListStrength);
				}
				setListAdapter(adapter);
			}
			// Runs for every message, so the keyboard is hidden after success, retry or final
			// failure alike.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	         imm.hideSoftInputFromWindow(fits_searchedittext.getWindowToken(), 0);
		}
	};
	
	/**
	 * Acts only on a change of mode: a fresh spinner adapter replaces the category names with the
	 * cardio ones, and the list is reset to the full cardio list.
	 */
	private View.OnClickListener cardioButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(!cardioSelected) {
        		cardioSelected = true;
        		
        		fitnessCardioCategoryAdapter = ArrayAdapter.createFromResource(
        	            FitnessSearch.this, R.array.fitnesscategories,
        	            android.R.layout.simple_spinner_item);
        		fitnessCardioCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		fits_spinner.setAdapter(fitnessCardioCategoryAdapter);
        		
        		adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
        				R.layout.listview_single_textview, adapterList);
        		setListAdapter(adapter);
        		fits_cardiobtn.setBackgroundDrawable(btnSelectedBackground);
    			fits_strengthbtn.setBackgroundDrawable(btnUnSelectedBackground);
        	}
        }
	};
	
	/**
	 * Acts only when leaving cardio mode: the spinner gets the strength category names and the
	 * list is reset to the full strength list.
	 */
	private View.OnClickListener strengthButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(cardioSelected) {
        		cardioSelected = false;
        		
        		fitnessStrengthCategoryAdapter = ArrayAdapter.createFromResource(
	                FitnessSearch.this, R.array.fitnessstrengthcategories,
	                android.R.layout.simple_spinner_item);
        		fitnessStrengthCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		fits_spinner.setAdapter(fitnessStrengthCategoryAdapter);
        		
        		adapter = new ArrayAdapter<FitnessSearchItem>(FitnessSearch.this,
        				R.layout.listview_single_textview, adapterListStrength);
        		setListAdapter(adapter);
        		fits_cardiobtn.setBackgroundDrawable(btnUnSelectedBackground);
    			fits_strengthbtn.setBackgroundDrawable(btnSelectedBackground);
        	}
        }
	};
	
	/**
	 * Performs HTTP GET in its own thread
	 */
	private void getThreadedHTTPData() {
		// Counted before the request starts, so the handler sees the number of the attempt that
		// just ended.
		httpTryCount++;
		// Shows at most one loading dialog, and none while the activity is finishing.
		if ((progressDialog1 == null || !progressDialog1.isShowing())&&!isFinishing()) {
			progressDialog1 = ProgressDialog.show(FitnessSearch.this, "",
					"Loading...", true, false);
			progressOpen = true;
		}

		// Do in thread
		Thread t = new Thread() {
			public void run() {
				try {
					final HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is
					// established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					// With these limits a request fails after 3 s without a connection or 5 s
					// without data, ending in the catch block below.
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					// The base address can be overridden with the tracker.server system property;
					// username and password are URL-encoded as UTF-8 so characters such as & or
					// spaces cannot break the query string.
					String requestURL = System.getProperty("tracker.server", "http://www.fitnessapp.example") + "/iphone/iphone_handler2.asp?a=50&u="
							+ URLEncoder.encode(eUsername, "UTF-8")
							+ "&p="
							+  URLEncoder.encode(ePassword, "UTF-8")
							+ "&did=android";
					HttpGet httpget = new HttpGet(requestURL);
					httpget.setHeader("Cache-Control", "max-age=30");
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler returns the body as a string and throws for status
						// codes of 300 and above, so such replies also reach the catch block and
						// post -1.
						strResponse = httpclient.execute(httpget, responseHandler);
					} finally {
						// Shutting down in finally releases the client's connections whether
						// execute returns or throws.
						httpclient.getConnectionManager().shutdown();
					}

					// Sent only after strResponse is assigned, so the handler parses the new body.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}//end threaded http method
	
	/**
	 * Expected layout: the cardio section, then "****", then the strength section; records inside
	 * a section are separated by "~~~" and fields by "|". An empty string changes nothing, so the
	 * lists already shown stay as they are.
	 */
	private void parseData(String str) {
		if(str.length() > 0) {
			adapterList.clear();
			String[] topLevelArr = str.split("\\*\\*\\*\\*"); //Split response into different top level arrays
			String[] level1Arr = topLevelArr[0].split("\\~\\~\\~");
			// A response without "****" yields no strength records.
			String[] strengthArr = topLevelArr.length > 1 ? topLevelArr[1].split("\\~\\~\\~") : new String[0];
			String[] level2Arr;
			FitnessSearchItem fsi;
			
			int len = level1Arr.length;
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					// Cardio records need exactly four fields, id|name|category|equation; for
					// example "12|Running|1|eq" becomes id 12, category 1, and is added to
					// adapterList and filterList1. Records with another field count are dropped.
					level2Arr = level1Arr[i].split("\\|");
					if (level2Arr.length == 4) {
						fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]), level2Arr[1], Utilities.safeParseInt(level2Arr[2]), level2Arr[3]);
						adapterList.add(fsi);
						
						// Categories outside 1 to 5 appear only in the full cardio list.
						switch (fsi.getCategory()) {
						case 1:
							filterList1.add(fsi);
							break;
						case 2:
							filterList2.add(fsi);
							break;
						case 3:
							filterList3.add(fsi);
							break;
						case 4:
							filterList4.add(fsi);
							break;
						// Category 5 joins filterList4, which spinner positions 4 and 5 both
						// display.
						case 5:
							filterList4.add(fsi);
						default:
							break;
						}
					}
				}
			}
			len = strengthArr.length;
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					level2Arr = strengthArr[i].split("\\|");
					// Strength records need exactly three fields, id|name|category; the name is
					// HTML-decoded and the equation left null. Categories 1, 2 and 3 go to the
					// core, upper and lower lists, others only to the full list.
					if (level2Arr.length == 3) {
						fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]), Utilities.decodeHTML(level2Arr[1]), Utilities.safeParseInt(level2Arr[2]), null);
						adapterListStrength.add(fsi);
						
						switch (fsi.getCategory()) {
						case 1:
							filterListCore.add(fsi);
							break;
						case 2:
							filterListUpper.add(fsi);
							break;
						case 3:
							filterListLower.add(fsi);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
    protected void onDestroy() {
        // Stops the analytics tracker that onCreate started.
        super.onDestroy();

        // Stop the tracker when it is no longer needed.
        tracker.stop();
    }

	/**
	 * Resolves the tapped row through getModel, then opens the detail screen with the equation in
	 * cardio mode or the demo screen in strength mode; both receive name, id, date and isEditMode
	 * false. An IndexOutOfBoundsException from getModel on an empty list ends here with no screen
	 * started.
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {
		try {
			FitnessSearchItem fsi = getModel(position);
			Intent i;
			if(cardioSelected) {
				i = new Intent(FitnessSearch.this, com.meldavel.androidtracker.FitnessDetail.class);
				i.putExtra("com.meldavel.app.fitnessEquation", fsi.equation);
				i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_DETAIL);
			} else {
				i = new Intent(FitnessSearch.this, com.meldavel.androidtracker.FitnessDemo.class);
				i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_SEARCH_TO_FITNESS_DEMO);
			}
			i.putExtra("com.meldavel.app.fitnessName", fsi.description); //sends description on to adding the searched item
			i.putExtra("com.meldavel.app.fitnessID", fsi.id); //sends ID of searched item
			i.putExtra("com.meldavel.app.isEditMode", false);
			i.putExtra("com.meldavel.app.fitnessDate", strDate);
			
			startActivity(i);	
		} catch(Exception e) {
			//failures are silently ignored
		}
	}
	
	/**
	 * Mirrors the list choice of the spinner listener case by case; position is the row index
	 * within the shown list. Example: cardio mode at spinner position 3 with row 0 tapped returns
	 * filterList3.get(0).
	 */
	private FitnessSearchItem getModel(int position) {
		FitnessSearchItem fsi;
		
		if (cardioSelected) {
			switch (selectedSpinnerIndex) {
			case 0:
				fsi = adapterList.get(position);
				break;
			case 1:
				fsi = filterList1.get(position);
				break;
			case 2: 
				fsi = filterList2.get(position);
				break;
			case 3:
				fsi = filterList3.get(position);
				break;
			case 4:
				fsi = filterList4.get(position);
				break;
			case 5:
				fsi = filterList4.get(position);
				break;
			default:
				fsi = adapterList.get(position);
				break;
			}
		} else {
			switch (selectedStrengthSpinnerIndex) {
			case 0:
				fsi = adapterListStrength.get(position);
				break;
			case 1:
				fsi = filterListCore.get(position);
				break;
			case 2:
				fsi = filterListUpper.get(position);
				break;
			case 3:
				fsi = filterListLower.get(position);
				break;
			default:
				fsi = adapterListStrength.get(position);
				break;
			}
		}
		
		return fsi;
	}
	
	/**
	 * One downloaded exercise; toString returns description, so ArrayAdapter shows the name as row
	 * text. equation is null for strength items.
	 */
	class FitnessSearchItem {
		long id;
		String description;
		int category;
		String equation;
		
		FitnessSearchItem() {}
		
		FitnessSearchItem(long id, String description, int category, String equation) {
			this.id = id;
			this.description = description;
			this.category = category;
			this.equation = equation;
		}
		
		@Override
		public String toString() { return description; }
		
		public int getCategory() {
			return category;
		}
	}
}
