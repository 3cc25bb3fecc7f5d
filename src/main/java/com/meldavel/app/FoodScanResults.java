/*
 * Looks up foods that match a scanned UPC and lists them, with footer buttons that open a manual
 * search or custom food creation, both carrying the date and UPC forward. onCreate starts a
 * request only on a fresh start with a non-empty UPC. getThreadedHTTPDataSearch runs the request
 * on a worker thread, parseData fills adapterList, and handler, on the UI thread, closes the
 * progress dialog and then retries once, alerts, or installs FoodScannerListAdapter. When the
 * activity is recreated, the parsed list and the threadRunning and progressOpen flags travel
 * through the saved-state bundle. onRestoreInstanceState then either reissues an interrupted
 * request or rebuilds the display from the saved list.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.CreateFood;
import com.meldavel.androidtracker.FoodDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FoodScanResults extends ListActivity{

	private static final String TAG = "FoodScanResults";
	
	/**
	 * Goes into the saved-state bundle, and onRestoreInstanceState replaces it with a new list
	 * object; the first item's id decides whether results or "No results found" are shown.
	 */
	ArrayList<FoodScannerSearchItem> adapterList = new ArrayList<FoodScannerSearchItem>();
	UserData appState;
	private Thread dataRequestThread;
	private Button searchButton;
	private Button addButton;
	
	GoogleAnalyticsTracker tracker;
		
	private String strResponse = "";
	private String strDate = "";
	private String upcCode = "";
	private String upcFormat = "";
	private ProgressDialog progressDialog1 = null;
	private boolean progressOpen = false;
	/**
	 * Requests since the last success; the handler retries while it is below 2, so one retry
	 * follows a first failure.
	 */
	private int httpTryCount = 0;
	private String eUsername = "";
	private String ePassword = "";
	/**
	 * Set when a request opens the dialog and cleared when the handler closes it. It is saved so
	 * that onRestoreInstanceState can reissue a request that was still in flight.
	 */
	private boolean threadRunning = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = (UserData)getApplicationContext();
        eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
        
        setContentView(R.layout.foodscanresults);
        
        tracker = GoogleAnalyticsTracker.getInstance();
    	tracker.start("UA-XXXXXXXX-X", 20, this);
    	tracker.trackPageView("/foodScanResultsScreen");
        
    	//Set title bar label
    	((TextView)findViewById(R.id.titlebarlabel)).setText("Scan Results - Experimental");
    	
    	searchButton = (Button)findViewById(R.id.footer_searchbtn);
		searchButton.setOnClickListener(searchButtonListener);
		
		addButton = (Button)findViewById(R.id.footer_addcustombtn);
		addButton.setOnClickListener(addButtonListener);
		
        //Set the adapter
    	String[] tmp2 = {"Getting results..."};
		this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp2));
		
		// Used only when there are no extras at all; if extras exist but lack the date, strDate
		// stays null.
		String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		
		//Get data from intent
		Bundle extras = getIntent().getExtras();
		
		//If current date exists in the intent, set it, otherwise get today's date and set it
		if (extras != null) {
			this.strDate = extras.getString("com.meldavel.app.currentDate");
			this.upcCode = extras.getString("com.meldavel.app.upcCode");
	        this.upcFormat = extras.getString("com.meldavel.app.upcFormat");
		}else{
			this.strDate = sdf.format(new Date()); 
		}
		
		// Skipped when savedInstanceState is non-null, so recreation does not refetch here and
		// onRestoreInstanceState decides instead. With no UPC, the "Getting results..."
		// placeholder stays.
		if (this.upcCode != null && upcCode.length() > 0 && savedInstanceState == null){
			getThreadedHTTPDataSearch();
		}

    }
    
    
@Override
public void onSaveInstanceState(Bundle savedInstanceState) { 
	
	// progressOpen is cleared before it is saved, so the restored value is always false;
	// threadRunning keeps its value, and a true value triggers a new request on restore.
	if (progressOpen) {
		progressDialog1.dismiss();
		progressOpen = false;
	}
	
	//save booleans
	savedInstanceState.putBoolean("threadRunning", threadRunning);
	savedInstanceState.putBoolean("progressOpen", progressOpen);
	// Requires FoodScannerSearchItem to be Parcelable; carrying the parsed results lets the
	// restore step redraw without a request.
	savedInstanceState.putParcelableArrayList("adapterList", adapterList);
    
    super.onSaveInstanceState(savedInstanceState);
    Log.d(TAG, "onSaveInstanceState: threadRunning=" + threadRunning + ", progressOpen=" + progressOpen);
}

@Override
public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore UI state from the savedInstanceState.
    // This bundle has also been passed to onCreate.
   
    //restore booleans
	threadRunning = savedInstanceState.getBoolean("threadRunning");
	progressOpen = savedInstanceState.getBoolean("progressOpen");
	// Replaces the list object, so the display is rebuilt below from the restored list rather than
	// reused.
	adapterList = savedInstanceState.getParcelableArrayList("adapterList");
	Log.d(TAG, "onRestoreInstanceState: threadRunning=" + threadRunning + ", progressOpen=" + progressOpen
			+ ", adapterList size: " + adapterList.size());
	
	// A request still in flight when state was saved is started again here, because the old thread
	// posts to the previous instance's handler, not this one.
	if(threadRunning){
		getThreadedHTTPDataSearch();
	} else {

		if (adapterList.size() > 0) {
			// Only the first item is checked. Example: if the first record's id is 0, "No results
			// found" is shown even when later records have positive ids.
			if (adapterList.get(0).id > 0) {
				this.setListAdapter(new FoodScannerListAdapter());
			} else {
				String[] tmp2 = {"No results found"};
				this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp2));
			}
		} else {
			String[] tmp2 = {"No results found"};
			this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp2));
		}
	}
	
}
    
/**
 * Opens FoodSearch with the date, UPC and UPC format this screen received.
 */
private View.OnClickListener searchButtonListener = new View.OnClickListener() { 
	
	public void onClick(View v) {
		Intent intent = new Intent(FoodScanResults.this, FoodSearch.class);
		intent.putExtra("com.meldavel.app.currentDate", strDate);
		intent.putExtra("com.meldavel.app.upcCode", upcCode);
	    intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
	    intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SCAN_RESULTS_TO_FOOD_SEARCH);
		FoodScanResults.this.startActivity(intent);
	   	 }
};

/**
 * Opens CreateFood with the same date, UPC and format values.
 */
private View.OnClickListener addButtonListener = new View.OnClickListener() { 
	
	public void onClick(View v) {
		Intent intent = new Intent(FoodScanResults.this, CreateFood.class);
		intent.putExtra("com.meldavel.app.currentDate", strDate);
	    intent.putExtra("com.meldavel.app.upcCode", upcCode);
	    intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
	    intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SCAN_RESULTS_TO_CREATE_FOOD);
		FoodScanResults.this.startActivity(intent);
	   	 }
};

/**
 * Position maps straight into adapterList, which matches the rows only while
 * FoodScannerListAdapter is installed.
 */
public void onListItemClick(ListView parent, View v, int position, long id) {
	
	try{
		FoodScannerSearchItem fsi = getModel(position);
		// Rows with an id of 0 or less do nothing; taps on the placeholder row throw on the empty
		// list and are swallowed.
		if(fsi.id > 0){
			Intent intent = new Intent(FoodScanResults.this, FoodDetail.class);
			intent.putExtra("com.meldavel.app.foodName", fsi.description);
			intent.putExtra("com.meldavel.app.foodID", fsi.id);
			intent.putExtra("com.meldavel.app.isEditMode", false);
			intent.putExtra("com.meldavel.app.foodDate", this.strDate);
		    intent.putExtra("com.meldavel.app.upcCode", this.upcCode);			
		    intent.putExtra("com.meldavel.app.upcFormat", this.upcFormat);
			intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_SCAN_RESULTS_TO_FOOD_DETAIL);
			startActivity(intent);
		}
	}catch(Exception e){
		
	}
}

private FoodScannerSearchItem getModel(int position) {
	return (adapterList.get(position));
}

/**
 * Each call adds one to httpTryCount. The dialog and threadRunning are set only when no dialog is
 * already showing and the activity is not finishing.
 */
private void getThreadedHTTPDataSearch(){
	
	httpTryCount++;
	
	if ( (progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
		progressDialog1 = ProgressDialog.show(FoodScanResults.this, "", 
    	        "Searching...", true, false);
		progressOpen = true;
		threadRunning = true;
	}
	
	dataRequestThread = new Thread() {
		
		public void run() {
		try {
			
			// Create a new HttpClient and GET request
			HttpParams httpParameters = new BasicHttpParams();
			// Allows 3000 ms to connect and 5000 ms between reads; a timeout throws into the catch
			// below and becomes a -1 message.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	// Credentials and UPC are URL-encoded as UTF-8; a null upcCode makes encode throw
	    	// inside the try, which also ends as a -1 message.
	    	String requestURL = System.getProperty("tracker.server", "https://www.tracker-app.example") + "/iphone/iphone_handler2.asp?a=60&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8");
	    	requestURL += "&upc=" + URLEncoder.encode(FoodScanResults.this.upcCode, "UTF-8");
			requestURL += "&did=android";
			
			HttpGet httpget = new HttpGet(requestURL);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			try {
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 or above.
				strResponse = httpclient.execute(httpget, responseHandler);
			} finally {
				// Runs whether or not execute throws, so each attempt's client is shut down.
				httpclient.getConnectionManager().shutdown();
			}
 
			// Runs on the worker thread and finishes writing adapterList before the success
			// message is posted.
			parseData(strResponse);
    			 
			handler.sendEmptyMessage(0); //let the UI thread know we're done
		
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}
	};
	dataRequestThread.start();
	
}

/**
 * Splits the body into records on "~~~" and each record on "|". Only records with exactly three
 * fields are kept: field 0 is the description, field 1 is parsed as the id and field 2 as an int.
 * String.split drops trailing empty fields, so "Soup|9|" is skipped. An empty body returns before
 * the clear, so an earlier list, such as one restored from the bundle, is kept.
 */
private void parseData(String str){

	if(str.length() > 0){
		
		adapterList.clear();
		
		//Records are separated by ~~~, fields by |
		String[] level1Arr = str.split("\\~\\~\\~");
		
		if(level1Arr.length > 0){
			
			for(int i = 0; i < level1Arr.length; i++){
				
				String[] level2Arr = level1Arr[i].split("\\|");
				
				if(level2Arr.length == 3){
					FoodScannerSearchItem fssi = new FoodScannerSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], Utilities.safeParseInt(level2Arr[2]));
					adapterList.add(fssi);
				}
			}
		}
	}
}

/**
 * Runs on the UI thread with the worker's result: 0 after a successful parse, -1 after any
 * exception.
 */
private Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		
		// Clearing threadRunning here keeps a later state save from restarting a request that has
		// already finished.
		if (progressOpen && progressDialog1 != null) {
				progressDialog1.dismiss();
				progressOpen = false;
				threadRunning = false;
		}
		
		// Example: a first failure leaves httpTryCount at 1, so the request runs once more; if
		// that fails too, the count is 2 and the alert is shown.
		if (msg.what == -1 && httpTryCount < 2) {
			getThreadedHTTPDataSearch();
		} else if (msg.what == -1 && httpTryCount >= 2) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(FoodScanResults.this);
			adb.setTitle("Oops");
			adb.setMessage("An error occurred. Please make sure you are connected and try again.");
			adb.setPositiveButton("ok", null);
			
			if (!FoodScanResults.this.isFinishing())
				adb.show();
                                           		
		} else if(msg.what == 0){
			
			// Resets the budget so a later request gets its retry again.
			httpTryCount = 0;
			
			// Same display rule as in onRestoreInstanceState: the results list appears only when
			// the first item has a positive id.
			if (adapterList.size() > 0) {
				if (adapterList.get(0).id > 0) {
					FoodScanResults.this.setListAdapter(new FoodScannerListAdapter());
				} else {
					String[] tmp2 = {"No results found"};
					FoodScanResults.this.setListAdapter(new ArrayAdapter<String>(FoodScanResults.this, R.layout.listview_single_textview, tmp2));
				}
			} else {
				String[] tmp2 = {"No results found"};
				FoodScanResults.this.setListAdapter(new ArrayAdapter<String>(FoodScanResults.this, R.layout.listview_single_textview, tmp2));
			}
		}
	}   	
};

/**
 * Row adapter over adapterList. It inflates each row once and reuses it through convertView,
 * keeping a FoodScanResultsWrapper in the view's tag to fill the row from the item at that
 * position.
 */
class FoodScannerListAdapter extends ArrayAdapter<FoodScannerSearchItem>{
	
	FoodScannerListAdapter(){
		// Binds to the adapterList object that exists now, so a new adapter must be built whenever
		// that field is replaced.
		super(FoodScanResults.this, R.layout.listview_single_textview, adapterList);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FoodScanResultsWrapper wrapper = null;
		
		// A null convertView means no recycled row is available; otherwise the wrapper stored at
		// inflation is taken back from the tag.
		if(row == null) {
			row = getLayoutInflater().inflate(R.layout.listview_single_textview, parent, false);
			wrapper = new FoodScanResultsWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (FoodScanResultsWrapper)row.getTag();
		}
		// getModel reads the same list that was passed to super, so positions line up with the
		// adapter's items.
		wrapper.populateFrom(getModel(position));
		
		return(row);
	}
}

//UI thread has been stopped
@Override
protected void onDestroy(){
    super.onDestroy();
    // Ends the tracking session started in onCreate.
    tracker.stop();
}
 
}
