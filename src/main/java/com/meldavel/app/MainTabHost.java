package com.meldavel.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.meldavel.androidtracker.R;

public class MainTabHost extends TabActivity {
	@Override
	public void onCreate(Bundle icicle) {
	  super.onCreate(icicle);
	  setContentView(R.layout.main);
      
	  TabHost tabHost = getTabHost();
	  
	  // Tab for Today
	  TabSpec todaySpec = tabHost.newTabSpec("tab_today");
	  // setting Title for the Tab
	  todaySpec.setIndicator("Today");
	  Intent todayIntent = new Intent(this, Today.class);
	  todayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  todaySpec.setContent(todayIntent);
	  
	  // Tab for Food
	  TabSpec foodSpec = tabHost.newTabSpec("tab_food");
	  foodSpec.setIndicator("Food");
	  Intent foodIntent = new Intent(this, Food.class);
	  foodIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  foodSpec.setContent(foodIntent);
	  
	  // Tab for Fitness
	  TabSpec fitnessSpec = tabHost.newTabSpec("tab_fitness");
	  fitnessSpec.setIndicator("Fitness");
	  Intent fitnessIntent = new Intent(this, Fitness.class);
	  fitnessIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  fitnessSpec.setContent(fitnessIntent);
	  
	  // Tab for Weight
	  TabSpec weightSpec = tabHost.newTabSpec("tab_weight");
	  weightSpec.setIndicator("Weight");
	  Intent weightIntent = new Intent(this, Weight.class);
	  weightSpec.setContent(weightIntent);
	  
	  // Tab for More
	  TabSpec moreSpec = tabHost.newTabSpec("tab_more");
	  moreSpec.setIndicator("More");
	  Intent moreIntent = new Intent(this, More.class);
	  moreSpec.setContent(moreIntent);
	  
	 // Adding all TabSpec to TabHost
	  tabHost.addTab(todaySpec); // Adding today tab
	  tabHost.addTab(foodSpec); // Adding food tab
	  tabHost.addTab(fitnessSpec); // Adding fitness tab
	  tabHost.addTab(weightSpec); // Adding weight tab
	  tabHost.addTab(moreSpec); // Adding more tab
	}
	
	public void setTab(final int tab)
	{
	    getTabHost().setCurrentTab(tab);
	}
}
