/*
 * Displays the about screen behind a login gate. Both onCreate and onResume check the
 * application-wide UserData, and a user who is logged out is sent to the splash screen.
 */
package com.meldavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;

public class About extends Activity {

	UserData appState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		appState = ((UserData)this.getApplicationContext());
		checkLogin();
		
		setContentView(R.layout.about);

		NavBar navBar = (NavBar) findViewById(R.id.navBarAbout);
		navBar.setTabActive(4);
		
		TextView title = (TextView) findViewById(R.id.titlebarlabel);
		title.setText("About MeldaVel");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		checkLogin();		
	}
	
	public void checkLogin()
	{
		// Starts the splash activity and finishes this one, so Back cannot return here while
		// logged out.
		if (appState.isLoggedIn() == false)
		{
			Intent i = new Intent(this, Splash.class);
			startActivity(i);
			finish();	
		}
	}
}
