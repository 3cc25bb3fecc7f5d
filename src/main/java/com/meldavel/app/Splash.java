/*
 * Startup gate that decides whether to enter the app directly or send the user to the login start
 * screen. onCreate loads saved credentials from the SQLite user table, falling back to the
 * USERINFO preferences, then, if the network is up and both values exist, runs a login request on
 * a background thread. That thread stores the reply in strResponseLogin and signals handlerLogin
 * with 0 on success or -1 on failure. The handler checks the reply, saves or erases the
 * credentials in both stores, and starts Today or Start. Without credentials it waits 1.2 seconds
 * before Start; without network it shows a dialog that closes the app.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.DBAdapter;
import com.meldavel.utils.Networking;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Splash extends Activity  {

    private static final String TAG = "Splash";
	/**
	 * Incremented for each login attempt and reset to 0 when a request succeeds.
	 */
	private int httpTryCount = 0;
	/**
	 * Written by the worker thread and read by handlerLogin; the message is sent only after the
	 * assignment, so the handler sees the reply.
	 */
	private String strResponseLogin="";
	
	GoogleAnalyticsTracker tracker;

	
	/**
	 * Kept as a field because handlerLogin reopens it to insert or delete the stored user after
	 * the request.
	 */
	private DBAdapter db;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        //Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXX-X", 20, this);
		
		String username = "";
		String password = "";
		Cursor c = null;
		db = null;
		try {
			db = new DBAdapter(this);
			db.open();
		    c = db.getAllUsers();
		    if (c.moveToFirst())
		    {
		        // Each row overwrites the previous values, so when there are several rows the last
		        // one wins; columns 1 and 2 are read as username and password.
		        do {          
		        	username = c.getString(1);
		        	password = c.getString(2);
		        } while (c.moveToNext());
		    }
		} catch(Exception e){
			Log.d(TAG,"problem with database"+e.getLocalizedMessage());
		}
		// These are closed outside the try so they are released whether or not the query threw.
		if(c != null) c.close();
		if(db!= null) db.close();
        
		Log.d(TAG,"username [db]: "+ username);
        // Only a mask is logged, never the password itself.
        Log.d(TAG,"password [db]: "+ (password.length() > 0 ? "****" : ""));
        
		SharedPreferences settings = getSharedPreferences("USERINFO",0);

 	    // Preferences are used only when the database gave no complete pair; for example, a
 	    // database username with an empty password is replaced by both preference values.
 	    if (username.length() <= 0 || password.length() <= 0){
			username = settings.getString("USERNAME","");
			password = settings.getString("PASSWORD","");
 	    }	
			
        Log.d(TAG,"username [prefs]: "+ username);
        Log.d(TAG,"password [prefs]: "+ (password.length() > 0 ? "****" : ""));
        
		//The next time the app starts it checks if the device is online.
		//If it's online, it attempts to login automatically 
        if (Networking.isNetworkAvailable(this)==true){
        	
        	if (username.length() > 0 && password.length() > 0){
    	        //attempt login 
    	        getThreadedHTTPDataLogin(username, password);
        	} else {
            	//go to login
          		final Timer t = new Timer();
        		// The delay keeps the splash layout on screen for 1200 ms, and cancel inside run
        		// ends the timer's thread after this single task.
        		t.schedule(new TimerTask() {
        	      public void run() {
        	    	  t.cancel();
  		        	  Intent intent = new Intent(Splash.this, Start.class);
  		        	  startActivity(intent);
  		        	  Splash.this.finish();
        	      }
        	    }, 1200L);	        		
            }
		  
	    } else {
	        // OOPS No Network
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Oops");
	        builder.setMessage("This application requires network connectivity. Please restart once connected.");
	        // The only button finishes the activity, so without network the app cannot get past
	        // this screen.
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Splash.this.finish();                
	            }
	        });
	        builder.show();
	    }
 
    }


	  private void getThreadedHTTPDataLogin(String username, String password) {
		this.httpTryCount++;
		
		// The credentials are set on the application state before the thread starts because the
		// request reads them back through its encrypted getters.
		UserData appState = ((UserData)getApplicationContext());
	    appState.setUserName(username);
	    appState.setPassword(password);
	        
	    tracker.trackPageView("/loadingScreen");
	        
	    Thread t = new Thread()
	    {
	        public void run(){
	            try
	            {
	            	UserData appState = ((UserData)getApplicationContext());
		    	    //Create an HTTP connection	    	
		    	    HttpParams httpParameters = new BasicHttpParams();
		    	    // The connect timeout is 3 s and the read timeout is 5 s; either expiry throws
		    	    // and ends in the -1 message.
		    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		    	    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		    	    HttpClient httpclient = new DefaultHttpClient(httpParameters);		    	    

		    	    String requestURL = "http://www.fitness-tracker.example/iphone/iphone_handler2.asp" +
		    	    	"?a=11&u="+URLEncoder.encode(appState.getEncryptedUserName(),"UTF-8")+"&p="+URLEncoder.encode(appState.getEncryptedPassword(),"UTF-8")+"&did=android";

		    	    
		    	    HttpGet httpget = new HttpGet(requestURL);
		    	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	    
		    	    try {
		    	    	strResponseLogin = httpclient.execute(httpget, responseHandler);
		    	    } finally {
		    	    	// Shutdown runs in finally so the client's connections are released even
		    	    	// when execute throws.
		    	    	httpclient.getConnectionManager().shutdown();
		    	    }
		    	
			        // Signalling through the handler moves the result back to the thread that
			        // created the activity, where storage is edited and activities are started.
			        handlerLogin.sendEmptyMessage(0);
			    } catch (Exception e) {
			        handlerLogin.sendEmptyMessage(-1);
			    }
	        }
	    };
	    
	    t.start();
	  }
	  
	  //Create handler to manage thread portion of Login HTTP request
	  private Handler handlerLogin = new Handler() { 
	    // With what 0, a reply starting with FALSE erases the stored credentials and goes to
	    // Start. A positive number is taken as the user number, saved to SQLite and preferences,
	    // and leads to Today; for example, reply 1234 parses to 1234 > 0, so validLogin becomes
	    // true. An empty reply, zero or a negative number changes nothing and goes to Start, and
	    // what -1 goes straight to Start.
	    public void handleMessage(Message msg) {
		    strResponseLogin.trim();

		    
		    UserData appState = ((UserData)getApplicationContext());
		    boolean validLogin = false;
		    if(msg.what == 0){
		        httpTryCount = 0;
				SharedPreferences settings = getSharedPreferences("USERINFO",0);
				SharedPreferences.Editor editor = settings.edit();
		        if (strResponseLogin.length() > 0){
		        	if(strResponseLogin.startsWith("FALSE")){
			    	    appState.setUserName("");
			    	    appState.setPassword("");
			    	    appState.setUserNumber(-1L);
						editor.putString("USERNAME", "");
						editor.putString("PASSWORD", "");
						editor.putString("USERNUMBER", "");

			    	    //erase previous username and password data
	 			        db.open();
	 				    try {
	 				   		db.deleteUser();
	 				    } catch (SQLException e){
	 				    	Log.d(TAG,e.getLocalizedMessage());
	 				    } finally {
	 				        db.close();
	 				    }
	 		        } else {
	 		        	try{
	 		        		long usernumberReturned = Utilities.safeParseLong(strResponseLogin);
				        	if(usernumberReturned > 0){
				        		appState.setUserNumber(usernumberReturned);

				        		//store login info to SQLite
					    	    db.open();
					    	    db.insertUser(appState.getUserName(), appState.getPassword(), Long.toString(usernumberReturned));
					    	    db.close();
	 						    
						    	//to file storage
							    editor.putString("USERNAME", appState.getUserName());
							    editor.putString("PASSWORD", appState.getPassword());
							    editor.putString("USERNUMBER", Long.toString(usernumberReturned));
				        		validLogin = true;

	 			    	    } 
	 		        	} catch (Exception e){
			    	    	    appState.setUserName("");
			    	    	    appState.setPassword("");
			    	    	    appState.setUserNumber(-1L);
								editor.putString("USERNAME", "");
								editor.putString("PASSWORD", "");
								editor.putString("USERNUMBER", "");

			    	    	    //erase previous username and password data
			    	 			db.open();
			    	 			try {
			    	 				db.deleteUser();
			    	 			} catch(SQLException e1){
			    	 			    Log.d(TAG,e1.getLocalizedMessage());
						    	} finally {
							        db.close();
	 		        			}
	 		        	}
	 			    }
	 		    }
		        // A single commit applies whichever puts were made above; when none were made, the
		        // preferences stay unchanged.
		        editor.commit();
		        if(validLogin){
			        //jump into app
			        Intent intent = new Intent(Splash.this, Today.class);
			        startActivity(intent);
			        Splash.this.finish();		        	
		        } else {
			        //go to login
			        Intent intent = new Intent(Splash.this, Start.class);
			        startActivity(intent);
			        Splash.this.finish();		        	
		        }
					    
		    } else {
	        	//can't get through to network - go to login
        		Intent intent = new Intent(Splash.this, Start.class);
        		startActivity(intent);
        		Splash.this.finish();	
		    }
	    }
	  };

	  @Override
	  protected void onDestroy() {
		super.onDestroy();
	    
	    Log.d(getClass().getSimpleName(), "onDestroy");
	    tracker.stop();
	  }
	  
	  
	  
}
