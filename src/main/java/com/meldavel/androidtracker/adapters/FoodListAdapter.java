/*
 * Builds a day's food log as a plain stack of views instead of relying on list recycling.
 * InflateAdapter sorts the meals by meal number, adds one section view per meal with its food rows
 * nested inside, and then appends a daily summary footer. Section buttons, rows and footer buttons
 * hand control to dialogs, or to screen navigation through the hosting activity. The host must be
 * an AppCompatActivity, and a MainActivity for navigation. The meal list, date, footer strings and
 * daily totals are kept as shared state, which modifySectionCaption and setFooterText use to
 * refresh views already built.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.CopyMealDialog;
import com.meldavel.androidtracker.dialogs.CreateFoodGroup;
import com.meldavel.androidtracker.dialogs.MealNutrientDialog;
import com.meldavel.androidtracker.dialogs.PremiumUpgradeDialog;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.fragments.LogFrag;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.FoodViewFooterWrapper;
import com.meldavel.androidtracker.models.FoodViewHeaderWrapper;
import com.meldavel.androidtracker.models.FoodViewWrapper;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FoodListAdapter extends ArrayAdapter<Meals> {
	
	private static final String TAG = LogFrag.class.getSimpleName();
	
	/* *****************************************************************
	 * 
	 * Log Constructor & Data
	 * 
	*/
	private final Context context;
	/**
	 * InflateAdapter sorts this list in place, so any index passed to modifySectionCaption refers
	 * to the sorted meal-number order.
	 */
	private ArrayList<Meals> sectionList;
	private Date currentDate;	
	/**
	 * Index layout used by setFooterText: 0 to 3 are the calorie, carb, fat and protein goals, and
	 * 4 to 7 are the remaining amounts in the same order. The constructor replaces this initial
	 * array.
	 */
	private String[] footerList = new String[8];
	/**
	 * Index layout used by setFooterText: 0 to 3 are the calorie, carb, fat and protein totals.
	 * The constructor replaces this initial array.
	 */
	private int[] dailyTotals = new int[NUM_NUTRIENTS];
	/* *****************************************************************
	 * 
	 * Listeners
	 * 
	*/
	private View.OnClickListener row_OnClickListener;
	/**
	 * Both row listeners are attached only when getCustomView builds a row, so they must be set
	 * before InflateAdapter runs. When one is null, no listener is attached.
	 */
	private View.OnLongClickListener row_OnLongClickListener;		
	
	/* *****************************************************************
	 * 
	 * Other
	 * 
	*/
	SpApplication appState;
	
	/* *****************************************************************
	 * 
	 * User Interface
	 * 
	 * Footer
	*/
	TextView footertextview, footercaloriestotal, footercarbstotal, footerfattotal, footerproteintotal,
	footercaloriesgoal, footercarbsgoal, footerfatgoal, footerproteingoal, 	footercaloriesremaining,
	footercarbsremaining, footerfatremaining, footerproteinremaining;
		
	/* *****************************************************************
	 * 
	 * Nutrient Constants
	 * 
	*/
	private static final int NUM_NUTRIENTS = 4;
	
	public FoodListAdapter(Context ctx, int textViewResourceId, ArrayList<Meals> sectionList,
            Date currentDate, String[] footerList, int[] dailyTotals) {
		super(ctx, textViewResourceId, sectionList);
		
		this.context = ctx;
		this.sectionList = sectionList;
		this.currentDate = currentDate;
		this.footerList = footerList;
		this.dailyTotals = dailyTotals;
		
		// The cast needs the application object to be an SpApplication, and getActivity needs the
		// context to be an AppCompatActivity; otherwise construction fails with a
		// ClassCastException.
		appState = (SpApplication) getActivity().getApplicationContext();
		
	}

	
	/**
	 * Maps a flat position onto a food item, treating each meal as a block of header, foods and
	 * footer (size + 2). Header and footer slots return null, as does any position past the end.
	 * Example with meals of 3 and 2 foods: position 6 is not below the first block's size of 5, so
	 * it becomes 1. That is below the second block's size of 4, so the result is that meal's
	 * arrList.get(0).
	 */
	public Object getDetailItem(int position){
    	Object o = null;
    	for(Meals section:this.sectionList){    		
    		if(position==0)
    			break;
    			
    		int size = section.arrList.size() + 2;
    		
    		if(position==size-1)
    			break;
    		
    		if(position < size){
    			o= section.arrList.get(position - 1);
    			break;
    		}
    		position -= size;
    		
    	}
    	return o;
    }

	
	public void InflateAdapter(ViewGroup vgParent) {
		
		View v = null;
		// Clears earlier content so that calling this again rebuilds the log instead of adding
		// duplicate sections.
		vgParent.removeAllViews();
		
		Collections.sort(sectionList, new MealComparator()); //sort the list of meals into order
		
		// Counts one slot per meal header, one per food and one extra per meal, which matches
		// getDetailItem's numbering. Example: a first meal with 2 foods gives its rows positions 1
		// and 2, and the next meal's header takes position 4.
		int posCnt = 0; //keep track of number of views on screen
		
		for (Meals m : sectionList) { //create the meal sections and add the food items to them
			
			v = getMealSectionView(vgParent, m);
			// Stores the view on the meal. modifySectionCaption later reads the meal's sectionView
			// tag as the FoodViewHeaderWrapper set in getMealSectionView.
			m.setView(v);
			vgParent.addView(v);
			posCnt++;
			
			boolean displayedSection = false;
			boolean displayedSectionMp = false;
			
			//create the view for every col in the db for each meal
			for (int idx = 0; idx < m.arrList.size(); idx++) {
				// Reset for every food, so only the rows that trip a flag below get a subheading.
				String mpSectionName = "";
				
				//display the meal plan title section
				if (m.cntUserEnteredFood > 0 && m.cntMealPlanFood > 0 && !displayedSectionMp) {
					displayedSectionMp = true;
					mpSectionName = "Meal Plan:";
				}
				
				FoodListItem fli = m.arrList.get(idx);

				//display the custom food title section
				if (m.cntUserEnteredFood > 0 && m.cntMealPlanFood > 0 && !fli.getIsMealPlan() && !displayedSection) {
					displayedSection = true;
					mpSectionName = "Custom Food:";
				}
				
				// Food rows are nested inside the meal's section view rather than added to
				// vgParent directly.
				LinearLayout llFoodItems = (LinearLayout)v.findViewById(R.id.llFoodItems);
				
				// returns a row view
				View nRow = getCustomView(posCnt, null, vgParent, fli, mpSectionName);
				llFoodItems.addView(nRow);				
				
				posCnt++;
				
			}
						
			// This extra step reserves the meal's footer slot, keeping the positions in step with
			// the size + 2 blocks in getDetailItem.
			posCnt++;
					
		}
		
		//Display the daily summary
		vgParent.addView(getFinalFooterView(vgParent));
		
		
	}
	
	
    /*
     * 
     * Here is where the data is populated
     * 
    */
    protected View getMealSectionView(ViewGroup parent, Meals mealItem) {    	
    	
        // Inflated with the parent for layout params but not attached; InflateAdapter adds it. The
        // wrapper tag is what modifySectionCaption later casts back.
        View row = getActivity().getLayoutInflater().inflate(R.layout.foodviewmealsection, parent, false);
        FoodViewHeaderWrapper headerWrapper = new FoodViewHeaderWrapper(row, appState, getActivity());
        
        row.setTag(headerWrapper);
        
        // Set up the meal section
        TextView tvMealName = (TextView)row.findViewById(R.id.foodlistheadernamelabel);
        tvMealName.setText(mealItem.caption);
        
        Button btnCalories = (Button)row.findViewById(R.id.btnCalories);
        // The label uses the calorie count at build time.
        btnCalories.setText(mealItem.calories + " calories");
        // Set the on click listener
        btnCalories.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nutritional info popup
				MealNutrientDialog mnDialog = new MealNutrientDialog();
				
				Bundle bArgs = new Bundle();
				// These keys are what MealNutrientDialog receives. Calories go in as an int and
				// the other nutrients as floats, so the reading side must use matching getters.
				bArgs.putString("strMealTitle", mealItem.caption);
				bArgs.putInt("intMealCal", mealItem.calories);
				bArgs.putFloat("intMealCarb", mealItem.carbs);
				bArgs.putFloat("intMealFat", mealItem.fat);
				bArgs.putFloat("intMealProt", mealItem.protein);
				mnDialog.setArguments(bArgs);
				
				// Activity.isDestroyed exists only from API 17, so older devices check only
				// isFinishing before showing the dialog.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!getActivity().isFinishing()) {
						mnDialog.show(getActivity().getSupportFragmentManager(), "MealNutrientDialog");
					}
				} else {
					if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
						mnDialog.show(getActivity().getSupportFragmentManager(), "MealNutrientDialog");
					}
				}
			}
		});
        
        Button btnAddFood = (Button)row.findViewById(R.id.btnAddFood);
        btnAddFood.setOnClickListener(btnAddFood_OnClickListener);
        // The meal is carried in the tag because one listener is shared by every meal's add
        // button.
        btnAddFood.setTag(mealItem);
        
        // Meal Menu button
        ImageButton ibMealMenu = (ImageButton)row.findViewById(R.id.ibMealMenu);
        // The meal menu is offered only for meals with calories; a 0-calorie meal hides the
        // button.
        if (mealItem.calories > 0) {
        	ibMealMenu.setVisibility(View.VISIBLE);
        	ibMealMenu.setOnClickListener(ibMealMenu_OnClickListener);
        	ibMealMenu.setTag(mealItem);
        } else {
        	ibMealMenu.setVisibility(View.GONE);
        }
        
        return row;
    }
	

    /*
     * 
     * Here is where the data is populated
     * 
    */
    protected View getCustomView(int position, View convertView, ViewGroup parent, Object obj, String mpSectionName) {
    	
        // Casts obj to FoodListItem. A null item leaves the inflated row unfilled and without
        // listeners.
        View row = convertView;
        FoodListItem item = (FoodListItem)obj;        
        FoodViewWrapper wrapper = null;
        
        if (row == null) {
            row = getActivity().getLayoutInflater().inflate(R.layout.foodviewwrapper, parent, false);
            wrapper = new FoodViewWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (FoodViewWrapper) row.getTag(0);
        }
        
        if (item != null) {
            
        	RelativeLayout rlRow = (RelativeLayout)row.findViewById(R.id.foodlistviewleftside);
        	
        	// Set the on click listener
        	rlRow.setTag(Integer.valueOf(position));
            if (null != row_OnClickListener) rlRow.setOnClickListener(row_OnClickListener);        	
            if (null != row_OnLongClickListener) rlRow.setOnLongClickListener(row_OnLongClickListener);
            
            // The item keeps a reference to its row's wrapper.
            item.setFoodViewWrapper(wrapper);        	    		    
    		
            TextView foodlistnamelabel = (TextView)row.findViewById(R.id.foodlistnamelabel);
            foodlistnamelabel.setText(item.getName());
            
            TextView foodlistservinglabel = (TextView)row.findViewById(R.id.foodlistservinglabel);
            // Float.toString always prints a decimal point. For example, 1 serving of a unit named
            // "cup" shows "1.0 cup".
            foodlistservinglabel.setText(Float.toString(item.getNumServing()) + " " + item.getServingUnitName());
            
            TextView foodlistcalorielabel = (TextView)row.findViewById(R.id.foodlistcalorielabel);
            foodlistcalorielabel.setText(Integer.toString(item.getCalories()) + " cals");                    
            
            CheckBox cbMealPlanEaten = (CheckBox)row.findViewById(R.id.cbMealPlanEaten);
            // Set explicitly in both branches so a row never keeps a stale checked state.
            if(item.getWasEaten()){
            	cbMealPlanEaten.setChecked(true);
            }else{
            	cbMealPlanEaten.setChecked(false);
            }
            // Only meal-plan foods show the eaten checkbox.
            if(item.getIsMealPlan()){
            	cbMealPlanEaten.setVisibility(View.VISIBLE);
            }else{
            	cbMealPlanEaten.setVisibility(View.GONE);
            }
            
            // Set the "meal plan" or "user entered" label
            // only on the top/first entry
            TextView tvMpSectionLabel = (TextView)row.findViewById(R.id.tvMpSectionLabel);
            
            // A null or empty name hides the subheading label.
            if (mpSectionName != null && !mpSectionName.isEmpty()) {
            	tvMpSectionLabel.setText(mpSectionName);
            	tvMpSectionLabel.setVisibility(View.VISIBLE);
            } else {
            	tvMpSectionLabel.setVisibility(View.GONE);
            }
            
        }

        return row;
        
    }
    
    /*
     * 
     * Here is where the data is populated
     * 
    */
    protected View getHeaderView(String caption, int calories,
    							 int mealID, Date dt, int index, View convertView, ViewGroup parent, Meals mealItem) {

        // Reuses the convertView's FoodViewHeaderWrapper tag when a view is passed in; otherwise
        // it inflates a new header. populateFrom fills it either way.
        View row = convertView;
        FoodViewHeaderWrapper headerWrapper = null;
        
        if (row == null) {
            row = getActivity().getLayoutInflater().inflate(R.layout.foodviewheaderwrapper, parent, false);
            headerWrapper = new FoodViewHeaderWrapper(row, appState, getActivity());
            row.setTag(headerWrapper);
        } else {
            headerWrapper = (FoodViewHeaderWrapper) row.getTag();
        }

        headerWrapper.populateFrom(caption, calories, mealID, dt, mealItem);

        return row;
    }
    
    /*
     * 
     * Here is where the data is populated
     * 
    */
    protected View getFooterView(String caption, int calories,
    							 int mealID, Date dt, int index, View convertView, ViewGroup parent, Adapter sectionAdapter, Meals mealItem) {

        // Follows the same reuse pattern as getHeaderView, then wires the add-food and meal-menu
        // buttons in the same way as getMealSectionView.
        View row = convertView;
        FoodViewFooterWrapper footerWrapper = null;
        
        if (row == null) {
            row = getActivity().getLayoutInflater().inflate(R.layout.foodviewfooterwrapper, parent, false);
            footerWrapper = new FoodViewFooterWrapper(row, appState, getActivity());
            row.setTag(footerWrapper);
        } else {
        	footerWrapper = (FoodViewFooterWrapper) row.getTag();
        }

        Button btnAddFood = (Button)row.findViewById(R.id.btnAddFood);
        btnAddFood.setOnClickListener(btnAddFood_OnClickListener);
        btnAddFood.setTag(mealItem);
        
        // Meal Menu button
        ImageButton ibMealMenu = (ImageButton)row.findViewById(R.id.ibMealMenu);
        // This uses the same calories-above-zero rule for the meal menu as the section header.
        if (mealItem.calories > 0) {
        	ibMealMenu.setVisibility(View.VISIBLE);
        	ibMealMenu.setOnClickListener(ibMealMenu_OnClickListener);
        	ibMealMenu.setTag(mealItem);
        } else {
        	ibMealMenu.setVisibility(View.GONE);
        }

        return row;
    }
    
    protected View getSectionView(String title, boolean showDivTop) {
    	
    	// Inflated without a parent, so the caller decides where the view goes.
    	View sView = getActivity().getLayoutInflater().inflate(R.layout.foodviewmpsectionwrapper, null);
    	
    	TextView tvMpSectionLabel = (TextView)sView.findViewById(R.id.tvMpSectionLabel);
    	tvMpSectionLabel.setText(title);
    	
        return sView;
        
    }
    
    /**
     * Rebinds the footer TextView fields to this new footer. setFooterText writes through these
     * fields, so it must run after this method has built a footer, and after a rebuild it updates
     * only the newest footer.
     */
    public View getFinalFooterView(ViewGroup parent){
		View footerView = null;
		String LAYOUT_INFLATER_SERVICE = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = vi.inflate(R.layout.food_footer, parent, false);
				
		footertextview = (TextView) footerView.findViewById(R.id.footertextview);
		footercaloriestotal = (TextView) footerView.findViewById(R.id.footercaloriestotal);
		footercarbstotal = (TextView) footerView.findViewById(R.id.footercarbstotal);
		footerfattotal = (TextView) footerView.findViewById(R.id.footerfattotal);
		footerproteintotal = (TextView) footerView.findViewById(R.id.footerproteintotal);
		
		footercaloriesgoal = (TextView) footerView.findViewById(R.id.footercaloriesgoal);
		footercarbsgoal = (TextView) footerView.findViewById(R.id.footercarbsgoal);
		footerfatgoal = (TextView) footerView.findViewById(R.id.footerfatgoal);
		footerproteingoal = (TextView) footerView.findViewById(R.id.footerproteingoal);
		
		footercaloriesremaining = (TextView) footerView.findViewById(R.id.footercaloriesremaining);
		footercarbsremaining = (TextView) footerView.findViewById(R.id.footercarbsremaining);
		footerfatremaining = (TextView) footerView.findViewById(R.id.footerfatremaining);
		footerproteinremaining = (TextView) footerView.findViewById(R.id.footerproteinremaining);
		
		// Nutrition report button
		Button btnNutritionReport = (Button)footerView.findViewById(R.id.btnNutritionReport);
		btnNutritionReport.setOnClickListener(btnNutritionReport_OnClickListener);

		// Trend report requires premium
		Button btnTrendReportLocked = (Button)footerView.findViewById(R.id.btnTrendReportLocked);
		btnTrendReportLocked.setOnClickListener(btnTrendReportLocked_OnClickListener);
		Button btnTrendReport = (Button)footerView.findViewById(R.id.btnTrendReport);
		btnTrendReport.setOnClickListener(btnTrendReport_OnClickListener);
		// Both trend buttons already have listeners, so the premium flag only has to choose which
		// one is visible.
		if (appState.isPremiumUser) {
			btnTrendReportLocked.setVisibility(View.GONE);
			btnTrendReport.setVisibility(View.VISIBLE);
		} else {
			btnTrendReportLocked.setVisibility(View.VISIBLE);
			btnTrendReport.setVisibility(View.GONE);
		}
		
		// Fills the new footer from the stored arrays, so a rebuild keeps the last values given.
		setFooterText(footerList, dailyTotals);

        return footerView;
    }
    
    /* *****************************************************************
	 * 
	 * Nutrition Report Button Listener
	*/
	private View.OnClickListener btnNutritionReport_OnClickListener = new View.OnClickListener() {				
		// Navigation goes through MainActivity's menuControl, so this cast requires the host to be
		// MainActivity.
		@Override
		public void onClick(View v) {
			
			((MainActivity)getActivity()).menuControl.gotoSreen(4, null, null);
		}
    };
    
    /* *****************************************************************
	 * 
	 * Trend Report Button Listener
	*/
	private View.OnClickListener btnTrendReportLocked_OnClickListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			// Reached only by non-premium users, because getFinalFooterView shows the locked
			// button only for them.
			PremiumUpgradeDialog premiumUpgradeDialog = new PremiumUpgradeDialog();
			Bundle bArgs = new Bundle();
			bArgs.putString("srtMessage", "Upgrade to Premium to see detailed trend reports for calories, nutrients, exercise and more.");
			// These bundle keys are what PremiumUpgradeDialog receives.
			bArgs.putString("eventValue", "Premium_Info_Trend_Report");
			premiumUpgradeDialog.setArguments(bArgs);
			if (!getActivity().isFinishing()) {
				premiumUpgradeDialog.show(getActivity().getSupportFragmentManager(), "PREMIUMUPGRADEDIALOG");
			}
		}
    };
    
	private View.OnClickListener btnTrendReport_OnClickListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			
			((MainActivity)getActivity()).menuControl.gotoSreen(17, null, null);
		}
    };
    
    
    /* *****************************************************************
	 * 
	 * Event listener to launch food search screen
	*/
	private View.OnClickListener btnAddFood_OnClickListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			
			// The tag was set to the meal in getMealSectionView or getFooterView. Its meal number
			// is stored in application state before navigating, so it is still available after the
			// screen changes.
			Meals mi = (Meals)v.getTag(); 
			appState.setLastMealNum(mi.mealNum);
        	
			((MainActivity)getActivity()).menuControl.gotoSreen(2, null, null);
		}
    };
    
    
    /* *****************************************************************
	 * 
	 * Event listener to launch meal menu popup
	*/
	private View.OnClickListener ibMealMenu_OnClickListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			
			// Declared final so the anonymous menu-click listener below can use it.
			final Meals mealItem = (Meals)v.getTag();
			
			// Create a PopupMenu, giving it the clicked view for an anchor
		    PopupMenu popup = new PopupMenu(getActivity(), v);

		    // Inflate the menu from xml
		    popup.getMenuInflater().inflate(R.menu.log_meal_menu, popup.getMenu());
		    // A meal with fewer than two foods, for example one food, neither shows nor enables
		    // the create-group action.
		    if (mealItem.arrList.size() < 2) {
		    	Menu popupMenu = popup.getMenu();
		    	popupMenu.findItem(R.id.action_create_group).setEnabled(false);
		    	popupMenu.findItem(R.id.action_create_group).setVisible(false);
		    }

		    // Setup a click listener for the popup menu items
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		         @Override
		         public boolean onMenuItemClick(MenuItem item) {
		            // Returns true when the item is handled; unknown item ids return false, so the
		            // click is not consumed.
		            boolean rVal = true;
		            
		            switch (item.getItemId()) {
					case R.id.action_copy_foods:
						// Copy foods dialog
						Fragment currentFragment = getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.content_frame);
						CopyMealDialog cmDialog = new CopyMealDialog();						
						cmDialog.setDialogData(mealItem.caption, mealItem.mealNum, currentDate);
						cmDialog.setTargetFragment(currentFragment, 502);
						if (!getActivity().isFinishing()) {
							cmDialog.show(getActivity().getSupportFragmentManager(), "CopyMealDialog");
						}
						break;
					case R.id.action_create_group:
						// Create food Group dialog
						CreateFoodGroup cfgDialog = new CreateFoodGroup();
						// Passes the meal's own food list to the group dialog.
						cfgDialog.setDialogData(mealItem.caption, mealItem.mealNum,
								mealItem.arrList);
						if (!getActivity().isFinishing()) {
							cfgDialog.show(getActivity().getSupportFragmentManager(), "CreateGroupDialog");
						}
						break;
					case R.id.action_calorie_breakdown:
						// Nutritional info popup
			    		MealNutrientDialog mnDialog = new MealNutrientDialog();
			    		
			    		Bundle bArgs = new Bundle();
			    		bArgs.putString("strMealTitle", mealItem.caption);
			    		bArgs.putInt("intMealCal", mealItem.calories);
			    		bArgs.putFloat("intMealCarb", mealItem.carbs);
			    		bArgs.putFloat("intMealFat", mealItem.fat);
			    		bArgs.putFloat("intMealProt", mealItem.protein);
			    		mnDialog.setArguments(bArgs);
			    		
			    		// only show the dialog while the activity is not finishing
						if (!getActivity().isFinishing()) {
							mnDialog.show(getActivity().getSupportFragmentManager(), "MealNutrientDialog");
						}
			            break;
					default:
						rVal = false;
						break;
					}
		            
		            return rVal;
		         }
		    });

		    // Show the menu
		    // only while the activity is not finishing
			if (!getActivity().isFinishing()) {
		    	popup.show();
			}
			
		}
    };
    
    // Orders meals by meal number
    class MealComparator implements Comparator {
		@Override
		public int compare(Object meal1, Object meal2) {
			 
			// Uses a raw Comparator, so it casts both arguments to Meals. Ascending order by meal
			// number: 1 against 3 gives -1, and equal numbers give 0. Collections.sort is stable,
			// so meals that share a number keep their relative order.
			int meal1Num = ((Meals)meal1).mealNum;
			int meal2Num = ((Meals)meal2).mealNum;
	 
			return meal1Num > meal2Num ? 1 : (meal1Num < meal2Num ? -1 : 0);
		}
	}
    	    
    /* *****************************************************************
	 * 
	 * Get Activity object handling
	*/
    public AppCompatActivity getActivity() {
		// Throws a ClassCastException unless the context given to the constructor is an
		// AppCompatActivity.
		return ((AppCompatActivity)context);
	}
    
    /**
     * Affects only rows built after this call.
     */
    public void setOnItemClickListener (View.OnClickListener itemListener){
    	this.row_OnClickListener = itemListener;
    }
    
    public void setOnLongClickListener (View.OnLongClickListener itemLongClickListener){
    	this.row_OnLongClickListener = itemLongClickListener;
    }
    
    /* *****************************************************************
	 * 
	 * Refresh or Modify any caption Header label
	 * 
	*/
    public void modifySectionCaption(String newCaption, int sectionNum, int calories, float carbs, float fat, float protein) {
    	
    	// sectionNum indexes the sorted list; a value outside it throws an
    	// IndexOutOfBoundsException before any field changes. The header is refreshed only when
    	// the meal has a section view carrying a wrapper tag.
    	Meals mItem = sectionList.get(sectionNum);
    	mItem.caption = newCaption;
    	mItem.calories = calories;
    	mItem.carbs = carbs;
    	mItem.fat = fat;
    	mItem.protein = protein;
    	   	
    	if (mItem.sectionView != null && mItem.sectionView.getTag() != null) {
    		FoodViewHeaderWrapper headerWrapper = (FoodViewHeaderWrapper)mItem.sectionView.getTag();
    		
    		if (headerWrapper != null) {
    			headerWrapper.populateFrom(mItem.caption, mItem.calories, mItem.mealNum, currentDate, mItem);
    		}
    	}
    	
    }
    
    /* *****************************************************************
	 * 
	 * Refresh or Modify any Footer row
	 * 
	*/
    public void setFooterText(String[] footerList, int[] dailyTotals) {
    	
    	// The new arrays are stored first, so a later getFinalFooterView rebuild shows them even
    	// if no footer exists yet.
    	this.footerList = footerList;
    	this.dailyTotals = dailyTotals;
    	
		// A null footerList leaves every view untouched. Each cell has its own try, so a bad entry
		// blanks only that cell. For example, a dailyTotals array of length 2 blanks the fat and
		// protein totals, and a null dailyTotals blanks all four totals.
		if(footerList != null){
			try{	footercaloriestotal.setText(Integer.toString(dailyTotals[0]));}
			catch(Exception e){	footercaloriestotal.setText("");}
			
			try{	footercarbstotal.setText(Integer.toString(dailyTotals[1]));}
			catch(Exception e){	footercarbstotal.setText("");}
			
			try{	footerfattotal.setText(Integer.toString(dailyTotals[2]));}
			catch(Exception e){	footerfattotal.setText("");}
			
			try{	footerproteintotal.setText(Integer.toString(dailyTotals[3]));}
			catch(Exception e){	footerproteintotal.setText("");}
						
			// Only the calorie goal and the calories remaining pass through
			// Utilities.removeCommas; the carb, fat and protein strings are shown as given.
			try{	footercaloriesgoal.setText(Utilities.removeCommas(footerList[0]));}
			catch(Exception e){	footercaloriesgoal.setText("");}
			
			try{	footercarbsgoal.setText(footerList[1]);}
			catch(Exception e){	footercarbsgoal.setText("");}
			
			try{	footerfatgoal.setText(footerList[2]);}
			catch(Exception e){	footerfatgoal.setText("");}
			
			try{	footerproteingoal.setText(footerList[3]);}
			catch(Exception e){	footerproteingoal.setText("");}
			
			
			try{	footercaloriesremaining.setText(Utilities.removeCommas(footerList[4]));}
			catch(Exception e){	footercaloriesremaining.setText("");}
			
			try{	footercarbsremaining.setText(footerList[5]);}
			catch(Exception e){	footercarbsremaining.setText("");}
			
			try{	footerfatremaining.setText(footerList[6]);}
			catch(Exception e){	footerfatremaining.setText("");}
			
			try{	footerproteinremaining.setText(footerList[7]);}
			catch(Exception e){	footerproteinremaining.setText("");}

		}
    }
        
}
