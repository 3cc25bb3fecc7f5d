/*
 * Runs a multi-page sign-up wizard held in a ViewFlipper, with pageNum tracking the visible page
 * and deciding both the title and which checks run. The right title-bar button calls verifyScreen,
 * which validates the current page and writes its values to the REGINFO preferences; the page
 * advances only if that call succeeds. The left button steps back a page, or at page 0 returns to
 * Start. onCreate either hands off to GoalSetupActivity or seeds REGINFO from intent extras, and
 * setSavedPreferences then refills the pages from that file. The plan page turns the starting and
 * goal weights into a target date, and the account page validates the credentials, stores them and
 * opens RegisterAction.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.meldavel.androidtracker.GoalSetupActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Start;
import com.meldavel.utils.Utilities;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

public class Registration extends Activity {
	private static final String TAG = "Registration";
	
	// Main page Views
	TextView titleBarTV; 
		Button btnLeft, btnRight;
		ViewFlipper regFlipper;
	 	ToggleButton diabetesTB, pregnantTB;  	// Page 1
	 	RadioButton femaleRB, maleRB;			// Page 2 
	 		RadioButton standardRB, metricRB;		
	 	EditText startingweightET;				// Page 3
	 	EditText goalweightET;					// Page 4
	 	EditText height1ET, height2ET;			// Page 5
	 		TextView height1TV, height2TV;
	 	TextView birthdateValueTV;				// Page 6 
	 		Button birthdateButton;
	 	RadioButton planhalfRB, planoneRB,		// Page 7
	 				planonehalfRB, plantwoRB,
	 				planmaintainRB;
	 		TextView planmessageTV;
	 	Button tosButton;
			EditText emailET, usernameET, passwordET;	// Page 9
	 		Button createaccountButton;
	
	private int pageNum = 0;						// Title bar changes on viewflipper index change 
	double startingWeight = 0;						// currentweight edittext value
	double goalWeight = 0;							// goalweight edittext value
	private Date birthdate = null;					// Users birth date
	Date targetdate = null;							// Date weight will equal goalweight
	private String screenErrorMsg = "";				// Holds screen errormessage specific to data entered by user 
	private boolean isMetric = false;               // Was metric selected on screen
	
	// define constants for the names in sharedprefs
	private static final String SP_FILE = "REGINFO";
		private static final String SP_GENDER = "GENDER";
		private static final String SP_MEASUREMENTUNIT = "MEASUREMENTUNIT";
		private static final String SP_CURRENTWEIGHT = "CURRENTWEIGHT";
		private static final String SP_GOALWEIGHT = "GOALWEIGHT";
		private static final String SP_HEIGHT1 = "HEIGHT1";
		private static final String SP_HEIGHT2 = "HEIGHT2";
		private static final String SP_BIRTHDATE = "BIRTHDATE";
		private static final String SP_PLAN = "PLAN";
		private static final String SP_PLANTARGETDATE = "PLANTARGETDATE";
		private static final String SP_USERNAME = "USERNAME";
		private static final String SP_PASSWORD = "PASSWORD";
		private static final String SP_EMAIL = "EMAIL";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start and SetupErrorDialog call with com.meldavel.androidtracker.* extras. goalsetup: the
        // account exists and only its goals are missing, which GoalSetupActivity asks for.
        Intent in = getIntent();
        String x = "com.meldavel.androidtracker.";
        if (in.getBooleanExtra(x + "goalsetup", false)) {
            startActivity(new Intent(this, GoalSetupActivity.class));
            finish();
            return;
        }
        // The sign-up details go to REGINFO, from which setSavedPreferences fills the pages;
        // FBUID is read there by RegistrationComplete.
        SharedPreferences.Editor reg = getSharedPreferences(SP_FILE, 0).edit();
        // When a useremail extra is present it wins even if its value is empty: keepExtra then
        // stores nothing and fbEmail is ignored. fbEmail applies only when useremail is absent.
        keepExtra(reg, SP_EMAIL, in.hasExtra(x + "useremail") ? in.getStringExtra(x + "useremail") : in.getStringExtra(x + "fbEmail"));
        keepExtra(reg, SP_USERNAME, in.getStringExtra(x + "tempUsername"));
        keepExtra(reg, SP_GENDER, in.getStringExtra(x + "fbGender"));
        keepExtra(reg, SP_BIRTHDATE, in.getStringExtra(x + "fbBirthDate"));
        keepExtra(reg, "FBUID", in.getStringExtra(x + "fbuid"));
        // Committed before the views are filled, so setSavedPreferences(-1) at the end of onCreate
        // reads these values.
        reg.commit();
		setContentView(R.layout.registration);		
		
		titleBarTV = (TextView) findViewById(R.id.rb_titlebarlabel);
	    regFlipper = (ViewFlipper) findViewById(R.id.reg_flipper);
	   
	 	diabetesTB = (ToggleButton) findViewById(R.id.reg_diabetestogglebutton);
	 	pregnantTB = (ToggleButton) findViewById(R.id.reg_pregnanttogglebutton);
	 	femaleRB = (RadioButton) findViewById(R.id.reg_femaleradiobutton);
	 	maleRB = (RadioButton) findViewById(R.id.reg_maleradiobutton);
	 	standardRB = (RadioButton) findViewById(R.id.reg_standardradiobutton);
	 	metricRB = (RadioButton) findViewById(R.id.reg_metricradiobutton);
	 	startingweightET = (EditText) findViewById(R.id.reg_currentweightedittext);
	 	goalweightET = (EditText) findViewById(R.id.reg_goalweightedittext);
	 	height1ET = (EditText) findViewById(R.id.reg_height1edittext);
	 	height2ET = (EditText) findViewById(R.id.reg_height2edittext);
	 	height1TV = (TextView) findViewById(R.id.reg_height1label);
	 	height2TV = (TextView) findViewById(R.id.reg_height2label);
	 	birthdateValueTV = (TextView) findViewById(R.id.reg_birthdatevaluelabel);
	 	birthdateButton = (Button) findViewById(R.id.reg_birthdatepicker);
	 	 	birthdateButton.setOnClickListener(birthdateButtonClickListener);
	 	planhalfRB = (RadioButton) findViewById(R.id.reg_planhalfradiobutton);
	 		planhalfRB.setOnClickListener(planListener);
	 	planoneRB = (RadioButton) findViewById(R.id.reg_planoneradiobutton);
	 		planoneRB.setOnClickListener(planListener);
	 	planonehalfRB = (RadioButton) findViewById(R.id.reg_planonehalfradiobutton);
	 		planonehalfRB.setOnClickListener (planListener);
	 	plantwoRB = (RadioButton) findViewById(R.id.reg_plantworadiobutton);
	 		plantwoRB.setOnClickListener(planListener);
	 	planmaintainRB = (RadioButton) findViewById(R.id.reg_planmaintainradiobutton);
	 		planmaintainRB.setOnClickListener(planListener);
	 	planmessageTV = (TextView) findViewById(R.id.reg_planmessagelabel);
	 	tosButton = (Button) findViewById(R.id.reg_tosbtn);
	 		tosButton.setOnClickListener(tosListener);
	 	emailET = (EditText) findViewById(R.id.reg_emailedittext);
	 	usernameET = (EditText) findViewById(R.id.reg_usernameedittext);
	 	passwordET = (EditText) findViewById(R.id.reg_passwordedittext);
	 	createaccountButton = (Button) findViewById(R.id.reg_createaccountbtn);
	 		createaccountButton.setOnClickListener(createAccountListener);
	 	
		btnLeft = (Button) findViewById(R.id.rb_btn_left);
		btnLeft.setClickable(true);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pageNum and the flipper index each move by one step together, so the title
				// chosen by setPageTitle stays in line with the page shown.
				if (pageNum > 0) {
					// Go back one page
					pageNum--;
					setPageTitle();
				    regFlipper.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_right)); 
					regFlipper.showPrevious();
				}
				else if  (pageNum == 0) {
					// Cancel Clicked, go back to start activity
					Intent myIntent = new Intent(Registration.this, Start.class);
					Registration.this.startActivity(myIntent);
					finish();
				}									
			}
		});

		btnRight = (Button) findViewById(R.id.rb_btn_right); 
		btnRight.setClickable(true);
		btnRight.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Verify the fields on the screen are correct.
    			if (verifyScreen()) {
    				// pageNum advances only after verifyScreen has saved the page. On failure, the
    				// same call has filled screenErrorMsg, which is shown while the page stays
    				// put.
    				pageNum++;	    			
    	    		setPageTitle();
    	    	    regFlipper.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.push_left_in)); 
    	    	    regFlipper.showNext();
    			}
    			else {
    				AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
    				builder.setMessage(screenErrorMsg); 
    				builder.setPositiveButton("ok", null);
    				builder.show();
    			}
    		}
		});
		
		//-- Dates set for Birthdate Spinner -------------------------------- 
	    // get the current date
		Calendar c = Calendar.getInstance();
	    // set to 18 yrs ago
	    c.setTime(new Date());
		// mYear, mMonth and mDay start at today minus 18 years, so the birth date picker first
		// opens on the same day and month 18 years back.
		c.add(Calendar.YEAR, -18); 

	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
	    
	    // Sets the title for page 0. The -1 passed below means every page is filled from REGINFO.
	    setPageTitle();
	    // pre-populate any fields in shared preferences
	    setSavedPreferences(-1);
	    
	} // end of onCreate()    
    
    
    /** Stores a non-empty extra value under key (an empty one would wipe what the user saved). */
    private void keepExtra(SharedPreferences.Editor editor, String key, String value) {
        if (value != null && value.length() > 0)
            editor.putString(key, value);
    }

    /**
     * page selects which flipper page to refill from REGINFO, with -1 meaning all of them. Each
     * branch only sets fields, so a missing value never clears what is on screen. verifyScreen
     * passes 6 after the birth date page so the plan label is recomputed with the weights already
     * entered.
     */
    private void setSavedPreferences(int page) {
    	SharedPreferences settings = getSharedPreferences(SP_FILE, 0);
	    String genderFromFile = settings.getString(SP_GENDER, "female");
	    String measunitFromFile = settings.getString(SP_MEASUREMENTUNIT, "standard");
	    String startingweightFromFile = settings.getString(SP_CURRENTWEIGHT, "0");
	    String goalweightFromFile = settings.getString(SP_GOALWEIGHT, "0");
	    int height1FromFile = settings.getInt(SP_HEIGHT1, 5);
	    int height2FromFile = settings.getInt(SP_HEIGHT2, 3);
	    String birthdateFromFile = settings.getString(SP_BIRTHDATE, "");
	    int planFromFile = settings.getInt(SP_PLAN, 0); // default to half pound
	    String usernameFromFile = settings.getString(SP_USERNAME, "");
	    String emailFromFile = settings.getString(SP_EMAIL, "");
	    
		if (page == -1 || page == 1)
		{
		    // Only a stored "male" or "metric" changes a button. Any other value, including the
		    // defaults, leaves the layout's checked state as it is.
		    if ("male".equals(genderFromFile))
		    	maleRB.setChecked(true);
		   	if ("metric".equals(measunitFromFile))
		   		metricRB.setChecked(true);
		}
	   	if (page == -1 || page == 2) 
	   		if (!"0".equals(startingweightFromFile))
	   			startingweightET.setText(startingweightFromFile);
	   	if (page == -1 || page == 3)
	   		if (!"0".equals(goalweightFromFile))
	   			goalweightET.setText(goalweightFromFile);
	   	// Heights are always written, with 5 and 3 when nothing is stored.
	   	if (page == -1 || page == 4) {
			height1ET.setText(Integer.toString(height1FromFile));
			height2ET.setText(Integer.toString(height2FromFile));			       					   		
	   	}		
	   	if (page == -1 || page == 5) {
	    	// Expects MM/dd/yyyy, the format verifyScreen saves. If parsing fails, birthdate and
	    	// its label keep their previous values, so a birthdate that is still null later blocks
	    	// page 5.
	    	try {
				String DATE_FORMAT = "MM/dd/yyyy"; 
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US); 
	
	            birthdate = sdf.parse(birthdateFromFile);
	            birthdateValueTV.setText(sdf.format(birthdate));
	    	} catch (Exception ex) {
				// date not good, do nothing            	
			}               		
	    }
	   	if (page == -1 || page == 6)	{
			// Plan indexes 0-4 follow the same mapping as planListener and verifyScreen. An
			// unknown stored value checks the half option but its raw number still reaches
			// setWeightLossLabel. For example, a stored 7 checks half and, since 7 is not below 4,
			// clears the message.
			switch (planFromFile) {
				case 0:
					planhalfRB.setChecked(true);
					break;
				case 1:
					planoneRB.setChecked(true);
					break;
				case 2:
		    		planonehalfRB.setChecked(true);
					break;
				case 3:
					plantwoRB.setChecked(true);
					break;								
				case 4:
					planmaintainRB.setChecked(true);
					break;
				default:
					planhalfRB.setChecked(true);
					break;
			}    	
			setWeightLossLabel(planFromFile);
	   	}
		if (page == -1 || page == 8) {
			// The stored username and email are shown only when the username has no droid_ and the
			// email has no noemail. If either matches, both fields stay empty.
			if ((!usernameFromFile.contains("droid_") && (!emailFromFile.contains("noemail")))) 
			{
				usernameET.setText(usernameFromFile);
			    emailET.setText(emailFromFile);
			}
		}
    }
    
	//-- verifyScreen(): Verify fields on the current screen -------------------------
    //--                 and handle the data accordingly ---------------------------- 
    private boolean verifyScreen() {
    	// Runs the check for the current pageNum, commits a valid page to REGINFO, and returns
    	// false with screenErrorMsg set otherwise. Pages without a check return true. isMetric,
    	// startingWeight and goalWeight, which later pages read, are set here.
    	String gender, measunit;
    	boolean retval = true;
    	int h1=0, h2=0;
    	double tmpNewWeight = 0, tmpGoalWeight = 0;
    	// Reset on each call so a message from an earlier failed page is not shown again.
    	screenErrorMsg = "";
    	SharedPreferences settings = getSharedPreferences(SP_FILE, 0);
    	
		switch (pageNum) {
			case 0:
				// The two toggles are checked independently. With both on, the messages are
				// joined, and the first one ends with a newline.
				if (diabetesTB.isChecked()) {
					retval = false;
					screenErrorMsg = "This plan is not recommended for people with Type 1 diabetes.\n";
				}
				if (pregnantTB.isChecked()) {
					retval = false;
					screenErrorMsg += "This plan is not recommended for pregnant women. Please visit our site, BabyFit.com on the web for a healthy pregnancy plan.";	
				}		
				break;
			case 1:
				// Save SharedPrefs - this is the only field here as we don't need to check the entry.
				gender = "female";
				measunit = "standard";
		    	if (maleRB.isChecked())
		    		gender = "male";
		    	// isMetric is set only here. Weight checks, height limits and unit text on later
		    	// pages follow the choice made when this page was last passed, not the saved
		    	// preference alone.
		    	if (metricRB.isChecked()) {
		    		isMetric = true;
		    		measunit = "metric";
		    		height1TV.setText("Centimeters");
			    	// Centimeters allow three digits, which covers the 230 limit; feet allow two.
			    	height1ET.setFilters(new InputFilter [] { new InputFilter.LengthFilter(3)});
		    		height2ET.setVisibility(View.GONE);
		    		height2TV.setVisibility(View.GONE);
		    		char halfchar = (char) 189;
			    	planhalfRB.setText("Lose " + halfchar + " kg per week");
			    	planoneRB.setText("Lose 1 kg per week");
			    	planonehalfRB.setText("Lose 1 " + halfchar + " kgs per week");
			    	plantwoRB.setText("Lose 2 kgs per week");
		    	} else {
		    		isMetric = false;
		    		height1TV.setText("Feet");
			    	height1ET.setFilters(new InputFilter [] { new InputFilter.LengthFilter(2)});
		    		height2ET.setVisibility(View.VISIBLE);
		    		height2TV.setVisibility(View.VISIBLE);
		    		height2TV.setText("Inches");
		    		char halfchar = (char) 189;
			    	planhalfRB.setText("Lose " + halfchar + " lb per week");
			    	planoneRB.setText("Lose 1 lb per week");
			    	planonehalfRB.setText("Lose 1 " + halfchar + " lbs per week");
			    	plantwoRB.setText("Lose 2 lbs per week");			    		
		    	}
		    	SharedPreferences.Editor editor = settings.edit();
				editor.putString(SP_GENDER, gender);
				editor.putString(SP_MEASUREMENTUNIT, measunit);
				editor.commit();
				break;		
			case 2:
				tmpNewWeight = Utilities.safeParseDouble(startingweightET.getText().toString());
				// The weight is checked with the unit chosen on page 1. The raw field text, not
				// the parsed number, is what gets saved.
				if (Utilities.isWeightReasonable(tmpNewWeight, isMetric)) {
			    	// startingWeight and goalWeight feed setWeightLossLabel. They are set only
			    	// when these pages pass, so a prefilled field counts only once the user moves
			    	// past its page.
			    	startingWeight = tmpNewWeight;
			    	editor = settings.edit();
					editor.putString(SP_CURRENTWEIGHT, startingweightET.getText().toString());
					editor.commit();
					// Allow them to continue...
		    	} else {
			    	retval = false;
			    	screenErrorMsg = "The value for weight you entered is not valid.";
		    	}
				break;
			case 3:
				tmpGoalWeight = Utilities.safeParseDouble(goalweightET.getText().toString());
				if (Utilities.isWeightReasonable(tmpGoalWeight, isMetric)) {
			    	goalWeight = tmpGoalWeight;
			    	editor = settings.edit();
					editor.putString(SP_GOALWEIGHT, goalweightET.getText().toString());
					editor.commit();
				} else {
			    	retval = false;
			    	screenErrorMsg = "The value for weight you entered is not valid.";
				}
				break;
			case 4: //height
				// On metric, there is no height2 edittext; only centimeters are checked and saved.
				
				if (isMetric) {
					// validate cm entered in input
					h1 = Utilities.safeParseInt(height1ET.getText().toString());
					// Accepted range is 90-230 cm inclusive. h2 is still 0 here and is saved, so
					// HEIGHT2 never keeps an earlier inches value.
					if ((h1 < 90) || (h1 > 230)) {   // cm
						retval = false;
				    	screenErrorMsg = "The value for height you entered is not valid.";
					} else {
				    	editor = settings.edit();
						editor.putInt(SP_HEIGHT1, h1);
						editor.putInt(SP_HEIGHT2, h2);  // save 0
						editor.commit();
					}
				} else {
					h1 = Utilities.safeParseInt(height1ET.getText().toString());
					h2 = Utilities.safeParseInt(height2ET.getText().toString());
					// Feet must be 3-7 and inches 0-11, both inclusive. For example, 5 feet 12
					// inches is rejected, while 6 feet 0 inches is accepted.
					if ((h1 < 3) || (h1 > 7) || (h2 < 0) || (h2 > 11)) {
						retval = false;
				    	screenErrorMsg = "The value for height you entered is not valid.";
					} else {
				    	editor = settings.edit();
						editor.putInt(SP_HEIGHT1, h1);
						editor.putInt(SP_HEIGHT2, h2);
						editor.commit();
					}
				}
				break;			
			case 5: // BD
				if (birthdate == null){
					retval = false;
			    	screenErrorMsg = "Please enter a valid birth date.";
				} else {
					// check if they are 18+ 
					Calendar c = Calendar.getInstance();
				    c.setTime(new Date());
					// The cutoff is now minus 18 years. A birth date on or before it passes; one
					// even a day later fails.
					c.add(Calendar.YEAR, -18); 
					if (birthdate.after(c.getTime())) {
						retval = false;
				    	screenErrorMsg = "You must be 18+ years old to use this program.";

					} else {
						// date is good so save
				   		String DATE_FORMAT = "MM/dd/yyyy"; 
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US); 
						editor = settings.edit();
						editor.putString(SP_BIRTHDATE, sdf.format(birthdate));
						editor.commit();
					}
				}		
			    // Runs whether or not the date passed. It refills the plan page so its label uses
			    // the weights taken from pages 2 and 3.
			    setSavedPreferences(6);
				break;
			case 6: // PLAN
				int planSelected = 0;
				// Falls through to 4 (maintain) when none of the first four buttons is checked.
				if (planhalfRB.isChecked())
					planSelected = 0;
				else if (planoneRB.isChecked())
					planSelected = 1;
				else if (planonehalfRB.isChecked())
					planSelected = 2;
				else if (plantwoRB.isChecked())
					planSelected = 3;
				else 
					planSelected = 4; 
	
		   		String DATE_FORMAT = "MM/dd/yyyy"; 
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US); 
				editor = settings.edit();
				editor.putInt(SP_PLAN, planSelected);
				// targetdate comes from the last getTargetDateStr call, made through
				// setWeightLossLabel. If none has run yet, no target date is written.
				if (targetdate != null)
					editor.putString(SP_PLANTARGETDATE, sdf.format(targetdate));
				editor.commit();
				break;
			case 7: //createaccount
				// do nothing
				break;
				
		}
			
		// return if true or false
		return retval;
    }
    
    //-- setPageTitle(): Dynamically change the title of the page -------------------
    //--                 as the viewflipper index changes according to screen -------
    private void setPageTitle() {
		// btnRight is hidden on pages 7 and 8 and shown again on page 6, which is how stepping
		// back from page 7 brings it back.
		switch (pageNum) {
			case 0:
		    	titleBarTV.setText("Setup");
		    	break;
			case 1:
		    	titleBarTV.setText("Gender/Units");
		    	break;
			case 2:
		    	titleBarTV.setText("Starting Weight");
		    	break;
			case 3:
		    	titleBarTV.setText("Goal Weight");
		    	break;
			case 4:
		    	titleBarTV.setText("Height");
		    	break;
			case 5: // BD
		    	titleBarTV.setText("Birthday");
		    	break;
			case 6: // Plan
		    	titleBarTV.setText("Plan");
		    	btnRight.setVisibility(View.VISIBLE);
		    	break;
			case 7: // Start
		    	titleBarTV.setText("Start");
		    	btnRight.setVisibility(View.INVISIBLE);
		    	break;
			case 8: // Last Page
		    	titleBarTV.setText("Account");
		    	btnRight.setVisibility(View.INVISIBLE);
				break;
			default:
				titleBarTV.setText("Default");
				break;
		}		
    }
    
    // These vars/methods are for pop up date selection
    private int mYear;
    private int mMonth;
    private int mDay;
	static final int DATE_DIALOG_ID = 0;
		
	private Button.OnClickListener birthdateButtonClickListener =
        new Button.OnClickListener() {
	    	public void onClick(View v) {
	    		showDialog(DATE_DIALOG_ID);			    		
	    	}
	};
    
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {

			// monthOfYear is zero-based, as Calendar expects, so it goes straight into
			// GregorianCalendar, which sets the time to midnight local. The new birthdate is only
			// checked and saved when the user advances past page 5.
			public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
				
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
			    Calendar newCal = new GregorianCalendar(mYear, mMonth, mDay);
			    birthdate = newCal.getTime();	
			    // update the static date value label
				updateDisplay();
			}
		};
		
	View.OnClickListener planListener =
	    new View.OnClickListener() {	
		public void onClick(View v) {
			// The cast holds because onCreate attaches planListener only to the five plan radio
			// buttons.
			RadioButton rb = (RadioButton) v;

			int planSelected = 0;
			
			if (rb.getId() == planhalfRB.getId())
				planSelected = 0;
			else if (rb.getId() == planoneRB.getId())
				planSelected = 1;
			else if (rb.getId() == planonehalfRB.getId())
				planSelected = 2;	    			
			else if (rb.getId() == plantwoRB.getId())
				planSelected = 3;
			else 
				planSelected = 4; 
			
			// Only the label and targetdate change here. The plan index itself is saved by
			// verifyScreen on page 6.
			setWeightLossLabel(planSelected);
		}
	};
	
	View.OnClickListener tosListener = 
		new View.OnClickListener() {
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
			builder.setMessage(getString(R.string.reg_termsandconditions)); 
			builder.setTitle("Terms & Conditions");
			builder.setPositiveButton("ok", null);
			builder.show();
		}
	};
	
	View.OnClickListener createAccountListener = 
		new View.OnClickListener() {
			public void onClick(View view) {
			String inputUsername = usernameET.getText().toString();
			String inputPassword = passwordET.getText().toString();
			String inputEmailAddress = emailET.getText().toString();

			boolean isError = false;
			String errorMessage = "";
			// Checks run in order and each failure overwrites errorMessage, so only the last
			// failing rule is reported. For example, a 4-character username with a bad email shows
			// only the email error. Usernames must be 6-15 characters and passwords 6-10.
			if (inputUsername.length() < 6) {
				isError = true;
				errorMessage = "Username is too short";
			}
			if (inputUsername.length() > 15) {
				isError = true;
				errorMessage = "Username is too long";
			}
			if (!Utilities.isUsernamePasswordValid(inputUsername)) {
				isError = true;
				errorMessage = "Username contains invalid characters";
			}
			
			if (inputPassword.length() < 6)	{
				isError = true;
				errorMessage = "Password is too short";
			}
			if (inputPassword.length() > 10)	{
				isError = true;
				errorMessage = "Password is too long";
			}
			if (!Utilities.isUsernamePasswordValid(inputPassword)) {
				isError = true;
				errorMessage = "Password contains invalid characters";
			}
			if (!Utilities.isEmailValid(inputEmailAddress)) {
				isError = true;
				errorMessage = "Email address is invalid";
			}
			
			if (isError) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Registration.this);
				builder.setMessage(errorMessage); 
				builder.setTitle("Error");
				builder.setPositiveButton("ok", null);
				builder.show();				
			} 
			else  {
				// Save info to sharedPrefs and start registeraction
				SharedPreferences settings = getSharedPreferences(SP_FILE, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(SP_USERNAME, inputUsername);
				editor.putString(SP_PASSWORD, inputPassword);
				editor.putString(SP_EMAIL, inputEmailAddress);
				editor.commit();

				Intent myIntent = new Intent(Registration.this, RegisterAction.class); 
				Registration.this.startActivity(myIntent);
			}
		}
	};	
	
	// this is shown only when we need to create it
	@Override
	protected Dialog onCreateDialog(int id) {
		// With the managed-dialog API this runs the first time showDialog is called for an id. The
		// picker starts at mYear/mMonth/mDay, and unknown ids return null.
		Dialog dialog;

		switch(id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this,
	                  mDateSetListener,
	                  mYear, mMonth, mDay);
			break;
		default:
			dialog = null;
	    }
	    return dialog;
	}
	
	// shows the selected birth date in the value label
	private void updateDisplay() {
		// Uses the device locale's medium format, unlike the MM/dd/yyyy form used when the date is
		// read and saved.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        birthdateValueTV.setText(df.format(birthdate));			
	}

	/**
	 * Plans 0-3 map to 0.5, 1, 1.5 and 2 units per week. Plan 4 or above clears the message and
	 * still calls getTargetDateStr(0, 0), so targetdate becomes the current moment.
	 */
	private void setWeightLossLabel(int planInt) {
		if (planInt < 4) {
			double wToLose = 0, wLossRate = 0;
	
			// Get weight difference 
			try	{
				// The difference keeps its sign in the message. Example: start 180, goal 160 and
				// plan 2 print Lose 20.00 lbs.; 20/1.5 = 13.33 truncates to 13 weeks, so the date
				// is 91 days ahead.
				wToLose = startingWeight - goalWeight; 
				switch (planInt) {
					case 0:
						wLossRate = .5;
						break;
					case 1:
						wLossRate = 1;
						break;
					case 2:
						wLossRate = 1.5;
						break;
					case 3:
						wLossRate = 2;
						break;
					case 4:
						wLossRate = 0;
						break;	
					default:
						wLossRate = 0;
						break;
				}
			} catch (Exception ex) {
	        	//do nothing
			}
	
			String units = isMetric ? "kgs." : "lbs.";
			String lossText = "";
			DecimalFormat twoPlaces = new DecimalFormat("0.00");
	
		    lossText = "Lose " + twoPlaces.format(wToLose) + " " + units + " by " + getTargetDateStr(wToLose, wLossRate);
			planmessageTV.setText(lossText);
		} else {
			planmessageTV.setText("");
			getTargetDateStr(0, 0);
		}
	}

	/**
	 * Takes the weight's magnitude and counts only whole weeks: days = (int)(weight / rate) * 7,
	 * added to now. Rates below 0.5 give 0 days, that is, today. The result is also stored in
	 * targetdate, which verifyScreen saves on the plan page.
	 */
	private String getTargetDateStr(double weightToLose, double weightLossRate)	{
		int additionalDays = 0;
		
		if (weightToLose < 0)
			weightToLose *= -1;

		if (weightLossRate < .5)
			additionalDays = 0;
		else
			additionalDays = ((int)(weightToLose / weightLossRate)) * 7;

		Calendar cal = Calendar.getInstance();
		targetdate = new Date();	
		cal.add(Calendar.DATE, additionalDays);
		targetdate = cal.getTime();
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		return df.format(targetdate);
	}    		

    /**
     * Returns droid_ plus a number from 100000 to 9999999, since nextInt(9900000) yields 0 to
     * 9899999 before the offset is added. Each call seeds a new Random from the clock after a 2 ms
     * sleep.
     */
    private String randomUsername()  
    { 
    	int lowRange = 100000, highRange = 10000000; 
    	
    	try {
			// Brief pause before seeding the generator from the clock
			Thread.sleep(2);
		} catch (InterruptedException e) {
		
			e.printStackTrace();
		} 
		
		int value = ((new Random(System.currentTimeMillis())).nextInt(highRange - lowRange) + lowRange);	
		return "droid_" + Integer.toString(value);
    }
    
    /**
     * Builds 6 to 8 characters from codes 48 to 122. Codes between the digits and the upper-case
     * letters (58-64) and between the two letter cases (91-96) are moved up by 17. For example, 60
     * becomes 77 and 93 becomes 110, so every character is a digit or a letter.
     */
    private String randomPassword()  
    { 
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
		
			e.printStackTrace();
		} 

		Random randomizer = new Random(System.currentTimeMillis());
		int numChars = randomizer.nextInt(3)+6;   // between 6 and 8 characters    
		int asciiLow = 48, asciiHigh = 123;

		String passwordString = "";
		for (int i = 0; i < numChars; i++) {
			int asciiDecimalVal = randomizer.nextInt(asciiHigh - asciiLow)+asciiLow; 
			if (((asciiDecimalVal > 57) && (asciiDecimalVal < 65)) ||   // skip punctuation between digits and letters
			    ((asciiDecimalVal > 90) && (asciiDecimalVal < 97)))   
				asciiDecimalVal += 17;   
			
			char asciiChar = (char) asciiDecimalVal;
			passwordString += asciiChar;
		}

		return passwordString;
    }

}
