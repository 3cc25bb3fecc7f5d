/*
 * Runs the sign-in screen. A button click reads the two fields, stores them in the shared UserData
 * object and starts a background thread that sends an HTTP GET to the tracker server. The thread
 * reports to handlerLogin with 0 on a reply or -1 on any exception, and the handler updates
 * UserData, the USERINFO preferences and the local user row together before opening Today or
 * showing an alert. A rotation recreates the activity while the thread still holds the old
 * instance's handler, so the old instance is told of its replacement and the dialog state is saved
 * and restored.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.utils.DBAdapter;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Login extends Activity {
	private static final String TAG = "Login";
	
    UserData appState;
    private DBAdapter db;
    
	EditText usernameEditText, passwordEditText;
	Button loginButton;
	private int httpTryCount = 0;
	
	//store the response from the server
	private String strResponseLogin = "";
	
	private String inputUsername = "";
	private String inputPassword = "";
	
	private boolean orientationChange = false;
    private boolean threadRunning = false;
    /**
     * Set on this instance by the activity that replaces it after a configuration change; when
     * non-null, results arriving here are passed on rather than shown on a window that is gone.
     */
    private Login successor = null;
    private ProgressDialog progressDialog1 = null;
    /**
     * Tracks whether this instance is showing progressDialog1, so the dialog is dismissed once and
     * can be reopened after a restore.
     */
    private boolean progressOpen = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = (UserData)getApplicationContext();
            
        setContentView(R.layout.login);
    	((TextView)findViewById(R.id.titlebarlabel)).setText("Login");

        usernameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_btn);
    	loginButton.setOnClickListener(loginButtonListener);
    	
  		db = new DBAdapter(this);
  		
  		//let a login request started before an orientation change report to this instance
  		Object previous = getLastNonConfigurationInstance();
  		// Only a Login instance is linked, since onRetainNonConfigurationInstance returns this; on
  		// a first launch the value is null and nothing is linked.
  		if (previous instanceof Login)
  			((Login) previous).successor = this;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands this instance to the next one so its handler, still referenced by a running
    	// request thread, can reach the successor.
    	return this;
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	
    	// The dialog is dismissed before the window goes away; onRestoreInstanceState shows a new
    	// one if the request is still in flight.
    	if (progressOpen) {
			progressDialog1.dismiss();
			progressOpen = false;
		}
    	
    	// Save UI state changes to the savedInstanceState.
    	// This bundle will be passed to onCreate if the process is
    	// killed and restarted.
    	savedInstanceState.putBoolean("orientationChange", true);
    	// threadRunning is what tells the new instance to reopen the dialog; the typed credentials
    	// are kept with it.
    	savedInstanceState.putBoolean("threadRunning", threadRunning);
    	savedInstanceState.putString("inputUsername", inputUsername);
    	savedInstanceState.putString("inputPassword", inputPassword);
    	super.onSaveInstanceState(savedInstanceState);
    	Log.d(TAG, "onSaveInstanceState");
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restore UI state from the savedInstanceState.
	    // This bundle has also been passed to onCreate.
	    orientationChange = savedInstanceState.getBoolean("orientationChange");  
	    threadRunning = savedInstanceState.getBoolean("threadRunning");
	    inputUsername = savedInstanceState.getString("inputUsername");
	  	inputPassword = savedInstanceState.getString("inputPassword");
	    Log.d(TAG, "onRestoreInstanceState");
	    
	    //orientation changed
	    //reopen the progressDialog
	    if (!progressOpen && threadRunning) {   
	   		// The request is not sent again here; the new dialog is closed when the forwarded
	   		// result reaches this instance's handleMessage.
	   		progressDialog1 = ProgressDialog.show(Login.this, "" , "Logging In...", true, false);
	   		progressOpen =  true;
	   		threadRunning = true;
	   	}
    }
    
    private View.OnClickListener loginButtonListener = new View.OnClickListener() 
    {

    	@Override
    	public void onClick(View v) 
    	{
    		// Get text from Username and Password field
    		inputUsername = usernameEditText.getText().toString();
    		inputPassword = passwordEditText.getText().toString();
    		
    		// Both fields must be non-empty, otherwise no request is sent and only an alert
    		// appears; 4 below is View.INVISIBLE, which stops a second click while the request
    		// runs.
    		if (inputUsername.length() > 0 && inputPassword.length() > 0)
    		{
	    		//Hide submit button
	    		loginButton.setVisibility(4);
	    		
				//try to hide the android keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
				
				getThreadedHTTPDataLogin(inputUsername, inputPassword);
    		}
    		else 
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("Oops");
				builder.setMessage("Please enter a Username and Password.");
				builder.setPositiveButton("ok", null);
				//only show the dialog if the activity is not finishing
				if (!isFinishing()) 
					builder.show();
    		}
    	}   	
    };
 /**
  * Created on the main thread with the activity, so handleMessage runs on the UI thread even
  * though the worker thread sends the message; what is 0 when strResponseLogin holds a server
  * reply and -1 when the request failed.
  */
 private Handler handlerLogin = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			threadRunning = false;
			// The reply is copied to the new instance and the same code re-sent to its handler,
			// which forwards again if it was itself replaced.
			if (successor != null) {
				successor.strResponseLogin = strResponseLogin;
				successor.handlerLogin.sendEmptyMessage(msg.what);
				return;
			}
			
			if (progressOpen && progressDialog1 != null) {
		    	progressDialog1.dismiss();
				progressOpen = false;
		    }
			
			//success
			if (msg.what == 0) 
			{
    			httpTryCount = 0;
    			
    			//save the preferences
    			SharedPreferences settings = getSharedPreferences("USERINFO",0);
    			SharedPreferences.Editor editor = settings.edit();
				
				// An empty body changes nothing here, so the outcome rests on whatever login state
				// UserData already had.
				if (strResponseLogin.length() > 0) 
		        {
					// A body starting with FALSE is a rejected login: memory, preferences and the
					// stored user row are all cleared so isLoggedIn below fails.
					if (strResponseLogin.startsWith("FALSE"))
					{
						appState.setUserName("");
	    				appState.setPassword("");
	    				appState.setUserNumber(-1);
	    				
	    				editor.putString("USERNAME", "");
	    				editor.putString("PASSWORD", "" );
	    				editor.putString("USERNUMBER", "" );
	    				
	    				db.open();
		    			try {
			    			db.deleteUser();
			    		}
			    		catch (SQLException e) {
			    			Log.d(TAG, e.getLocalizedMessage());
			    		}
			    		finally {
			    			db.close();
			    		}
					}
					else 
					{
						try 
						{
							// Any other body is read as the user number, e.g. "1234" stores 1234
							// in memory, the database and preferences; a value of 0 or less leaves
							// all three untouched.
							long usernumberReturned = Utilities.safeParseLong(strResponseLogin);
		    				if (usernumberReturned > 0) {
		    					appState.setUserNumber(usernumberReturned);
	
		    					//insert into the database
		    					db.open();
		    					db.insertUser(appState.getUserName(), appState.getPassword(), Long.toString(usernumberReturned));
		    					db.close();

		    					editor.putString("USERNAME", appState.getUserName());
		    					editor.putString("PASSWORD", appState.getPassword());
		    					editor.putString("USERNUMBER", Long.toString(usernumberReturned));
		    				}
						}
						catch (Exception e)
						{
							// A parse or database failure is handled like a rejected login.
							appState.setUserName("");
		    				appState.setPassword("");
		    				appState.setUserNumber(-1);
		    				
		    				editor.putString("USERNAME", "");
		    				editor.putString("PASSWORD", "" );
		    				editor.putString("USERNUMBER", "" );
		    				
		    				db.open();
			    			try {
				    			db.deleteUser();
				    		}
				    		catch (SQLException e1) {
				    			Log.d(TAG, e1.getLocalizedMessage());
				    		}
				    		finally {
				    			db.close();
				    		}
						}	
					}
				}
				// Preferences are written once, after whichever branch ran, so they match
				// UserData.
				editor.commit();
					
				// Success is judged by UserData rather than by the reply; on failure the hidden
				// button is shown again (0 is View.VISIBLE).
				if (appState.isLoggedIn()) {
	    			// go to the Today activity
	    			Intent intent = new Intent(Login.this, Today.class);
	    			startActivity(intent);
	    			Login.this.finish();
	    		}
				else {
					//show submit button
		    		loginButton.setVisibility(0);
		    		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
					builder.setTitle("Oops");
					builder.setMessage("Incorrect Username and/or Password.");
					builder.setPositiveButton("ok", null);
					//only show the dialog if the activity is not finishing
					if (!isFinishing()) 
						builder.show();
	    		}
			}
			else if (msg.what == -1)
			{
				//show submit button
	    		loginButton.setVisibility(0);
	    		// Code -1 comes from any exception in the worker thread, such as a timeout, an
	    		// unreachable host or a status of 300 or more rejected by BasicResponseHandler.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				//only show the dialog if the activity is not finishing
				if (!isFinishing()) 
					builder.show();
	    		
    			httpTryCount = 0;
			}
		}
	};
	
	/**
	 * Stores the credentials in UserData first because the request reads them back in encrypted
	 * form and the handler saves them on success.
	 */
	private void getThreadedHTTPDataLogin(final String username, final String password) 
	{
		httpTryCount++;
		appState.setUserName(username);
		appState.setPassword(password);
		// A dialog already showing, such as one reopened after rotation, is reused; none is shown
		// if the activity is finishing.
		if ((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
    		progressDialog1 = ProgressDialog.show(Login.this, "" , "Logging In...", true, false);
    		progressOpen =  true;
    		threadRunning = true;
    	}

		Thread t = new Thread() 
    	{
    		public void run() 
    		{
    			try
    			{
    				HttpParams httpParameters = new BasicHttpParams();
    				// Gives up after 3 seconds to connect or 5 seconds waiting for data, which
    				// ends in the -1 path.
    				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
    				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					// The server base comes from the tracker.server system property when set; the
					// encrypted credentials are URL-encoded as UTF-8 query values.
					String requestURL = System.getProperty("tracker.server", "https://www.fitnesstracker.example") + "/iphone/iphone_handler2.asp?a=11&u="+URLEncoder.encode(appState.getEncryptedUserName(), "UTF-8")+"&p="+URLEncoder.encode(appState.getEncryptedPassword(), "UTF-8")+"&did=android";
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// Written from this worker thread and read by handleMessage only after the
						// message below is sent.
						strResponseLogin = httpclient.execute(httpget, responseHandler);
					} finally {
						// The client is shut down whether or not execute threw, before the result
						// is reported.
						httpclient.getConnectionManager().shutdown();
					}
					handlerLogin.sendEmptyMessage(0);
    			}
    			catch(Exception e) 
    			{
    				handlerLogin.sendEmptyMessage(-1);
    			}					    				
    		}
    	};
    	t.start();
	}
}
