/*
 * The user picks a target day, and the server is asked to copy the source day's exercises to it.
 * The source date dt comes from setDate or from saved state. roamingCal starts one day after it
 * and moves with the back and forward buttons through changeDay, which caps forward steps and
 * refreshes the label through SetDateLabel. Copy sends both dates in an SPNetworkAsyncTask while a
 * progress dialog shows. parseData then closes this dialog, notifying the target fragment when the
 * target day equals the source day.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Lets the user copy the exercises of one day to another day.
 */
public class CopyExerciseDialog extends AppCompatDialogFragment {

	// boolean to see if fragment is attached (i.e. login screen, etc)
	private boolean isViewAttached = true;	
	private TextView line1TextView;
	TextView boxDateLabel;
	private ProgressDialog progressDialog = null;
	ImageButton btnDateBack, btnDateForward;
	/**
	 * The source day defaults to the moment the fragment is created; it seeds roamingCal in
	 * onCreateDialog and is read again when the request is built.
	 */
	private Date dt = new Date();
	SpApplication appState;
	/**
	 * Holds the target day being chosen; it keeps dt's time of day because only whole days are
	 * added to it.
	 */
	private Calendar roamingCal = Calendar.getInstance();

	Button btnCopy;

    public void setDate(Date dt){
    	this.dt = dt;
    }    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.isViewAttached = true; 
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.isViewAttached = false; 
	}
	
   /**
    * The source date is saved so a recreated fragment keeps the same dt.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("dt", this.dt.getTime());
   }
   
   /**
    * Also closes a progress dialog that is still showing, since the network callback skips that
    * dismissal once the activity is gone.
    */
   @Override
  	public void onDestroy(){
  		super.onDestroy();
  		this.isViewAttached = false;
  		if(progressDialog!=null && progressDialog.isShowing()){
  			progressDialog.dismiss();
  		}
  	}
   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		this.isViewAttached = true;
		// A saved dt takes precedence over any date set through setDate, so a recreated dialog
		// copies from the same day as before.
		if (savedInstanceState != null && savedInstanceState.containsKey("dt")) {
			this.dt = new Date(savedInstanceState.getLong("dt"));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ViewGroup root = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.copymealpopup, null);
		appState = (SpApplication) getActivity().getApplicationContext();
		boxDateLabel = (TextView)root.findViewById(R.id.td_boxdatelabel);
		btnDateBack = (ImageButton)root.findViewById(R.id.btnDateBack);
		btnDateForward = (ImageButton)root.findViewById(R.id.btnDateForward);
		line1TextView = (TextView)root.findViewById(R.id.copymeal_line1);
		
		btnDateBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				CopyExerciseDialog.this.changeDay(-1);
			}
		});

		btnDateForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				CopyExerciseDialog.this.changeDay(1);
			}
		});
		
		btnCopy = (Button)root.findViewById(R.id.copymeal_copy_btn);
		btnCopy.setOnClickListener( new View.OnClickListener() {
			public void onClick (View v) {
				// Do the copy, return to the previous dialog //
				getThreadedHTTPDataCopyExercise();
			}
		}) ;


		Button btnCopyMealCancel = (Button)root.findViewById(R.id.copymeal_cancel_btn);
		btnCopyMealCancel.setOnClickListener( new View.OnClickListener() {
			public void onClick (View v) {
				// Hides the soft keyboard tied to this window before closing the dialog.
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				CopyExerciseDialog.this.getDialog().dismiss();

			}
		}) ;

		line1TextView.setText("Copy Exercise(s) To:");

		// Start one day after the source date //
		this.roamingCal.setTime(this.dt);
		this.changeDay(1);
		
		builder.setView(root);
		return builder.create();
	}
	
	private void changeDay(int offset) {

		// Logic:  When going forward, keep the target date within a week of the source date...

		// Set the roaming cal to the date chosen
       	Calendar todayCal = Calendar.getInstance();
       	// todayCal holds dt, the source date rather than the current day, and the gap is measured
       	// from it.
       	todayCal.setTime(this.dt);

       	// Set up some variables
       	long todayMilliseconds = todayCal.getTimeInMillis();
		// Both values are epoch milliseconds; dividing their difference by 86,400,000, one day,
		// which fits in an int, truncates it to whole days.
		long offsetMilliseconds = roamingCal.getTimeInMillis();
		
		// Only move forward while the target date is less than seven days after the source date...
		if ( ((offsetMilliseconds - todayMilliseconds) / (1000 * 60 * 60 * 24)) < 7 || (offset < 0) ) {
				// Worked example with dt on day D: the first call moves D to D+1, since the gap is
				// 0. Forward presses continue while the gap is 0 to 6, so D+6 moves to D+7, and
				// D+7 stays put because 7 is not below 7. A negative offset always moves, with no
				// lower bound, so the target can fall before dt, and from there forward steps are
				// allowed again.
				this.roamingCal.add(Calendar.DAY_OF_MONTH, offset);			
		}
		this.SetDateLabel();
	}

	private void SetDateLabel() {

		GregorianCalendar calendar = new GregorianCalendar();
		Date currentDate = this.roamingCal.getTime();
		String strDate = (String)DateFormat.format("EEEE, MMMM d", currentDate);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

		// Dates are compared as yyyyMMdd strings so the time of day is ignored; a match with
		// today, yesterday or tomorrow replaces the "EEEE, MMMM d" text of full weekday, month
		// name and day number.
		if(fmt.format(currentDate).equals(fmt.format(new Date())))
			strDate = "Today";
		else{

			// Check yesterday
			calendar.setTime(new Date());
			calendar.add(Calendar.DAY_OF_MONTH, -1);

			if(fmt.format(currentDate).equals(fmt.format(calendar.getTime())))
				strDate = "Yesterday";
			else{
				// Check tomorrow
				calendar.setTime(new Date());
				calendar.add(Calendar.DAY_OF_MONTH, 1);

				if(fmt.format(currentDate).equals(fmt.format(calendar.getTime())))
					strDate = "Tomorrow";
			}
		}

		this.boxDateLabel.setText(strDate);
	}
	

	private void getThreadedHTTPDataCopyExercise() {
		
		// At most one progress dialog is shown at a time, and none while the activity is
		// finishing.
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			if (!getActivity().isFinishing())
				this.progressDialog = ProgressDialog.show(getActivity(), "", "Copying...", true, false);
		}

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(this.dt);
		int iDay = gc.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so month index 0 with day 5 gives "1/5/" followed by the
		// year; the parts are not zero-padded.
		int iMonth = gc.get(Calendar.MONTH) + 1; // JANUARY is 0 in GC
		int iYear = gc.get(java.util.Calendar.YEAR);
		String strDate = iMonth + "/" + iDay + "/" + iYear;

		int i2Day = this.roamingCal.get(Calendar.DAY_OF_MONTH);
		int i2Month = this.roamingCal.get(Calendar.MONTH) + 1; // JANUARY is 0 in GC
		int i2Year = this.roamingCal.get(java.util.Calendar.YEAR);
		String strDate2 = i2Month + "/" + i2Day + "/" + i2Year;
		
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=98";
		requestURL += "&dteCopyFrom=" + strDate + "&dteCopyTo=" + strDate2;
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(this.appState, getActivity());
		
		final CopyExerciseDialog outerClass = this;
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// Nothing is shown or dismissed once the activity is gone or finishing; onDestroy
				// closes the progress dialog in that case.
				if (outerClass.getActivity() != null && !outerClass.getActivity().isFinishing()) {
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(CopyExerciseDialog.this.getActivity());
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!outerClass.getActivity().isFinishing())
							builder.show();
					} else {
						// Any other reply, including an empty one, goes to parseData.
						CopyExerciseDialog.this.parseData(result);				
					}
					// Dismiss the progress dialog
					if (outerClass.progressDialog != null && outerClass.progressDialog.isShowing()) {
						outerClass.progressDialog.dismiss();						
					}
				}
			}
		};
		
		spNetworkTask.execute(requestURL);
	}
	
	private void parseData(String str) {
		if(this.progressDialog!=null && this.progressDialog.isShowing())
			this.progressDialog.dismiss();
		
		// Any non-empty reply that reached here, meaning it has no "Error:", counts as success and
		// closes the dialog.
		if (str.length() > 0) {
			
			// Refresh the parent fragment if the target date is the source date //
			if (this.dt.compareTo(this.roamingCal.getTime()) == 0) {
				Fragment currentFragment = getTargetFragment();
				if (currentFragment != null) {
					if (currentFragment.isVisible()) {
						currentFragment.onActivityResult(502, Activity.RESULT_OK, null);	
					}
				}
			}
			
		   	this.getDialog().dismiss();
		} else {
			// An empty reply leaves this dialog open behind a connection alert, so the copy can be
			// tried again.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Oops");
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
			builder.setPositiveButton("ok", null);
			if (!getActivity().isFinishing())
				builder.show();
		}	
		return;
	}

}
