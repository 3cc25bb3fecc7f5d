package com.meldavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppInfo extends Activity 
{
	UserData appState;
	TextView appInfoCopyright, appInfoSupport, appInfoID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		appState = ((UserData)this.getApplicationContext());
		checkLogin();

		setContentView(R.layout.appinfo);

		NavBar navBar = (NavBar) findViewById(R.id.navBarAppInfo);
		navBar.setTabActive(4);
		
		TextView title = (TextView) findViewById(R.id.titlebarlabel);
		title.setText("Application Info");
		
		appInfoCopyright = (TextView) findViewById(R.id.appinfo_copyright);
		appInfoSupport = (TextView) findViewById(R.id.appinfo_support);
		appInfoID = (TextView) findViewById(R.id.appinfo_id);
		
		// Only the four-digit year is taken from the device's current date, so the line follows
		// the device clock.
		final String DATE_FORMAT = "yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		appInfoCopyright.setText("MeldaVel, Inc. " + sdf.format(new Date()));
		appInfoID.setText(appState.getUserName());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		checkLogin();		
	}
	
	public void checkLogin()
	{
		// Redirects to splash and finishes when logged out. This runs again on resume in case the
		// state changed while the screen was away.
		if (appState.isLoggedIn() == false)
		{
			Intent i = new Intent(this, Splash.class);
			startActivity(i);
			finish();	
		}
	}
}
