/*
 * Shows one day's pie image and a list of calorie items fetched from the server, with buttons that
 * step the day back, forward or to today. Each date change calls getThreadedHTTPData, whose worker
 * thread stores the raw reply and posts 0 or -1 to handlerPie. On success the handler parses the
 * reply into adapterList and pieURL, updates the date label, renders the pie HTML and sets a new
 * list adapter. A failed request is retried once through httpTryCount before an alert is shown,
 * and the login check sends a logged-out user to Splash on create and resume.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;
import com.meldavel.utils.NavBar;
import static com.meldavel.androidtracker.utils.Utilities.isNetworkAvailable;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CaloriesDifferential extends ListActivity {
	    private static final String TAG = "CaloriesDifferential";
		UserData appState;
		
		private ProgressDialog progressDialog1 = null;
		private boolean progressOpen = false;	
		
		/**
		 * Raw reply, written by the worker thread and parsed later on the main thread by
		 * handlerPie.
		 */
		private String strResponse = "";
		
		private String eUsername = "";
		private String ePassword = "";

		
		/**
		 * Day being shown; each button changes it before refetching, and it is sent as iGoalDate.
		 */
		private Date currentDate;
		
		WebView pieView;
		
		GoogleAnalyticsTracker tracker;
		
		/**
		 * Counts attempts: getThreadedHTTPData increments it, and handlerPie retries while it is
		 * below 2, so each request runs at most twice.
		 */
		private int httpTryCount = 0;
		
		/**
		 * Parsed items for the current day. It is cleared and refilled on each success and backs
		 * GraphListAdapter, so list positions are indices into it.
		 */
		List<GraphItem> adapterList = new ArrayList<GraphItem>();
		
		/**
		 * Image address taken from the reply's second part; when it is empty, handlerPie shows a
		 * text message instead.
		 */
		private String pieURL = "";
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    
		    appState = ((UserData)getApplicationContext());
			eUsername = appState.getEncryptedUserName();
			ePassword = appState.getEncryptedPassword();
		    checkLogin();

		    setContentView(R.layout.caloriesdifferential);

			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-00000000-0", 20, this);

			NavBar nb = ((NavBar) findViewById(R.id.navBarCaloriesDifferential));
		    nb.setTabActive(4);
		    
		    isNetworkAvailable(this);
		    
			pieView = (WebView)findViewById(R.id.caloriesdifferential_piewebview);
			
			if(currentDate == null)
				currentDate = new Date();
			
			ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
			btnLeft.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Moves one calendar day back from the current value, keeping the time of day,
					// and refetches; there is no lower bound.
					GregorianCalendar c = new GregorianCalendar();
					c.setTime(currentDate);
					c.add(GregorianCalendar.DATE, -1);
					
					currentDate = c.getTime();
					
					getThreadedHTTPData();
				}
				
			});
			ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
			btnRight.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					GregorianCalendar c = new GregorianCalendar();
					c.setTime(currentDate);
					c.add(GregorianCalendar.DATE, 1);
					
					currentDate = c.getTime();
					
					// no paging further than a week ahead of today
					c.setTime(new Date());
					c.add(GregorianCalendar.DATE, 7);
					
					// The limit is now plus seven days, down to the millisecond. Once the advanced
					// date reaches it, currentDate is clamped to that instant and no request is
					// sent, so the label keeps the old date.
					if(currentDate.before(c.getTime())){
						getThreadedHTTPData();
					}else{
						currentDate = c.getTime();
					}

				}
				
			});
			
			Button btnMiddle = (Button)findViewById(R.id.btn_middle);

			
			String DATE_FORMAT = "MM/dd/yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			// The label is set before the first fetch so it shows today at once; handlerPie
			// rewrites it after each success.
			btnMiddle.setText(sdf.format(currentDate));
			
			btnMiddle.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Resets to the current instant and refetches.
					GregorianCalendar c = new GregorianCalendar();
					c.setTime(new Date());

					currentDate = c.getTime();
					getThreadedHTTPData();
				}
				
			});
			
			getThreadedHTTPData();
		}
		
		@Override
		public void onResume() {

		    super.onResume();
		    
		    checkLogin();
		}
		
		public void checkLogin(){
			if(!appState.isLoggedIn()){
				Intent intent = new Intent(this, Splash.class);
				startActivity(intent);
				this.finish();
			}
		}
		
		/**
		 * Dismisses the dialog first, so a retry through getThreadedHTTPData reopens it. After the
		 * second failure the counter goes back to 0, so the next button press gets two fresh
		 * attempts.
		 */
		private Handler handlerPie = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (progressOpen && progressDialog1 != null){
					progressDialog1.dismiss();
					progressOpen = false;
				}
				
				if(msg.what == -1 && httpTryCount < 2)
					getThreadedHTTPData();
				else if(msg.what == -1 && httpTryCount >= 2){
					httpTryCount = 0;
					AlertDialog.Builder builder = new AlertDialog.Builder(CaloriesDifferential.this);
					builder.setTitle("Oops");
					builder.setMessage("An error occurred. Please make sure you are connected and try again.");
					builder.setPositiveButton("ok", null);
					
					if(!CaloriesDifferential.this.isFinishing())
						builder.show();
				}
				else if(msg.what == 0){
					httpTryCount = 0;
					
					// Clears the previous day's data before parsing, so entries and the image
					// never carry over. With an unparsable reply both stay empty, and the text
					// message appears over an empty list.
					pieURL = "";
					adapterList.clear();
					parseDataPie(strResponse);
					
					// The label changes only after a success, so it always matches the data on
					// screen.
					Button btnMiddle = (Button) findViewById(R.id.btn_middle);
				    String DATE_FORMAT = "MM/dd/yyyy";
				    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				    btnMiddle.setText(sdf.format(currentDate));
					
					String graphHTML;
					// pieURL is HTML-escaped before going into the src attribute, so quotes or
					// ampersands in it cannot break the markup.
					if(pieURL.length() > 0)
						graphHTML = "<html><body style=\"margin:0;padding:0;left:0;top:0;\" bgcolor=\"#ffffff\"><center><img src=\"" + TextUtils.htmlEncode(pieURL) + "\"></center></body></html>";
					else
						graphHTML = "<html><body style=\"margin:0;padding:0;left:0;top:0;\" bgcolor=\"#ffffff\"><center>You have not entered any calories for today.</center></body></html>";
					
					pieView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);
					
					// A new adapter is built over adapterList on each success, so the list shows
					// the freshly parsed items.
					setListAdapter(new GraphListAdapter());

				    tracker.trackPageView("/caloriesDifferentialScreen");

				}
			}
		};

		/**
		 * Opens the dialog only if none is showing, then runs the request off the main thread.
		 * Only the raw reply is kept; parsing waits for handlerPie on the main thread.
		 */
		private void getThreadedHTTPData() {
			httpTryCount++;
			if ((progressDialog1 == null || !progressDialog1.isShowing()) && !CaloriesDifferential.this.isFinishing()){
				progressDialog1 = ProgressDialog
									.show(
										CaloriesDifferential.this,
										"", 
										"Loading...", 
										true,
										false);
				progressOpen = true;
			}
			
			Thread t = new Thread() {
				
				public void run() {
					try{
						String DATE_FORMAT = "MM/dd/yyyy";
						// Locale.US fixes the date format; the formatted date is then URL-encoded
						// because it contains "/" separators.
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
						
						//set timeout for connection
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is established.
						int timeoutConnection = 3000;
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT) 
						// in milliseconds which is the timeout for waiting for data.
						int timeoutSocket = 5000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						
		
						String requestURL = System.getProperty("tracker.server", "http://www.tracker-site.example") + "/iphone/iphone_handler2.asp?" +
								"a=38" +
								"&u=" + URLEncoder.encode(eUsername, "UTF-8") +
								"&p=" + URLEncoder.encode(ePassword, "UTF-8") +
								"&iGoalDate=" + URLEncoder.encode( sdf.format(currentDate) ) +
								"&did=android";
						
						HttpGet httpget = new HttpGet(requestURL);
		
		
						// Create a response handler
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						try {
							// A status of 300 or above throws here, and the catch then posts -1.
							strResponse = httpclient.execute(httpget, responseHandler);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
		
						// Send empty message to signal we are finished
						handlerPie.sendEmptyMessage(0);
						
					}catch(Exception e){
						e.printStackTrace();
						handlerPie.sendEmptyMessage(-1);
					}
				}
			};

			t.start();
		}
		
		/**
		 * Example: "a|b|c***d|e|f^^^img" splits on "^^^" into two parts. The first splits on "***"
		 * into two items of three "|" fields each, so two GraphItems are built, each given field
		 * 1, then 0, then 2, and pieURL becomes "img". Items without exactly three fields are
		 * skipped; a reply that is not exactly two parts leaves both empty.
		 */
		private void parseDataPie(String response){

			if(response.length() > 0){
				String[] tmpArr = response.split("\\^\\^\\^");
				
				if(tmpArr.length == 2){
					//sort out the pie graph data
					String[] tmpArr2 = tmpArr[0].split("\\*\\*\\*");
					
					if(tmpArr2.length > 0){
						for(int i = 0; i<tmpArr2.length; i++){
							String tmpItem = tmpArr2[i];
							String[] tmpArr3 = tmpItem.split("\\|");
							
							if(tmpArr3.length == 3){
								GraphItem gi = new GraphItem(tmpArr3[1], tmpArr3[0], tmpArr3[2]);
								adapterList.add(gi);
							}
							
						}
					}				

					pieURL = tmpArr[1];
				}

			}
		}
		
		/**
		 * The adapter is built over adapterList, so every position it passes indexes this same
		 * list.
		 */
		private GraphItem getModel(int position) {
			  return(adapterList.get(position));
		}
		
		@Override
		protected void onDestroy(){
			super.onDestroy();
			// Stops the tracker started in onCreate.
			tracker.stop();
		}
		
		/**
		 * ArrayAdapter over adapterList using listview_graph_item rows; only getView is
		 * overridden, to fill each row through GraphViewWrapper.
		 */
		class GraphListAdapter extends ArrayAdapter<GraphItem> {
			GraphListAdapter() {
			    super(CaloriesDifferential.this, R.layout.listview_graph_item, adapterList);
			}

			@Override
			public View getView(int position, View convertView,
		                    ViewGroup parent) {
				View row=convertView;
				GraphViewWrapper wrapper;
			    // A row is inflated only when there is no view to recycle; its wrapper is stored
			    // as the tag, so reused rows do not build it again.
			    if (row == null) {
			      LayoutInflater inflater=getLayoutInflater();
			      row=inflater.inflate(R.layout.listview_graph_item, parent, false);
			      
			      wrapper = new GraphViewWrapper(row);
	
			      row.setTag(wrapper);
			    }
			    else {
			    	wrapper=(GraphViewWrapper)row.getTag();
			    }	
			    
			    // Refilled on every call, because a recycled row may still hold another item's
			    // data.
			    wrapper.populateFrom(getModel(position));
			
			    return(row);
			}
			
		}
		


}
