/*
 * Shows a full-screen error message passed in the intent extras, or a generic restart notice when
 * none is given.
 */
package com.meldavel.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class Error extends Activity {
	
	private static final String TAG = "Error";
	TextView errorTextView;
	private String errorMessage = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.error);

        errorTextView = (TextView)findViewById(R.id.error_label);
        
        //check extras
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{			
			//get passed in error message
			errorMessage = extras.getString("com.meldavel.app.errorMessage");		
		}
		// The message is null when the extra is missing and empty when none was given; both fall
		// back to the default text.
		if (errorMessage != null && errorMessage.length() > 0) {
			errorTextView.setText(errorMessage);
		} else {
			errorTextView.setText("An error occurred. Please restart the app.");			
		}
	}

}
