/*
 * Shows one exercise entry for a day, turns the typed minutes into a calorie figure from an
 * equation string and the user's weight, and saves, deletes or checks the favorite status of the
 * entry through HTTP GET requests to a remote handler. Each network call runs on its own
 * background Thread, stores the raw reply in a field, then posts 0 (success) or -1 (failure) to a
 * Handler created on the UI thread. That Handler dismisses any progress dialog, retries, shows an
 * alert or leaves the screen. onCreate must run first: it reads the extras, may fetch the weight,
 * and starts the favorite check unless the caller is 7. The add, delete and weight calls share one
 * retry counter and one progress dialog.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FitnessDetail extends Activity {
	//Logcat tag
	private static final String TAG = "FitnessDetail";
	
	/**
	 * Cast from the application context, so the app's Application class must be UserData; it
	 * supplies credentials, weight and unit, and receives the refresh flag after a save or delete.
	 */
	UserData appState;
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Both credentials are URL-encoded into every request URL; they start empty and are replaced
	 * in onCreate.
	 */
	private String eUsername = "";
	private String ePassword = "";
	/**
	 * Comes from the caller's extras and is appended to URLs without encoding, both as
	 * dteDateShowing and selDayAdded, and is passed back to the Fitness screen.
	 */
	private String strDate;
	
	TextView fitd_namelabel;
	EditText fitd_minutesvalue;
    TextView fitd_caloriesburnedvalue;
    CheckBox fitd_checkbox;
    Button fitd_savebtn;
    TextView fitd_favoritelabel;
    Button fitd_deletebtn;
    
    private String fitnessName;
    /**
     * In edit mode this identifies the stored entry (sent as iExEditID and iDeleteID); otherwise
     * it is the exercise chosen from the list (sent as selExerciseList).
     */
    private long fitnessID;
    /**
     * Sent as exerciseID when asking for favorite status and as iExerciseInfoID when editing.
     */
    private int fitnessInfoID = 0;
    /**
     * Parsed on every keystroke by filterTextWatcher; it must not be null once the minutes field
     * changes, since its length is read first.
     */
    private String fitnessEquation;
    private boolean isEditMode;
    /**
     * Shown unchanged in edit mode; a new value is only computed once the user edits the minutes.
     */
    private int caloriesBurnedPassed = 0;
    private int minutesPassed = 0;
    
    /**
     * Each response field is written on a worker thread and read only by the parse method on that
     * same thread.
     */
    private String strResponseAddFitnessItem="";
    private String strResponseDeleteActivity="";
    private String strResponseGetWeight="";
    private String strResponseIsFitnessFavorite="";
    
    /**
     * Pounds unless isMetric is true, in which case it is converted to pounds only inside the
     * calorie calculation.
     */
    private Float userWeight;
    private Boolean isMetric;
    
    private int caloriesBurnedCalculated;
    
    private ProgressDialog progressDialog1=null;
    
    /**
     * Shared by the add, delete and weight requests: each call adds one, success or final failure
     * resets it to 0, and the add and weight handlers retry only while it is below 2.
     */
    private int httpTryCount=0;
    /**
     * Separate counter for the favorite query so its retries do not consume the save request's
     * attempts.
     */
    private int httpTryCountFavorite=0;
    /**
     * Stays -1 only when there are no extras; a missing key with extras present reads as 0, which
     * falls into the default branches. 7 hides the favorite checkbox, 8 returns a result, 6
     * reopens Fitness with fromIntent 9.
     */
    private int fromIntent = -1;
    
    /**
     * Set only by the delete and weight paths when they create the dialog, so their handlers know
     * a dialog exists to dismiss.
     */
    private boolean progressOpen = false;
    
    /**
     * Filled by parseDataIsFitnessFavorite before the handler reads it, so it is valid only after
     * a 0 message.
     */
    private boolean isFitnessFavorite = false;
    
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = ((UserData)getApplicationContext());
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        setContentView(R.layout.fitnessdetail);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", 20, this);
        tracker.trackPageView("/fitnessDetailScreen");
        
        fitd_namelabel = (TextView)findViewById(R.id.fitd_namelabel);
        fitd_minutesvalue = (EditText)findViewById(R.id.fitd_minutesvalue);
        fitd_caloriesburnedvalue = (TextView)findViewById(R.id.fitd_caloriesburnedvalue);
        fitd_checkbox = (CheckBox)findViewById(R.id.fitd_checkbox);
        fitd_savebtn = (Button)findViewById(R.id.fitd_savebtn);
        fitd_favoritelabel = (TextView)findViewById(R.id.fitd_favoritelabel);
        fitd_deletebtn = (Button)findViewById(R.id.fitd_deletebtn);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	fromIntent = extras.getInt("com.meldavel.app.fromIntent");
        	fitnessName = extras.getString("com.meldavel.app.fitnessName");
        	fitnessID = extras.getLong("com.meldavel.app.fitnessID");
        	fitnessInfoID = extras.getInt("com.meldavel.app.fitnessInfoID");
        	fitnessEquation = extras.getString("com.meldavel.app.fitnessEquation");
        	isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
        	strDate = extras.getString("com.meldavel.app.fitnessDate");
        	minutesPassed = extras.getInt("com.meldavel.app.fitnessMinutes");
        	caloriesBurnedPassed = extras.getInt("com.meldavel.app.fitnessCaloriesBurned");
        }
        
        TextView lblTitleBarLabel = (TextView)findViewById(R.id.titlebarlabel);
        lblTitleBarLabel.setText("Fitness Detail");
        
        fitd_namelabel.setText(fitnessName);
        
        if(isEditMode){
        	// The fields are filled before the TextWatcher is attached, so the passed calorie
        	// value is shown as is instead of being recalculated from the minutes.
        	fitd_minutesvalue.setText(Integer.toString(minutesPassed));
        	fitd_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedPassed));
        }
        
        if(isEditMode){
        	fitd_deletebtn.setVisibility(View.VISIBLE);
        }else{
        	fitd_deletebtn.setVisibility(View.GONE);
        }
        
        fitd_minutesvalue.addTextChangedListener(filterTextWatcher);
        fitd_savebtn.setOnClickListener( saveButtonListener );
        fitd_deletebtn.setOnClickListener( deleteButtonListener );
        
        userWeight=appState.getUserWeight();
        isMetric=appState.getIsMetric();
        // A missing or below-1 weight is replaced by 150 so calories can be computed at once; the
        // fetch then overwrites it if the server returns a value.
        if((userWeight==null)||(userWeight<1.0f)){
        	userWeight=150.0f;
        	getThreadedHTTPDataGetWeight();
        }
        
        if(isMetric==null){
        	isMetric=false;
        }
        
        // Callers marked 7 skip the network check and show the favorite text directly; everyone
        // else learns the status from the server.
        if(fromIntent == 7){
        	fitd_checkbox.setVisibility(View.INVISIBLE);
    		fitd_favoritelabel.setText("This exercise is saved as a favorite");
    	}else{
    		getThreadedHTTPDataIsFitnessFavorite();
    	}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher that was added in onCreate and stops the analytics session started
		// there.
		fitd_minutesvalue.removeTextChangedListener(filterTextWatcher);
		tracker.stop();
	}
	
	 /**
	  * Sends the save request, a=22 for an edit of an existing entry or a=21 for a new one, and
	  * reports 0 only when the reply begins with OK.
	  */
	 private void getThreadedHTTPDataAddFitnessItem() {
	    	httpTryCount = httpTryCount + 1;
	    	// A retry reuses the dialog already on screen instead of stacking a second one, and
	    	// none is created while the activity is finishing.
	    	if((progressDialog1==null || !progressDialog1.isShowing()) && !isFinishing()) {
				progressDialog1 = ProgressDialog.show(this, "", 
						"Syncing...", true, false);
			}
	    	
	    	Thread t = new Thread() {
				public void run() {
					try {
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 5000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						String requestURL = "";
						if(isEditMode){
							requestURL = "http://www.tracker-service.example/iphone/iphone_handler2.asp?a=22&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&dteDateShowing=" + strDate;
							requestURL = requestURL + "&iGoalNum=";
							requestURL = requestURL + "&isFavorite=no";
							requestURL = requestURL + "&iExEditID=" + fitnessID;
							requestURL = requestURL + "&iExerciseInfoID=" + fitnessInfoID;
							// Minutes and calories are read from the views when the request is
							// built, so they reflect the values present at the moment of the
							// attempt.
							requestURL = requestURL + "&txtMinutes=" + fitd_minutesvalue.getText().toString();
							requestURL = requestURL + "&txtCalories=" + fitd_caloriesburnedvalue.getText().toString();
							requestURL = requestURL + "&extype="; 
							requestURL = requestURL + "&selDayAdded=" + strDate;
							if(fitd_checkbox.isChecked()){
								requestURL = requestURL + "&cbFavorites=yes";
							}else{
								requestURL = requestURL + "&cbFavorites=no";
							}
							requestURL = requestURL + "&did=android";
						}else{
							requestURL = "http://www.tracker-service.example/iphone/iphone_handler2.asp?a=21&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&dteDateShowing=" + strDate;
							requestURL = requestURL + "&iGoalNum=";
							requestURL = requestURL + "&isFavorite=no";
							requestURL = requestURL + "&selExerciseList=" + fitnessID;
							requestURL = requestURL + "&txtMinutes=" + fitd_minutesvalue.getText().toString();
							requestURL = requestURL + "&txtCalories=" + fitd_caloriesburnedvalue.getText().toString();
							requestURL = requestURL + "&extype=";
							requestURL = requestURL + "&selDayAdded=" + strDate;
							if(fitd_checkbox.isChecked()){
								requestURL = requestURL + "&cbFavorites=yes";
							}else{
								requestURL = requestURL + "&cbFavorites=no";
							}
							requestURL = requestURL + "&did=android";
						}
						HttpGet httpget =
							new HttpGet(requestURL);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							// BasicResponseHandler throws for non-2xx statuses, which the outer
							// catch turns into a -1 message.
							strResponseAddFitnessItem = httpclient.execute(httpget, responseHandler);
						} finally {
							// Shutting down the connection manager in finally releases the
							// connection whether the request succeeded or threw.
							httpclient.getConnectionManager().shutdown();
						}
						if(parseDataAddFitnessItem(strResponseAddFitnessItem)){
							handlerAddFitnessItem.sendEmptyMessage(0);
						} else{
							handlerAddFitnessItem.sendEmptyMessage(-1);
						}
						
					} catch (Exception e) {
						// Any failure, including URL encoding, network timeouts (3 s to connect, 5
						// s for data) and HTTP error statuses, is reported the same way.
						handlerAddFitnessItem.sendEmptyMessage(-1);
						return;
					}
				}
			};
			t.start();
	    }
	    
	    private Handler handlerAddFitnessItem = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissed on every message, so a retry shows a fresh dialog through
				// getThreadedHTTPDataAddFitnessItem.
				if(progressDialog1 != null)progressDialog1.dismiss();
				// First attempt leaves the counter at 1, so a failure retries once; the second
				// attempt raises it to 2, and a second failure shows the alert and resets the
				// counter.
				if(msg.what == -1 && httpTryCount < 2){
					getThreadedHTTPDataAddFitnessItem();
				}else{
					if(msg.what == -1 && httpTryCount >= 2){
						httpTryCount = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
						builder.setTitle("Oops");
						builder.setMessage("An error occurred. Please make sure you are connected and try again.");
						builder.setPositiveButton("ok", null);
						if(!isFinishing()) builder.show();
					} else if(msg.what == 0){
						httpTryCount = 0;
						// Marks the day's summary as stale so another screen reloads it after this
						// save.
						appState.setShouldUpdateTodayScreen(true);
						// Caller 8 expects a result and is simply returned to; other callers get a
						// new Fitness screen for the same date before this one finishes.
						switch(fromIntent){
						case 8:
							setResult(RESULT_OK);
							break;
						case 6:
							Intent intFitness = new Intent(FitnessDetail.this, Fitness.class);
							intFitness.putExtra("com.meldavel.app.currentDate", strDate);
							intFitness.putExtra("com.meldavel.app.fromIntent", 9);
							startActivity(intFitness);
							break;
						default:
							Intent intFitnessDefault = new Intent(FitnessDetail.this, Fitness.class);
							intFitnessDefault.putExtra("com.meldavel.app.currentDate", strDate);
							startActivity(intFitnessDefault);
							break;
						}
						finish();
					}
				}
			}
	    };
	    
	    /**
	     * Asks the server whether this exercise is a favorite; no progress dialog is shown, so the
	     * screen stays usable while it runs.
	     */
	    private void getThreadedHTTPDataIsFitnessFavorite() {
	    	httpTryCountFavorite = httpTryCountFavorite + 1;
	    	
				Thread t = new Thread() {
					public void run() {
						try {
							HttpParams httpParameters = new BasicHttpParams();
							// Set the timeout in milliseconds until a connection is established.
							int timeoutConnection = 3000;
							HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
							// Set the default socket timeout (SO_TIMEOUT) 
							// in milliseconds which is the timeout for waiting for data.
							int timeoutSocket = 5000;
							HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
							
							HttpClient httpclient = new DefaultHttpClient(httpParameters);
							String requestURL = "";
							requestURL = "http://www.tracker-service.example/iphone/iphone_handler2.asp?a=30&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&exerciseID=" + Integer.toString(fitnessInfoID) + "&did=android";
							HttpGet httpget =
								new HttpGet(requestURL);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							try {
								strResponseIsFitnessFavorite = httpclient.execute(httpget, responseHandler);
							} finally {
								httpclient.getConnectionManager().shutdown();
							}
							parseDataIsFitnessFavorite(strResponseIsFitnessFavorite);
							handlerIsFitnessFavorite.sendEmptyMessage(0);
							
						} catch (Exception e) {
							handlerIsFitnessFavorite.sendEmptyMessage(-1);
							return;
						}
					}
				};
				t.start();
	    }
	    
	    private Handler handlerIsFitnessFavorite = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Retries once; after a second failure nothing is changed and the checkbox keeps
				// its layout default.
				if(msg.what == -1 && httpTryCountFavorite < 2){
					getThreadedHTTPDataIsFitnessFavorite();
				}
				if(msg.what == 0){
					httpTryCountFavorite = 0;
					if(isFitnessFavorite){
						fitd_checkbox.setVisibility(View.INVISIBLE);
						fitd_favoritelabel.setText("This exercise is saved as a favorite");
					} else {
						fitd_checkbox.setVisibility(View.VISIBLE);
						fitd_favoritelabel.setText("Check to save as favorite");
					}
				}
			}
	    };
	    
	    /**
	     * Only a reply starting with YES counts as a favorite; an empty or any other reply means
	     * not a favorite.
	     */
	    private void parseDataIsFitnessFavorite(String response){
			if(response.length() > 0){
				if(response.startsWith("YES")){
					isFitnessFavorite = true;
				} else{
					isFitnessFavorite = false;
				}
			} else{
				isFitnessFavorite = false;
			}
		}
	
	/**
	 * Only a reply starting with OK counts as a successful save; an empty reply fails.
	 */
	private boolean parseDataAddFitnessItem(String response){
    	boolean retVal = false;
    	
    	if(response.length() > 0){
    		if(response.startsWith("OK")){
    			retVal = true;
    		} else{
    			retVal = false;
    		}
    	}
    	
		return retVal;
    }
	
	/**
	 * Validates the minutes and calories fields and only starts the save request when every check
	 * passes; otherwise one alert lists the problems.
	 */
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	String errorMsg = "";
        	boolean isError = false;
        	String newMinutes = fitd_minutesvalue.getText().toString();
        	String newCaloriesBurned = fitd_caloriesburnedvalue.getText().toString();
        	
        		if(newMinutes.length() < 1){
            		isError = true;
            		errorMsg += "How Long must not be blank.\n";
            	}
            		try{
            			double min = Utilities.safeParseDouble(newMinutes);
            			// Allowed range is 1 to 500 inclusive, so 0 or 501 is rejected as out of
            			// range.
            			if((min < 1) || (min > 500)){
            				isError = true;
            				errorMsg += "How Long value is out of range.";
            			}
            		}catch(Exception e){
            			isError = true;
            		}
        		if(newCaloriesBurned.toString().length() < 1){
            		isError = true;
            		errorMsg += "Calories Burned must not be blank.\n";
            	}
        	
        	if(isError){
        		AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
    			builder.setTitle("Error");
    			// A parse exception sets isError without adding text, so this generic message
    			// covers that case.
    			if(errorMsg.length()==0){
    				errorMsg="Please fix input values";
    			}
    			builder.setMessage(errorMsg);
    			builder.setPositiveButton("ok", null);
    			if(!isFinishing()) builder.show();
        	}else{
        		getThreadedHTTPDataAddFitnessItem();
        	}
        }
    };
	
	/**
	 * Sends the delete request (a=23) for the entry id; the reply body is not checked, so any
	 * successful HTTP response counts as deleted.
	 */
	private void getThreadedHTTPDataDeleteActivity() {
    	httpTryCount = httpTryCount + 1;
    	if((progressDialog1==null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", 
					"Deleting Activity...", true, false);
			progressOpen = true;
		}
    	
			Thread t = new Thread() {
				public void run() {
					try {
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 5000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						String requestURL = "";
						requestURL = "http://www.tracker-service.example/iphone/iphone_handler2.asp?a=23&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&iDeleteID=" + Long.toString(fitnessID) + "&did=android";
						HttpGet httpget =
							new HttpGet(requestURL);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							strResponseDeleteActivity = httpclient.execute(httpget, responseHandler);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
						handlerDeleteActivity.sendEmptyMessage(0);
						
					} catch (Exception e) {
						handlerDeleteActivity.sendEmptyMessage(-1);
						return;
					}
				}
			};
			t.start();
    }
    
    private Handler handlerDeleteActivity = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// progressOpen guards the dismiss so a message arriving without a dialog does nothing
			// to the UI.
			if(progressOpen){
				if(progressDialog1 != null) {
					progressDialog1.dismiss();
					progressOpen = false;
				}
			}
			// Delete has no retry: a single failure resets the counter and shows the alert.
			if (msg.what == 0) {
				httpTryCount = 0;
				appState.setShouldUpdateTodayScreen(true);
				// Mirrors the save handler: caller 8 gets RESULT_OK, everyone else is sent back to
				// Fitness for the same date.
				if(fromIntent == 8){
					setResult(RESULT_OK);
				}else{
					Intent intent = new Intent(FitnessDetail.this, Fitness.class);
					intent.putExtra("com.meldavel.app.currentDate", strDate);
					startActivity(intent);
				}
				finish();
			} else {
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			}
		}
    };
    
    /**
     * Requires confirmation before deleting; Yes starts the request and No only closes the dialog.
     */
    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
        	builder.setTitle("Confirm");
        	builder.setMessage("Are you sure you wish to delete this activity for this day?");
        	builder.setPositiveButton("Yes", null);
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				getThreadedHTTPDataDeleteActivity();
    			}
    		});										
    		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		});										
    		if(!isFinishing()) builder.show();
        }
    };
    
    
    
    /**
     * Recomputes calories burned on each change of the minutes field, using the equation, the
     * weight and the unit setting.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        	
        	String str = s.toString();
        	// Empty equation, non-positive weight or an empty field all show 0 instead of
        	// computing.
        	if(fitnessEquation.length() > 0 && userWeight > 0 && str.length() > 0){
        		double multiplier = 1;
        		double ffactor = 0;
        		// The multiplier is the text before the first asterisk with its first character
        		// dropped, so an equation such as (0.1*w)+1 gives 0.1.
        		String[] multArr = fitnessEquation.split("\\*");
        		if(multArr.length > 1){
        			multiplier = Utilities.safeParseDouble(multArr[0].trim().substring(1));
        		}
        		String[] ffArrPlus = fitnessEquation.split("\\+");
        		String[] ffArrMinus = fitnessEquation.split("\\-");
        		// A plus sign takes precedence; only without one is the text after a minus sign
        		// used, negated, as the offset.
        		if(ffArrPlus.length > 1){
        			ffactor = Utilities.safeParseDouble(ffArrPlus[1].trim());
        		} else if(ffArrMinus.length > 1){
        			ffactor = (-1 * Utilities.safeParseDouble(ffArrMinus[1].trim()));
        		}
        		double minutes = 0;
        		// Input starting with a dot is treated as 0 minutes.
        		if(!str.startsWith(".")){
        			minutes = Utilities.safeParseDouble(str);
        		}
        		// Convert to pounds locally so the stored weight is not converted again on every keystroke
        		float weightLbs = userWeight;
        		// Metric weights are in kilograms and converted here, for example 80 kg becomes
        		// about 176.4 lb.
        		if(isMetric){
        			weightLbs = weightLbs * (float)(2.2046);
        		}
        		// Weight is capped at 275 lb before use, so heavier users get the same calorie
        		// figure as a 275 lb user.
        		if(weightLbs>275){
        			weightLbs=275f;
        		}
        		double intermediateCalc = (weightLbs * multiplier) + ffactor;
        		// With 150 lb, multiplier 0.1 and offset 1 the rate is 16 per minute, so 30
        		// minutes gives 480; the cast to int truncates any fraction.
        		caloriesBurnedCalculated = (int)(minutes*intermediateCalc);
        		fitd_caloriesburnedvalue.setText(Integer.toString(caloriesBurnedCalculated));
        	} else{
        		fitd_caloriesburnedvalue.setText("0");
        	}
        }

    };
    
    /**
     * Fetches the user's weight (a=27) when none is known; it shares the retry counter and
     * progress dialog with the save and delete requests.
     */
    private void getThreadedHTTPDataGetWeight() {
    	httpTryCount = httpTryCount + 1;
    	if((progressDialog1==null || !progressDialog1.isShowing()) && !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", 
					"Loading...", true, false);
			progressOpen = true;
		}
    	
			Thread t = new Thread() {
				public void run() {
					try {
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 5000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						String requestURL = "";
						requestURL = "http://www.tracker-service.example/iphone/iphone_handler2.asp?a=27&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&did=android";
						HttpGet httpget =
							new HttpGet(requestURL);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							strResponseGetWeight = httpclient.execute(httpget, responseHandler);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
						// Parsing runs on the worker thread before the message is sent, so
						// userWeight is already updated when the handler runs.
						parseDataGetWeight(strResponseGetWeight);
						
						handlerGetWeight.sendEmptyMessage(0);
						
					} catch (Exception e) {
						handlerGetWeight.sendEmptyMessage(-1);
						return;
					}
				}
			};
			t.start();
    }
    
    private Handler handlerGetWeight = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(progressOpen){
				// Safe to call without a null check here because progressOpen is set only when the
				// dialog was just created.
				progressDialog1.dismiss();
				progressOpen = false;
			}
			// Same pattern as the save handler: one retry, then an alert; on success the counter
			// is reset and the weight stays as parsed.
			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPDataGetWeight();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDetail.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if(!isFinishing()) builder.show();
			} else if (msg.what == 0){
				httpTryCount = 0;
			} 
		}
    };
    
    /**
     * Takes the first pipe-separated field of the reply as the weight and stores it in the shared
     * app state; if parsing throws, the 150 placeholder remains.
     */
    private void parseDataGetWeight(String response){
		if(response.length() > 0){
			String[] tmpArr = response.split("\\|");
			if(tmpArr.length > 0){
				try{
					userWeight = Utilities.safeParseFloat(tmpArr[0]);
					appState.setUserWeight(userWeight);
				}catch(Exception e){
					
				}
			}
		}
	}
}
