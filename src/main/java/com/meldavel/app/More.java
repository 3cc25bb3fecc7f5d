/*
 * Shows the More tab as a list of four fixed entries that open the Water, Reports, Settings or
 * Share screens, after marking tab 4 active in the nav bar and recording a page view with the
 * analytics tracker. Whenever the shared UserData reports no login, on create or on resume, it
 * sends the user to Splash and finishes.
 */
package com.meldavel.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.Start;
import com.meldavel.utils.NavBar;

public class More extends ListActivity 
{

    UserData appState;
    
	static final String[] MOREACTIVITIES = new String[] {
		"Water",
		"Reports",
		"Settings",
		"Share"
	};
	
	//need these for google analytics
	GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		appState = ((UserData)getApplicationContext());
		// finish() does not end onCreate, so the layout and tracker below are still set up on a
		// logged-out launch, and onDestroy can stop the tracker.
		checkLogin();
		
		setContentView(R.layout.more);
		((NavBar)findViewById(R.id.navBarMore)).setTabActive(4);
		((TextView)findViewById(R.id.titlebarlabel)).setText("More");
	    //initialize the GoogleAnalyticsTracker instance with a delay of 20 seconds
	    tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start("UA-00000000-0", 20, this);
	    tracker.trackPageView("/moreScreen");
	    
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, MOREACTIVITIES));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// check to see if the user has logged in - if not, go to the splash activity
		checkLogin();
	}
	
	@Override
	protected void onDestroy() {
		tracker.stop();
		super.onDestroy();
	}
	
	public void checkLogin() {
		if (appState.isLoggedIn() == false) {
			Intent intent = new Intent(More.this, Splash.class);
	    	startActivity(intent);
	    	finish();
		}
	}
	
	@Override
    public void onListItemClick(ListView parent, View v, int position, long id) 
    {
		// Any exception, including a position outside the array, is swallowed and nothing opens.
		try
		{
			//Get the item that was clicked
			String item = MOREACTIVITIES[position];
			
			// == works here only because item is taken from MOREACTIVITIES, whose entries are the
			// same interned literals; a string built elsewhere would match no branch.
			if (item == "Water") {
				// Water and Reports re-check login and go to Start if signed out, while Settings
				// and Share open without a check.
				if (appState.isLoggedIn())
					startActivity(new Intent(More.this, Water.class));
				else // Not signed in
					startActivity(new Intent(More.this, Start.class));
			}
			else if (item == "Reports") {
				if (appState.isLoggedIn())
					startActivity(new Intent(More.this, Reports.class));
				else // Not signed in
					startActivity(new Intent(More.this, Start.class));
			}
			else if (item == "Settings")
				startActivity(new Intent(More.this, Settings.class));
			else if (item == "Share") {
				startActivity(new Intent(More.this, Share.class));
			}
		}
		catch (Exception e)
		{
		}
    }
}
