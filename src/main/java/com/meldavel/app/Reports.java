/*
 * Shows a fixed list of three report names under the shared navigation bar and opens the matching
 * report screen when a row is tapped. Login is checked on create and on every resume; a logged-out
 * user is sent to the splash screen and this screen finishes.
 */
package com.meldavel.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;

public class Reports extends ListActivity {

	/**
	 * The order here sets both the rows shown and the position-to-report mapping used in
	 * onListItemClick.
	 */
	static final String[] REPORTSLIST = new String[]{
		"Calorie Breakdown", "Calories Burned", "Calories Differential"};
	UserData appState;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = ((UserData)getApplicationContext());
		checkLogin();

        setContentView(R.layout.reports);
        
		NavBar nb = (NavBar) findViewById(R.id.navBarReports);
		nb.setTabActive(4);
		
		TextView tv = (TextView) findViewById(R.id.titlebarlabel);
		tv.setText("Reports");
		
        setListAdapter(new ArrayAdapter<String>(this, 
        		R.layout.listview_single_textview, REPORTSLIST));
    }

    public void onResume(){
    	super.onResume();
    	
		checkLogin();
    }
    
	/**
	 * finish() does not end onCreate, so the rest of setup still runs after a redirect.
	 */
	public void checkLogin(){
		if (appState.isLoggedIn() == false){
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			this.finish();
		}
	}

	   @Override
	   public void onListItemClick(ListView parent, View v, int position, long id) {
	     try{
	    	 //get selected items
		      String selectedValue = REPORTSLIST[position];

			  // The reference comparison matches because the array entries and these literals are
			  // the same interned String objects; changing one spelling without the other leaves
			  // that row doing nothing.
			  if(selectedValue == "Calorie Breakdown"){
	    		  Intent intent = new Intent(this, CalorieBreakdown.class);
	    		  startActivity(intent);
	    	  } else if(selectedValue == "Calories Burned"){
	    		  Intent intent = new Intent(this, CaloriesBurned.class);
	    		  startActivity(intent);
	    	  } else if(selectedValue == "Calories Differential"){
	    		  Intent intent = new Intent(this, CaloriesDifferential.class);
	    		  startActivity(intent);
	    	  }
		     
		      
	     }catch(Exception e){
	     }

	 }

}
