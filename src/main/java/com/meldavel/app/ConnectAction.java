/*
 * Creates a new account for the current user by sending one HTTP GET request, then saves the new
 * credentials and sends the user on to the splash screen. The new email, username and password
 * come in the launching intent's extras, and the current encrypted credentials come from the
 * application object. The request runs on a background thread, which stores and parses the reply
 * into shared fields and then posts 0 (parsed) or -1 (request failed) to a Handler on the UI
 * thread. The handler retries a failed request once, shows a success or error dialog, and closes
 * the progress dialog.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.misc.Constants;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectAction extends Activity {
	
	private static final String TAG = "ConnectAction";
	
	/**
	 * The application object cast to UserData; it supplies the encrypted username and password
	 * sent with the request.
	 */
	UserData appState;
	
	TextView pageLabel;
	
	/**
	 * Filled from the intent extras; sent as request parameters and, on success, written to
	 * preferences as the new login.
	 */
	private String newEmail = "";
	private String newUsername = "";
	private String newPassword = "";
	
	/**
	 * Written by the worker thread and passed to parseData on that same thread.
	 */
	private String strResponse = "";
	
	private ProgressDialog progressDialog1 = null;
	
	/**
	 * Incremented at the start of each attempt and reset to 0 on a parsed reply, so at most two
	 * requests run per failure sequence.
	 */
	private int httpTryCount = 0;
	private boolean progressOpen = false;
	/**
	 * Set by parseData; errorMessage stays empty unless the server replied with an ERROR status.
	 */
	private boolean isError = false;
	private String errorMessage = "";
	
	private String eUsername = "";
	private String ePassword = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get global variables
        appState = ((UserData)getApplicationContext());
        
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        
        setContentView(R.layout.connectaction);
        
        pageLabel = (TextView)findViewById(R.id.ca_label);
        
        // Without extras no request is made and the activity closes straight away.
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null) { 
        	newEmail = extras.getString("com.meldavel.app.newEmail"); 
			newUsername = extras.getString("com.meldavel.app.newUsername"); 
			newPassword = extras.getString("com.meldavel.app.newPassword");
        	
			getThreadedHTTPData();
			
        } else {
        	finish();
        }
    }
	
	private void getThreadedHTTPData() {
		
		httpTryCount ++;
		
		// A retry finds the dialog from the first attempt still showing and reuses it rather than
		// stacking a second one.
		if((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(ConnectAction.this, "", "Connecting Account.\n\nPlease wait...", true, false);
			progressOpen = true;
		}
		
		// The network call runs off the UI thread; the only results it hands back are the shared
		// fields and messages 0 or -1 sent to the handler.
		Thread t = new Thread() {     
		    public void run() {
		    	try {
		    		HttpParams httpParameters = new BasicHttpParams();
		    		// Set timeout in milliseconds until a connection is established.
		    		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		    		// Set the default socket timeout (SO_TIMEOUT) 
		            // in milliseconds which is the timeout for waiting for data.
		            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		    		
		            HttpClient httpclient = new DefaultHttpClient(httpParameters);
			        // Query: action a=44, the current encrypted credentials, the new email,
			        // username and password, and did=android. The credentials are encoded as
			        // UTF-8, while the one-argument encode calls use the platform default
			        // encoding.
			        String requestURL = Constants.MAIN_URL.replace("https://www.tracker.example", System.getProperty("tracker.server", "https://www.tracker.example")) + "a=44" + "&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&strEmail=" + URLEncoder.encode(newEmail) + "&strNewUsername=" + URLEncoder.encode(newUsername) + "&strNewPassword=" + URLEncoder.encode(newPassword) + "&did=android";
			        HttpGet httpget = new HttpGet(requestURL);
			        
			        // create a response handler
			        ResponseHandler<String> responseHandler = new BasicResponseHandler();
			        try {
			        	// BasicResponseHandler returns the body for statuses below 300 and throws
			        	// otherwise, so an HTTP error status also ends in the catch and sends -1.
			        	strResponse = httpclient.execute(httpget, responseHandler);
			        } finally {
			        	// Runs even when execute throws, so the client's connections are released
			        	// on every path.
			        	httpclient.getConnectionManager().shutdown();
			        }
			        // Parsing happens before the message is sent, so isError and errorMessage are
			        // already set when the handler reads them.
			        parseData(strResponse);
			        handler.sendEmptyMessage(0);
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		// Notifies handler of the failed request
			        handler.sendEmptyMessage(-1);
		    	}
		    }
	    };
	    t.start();
	}
	
	/**
	 * Expects a reply of the form "STATUS:text". For example, "OK:done" leaves isError false,
	 * "ERROR:Name taken" sets isError and errorMessage to "Name taken", and an empty reply or
	 * "a:b:c" sets only isError.
	 */
	private void parseData(String response) {
		
		if(response.length() > 0) {
			
			// split drops trailing empty strings, so "OK:" yields one element and counts as an
			// error.
			String[] tmpArr = response.split(":");
			
			if(tmpArr.length == 2) {
		
				// A substring test, so the marker may appear anywhere in the first field.
				if(tmpArr[0].contains("OK")) {
					// Data is ok. Do nothing
				} else {
					// Set errors
					isError = true;
					
					if(tmpArr[0].contains("ERROR")) {
						// Display error message
						errorMessage = tmpArr[1];
					}
				}
			} else {
				isError = true;
			}
		} else {
			isError = true;
		}
	}

	/**
	 * Created along with the activity on the UI thread, so handleMessage runs there and may touch
	 * views and dialogs.
	 */
	private Handler handler = new Handler() {
		 @Override 
		 public void handleMessage(Message msg) {
			 
			 // Trace: the first failure leaves the count at 1 and retries; the second failure
			 // leaves it at 2 and reaches the alert branch.
			 if(msg.what == -1 && httpTryCount < 2) {
				 // Try connection one more time
				 
				getThreadedHTTPData();
				// Returning here skips the dismiss below, so the progress dialog stays up during
				// the retry.
				return;
			 } else if(msg.what == -1 && httpTryCount >= 2) {
				 // Display error message to user. Close page.
				 
				 AlertDialog.Builder builder = new AlertDialog.Builder(ConnectAction.this);
	  			 builder.setTitle("Oops");
	  			 if(errorMessage.length() > 0) {
	  				builder.setMessage(errorMessage);
	  			 } else {
	  				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				 }
	  			 builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				        	 ConnectAction.this.finish();
				         }
	  			 });
	  			 if(!isFinishing()) {
	  				 builder.show();
	  			 }
			 } else if(msg.what == 0) {
				 // Continue normally
				 
				 httpTryCount = 0;
				 
				 // The server answered but reported a problem; the user sees its message, or the
				 // generic one if there was none.
				 if(isError == true) {
					 
					 handleError();
					 
				 } else {
					 SharedPreferences settings = getSharedPreferences(Constants.SPUSER_FILE, MODE_PRIVATE);
				 	 
					 // Save new login credentials
					 SharedPreferences.Editor editor = settings.edit();
					 // Overwrites the stored login in the user preferences file with the new
					 // username and password.
					 editor.putString(Constants.PREF_USERNAME_KEY, newUsername);
					 editor.putString(Constants.PREF_PASSWORD_KEY, newPassword);
					 editor.commit();
					 
					 AlertDialog.Builder builder = new AlertDialog.Builder(ConnectAction.this);
					 builder.setTitle("Success");
					 builder.setMessage("Your tracker.example account has been created. All of your data has been migrated. You will now be redirected to the Today screen.");
		  			 builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int id) {
					        	 // Leaving through the splash screen makes the app start again
					        	 // under the new credentials.
					        	 Intent intent = new Intent(ConnectAction.this, Splash.class);
					        	 ConnectAction.this.startActivity(intent);
					        	 ConnectAction.this.finish();
					         }
		  			 });
		  			 if(!isFinishing()) {
		  				builder.show();
		  			 }
				 }
			 }
			 // Reached after every outcome except a retry, so the dialog closes once a final
			 // result is shown.
			 if(progressOpen == true && progressDialog1 != null) {
				 progressDialog1.dismiss();
				 progressOpen = false;
			 }
		 }
	};
	
	/**
	 * Builds the same dialog as the handler's final failure branch; pressing ok closes the
	 * activity.
	 */
	private void handleError() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectAction.this);
		 builder.setTitle("Oops");
		 if(errorMessage.length() > 0) {
				builder.setMessage(errorMessage);
		 } else {
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
		 }
		 builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
	     	public void onClick(DialogInterface dialog, int id) {
	     		ConnectAction.this.finish();
	     	}
		 });
		 if(!isFinishing()) {
			builder.show();
		 }
	}
}
