/*
 * Settings menu whose first row depends on login state: it shows Logout or Login, followed by the
 * weight goal, about and application info screens. Tapping Logout clears the login from the shared
 * application state, the SQLite user table and the USERINFO preferences, then relabels the first
 * row in place. Other rows start their screens, and weight goal falls back to the start screen
 * when no one is logged in. Like the other tab screens, it redirects to the splash screen whenever
 * the user is not logged in.
 */
package com.meldavel.app;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.androidtracker.Start;
import com.meldavel.utils.DBAdapter;
import com.meldavel.utils.NavBar;

public class Settings extends ListActivity {

    UserData appState;
    DBAdapter db;
	/**
	 * Built in onCreate. onListItemClick indexes into it by position and changes entry 0 after
	 * logout, so the adapter must be rebuilt to show that change.
	 */
	private String[] settingsList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = ((UserData)getApplicationContext());
		checkLogin();
    	
        setContentView(R.layout.settings);
                
        NavBar nb = (NavBar) findViewById(R.id.navBarSettings);
		nb.setTabActive(4);
		
		TextView tv = (TextView) findViewById(R.id.titlebarlabel);
		tv.setText("Settings");
		
        db = new DBAdapter(this);
		// Only the first row depends on login state; the other three entries are the same in every
		// branch.
		if(appState.isLoggedIn()){
			 if (appState.getUserName().startsWith("droid_")){
				 settingsList = new String[]{
				              "Logout", "Manage Weight Goal", "About MeldaVel", "Application Info"};				 
			 } else {
				 settingsList = new String[]{
				              "Logout", "Manage Weight Goal", "About MeldaVel", "Application Info"};
			 }
	    } else {
		    settingsList = new String[]{
		              "Login", "Manage Weight Goal", "About MeldaVel", "Application Info"};
	    }
	
		
        setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, settingsList));
        
    }

    public void onResume(){
    	super.onResume();
    	
		checkLogin();
    }
    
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
		      String selectedValue = settingsList[position];

		      // This uses the same interned-literal match as Reports: the list entries and the
		      // compared literals are the same String objects.
		      if(selectedValue == "Logout"){
		    	  //reset appState to "not logged in"
		    	  appState.doLogout();
		    	  
		    	  //erase SQLite stored login info
		    	  db.open();
		          // Close runs in finally so the database is released even when deleting the
		          // stored user fails.
		          try {
		        	  db.deleteUser();
		          } catch (SQLException e){
		        	  Log.d("SETTIMGS",e.getLocalizedMessage());
		          } finally {
		        	  db.close();
		          }
		          
		          //erase in file storage too
		          SharedPreferences settings = getSharedPreferences("USERINFO",0);
		          SharedPreferences.Editor editor = settings.edit();
		          // The keys are blanked rather than removed, and Splash treats an empty username
		          // or password as no stored login.
		          editor.putString("USERNAME", "");
		          editor.putString("PASSWORD", "");
		          editor.putString("USERNUMBER", "");
		          editor.commit();
		    	  // Entry 0 is always the Login/Logout row, so after logout a tap on it now goes
		    	  // down the Login path to Start.
		    	  settingsList[0] = "Login";
		    	  
		          //reload the listview
		          setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_single_textview, settingsList));
		    	  
		    	  // This flag is raised on both logout and login, the two rows that change who is
		    	  // signed in.
		    	  appState.setShouldUpdateTodayScreen(true);
		      } else if(selectedValue == "Login"){
		    	  appState.setShouldUpdateTodayScreen(true);
		    	  Intent i = new Intent(this,Start.class);
		    	  startActivity(i);
		      } else if(selectedValue == "Manage Weight Goal"){
		    	  // Login state is checked again here because it can change after the list was
		    	  // built.
		    	  if (appState.isLoggedIn()){
		    		Intent i = new Intent(this,WeightGoal.class);
			    	startActivity(i); 
		    	  } else {
		    		Intent i = new Intent(this,Start.class);
			    	startActivity(i); 
		    	  }
		      } else if(selectedValue == "About MeldaVel"){
		    		Intent intent = new Intent(this, About.class);
		  			startActivity(intent);
		      } else if(selectedValue == "Application Info"){
		    	  Intent intent = new Intent(this, AppInfo.class);
		  			startActivity(intent);
		      }else if(selectedValue == "Unlock full account (Free)"){
		    	  Intent intent = new Intent(this, AccountConnect.class);
		  			startActivity(intent);
		      }
		     
		      
	     }catch(Exception e){
	     }

	 }

}
