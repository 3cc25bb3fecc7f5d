/*
 * Binds one meal header row and runs the copy-meal flow behind its button. populateFrom sets the
 * meal name, shows the copy button only for meals with calories, and rewires its click to open a
 * PopupWindow for that meal. The popup lets the user step a target day away from the meal's date,
 * then sends a copy request over HTTP GET on a background thread. handlerMP receives the outcome,
 * retries once, and on success closes the popup and asks the app to refresh the today screen.
 * Popups read credentials from the static appState, so a wrapper must be constructed first.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavel.androidtracker.R;
import com.meldavel.utils.BetterPopupWindow;

import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// wrapper class for row views
public class FoodViewHeaderWrapper {

	@SuppressWarnings("unused")
	private static final String TAG = "FoodViewHeaderWrapper";
	TextView nameLabel=null;
	Button copyMealButton = null;

	View base;
	
	FoodViewHeaderWrapper(View base, Context context) {
		this.base=base;
		// The context must be the UserData instance or this cast throws ClassCastException; each
		// new wrapper overwrites the shared static field.
		appState = ((UserData)context);
	}
	
	/**
	 * Shared by all wrappers and popups; PopupWindow field initializers read it when a popup is
	 * built.
	 */
	static UserData appState;
	
	void populateFrom( final String name, int calories, final int mealID,final Date dt) {
		getNameLabel().setText(name);
		
			if(calories > 0) {
				getCopyMealButton().setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's layout space.
				getCopyMealButton().setVisibility(View.INVISIBLE);
			}		
		
		// The listener is replaced on every call, so a reused row view opens the popup for the
		// meal it now shows, not an earlier one.
		getCopyMealButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup per click starts with httpTryCount at 0 and its own target calendar.
				PopupWindow pw = new PopupWindow(v,name, mealID, dt);
				pw.showLikePopDownMenu();			
			}
		});
		
	}
	
	TextView getNameLabel() {
		if ( nameLabel==null) {
			nameLabel=(TextView)base.findViewById(R.id.foodlistheadernamelabel);
		}
		
		return(nameLabel);
	}
	
	Button getCopyMealButton() {
		if ( copyMealButton==null ) {
			copyMealButton=(Button)base.findViewById(R.id.btn_copy_meal);
		}
		return copyMealButton;
	}
	
	
	static class PopupWindow extends BetterPopupWindow implements View.OnClickListener   {
		private TextView dateTextView;
		private TextView line1TextView;
		 /**
		  * Read once when the popup is constructed and sent URL-encoded as the u and p query
		  * values.
		  */
		 String eUsername = appState.getEncryptedUserName();
		 String ePassword = appState.getEncryptedPassword();
	     String strResponse = "";
	     ProgressDialog progressDialog=null;
	     /**
	      * Keeps getThreadedHTTPDataCopyMeal from showing a second progress dialog while one is
	      * open; handlerMP clears it.
	      */
	     boolean progressOpen=false;
	     int httpTryCount = 0;
	     protected String mealName;
	     int mealID;
	     private Date dt;
	     private Calendar roamingCal;


		public PopupWindow(View anchor, String mealName, int mealID, Date dt) {
			super(anchor);
			this.mealName = mealName;
			this.mealID = mealID;
			this.dt = dt;
			roamingCal = Calendar.getInstance();
		}

		@Override
		protected void onCreate() {

			// inflate layout
			LayoutInflater inflater =
					(LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.copymealpopup, null);
			
			line1TextView = (TextView) root.findViewById(R.id.copymeal_line1);
			dateTextView = (TextView) root.findViewById(R.id.copymeal_date);

			Button btnCopyMealBack = (Button) root.findViewById(R.id.copymeal_back_btn);
			btnCopyMealBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					changeDay(-1);					
				}				
			});
			Button btnCopyMealForward = (Button) root.findViewById(R.id.copymeal_forward_btn);
			btnCopyMealForward.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 changeDay(1);				
				}				
			});
			Button btnCopyMealCopy = (Button) root.findViewById(R.id.copymeal_copy_btn);
			btnCopyMealCopy.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 getThreadedHTTPDataCopyMeal();				
				}				
			});
			Button btnCopyMealCancel = (Button) root.findViewById(R.id.copymeal_cancel_btn);
			btnCopyMealCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();				
				}				
			});

			setContentView(root);
		}
		
		@Override
		protected void onShow() {
			// Change the name of the meal on the copy popup
			line1TextView.setText("Copy "+parseMeal(mealName)+" to:");
			// Start from the meal's date and move one day forward
			roamingCal.setTime(dt);
			// With roamingCal equal to dt the day difference is 0, which passes the week limit, so
			// the first date shown is the day after the meal.
			changeDay(1);
			
		}

		@Override
		public void onClick(View v) {
			// Shows the clicked button's text as a short toast and closes the popup; v must be a
			// Button or the cast throws.
			Button b = (Button) v;
			Context context = anchor.getContext();
			CharSequence text = b.getText();
			int duration = Toast.LENGTH_SHORT;
	
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();     
			this.dismiss();
		}
	    
		private String parseMeal(String str) {
			// Keeps the text before the first "::" and drops its last three characters, so
			// "abcdef::x" gives "abc"; a first part shorter than three characters throws
			// StringIndexOutOfBoundsException.
			String arParts[] = str.split("\\:\\:");
			String part0 = arParts[0];
			return part0.substring(0, part0.length() - 3);
		}
		
		final void changeDay(int offset) {
			Calendar todayCal = Calendar.getInstance();
			todayCal.setTime(dt);		
			long todayMilliseconds = todayCal.getTimeInMillis();
			// Whole days from the meal date to the target, truncated by integer division. Forward
			// moves run only while this is below 7, so from dt+6 one step reaches dt+7 and further
			// steps leave it there; backward moves are never limited.
			long offsetMilliseconds = roamingCal.getTimeInMillis();
			// Moving forward is limited to a week past the meal's date
			if ((offsetMilliseconds - todayMilliseconds) / (24 * 60 * 60 * 1000) <7 ||
					offset < 0) {
				roamingCal.add(Calendar.DATE, offset);
			}
			// getMonths is indexed from 0 like Calendar.MONTH and getWeekdays from 1 like
			// Calendar.DAY_OF_WEEK, so both values index directly; names follow the default
			// locale.
			String[] months = new DateFormatSymbols().getMonths();
			String[] weekdays = new DateFormatSymbols().getWeekdays();
			dateTextView.setText(weekdays[roamingCal.get(Calendar.DAY_OF_WEEK)] + ", " + 
					months[roamingCal.get(Calendar.MONTH)] + " " + roamingCal.get(Calendar.DAY_OF_MONTH) + ", " + 
					roamingCal.get(Calendar.YEAR) + " ");
		}
			
	final void getThreadedHTTPDataCopyMeal() {
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTime(dt);
		int iDay=gc.get(Calendar.DAY_OF_MONTH);
		int iMonth=gc.get(Calendar.MONTH)+1;
		int iYear=gc.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, hence the +1; parts are not zero-padded, so month 3, day 5
		// reads 3/5/ followed by the year. strDate is the meal's date, strDate2 the chosen target.
		final String strDate=iMonth+"/"+iDay+"/"+iYear;
		final String strDate2=(roamingCal.get(Calendar.MONTH)+1)+"/"
				+roamingCal.get(Calendar.DAY_OF_MONTH)+"/"+
				roamingCal.get(Calendar.YEAR);
		// Counts attempts for the retry limit in handlerMP. It is reset on success and after the last failure.
		httpTryCount++;	
		if(!progressOpen) {
			progressDialog=ProgressDialog.show(anchor.getContext(),"","Copying...", true,false);
			progressOpen=true;
		}
		// The request runs off the UI thread and reports only through handlerMP: 0 for a completed
		// request, -1 for any exception.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					//time to wait for connection
					int timeoutConnection = 3000;
					// Connect within 3 seconds and wait at most 5 seconds for data; either timeout
					// throws and becomes message -1.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					//time to wait for data
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);     	            
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					String requestURL;
					// Meal ids below 5 are sent shifted down by one
					int requestMealID = mealID;
					if(requestMealID < 5) {
						// So ids 1 to 4 are sent as 0 to 3 while 5 and above go unchanged; the
						// same value fills both meal and new_meal.
						requestMealID--;
					}
					requestURL = "https://api.foodlog.example/iphone/iphone_handler2.asp"
							+ "?"+"a=" + URLEncoder.encode("47", "UTF-8")
							+ "&"+"u=" + URLEncoder.encode(eUsername, "UTF-8")
							+ "&"+"p=" + URLEncoder.encode(ePassword,"UTF-8")
							+ "&"+"dteCopyFrom=" + URLEncoder.encode(strDate, "UTF-8")
							+ "&"+"dteCopyTo=" + URLEncoder.encode(strDate2, "UTF-8")
							+ "&"+"meal=" + URLEncoder.encode(String.valueOf(requestMealID), "UTF-8")
							+ "&"+"new_meal="+ URLEncoder.encode(String.valueOf(requestMealID), "UTF-8")
							+ "&"+"goalnum=" + URLEncoder.encode(String.valueOf(appState.getMTGoalNum()),"UTF-8")
							+ "&"+"did=android";
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler <String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler throws for a status of 300 or above, so such a
						// status fails like a timeout; the body is stored but not examined.
						strResponse = httpclient.execute(httpget, responseHandler);
					} finally {
						// Runs whether execute returns or throws, releasing the client's
						// connections.
						httpclient.getConnectionManager().shutdown();
					}
					handlerMP.sendEmptyMessage(0);
				} catch (Exception e) {
					handlerMP.sendEmptyMessage(-1);
				}
			}
		};		  
		t.start(); 
	}

	/**
	 * Created without a Looper while the popup is built in a click listener, so handleMessage runs
	 * on the UI thread where the dialogs can be touched.
	 */
	final Handler handlerMP = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(progressOpen) {
				progressDialog.dismiss();
				progressOpen=false;
			}
			// httpTryCount is 1 after the first attempt, so one failure triggers a retry; a second
			// failure sees 2 and falls to the alert, giving at most two attempts per press of
			// Copy.
			if(msg.what==-1&&httpTryCount<2) {//If the request failed, try it again.
				getThreadedHTTPDataCopyMeal();
			}
			else if (msg.what==0) {
				//we have the data
				// TODO: nicer way to detect success
				httpTryCount = 0;
				dismiss();
				appState.setShouldUpdateTodayScreen(true);
			} else {
				// Reset so a later press of Copy gets its own two attempts.
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(anchor.getContext());
				builder.setTitle("Oops");  
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				builder.show();
			}
		}
	};
} 

}
