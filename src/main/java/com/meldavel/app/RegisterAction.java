/*
 * Submits the account registration saved in the "REGINFO" preferences to a remote server and sends
 * the user on according to the reply. onCreate reads and checks the saved values.
 * getThreadedHTTPData then posts them as a form on a background thread, and parseData sorts the
 * reply. The handler, on the UI thread, either retries, shows an error, or saves the credentials
 * and the returned user number before opening Splash. strResponse, isError and errorMessage are
 * written by the worker thread and read by the handler only after the message the worker posts,
 * and httpTryCount limits the request to two attempts.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.DBAdapter;
import com.meldavel.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RegisterAction extends Activity {

	private static final String TAG = "RegisterAction";

	/**
	 * Opened and closed around a single insert on the success path; created in onCreate before any
	 * request can finish.
	 */
	DBAdapter db;
	UserData appState;

	TextView pageLabel;
	Button restartButton;

	/**
	 * Registration values copied from "REGINFO" in onCreate and only read afterwards, including by
	 * the worker thread.
	 */
	private String genderFromFile = null;
	private String measunitFromFile = null;
	private String startingweightFromFile = null;
	private String goalweightFromFile = null;
	private int height1FromFile = 0;
	private int height2FromFile = 0;
	private String birthdateFromFile = null;
	private int planFromFile = 0;
	private String plantargetdateFromFile = null;

	private String usernameFromFile = null;
	private String passwordFromFile = null;
	private String emailFromFile = null;

	/**
	 * Raw server reply, set by the worker thread before it posts message 0.
	 */
	private String strResponse = "";

	private ProgressDialog progressDialog1 = null;

	/**
	 * Incremented at the start of every attempt, so after the first failure it is 1 (retry) and
	 * after the second it is 2 (give up).
	 */
	private int httpTryCount = 0;

	private boolean progressOpen = false;

	/**
	 * Set only by parseData, never cleared here, and read by the handler to pick the error or
	 * success branch.
	 */
	private boolean isError = false;
	private String errorMessage = "";
	
	private String requestURL = "";

	// Handles the result of the registration request (retry, error or success)
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Example: attempt 1 throws, so count is 1 and a second attempt starts. If that also
			// throws, count is 2 and the next branch ends the flow.
			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPData();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				pageLabel.setText("An error occurred. Please make sure you are connected and try again by restarting the app.");
				restartButton.setVisibility(View.VISIBLE);
				restartButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Restarting goes back to the Registration screen so the user can try
						// again from the start.
						Intent intent = new Intent(RegisterAction.this,
								Registration.class);
						startActivity(intent);
						finish();
					}
				});
			} else if (msg.what == 0) {
				
				// Resets the attempt counter once any reply has arrived, whether it reports
				// success or an error.
				httpTryCount = 0;
				
				if(isError)
				{
					handleError();
				}
				else
				{
					long newUserNumber = -1;
					boolean hasUserNumber = false;
					// isError is false here, so parseData found exactly two colon-separated parts
					// with "OK" in the first. tmpArr[1] therefore exists. Example: "OK:12345"
					// gives user number 12345, while "OK:abc" keeps hasUserNumber false.
					if (strResponse.length() > 0) {
						String[] tmpArr = strResponse.split(":");
						if (tmpArr[0].contains("OK") && tmpArr[1].length() > 0 && tmpArr[1].length() > 0 && Utilities.isNumeric(tmpArr[1])) {
							newUserNumber = Utilities.safeParseLong(tmpArr[1]);
							hasUserNumber = true;
						}
					}
					
					SharedPreferences settings = getSharedPreferences(
							"USERINFO", 0);
					SharedPreferences.Editor editor = settings.edit();

					// Credentials are saved even when no user number could be parsed; USERNUMBER
					// is written only when one could.
					editor.putString("USERNAME", usernameFromFile);
					editor.putString("PASSWORD", passwordFromFile);

					if (hasUserNumber) {
						editor.putString("USERNUMBER",
								Long.toString(newUserNumber));
					}
					editor.commit();
					
					if (hasUserNumber){
						appState.setUserNumber(newUserNumber);
						
						db.open();
						// The name and password for the local row come from appState, not from the
						// preference values sent to the server.
						db.insertUser(appState.getUserName(), appState.getPassword(), Long.toString(newUserNumber));
						db.close();
					}
	
					Intent intent = new Intent(RegisterAction.this, Splash.class);
					startActivity(intent);
	
					finish();
				}

			}
			
			// Runs after every branch, including the retry branch, so it closes whichever dialog
			// getThreadedHTTPData showed.
			if (progressOpen && progressDialog1 != null) {
				progressDialog1.dismiss();
				progressOpen = false;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the application object is a UserData; the cast fails otherwise.
		appState = ((UserData) getApplicationContext());

		setContentView(R.layout.registeraction);

		pageLabel = (TextView) findViewById(R.id.ra_label);

		restartButton = (Button) findViewById(R.id.ra_restartbtn);

		SharedPreferences settings = getSharedPreferences("REGINFO", 0);

		genderFromFile = settings.getString("GENDER", null);
		measunitFromFile = settings.getString("MEASUREMENTUNIT", null);
		startingweightFromFile = settings.getString("CURRENTWEIGHT", null);
		goalweightFromFile = settings.getString("GOALWEIGHT", null);
		// Heights are not part of the null check below, so missing keys fall back to 5 and 3
		// instead of blocking the request.
		height1FromFile = settings.getInt("HEIGHT1", 5);
		height2FromFile = settings.getInt("HEIGHT2", 3);
		birthdateFromFile = settings.getString("BIRTHDATE", null);
		planFromFile = settings.getInt("PLAN", 0);
		plantargetdateFromFile = settings.getString("PLANTARGETDATE", null);

		usernameFromFile = settings.getString("USERNAME", null);
		passwordFromFile = settings.getString("PASSWORD", null);
		emailFromFile = settings.getString("EMAIL", null);

		boolean paramError = false;

		// Any missing text value skips the network call entirely.
		if (genderFromFile == null || measunitFromFile == null
				|| startingweightFromFile == null || goalweightFromFile == null
				|| birthdateFromFile == null || usernameFromFile == null
				|| passwordFromFile == null || emailFromFile == null || plantargetdateFromFile == null) {
			paramError = true;
		}

		db = new DBAdapter(this);

		if (!paramError) {
			getThreadedHTTPData();
		} else {
			// Setting the count to 2 first makes the -1 message take the give-up branch, not a
			// retry.
			httpTryCount = 2;
			handler.sendEmptyMessage(-1);
		}

	}

	private void getThreadedHTTPData() {
		// Counted before the thread starts, so the handler sees the attempt even if it fails at
		// once.
		httpTryCount++;
		
		//Show progress dialog while we wait for response
		if((null == progressDialog1 || !progressDialog1.isShowing()) && !isFinishing() ){
			progressDialog1 = ProgressDialog
					.show(RegisterAction.this,
							"",
							"Building personalized plan.\n\nPlease wait...",
							true, false);
			progressOpen = true;
		}

		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					// Builds the same fields as a query string and stores it in requestURL. The
					// request itself sends them as the form body assembled further down.
					StringBuilder url = new StringBuilder();
					url.append("http://www.tracker.example/iphone/iphone_handler2.asp?"
							.replace("iphone/iphone_handler2.asp?", "account/register_iphone_auto.asp?"));
					url.append("email=");
					url.append(emailFromFile);
					url.append("&username=");
					url.append(usernameFromFile);
					url.append("&password=");
					url.append(passwordFromFile);
					url.append("&birthday=");
					url.append(birthdateFromFile);
					url.append("&gender=");
					url.append(genderFromFile);
					url.append("&diabetes=0");
					url.append("&pregnant=0");

					// Usernames starting with "droid_" are flagged with auto=1, all others with
					// auto=0.
					if (usernameFromFile.startsWith("droid_")) {
						url.append("&auto=1");
					} else {
						url.append("&auto=0");
					}

					url.append("&plan=");
					// Maps the stored plan index to the value the server takes: 0→"0.5", 1→"1",
					// 2→"1.5", 3→"2", and 4 or any other index→"0".
					switch (planFromFile) {
					case 0:
						url.append("0.5");
						break;
					case 1:
						url.append("1");
						break;
					case 2:
						url.append("1.5");
						break;
					case 3:
						url.append("2");
						break;
					case 4:
						url.append("0");
						break;
					default:
						url.append("0");
						break;
					}

					if ("standard".equals(measunitFromFile)) {
						
						url.append("&strHeightMeas=Feet");
						url.append("&selMeasure=Pounds");
						url.append("&iHeight=");
						url.append(height1FromFile);
						
						url.append("&iHeight2=");
						url.append(height2FromFile);
						
					} else {
						
						url.append("&strHeightMeas=Meters");
						url.append("&selMeasure=Kilograms");
						
						// metric height is stored as total centimeters; split into meters and remaining cm
						int totalCM = height1FromFile; 
						int h2 = totalCM%100;
						int h1 = (totalCM - h2)/100;
						url.append("&iHeight=");
						url.append(h1);
						
						url.append("&iHeight2=");
						url.append(h2);
						
					}
					
					url.append("&txtCurrentWeight=");
					url.append(startingweightFromFile);

					url.append("&txtTargetWeight=");
					url.append(goalweightFromFile);

					url.append("&txtTargetDate=");
					url.append(plantargetdateFromFile);

					// The start date is always today on the device, formatted as a two-digit
					// month, a two-digit day and a four-digit year in the US locale.
					Date nowDate = new Date();
					String DATE_FORMAT_M = "MM";
					String DATE_FORMAT_D = "dd";
					String DATE_FORMAT_Y = "yyyy";
					SimpleDateFormat sdfM = new SimpleDateFormat(DATE_FORMAT_M, Locale.US);
					SimpleDateFormat sdfD = new SimpleDateFormat(DATE_FORMAT_D, Locale.US);
					SimpleDateFormat sdfY = new SimpleDateFormat(DATE_FORMAT_Y, Locale.US);

					url.append("&strStartMonth=");
					url.append(sdfM.format(nowDate));

					url.append("&strStartDay=");
					url.append(sdfD.format(nowDate));

					url.append("&strStartYear=");
					url.append(sdfY.format(nowDate));

					url.append("&iStartWeight=");
					url.append(startingweightFromFile);

					url.append("&editgoalnum=");
					url.append("&did=android");

					
					requestURL = url.toString();

					// The replace call applies only to the path literal, so a "tracker.server"
					// system property replaces the host part while the path stays the same.
					String postURL = System.getProperty("tracker.server", "http://www.tracker.example") + "/iphone/iphone_handler2.asp?"
							.replace("iphone/iphone_handler2.asp?", "account/register_iphone_auto.asp?");

					HttpParams httpParameters = new BasicHttpParams();
					// Waits 3 seconds to connect and 5 seconds between reads; a timeout throws
					// into the catch below and counts as a failed attempt.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							3000);
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);


					// post to the URL without its trailing '?'
					HttpPost httppost = new HttpPost(postURL.substring(0, postURL
							.length() - 1));

					// 22 is only the initial capacity; the list ends up with 20 pairs in both unit
					// branches.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							22);

					nameValuePairs.add(new BasicNameValuePair("email", emailFromFile));
					nameValuePairs.add(new BasicNameValuePair("username", usernameFromFile));
					nameValuePairs.add(new BasicNameValuePair("password", passwordFromFile));
					nameValuePairs.add(new BasicNameValuePair("birthday", birthdateFromFile));
					nameValuePairs.add(new BasicNameValuePair("gender", genderFromFile));
					nameValuePairs.add(new BasicNameValuePair("diabetes", "0"));
					nameValuePairs.add(new BasicNameValuePair("pregnant", "0"));

					if (usernameFromFile.startsWith("droid_")) {
						nameValuePairs.add(new BasicNameValuePair("auto", "1"));
					} else {
						nameValuePairs.add(new BasicNameValuePair("auto", "0"));
					}

					switch (planFromFile) {
					case 0:
						nameValuePairs.add(new BasicNameValuePair("plan", "0.5"));
						break;
					case 1:
						nameValuePairs.add(new BasicNameValuePair("plan", "1"));
						break;
					case 2:
						nameValuePairs.add(new BasicNameValuePair("plan", "1.5"));
						break;
					case 3:
						nameValuePairs.add(new BasicNameValuePair("plan", "2"));
						break;
					case 4:
						nameValuePairs.add(new BasicNameValuePair("plan", "0"));
						break;
					default:
						nameValuePairs.add(new BasicNameValuePair("plan", "0"));
						break;
					}
					

					if ("standard".equals(measunitFromFile)) {
						nameValuePairs.add(new BasicNameValuePair("strHeightMeas", "Feet"));
						nameValuePairs.add(new BasicNameValuePair("selMeasure", "Pounds"));
						
						nameValuePairs.add(new BasicNameValuePair("iHeight", Integer.toString(height1FromFile)));
						nameValuePairs.add(new BasicNameValuePair("iHeight2", Integer.toString(height2FromFile)));
					} else {
						nameValuePairs.add(new BasicNameValuePair("strHeightMeas", "Meters"));
						nameValuePairs.add(new BasicNameValuePair("selMeasure", "Kilograms"));
						
						// Same centimeter split as the query string, so both forms carry identical
						// height values.
						int totalCM = height1FromFile; 
						int h2 = totalCM%100;
						int h1 = (totalCM - h2)/100;
						
						nameValuePairs.add(new BasicNameValuePair("iHeight", Integer.toString(h1)));
						nameValuePairs.add(new BasicNameValuePair("iHeight2", Integer.toString(h2)));
					}
					nameValuePairs.add(new BasicNameValuePair("txtCurrentWeight", startingweightFromFile));

					nameValuePairs.add(new BasicNameValuePair("txtTargetWeight", goalweightFromFile));

					nameValuePairs.add(new BasicNameValuePair("txtTargetDate", plantargetdateFromFile));

					Date currentDate = new Date();
					String DATE_FORMAT_MONTH = "MM";
					String DATE_FORMAT_DAY = "dd";
					String DATE_FORMAT_YEAR = "yyyy";
					SimpleDateFormat sdfMonth = new SimpleDateFormat(DATE_FORMAT_MONTH, Locale.US);
					SimpleDateFormat sdfDay = new SimpleDateFormat(DATE_FORMAT_DAY, Locale.US);
					SimpleDateFormat sdfYear = new SimpleDateFormat(DATE_FORMAT_YEAR, Locale.US);

					nameValuePairs.add(new BasicNameValuePair("strStartMonth", sdfMonth.format(currentDate)));
					nameValuePairs.add(new BasicNameValuePair("strStartDay", sdfDay.format(currentDate)));
					nameValuePairs.add(new BasicNameValuePair("strStartYear", sdfYear.format(currentDate)));
					nameValuePairs.add(new BasicNameValuePair("iStartWeight", startingweightFromFile));
					nameValuePairs.add(new BasicNameValuePair("editgoalnum", ""));
					nameValuePairs.add(new BasicNameValuePair("did", "android"));

                    // Creating UrlEncodedFormEntity for the parameters
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
           			

					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler throws on a non-2xx status, so such replies take
						// the -1 path like network errors. The connection manager is shut down
						// either way.
						strResponse = httpclient.execute(httppost, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}

					// Parsed on the worker thread before the message is posted, so the handler
					// always sees the final isError and errorMessage.
					parseData(strResponse);

					handler.sendEmptyMessage(0);

				} catch (Exception e) {
					// Any failure, including one while building the form, is reported as message
					// -1 and goes through the retry logic.
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}

			}

		};

		t.start();
	}
	
	private void parseData(String response)
	{
		// Only a two-part reply whose first part contains "OK" counts as success. An empty reply
		// or any other number of colon-separated parts is an error with no message. Example:
		// "ERROR:Name in use" sets errorMessage to "Name in use", while "FAIL:x" is an error with
		// no text.
		if (response.length() > 0) {
			String[] tmpArr = response.split(":");
			if (tmpArr.length == 2) {
				if (!tmpArr[0].contains("OK")) {
					isError = true;
					
					if (tmpArr[0].contains("ERROR")) {
						errorMessage = tmpArr[1];
					}
				}
			} else {
				isError = true;
			}
		} else {
			isError = true;
		}
	}
	
	private void handleError() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Oops");
		// A server-supplied message wins; otherwise a generic connection message is shown.
		if (errorMessage.length() > 0) {
			builder.setMessage(errorMessage);
		} else {
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
		}
		
		builder.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismissing the alert closes this screen instead of retrying.
						RegisterAction.this.finish();
					}
				});

		// Skips showing the alert if the activity is already finishing, since it would have no
		// window to attach to.
		if(!isFinishing()){
			builder.show();
		}
	}


}
