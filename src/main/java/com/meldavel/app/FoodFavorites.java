/*
 * Shows the user's saved favorite foods as a list and opens a detail screen for the tapped one.
 * onCreate reads the stored credentials and any date and UPC extras, shows a placeholder row, then
 * calls getThreadedHTTPDataFavorites. That method opens a progress dialog and starts a worker
 * thread, which GETs the favorites, parses them into adapterList and posts 0 on success or -1 on
 * any exception to handler. The handler runs on the UI thread, where it closes the dialog and then
 * retries, shows an error, or installs the list. Tap positions index adapterList directly, so the
 * displayed rows must come from that same list.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.FoodDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FoodFavorites extends ListActivity{

	private static final String TAG = "FoodFavorites";
 
    GoogleAnalyticsTracker tracker;
	
	/**
	 * Filled by parseData on the worker thread, then read by the handler when it builds the
	 * adapter and by onListItemClick when a row is tapped.
	 */
	List<FoodSearchItem> adapterList = new ArrayList<FoodSearchItem>();
	UserData appState;
		
	/**
	 * Body of the last successful request; a request that throws leaves it as it was.
	 */
	private String strResponse = "";
	private String strDate = "";
	private String upcCode = "";
    private String upcFormat = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Requests made since the last success: each request adds one, a success resets it to 0, and
	 * the handler stops retrying once it reaches 2.
	 */
	private int httpTryCount = 0;
	/**
	 * True only while this class has a progress dialog showing, so the handler and
	 * onSaveInstanceState dismiss it at most once.
	 */
	private boolean progressOpen = false;
	private boolean threadRunning = false;
	/**
	 * Read once in onCreate and URL-encoded into the query string of every request.
	 */
	private String eUsername = "";
	private String ePassword = "";
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The app's Application object must be a UserData, or this cast throws ClassCastException.
        appState = (UserData)getApplicationContext();
        eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
        
        setContentView(R.layout.foodfavorites);
        
        tracker = GoogleAnalyticsTracker.getInstance();
    	// Paired with tracker.stop in onDestroy for the lifetime of this activity.
    	tracker.start("UA-XXXXXXXX-X", 20, this);
    	tracker.trackPageView("/foodFavoritesScreen");
        
    	//Set title bar label
    	((TextView)findViewById(R.id.titlebarlabel)).setText("Favorites");
    	
        //Set the adapter
    	String[] tmp2 = {"No favorite foods saved yet!"};
		// Placeholder until the first success; it is backed by a String array, not adapterList, so
		// a tap on it makes getModel index an empty list.
		this.setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, tmp2));
		
		//Get data from intent
		Bundle extras = getIntent().getExtras();
		
		//If data exists in the intent, set it
		if (extras != null) {
			// Any of these is null when its extra is missing; they are only forwarded to
			// FoodDetail, never dereferenced here.
			this.strDate = extras.getString("com.meldavel.app.currentDate");
			this.upcCode = extras.getString("com.meldavel.app.upcCode");
	        this.upcFormat = extras.getString("com.meldavel.app.upcFormat");
		}
		
		// savedInstanceState is not checked, so the favorites are fetched again each time the
		// activity is created.
		getThreadedHTTPDataFavorites();
    }
    
	
    private Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		
		if (progressOpen && progressDialog1 != null) {
				progressDialog1.dismiss();
				progressOpen = false;
		}
		
		// Example: a first failure leaves httpTryCount at 1, so a second request starts; if that
		// one also fails the count is 2, and the alert is shown instead of a third request.
		if (msg.what == -1 && httpTryCount < 2) {
			getThreadedHTTPDataFavorites();
		} else if (msg.what == -1 && httpTryCount >= 2) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(FoodFavorites.this);
			adb.setTitle("Oops");
			adb.setMessage("An error occurred. Please make sure you are connected and try again.");
			adb.setPositiveButton("ok", null);
			
			if (!FoodFavorites.this.isFinishing())
				adb.show();
                                           		
		} else if(msg.what == 0){

			// Clears the count so the next request starts with its full retry budget.
			httpTryCount = 0;
			
			// When no records were parsed, the placeholder text is shown instead of an empty list.
			if (adapterList.size() == 0) {
				String[] tmp2 = {"No favorite foods saved yet!"};
				FoodFavorites.this.setListAdapter(new ArrayAdapter<String>(FoodFavorites.this, R.layout.listview_single_textview, tmp2));
			} else {
				// Rows render through FoodSearchItem.toString, so groupings get a "** " prefix.
				FoodFavorites.this.setListAdapter(new ArrayAdapter<FoodSearchItem>(FoodFavorites.this, R.layout.listview_single_textview, adapterList));
			}
		}
	}   	
};

@Override
public void onSaveInstanceState(Bundle savedInstanceState) { 
	
	// Only the dialog is closed here; the worker thread keeps running and still posts its result
	// to handler.
	if (progressOpen) {
		progressDialog1.dismiss();
		progressOpen = false;
	}
	
	//save booleans
	savedInstanceState.putBoolean("threadRunning", threadRunning);
    
    super.onSaveInstanceState(savedInstanceState);
    Log.d(TAG, "onSaveInstanceState");
}

@Override
public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore UI state from the savedInstanceState.
    // This bundle has also been passed to onCreate.
   
    //restore booleans
    threadRunning = savedInstanceState.getBoolean("threadRunning");
    Log.d(TAG, "onRestoreInstanceState");
}

/**
 * Position maps straight into adapterList; any exception, such as the one from tapping the
 * placeholder row, is swallowed, so the tap does nothing.
 */
public void onListItemClick(ListView parent, View v, int position, long id) {
		
	try{
		FoodSearchItem fsi = getModel(position);
		Intent intent = new Intent(FoodFavorites.this, FoodDetail.class);
		intent.putExtra("com.meldavel.app.foodName", fsi.description);
		intent.putExtra("com.meldavel.app.foodID", fsi.id);
		intent.putExtra("com.meldavel.app.isEditMode", false);
		intent.putExtra("com.meldavel.app.foodDate", this.strDate);
		intent.putExtra("com.meldavel.app.isFoodGrouping", fsi.isGrouping);
		intent.putExtra("com.meldavel.app.upcCode", this.upcCode);
        intent.putExtra("com.meldavel.app.upcFormat", this.upcFormat);
        intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_FAVORITES_TO_FOOD_DETAIL);
		startActivity(intent);
	}catch(Exception e){
		
	}
}

private FoodSearchItem getModel(int position) {
	return (adapterList.get(position));
}

/**
 * Each call counts one attempt. The dialog is shown and threadRunning is set only when no dialog
 * is already showing and the activity is not finishing.
 */
private void getThreadedHTTPDataFavorites(){
	
	httpTryCount++;
	
	if ( (progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
		progressDialog1 = ProgressDialog.show(FoodFavorites.this, "", 
    	        "Loading Favorites...", true, false);
		progressOpen = true;
		threadRunning = true;
	}
	
	Thread t = new Thread() {
		
		public void run() {
		try {
			
			// Create a new HttpClient and GET request
			HttpParams httpParameters = new BasicHttpParams();
			// Allows 3000 ms to connect and 5000 ms between reads; a timeout throws into the outer
			// catch and becomes a -1 message.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			try {
			// Credentials are URL-encoded as UTF-8 so reserved characters survive the query
			// string; the base address comes from the tracker.server system property, with a
			// default.
			String requestURL = System.getProperty("tracker.server", "https://www.tracker-app.example") + "/iphone/iphone_handler2.asp?a=12&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&show_groupings=1";
			requestURL += "&did=android";
			HttpGet httpget = new HttpGet(requestURL);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// or above, which also ends as a -1 message.
			strResponse = httpclient.execute(httpget, responseHandler);
			} finally {
				// Runs whether or not execute throws, so each attempt's client is shut down.
				httpclient.getConnectionManager().shutdown();
			}
 
			// Parsing happens on this worker thread and finishes writing adapterList before the
			// success message is sent.
			parseData(strResponse);
    			 
    		handler.sendEmptyMessage(0); //let the UI thread know we're done
		
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
		}
	};
	t.start();
}

/**
 * Splits the body into records on "~~~" and each record on "|". Only records with exactly three
 * fields are kept: field 0 is the description, field 1 the id and field 2 the grouping flag.
 * String.split drops trailing empty fields, so "Apple|42|" has two fields and is skipped. An empty
 * body returns before the clear, so the previous list stays.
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
					FoodSearchItem fsi = new FoodSearchItem(Utilities.safeParseLong(level2Arr[1]), level2Arr[0], Utilities.safeParseBoolean(level2Arr[2]));
					adapterList.add(fsi);
				}
			}
		}
	}
}

/**
 * Inner class, so each item holds a reference to the activity; toString supplies the row text for
 * the ArrayAdapter.
 */
class FoodSearchItem {
	
	long id;
	String description;
	boolean isGrouping;
	
	FoodSearchItem(){}
	
	FoodSearchItem(long _id, String _description, boolean _isGrouping){
		
		id = _id;;
		description = _description;
		isGrouping = _isGrouping;
	}
	
	public String toString(){
		return ( (isGrouping) ? "** " + description : description);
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
