/*
 * Collects an email, username and password for a new account and hands them to ConnectAction. The
 * continue button moves the view flipper to its next page. The create-account listener validates
 * all three fields, then either shows a single error dialog or starts ConnectAction with the raw
 * values as intent extras.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldavel.androidtracker.R;
import com.meldavel.utils.Utilities;

public class AccountConnect extends Activity {
	ViewFlipper acFlipper;
	Button continueButton, createaccountButton;
	EditText emailET, usernameET, passwordET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.accountconnect);
		
		acFlipper = (ViewFlipper) findViewById(R.id.ac_flipper);
		continueButton = (Button) findViewById(R.id.ac_continuebtn);
		emailET = (EditText) findViewById(R.id.ac_emailedittext);
		usernameET = (EditText) findViewById(R.id.ac_usernameedittext);
		passwordET = (EditText) findViewById(R.id.ac_passwordedittext);	
		createaccountButton = (Button) findViewById(R.id.ac_createaccountbtn);
		
		createaccountButton.setOnClickListener(createAccountListener);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The animation is set before showNext so that this page change uses it.
		    	acFlipper.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.push_left_in));
		    	acFlipper.showNext();
		    }
		});
		
		TextView title = (TextView) findViewById(R.id.titlebarlabel);
		title.setText("Unlock MeldaVel Account");
	}
	
	/**
	 * Assigned as a field initializer, before onCreate runs. It reads the EditText fields only
	 * when clicked, and by then onCreate has assigned them.
	 */
	View.OnClickListener createAccountListener = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	// Every check runs, and each failing one overwrites errorText, so only the last
        	// failure in order is shown. For example, a 4-character username with a bad email
        	// reports just "Email address is invalid".
        	boolean errorShow = false;
    		String errorText = "";
        	String newUsername = usernameET.getText().toString();
        	String newPassword = passwordET.getText().toString();
        	String newEmail = emailET.getText().toString();
        	// Accepted lengths are 6 to 15 characters for the username and 6 to 10 for the
        	// password. The character rule is applied after the length checks, so it wins when
        	// both fail.
        	if (newUsername.length() < 6) 
        	{
        		errorShow = true; 
        		errorText = "Username is too short";
        	}
        	if (newUsername.length() > 15) 
        	{
        		errorShow = true; 
        		errorText = "Username is too long";
        	}
        	if (!Utilities.isUsernamePasswordValid(newUsername)) 
        	{
        		errorShow = true; 
        		errorText = "Username contains invalid characters";
        	}
        	if (newPassword.length() < 6) 
        	{ 
        		errorShow = true; 
        		errorText = "Password is too short";
        	}
        	if (newPassword.length() > 10) 
        	{ 
        		errorShow = true; 
        		errorText = "Password is too long";
        	}
        	if (!Utilities.isUsernamePasswordValid(newPassword)) 
        	{
        		errorShow = true; 
        		errorText = "Password contains invalid characters";
        	}
        	if (!Utilities.isEmailValid(newEmail)) {
        		errorShow = true; 
        		errorText = "Email address is invalid";
        	}
        	// Nothing is sent when any check failed. The dialog's ok button only closes it, and
        	// the fields keep their text for correction.
        	if (errorShow) 
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(AccountConnect.this);
				builder.setMessage(errorText);
				builder.setTitle("Error");
				builder.setPositiveButton("ok", null);
				builder.show();
        	}
        	else 
        	{ 	
        		// The three values are passed unchanged under package-prefixed extra keys.
        		Intent connectActIntent = new Intent(AccountConnect.this, ConnectAction.class);
        		connectActIntent.putExtra("com.meldavel.app.newEmail", newEmail);
        		connectActIntent.putExtra("com.meldavel.app.newUsername", newUsername);
        		connectActIntent.putExtra("com.meldavel.app.newPassword", newPassword);
        		startActivity(connectActIntent);
        	}        	
        }        
    };
	
	
	
	
}
