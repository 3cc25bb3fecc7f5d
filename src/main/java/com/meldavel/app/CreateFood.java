/*
 * Shows a form for a new food (name, serving size, serving unit and nutrient amounts) and sends it
 * to a remote server as one HTTP GET request. onCreate reads the stored credentials from the
 * application object and wires both save buttons to the same listener. It also takes the date and
 * barcode from the intent extras, or today's date when there are none. A save first checks the
 * name, then getThreadedHTTPDataAddFood shows a progress dialog and sends the request on a worker
 * thread, which posts 0 or -1 to handlerAddFood. The handler runs on the UI thread: it retries a
 * failure once, shows an error after that, or on success offers to open the favorites screen.
 * httpTryCount is shared by the request starter and the handler and keeps count of attempts across
 * the retry.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CreateFood extends Activity {
	private static final String TAG = "CreateFood";
		
	Button foodc_savebtn, foodc_save2btn;
	EditText foodc_nameet, foodc_servingsizeet, foodc_calorieset;
	EditText foodc_totalfatet, foodc_saturatedfatet, foodc_polyunsaturatedfatet, foodc_monounsaturatedfatet; 
	EditText foodc_transfatet, foodc_cholesterolet, foodc_sodiumet, foodc_potassiumet;
	EditText foodc_totalcarbohydrateet, foodc_dietaryfiberet, foodc_sugarset, foodc_proteinet;
	Spinner foodc_servingunitspinner;
	
	private String upcCode = "";
	private String upcFormat = "";
	
	private String strResponse = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Attempts in the current save: raised before each request and reset to 0 by the handler on
	 * success or after the final failure, so one save sends at most two requests.
	 */
	private int httpTryCount = 0;
    /**
     * Set only when this class opens the progress dialog, so the handler dismisses only a dialog
     * it opened itself.
     */
    private boolean progressOpen = false;
    /**
     * Date handed on to the favorites screen: from the caller's extras, or today's date.
     */
    private String strDate = "";
    private String eUsername = "";
    private String ePassword = "";
    
    UserData appState;
    GoogleAnalyticsTracker tracker;
	  
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialise activity
        appState = ((UserData)getApplicationContext());
        // Credentials are read once here, so a later change in appState is not seen until the
        // screen is created again.
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        setContentView(R.layout.createfood);
        
       
    	//setup tracker
    	tracker = GoogleAnalyticsTracker.getInstance();
    	// The 20 is the tracker's dispatch period; this start is paired with the stop in
    	// onDestroy.
    	tracker.start("UA-00000000-0", 20, this);
    	tracker.trackPageView("/foodManualEntryScreen");
        
		TextView tv = (TextView)findViewById(R.id.titlebarlabel);
		tv.setText("Create a Food");
        
		//init controls
		foodc_savebtn = (Button)findViewById(R.id.foodc_savebtn);		
		foodc_save2btn = (Button)findViewById(R.id.foodc_save2btn);		
		foodc_servingunitspinner = (Spinner)findViewById(R.id.foodc_servingunitspinner);		
		foodc_nameet = (EditText)findViewById(R.id.foodc_nameet);		
		foodc_servingsizeet = (EditText)findViewById(R.id.foodc_servingsizeet);		
		foodc_calorieset = (EditText)findViewById(R.id.foodc_calorieset);		
		foodc_totalfatet = (EditText)findViewById(R.id.foodc_totalfatet);		
		foodc_saturatedfatet = (EditText)findViewById(R.id.foodc_saturatedfatet);		
		foodc_polyunsaturatedfatet = (EditText)findViewById(R.id.foodc_polyunsaturatedfatet);		
		foodc_monounsaturatedfatet = (EditText)findViewById(R.id.foodc_monounsaturatedfatet);		
		foodc_transfatet = (EditText)findViewById(R.id.foodc_transfatet);		
		foodc_cholesterolet = (EditText)findViewById(R.id.foodc_cholesterolet);		
		foodc_sodiumet = (EditText)findViewById(R.id.foodc_sodiumet);		
		foodc_potassiumet = (EditText)findViewById(R.id.foodc_potassiumet);		
		foodc_totalcarbohydrateet = (EditText)findViewById(R.id.foodc_totalcarbohydrateet);		
		foodc_dietaryfiberet = (EditText)findViewById(R.id.foodc_dietaryfiberet);		
		foodc_sugarset = (EditText)findViewById(R.id.foodc_sugarset);		
		foodc_proteinet = (EditText)findViewById(R.id.foodc_proteinet);
		
		//Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.foodc_units, android.R.layout.simple_spinner_item);
		// Specify the layout for the list when it's displayed
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		foodc_servingunitspinner.setAdapter(adapter);
		
		//assign events
		foodc_savebtn.setOnClickListener(saveButtonListener);
		// Both buttons share one listener, so either one saves the same way.
		foodc_save2btn.setOnClickListener(saveButtonListener);		
		
        //get extras
		Bundle extras = getIntent().getExtras();
		// getString returns null for a missing key; upcCode is guarded below, and the other two
		// values are stored as returned.
		if (extras != null)
		{			
			//get passed in date and barcode data
			strDate = extras.getString("com.meldavel.app.currentDate");		
			upcCode = extras.getString("com.meldavel.app.upcCode");
			upcFormat = extras.getString("com.meldavel.app.upcFormat");
		}else{
			// Without extras the date is today, written with a two-digit month, then a two-digit
			// day, then a four-digit year.
			String DATE_FORMAT = "MM/dd/yyyy";
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DATE_FORMAT);
			strDate = sdf.format(new Date());			
		}
		
		// URLEncoder.encode throws on null, so the barcode must be a string before the request URL
		// is built.
		if (upcCode == null) {
			upcCode = "";
		}
    }
	
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
		  public void onClick(View v) {
			  boolean isError = false;
			  String errMessage = "";
				//check for required fields
				if (foodc_nameet.getText().toString().length() < 1) { 
					isError = true;
		  			errMessage = "You must provide a name for this food item";
		  		}
		  		
		  		if (isError) {
		  			AlertDialog.Builder builder = new AlertDialog.Builder(CreateFood.this);
		  			builder.setTitle("Oops");
		  			if (errMessage.length() == 0) {
		  				errMessage = "Invalid input in form.";
		  			}
		  			builder.setMessage(errMessage);  			
		  			builder.setPositiveButton("ok",null);
		  			// Showing a dialog on an activity that is finishing can fail for lack of a
		  			// window, so it is skipped then.
		  			if (!(CreateFood.this).isFinishing())
		  			{
		  				builder.show();
		  			}  			
		  		} else {
		  			//save
		  			getThreadedHTTPDataAddFood();
		  		}
		  }
	};		
	
	/**
	 * Created as a field initializer, so it binds to the looper of the thread that builds the
	 * activity, the main thread, and dialogs can be shown from handleMessage.
	 */
	private Handler handlerAddFood = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) {
        	// The dismiss comes first, so every outcome, including a retry, starts without the old
        	// dialog.
        	if (progressOpen && (progressDialog1 != null)) {
        		progressDialog1.dismiss();
        		progressOpen = false;
        	}
        	
        	// Trace: the first send makes the count 1; on failure 1 < 2, so it retries and the
        	// count becomes 2; a second failure finds 2 >= 2, resets the count and shows the
        	// error.
        	if (msg.what == -1 && httpTryCount < 2) {
        		//if network error, auto re-try
        		getThreadedHTTPDataAddFood();
        	} else if (msg.what == -1 && httpTryCount >= 2) {
        		httpTryCount = 0;
    			
        		AlertDialog.Builder builder = new AlertDialog.Builder(CreateFood.this);
    			builder.setTitle("Oops");
    			builder.setMessage("An error occurred. Please make sure you are connected and try again.");  			
    			builder.setPositiveButton("ok",null);

    			if (!(CreateFood.this).isFinishing())
	  			{
	  				builder.show();
	  			}  
    			
        	} else if (msg.what == 0) {
        		//reset try count
        		httpTryCount = 0;

        		AlertDialog.Builder builder = new AlertDialog.Builder(CreateFood.this);
    			builder.setTitle("Success");
    			builder.setMessage("Your new food will appear in your Favorite Food list.");  			
    			builder.setPositiveButton("Go to Favorites",  new DialogInterface.OnClickListener() {
		     	    public void onClick(DialogInterface dialog, int whichButton) {
		     	   
		     	    	//goto food favorites window
			       		Intent i = new Intent(CreateFood.this, FoodFavorites.class);	
			       		i.putExtra("com.meldavel.app.currentDate", strDate);
			       		// The extras pass the current date and the number 16 to FoodFavorites;
			       		// finish then closes this form so that Back does not return to it.
			       		i.putExtra("com.meldavel.app.fromIntent", 16);
			       		
			       		startActivity(i);
			       		
			       		finish();		     	    	
		     	    }
		     	});
    			if (!(CreateFood.this).isFinishing())
	  			{
	  				builder.show();
	  			}  
        	} 

        }
	};
	
	/**
	 * Opens the progress dialog on the UI thread and then does the network work on a new thread;
	 * the result comes back only as a message to handlerAddFood.
	 */
	private void getThreadedHTTPDataAddFood()
    {
    	  httpTryCount += 1;
    	  
    	  // Opens a new dialog only when none is showing; the handler dismisses the old one before
    	  // a retry, so a retry shows a new one.
    	  if (progressDialog1 == null || progressDialog1.isShowing() == false) {
    		  if (!this.isFinishing())
    		  {
    			  // Indeterminate and not cancelable, so the user waits until the handler
    			  // dismisses it.
    			  progressDialog1 = ProgressDialog.show(CreateFood.this, "", "Saving...", true, false);
    			  progressOpen = true;
    		  }
    	  }
    	  
          Thread t = new Thread(){
        	  public void run(){
        			try {
        				DecimalFormat twoPlaces = new DecimalFormat("0.00");
        					
        				String strQty = foodc_servingsizeet.getText().toString();
        				// A blank serving size is sent as a quantity of 1.
        				if (strQty.length() < 1) {
        					strQty = "1";
    					}
        				
        				// "(s)" is removed, so a choice such as "cup(s)" is sent as "cup"; any
        				// choice containing "Unit", or an empty one, is sent as "serving".
        				String strMeasure = foodc_servingunitspinner.getSelectedItem().toString().replace("(s)", "");
        				if (strMeasure.contains("Unit") || strMeasure.length() < 1) {
        					strMeasure = "serving";
        				}
        				
        				// Text values are URL-encoded as UTF-8. Nutrient fields are parsed with
        				// Utilities.safeParseDouble and formatted with "0.00", so 12.5 is sent as
        				// "12.50". The numeric parameter names are sent as written.
        				String requestURL = "http://www.foodtracker.example/iphone/iphone_handler2.asp?" +
        					"a=33&" +
        					"u=" + URLEncoder.encode(eUsername, "UTF-8") + "&" +
        					"p=" + URLEncoder.encode(ePassword, "UTF-8") + "&" +
        					"food_name=" + URLEncoder.encode(foodc_nameet.getText().toString().trim(), "UTF-8") + "&" +
        					"add_favorite=&" +
        					"qty=" + URLEncoder.encode(strQty, "UTF-8") + "&" +
        					"measure=" + URLEncoder.encode(strMeasure, "UTF-8") + "&" +
        					"208=" + twoPlaces.format(Utilities.safeParseDouble(foodc_calorieset.getText().toString())) + "&" +
        					"204=" + twoPlaces.format(Utilities.safeParseDouble(foodc_totalfatet.getText().toString())) + "&" +
        					"606=" + twoPlaces.format(Utilities.safeParseDouble(foodc_saturatedfatet.getText().toString())) + "&" +
        					"646=" + twoPlaces.format(Utilities.safeParseDouble(foodc_polyunsaturatedfatet.getText().toString())) + "&" +
        					"645=" + twoPlaces.format(Utilities.safeParseDouble(foodc_monounsaturatedfatet.getText().toString())) + "&" +
        					"605=" + twoPlaces.format(Utilities.safeParseDouble(foodc_transfatet.getText().toString())) + "&" +
        					"601=" + twoPlaces.format(Utilities.safeParseDouble(foodc_cholesterolet.getText().toString())) + "&" +
        					"307=" + twoPlaces.format(Utilities.safeParseDouble(foodc_sodiumet.getText().toString())) + "&" +
        					"306=" + twoPlaces.format(Utilities.safeParseDouble(foodc_potassiumet.getText().toString())) + "&" +
        					"205=" + twoPlaces.format(Utilities.safeParseDouble(foodc_totalcarbohydrateet.getText().toString())) + "&" +
        					"291=" + twoPlaces.format(Utilities.safeParseDouble(foodc_dietaryfiberet.getText().toString())) + "&" +
        					"269=" + twoPlaces.format(Utilities.safeParseDouble(foodc_sugarset.getText().toString())) + "&" +
        					"203=" + twoPlaces.format(Utilities.safeParseDouble(foodc_proteinet.getText().toString())) + "&" +
        					"upc=" + URLEncoder.encode(upcCode, "UTF-8") + "&" +
        					"did=android";
        				
        				HttpParams httpParameters = new BasicHttpParams();
        				// A connection must open within 3000 ms, and reads wait at most 5000 ms
        				// between data.
        				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            	    	HttpClient httpclient = new DefaultHttpClient(httpParameters);

        				HttpGet httpget = new HttpGet(requestURL);  
        				
        				// Create a response handler
        				ResponseHandler<String> responseHandler = new BasicResponseHandler();
        				try {
        					// BasicResponseHandler returns the body as a string and throws
        					// HttpResponseException for a status of 300 or more, which the outer
        					// catch turns into -1.
        					strResponse = httpclient.execute(httpget, responseHandler);
        				} finally {
        					// Closes the client's connections whether or not the request
        					// succeeded.
        					httpclient.getConnectionManager().shutdown();
        				}
        				        				        			
        				if (parseDataAddFood(strResponse.trim()) == true) {
        					handlerAddFood.sendEmptyMessage(0);
        				} else {
        					handlerAddFood.sendEmptyMessage(-1);
        				}
        			} catch (Exception e) {
        				// Any failure (encoding, timeout, HTTP status or parsing) is reported as
        				// -1, the same as a rejection from the server, so it is retried too.
        				handlerAddFood.sendEmptyMessage(-1);
        			}
        	  }
          };
          t.start();   	  
    }	
    
	/**
	 * Treats any non-empty reply as success unless it starts with "FALSE" or "ERROR": "OK" gives
	 * true, "ERROR: bad" gives false, and "" gives false.
	 */
	private boolean parseDataAddFood(String response)
	{
		boolean retVal = true;

		if (response.length() > 0) {
			if (response.startsWith("FALSE")) {
				retVal =  false;
			} else if (response.startsWith("ERROR"))  {
				retVal =  false;
			}
		} else {
			retVal = false;
		}
		return retVal;
	}
		
	/**
	 * Stops the tracker started in onCreate.
	 */
	@Override
	protected void onDestroy() {
	   super.onDestroy();
	   //stop tracker
		tracker.stop();
	}
}
