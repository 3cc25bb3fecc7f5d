/*
 * Share tab screen that shows the shared navigation bar and title and records a page view with
 * Google Analytics. It sends logged-out users to the splash screen on create and on each resume.
 */
package com.meldavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;

public class Share extends Activity {

    UserData appState;
    GoogleAnalyticsTracker tracker;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = ((UserData)getApplicationContext());
		checkLogin();

        setContentView(R.layout.share);
        
		NavBar nb = (NavBar) findViewById(R.id.navBarShare);
		nb.setTabActive(4);
		
		TextView tv = (TextView) findViewById(R.id.titlebarlabel);
		tv.setText("Share");
		
		//Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is started here and stopped in onDestroy, which ties the tracking session to
		// this activity's lifetime.
		tracker.start("UA-XXXXXXX-X", 20, this);
		tracker.trackPageView("/shareScreen");
    }

    public void onResume(){
    	super.onResume();
    	
		checkLogin();
    }
    
    @Override
    protected void onDestroy(){
    	tracker.stop();
    	super.onDestroy();
    }
    
	/**
	 * This is the same login gate as the other tab screens; finish() does not stop the rest of
	 * onCreate from running.
	 */
	public void checkLogin(){
		if (appState.isLoggedIn() == false){
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			this.finish();
		}
	}
	
	
}
