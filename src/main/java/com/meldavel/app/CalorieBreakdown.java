/*
 * Shows one day's calorie figures as a bar graph and a pie chart, with a list of items below, all
 * fetched from the tracker server. Each load is a chain. getThreadedHTTPDataCalEaten fetches and
 * parses the bar figures on a worker thread. handlerCalEaten then draws the bar on the main thread
 * and starts getThreadedHTTPDataPie. handlerPie parses the pie response, fills the list and
 * updates the date button. Both steps share currentDate, httpTryCount and one progress dialog, and
 * each step retries once before showing an error. The date buttons change currentDate and restart
 * the chain.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.meldavel.utils.Utilities;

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

public class CalorieBreakdown extends ListActivity {

	private static final String TAG = "CalorieBreakdown";
	UserData appState;

	WebView barView;
	WebView pieView;

	/**
	 * The day being shown. Worker threads read it to build each request, and the date buttons
	 * change it.
	 */
	private Date currentDate;
	private String strResponseBar = "";
	private String strResponsePie = "";
	private ProgressDialog progressDialog1 = null;
	/**
	 * True while progressDialog1 is open and not yet dismissed by a handler, so it is dismissed at
	 * most once.
	 */
	private boolean progressOpen = false;
	/**
	 * Shared by the bar and pie steps. It is reset to 0 on each success and after a final failure,
	 * so each step normally gets two attempts.
	 */
	private int httpTryCount = 0;
	private String eUsername = "";
	private String ePassword = "";
	/**
	 * Rows filled by parseDataPie that back GraphListAdapter.
	 */
	List<GraphItem> adapterList = new ArrayList<GraphItem>();
	/**
	 * These three bar figures are zeroed before each bar request, so a response that does not
	 * parse draws zeros.
	 */
	private int calEatenRangeHigh = 0;
	private int calEatenRangeLow = 0;
	private int calEatenValue = 0;
	/**
	 * Image address taken from the pie response. Empty means nothing was parsed, and a text
	 * message is shown instead of an image.
	 */
	private String pieURL = "";
	
	GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = ((UserData) this.getApplicationContext());
		// The encrypted credentials are read once here and sent with every request.
		eUsername = appState.getEncryptedUserName();
		ePassword = appState.getEncryptedPassword();
		checkLogin();				
		setContentView(R.layout.caloriebreakdown);		
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// The analytics session starts here and stops in onDestroy. A page view is recorded after
		// each successful pie load.
		tracker.start("UA-XXXXXXXX-X", 20, this);

		NavBar navBar = (NavBar) findViewById(R.id.navBarCalorieBreakdown);
		navBar.setTabActive(4);

		isNetworkAvailable(this);

		barView = (WebView) findViewById(R.id.caloriebreakdown_barwebview);
		pieView = (WebView) findViewById(R.id.caloriebreakdown_piewebview);
		
		// The field starts null in every new instance, so the screen opens on today.
		if (currentDate == null) {
			currentDate = new Date();
		}

		// scroll date backward
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps back one calendar day, with GregorianCalendar handling month and year
				// boundaries, then reloads.
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(currentDate);
				gc.add(GregorianCalendar.DAY_OF_MONTH, -1);

				currentDate = gc.getTime();
				getThreadedHTTPDataCalEaten();
			}
		});

		// enable button which takes user back to current date
		Button btnMiddle = (Button) findViewById(R.id.btn_middle);
		final String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// Shows the starting date. handlerPie rewrites this label after each successful load.
		btnMiddle.setText(sdf.format(currentDate));
		btnMiddle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(new Date());

				currentDate = gc.getTime();
				getThreadedHTTPDataCalEaten();
			}
		});

		// move date forward, but can't go forward more than 7 days from current
		// date
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		// From 6 days ahead, one step lands just under now plus 7 days and reloads. From 7 days
		// ahead, the step passes that limit, so currentDate becomes exactly now plus 7 days and
		// nothing reloads.
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(currentDate);

				gc.add(GregorianCalendar.DAY_OF_MONTH, 1);

				// track current date and move forward one day
				currentDate = gc.getTime();

				// mark now as the current time
				gc.setTime(new Date());

				gc.add(GregorianCalendar.DAY_OF_MONTH, 7);
				if (currentDate.before(gc.getTime())) {
					// go forward if we are less than 7 days away from today
					getThreadedHTTPDataCalEaten();
				} else {
					// clamp to seven days from today
					currentDate = gc.getTime();
				}
			}
		});

		// Starts the first load chain for the shown day.
		getThreadedHTTPDataCalEaten();		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		checkLogin();		
	}
	
	public void checkLogin()
	{
		if (appState.isLoggedIn() == false)
		{
			Intent i = new Intent(this, Splash.class);
			startActivity(i);
			finish();	
		}
	}

	private void getThreadedHTTPDataCalEaten() {
		// Counted before the request so the handler can tell a first failure from the retry.
		httpTryCount++;

		// Reuses a dialog that is still showing, so a retry and the bar-to-pie handoff keep one
		// spinner. No dialog is opened once the activity is finishing.
		if (progressDialog1 == null || progressDialog1.isShowing() == false) {
			if (!isFinishing()) {
				progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
				progressOpen = true;
			}
		}

		// Zeroed before the thread starts so figures from the previous day never reach the graph.
		calEatenValue = 0;
		calEatenRangeHigh = 0;
		calEatenRangeLow = 0;

		Thread t = new Thread() {
			public void run()
			{
				try 
				{ 	
					final String DATE_FORMAT = "MM/dd/yyyy";
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);	
					
					// Waits at most 3 s to connect and 5 s on each read, so a dead server fails
					// quickly and reaches the retry logic.
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					// Set the default socket timeout (SO_TIMEOUT) in milliseconds for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    // The a value is the only difference from the pie request. The date uses
				    // Locale.US so it stays MM/dd/yyyy digits on any device locale. The
				    // tracker.server system property can replace the base address.
				    String requestURL = System.getProperty("tracker.server", "http://www.meldavel.com") + "/iphone/iphone_handler2.asp?a=35&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&iGoalDate=" + URLEncoder.encode(sdf.format(currentDate)) + "&did=android";
				    HttpGet httpget = new HttpGet(requestURL);
				    ResponseHandler<String> responseHandler = new BasicResponseHandler();
				    try {
				    	// BasicResponseHandler throws for a status of 300 or more, which the catch
				    	// treats as a failed attempt.
				    	strResponseBar = httpclient.execute(httpget, responseHandler);
				    } finally {
				    	// Shutting down in finally releases the connection even when execute
				    	// throws.
				    	httpclient.getConnectionManager().shutdown();
				    }
				    // Parsing runs on the worker thread, and only the handler touches views.
				    parseDataCalEaten(strResponseBar);
				    // A what of 0 means success and -1 means failure. The handler runs on the main
				    // thread, where the activity created it.
				    handlerCalEaten.sendEmptyMessage(0);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					handlerCalEaten.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}

	private Handler handlerCalEaten = new Handler() {
		public void handleMessage(Message msg) {
			// The first failure (count 1) retries. The second (count 2) resets the count, closes
			// the spinner and shows the error.
			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPDataCalEaten();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				httpTryCount = 0;
				if (progressOpen && progressDialog1 != null) {
					progressDialog1.dismiss();
					progressOpen = false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CalorieBreakdown.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if (!isFinishing()) {
					builder.show();
				}
			} else if (msg.what == 0) {
				// all is well, load up the bar graph

				// reset try count
				httpTryCount = 0;

				// The spinner is left open because the pie request follows at once. The bar page
				// loads against a localhost base URL.
				String graphHTML = Utilities.barGraphHTML(calEatenValue, calEatenRangeHigh, calEatenRangeLow, "#d2de8a", "#94a533", "#d84440", false);
				barView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);

				// retrieve pie chart data
				getThreadedHTTPDataPie();
			}
		}
	};

	private void parseDataCalEaten(String str) {
		if (str.length() > 0) {
			// Expects exactly three pipe-separated fields, value|low|high. For example,
			// 1800|1500|2000 gives a value of 1800, low 1500 and high 2000. An empty body or any
			// other field count leaves the zeros set before the request.
			String[] tmpArr = str.split("\\|");
			if (tmpArr.length == 3) {
				calEatenValue = Utilities.safeParseInt(tmpArr[0]);
				calEatenRangeLow = Utilities.safeParseInt(tmpArr[1]);
				calEatenRangeHigh = Utilities.safeParseInt(tmpArr[2]);
			}
		}
	}

	private void getThreadedHTTPDataPie() {
		httpTryCount++;

		if (progressDialog1 == null || progressDialog1.isShowing() == false) {
			if (!isFinishing()) {
				progressDialog1 = ProgressDialog.show(this, "", "Loading...", true, false);
				progressOpen = true;
			}
		}

		Thread t = new Thread() {
			public void run()
			{
				try 
				{ 	
					final String DATE_FORMAT = "MM/dd/yyyy";
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);	
					
					HttpParams httpParameters = new BasicHttpParams();
					// set the timeout in milliseconds until a connection is established.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					// set the default socket timeout (SO_TIMEOUT) in milliseconds for waiting for data.
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    // Same request shape as the bar step. The raw body is kept and parsed later on
				    // the main thread.
				    String requestURL = System.getProperty("tracker.server", "http://www.meldavel.com") + "/iphone/iphone_handler2.asp?a=37&u=" + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&iGoalDate=" + URLEncoder.encode(sdf.format(currentDate)) + "&did=android";				    
				    HttpGet httpget = new HttpGet(requestURL);
				    ResponseHandler<String> responseHandler = new BasicResponseHandler();
				    try {
				    	strResponsePie = httpclient.execute(httpget, responseHandler);
				    } finally {
				    	httpclient.getConnectionManager().shutdown();
				    }
				    handlerPie.sendEmptyMessage(0);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					handlerPie.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
	}

	private Handler handlerPie = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed on every pie result, so a retry opens a fresh spinner in
			// getThreadedHTTPDataPie.
			if (progressOpen && progressDialog1 != null) {
				progressDialog1.dismiss();
				progressOpen = false;
			}

			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPDataPie();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				httpTryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(CalorieBreakdown.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if (!isFinishing()) {
					builder.show();
				}
			} else if (msg.what == 0) {
				// all is well, load up the pie graph

				// reset try count
				httpTryCount = 0;

				// Cleared before parsing so the previous day's rows and image do not survive a
				// response that fails to parse.
				pieURL = "";
				adapterList.clear();
				parseDataPie(strResponsePie);

				// update button text
				Button btnMiddle = (Button) findViewById(R.id.btn_middle);
				final String DATE_FORMAT = "MM/dd/yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				btnMiddle.setText(sdf.format(currentDate));

				String graphHTML;
				if (pieURL.length() > 0) {
					graphHTML = "<html><body style=\"margin:0;padding:0;left:0;top:0;\"><center><img src=\"" + pieURL + "\"></center></body></html>";
				} else {
					graphHTML = "<html><body style=\"margin:0;padding:0;left:0;top:0;\"><center>You have not entered any calories for today.</center></body></html>";
				}
				// Loaded against a localhost base URL, showing either the image or the no-calories
				// message.
				pieView.loadDataWithBaseURL("http://localhost", graphHTML, "text/html", "UTF-8", null);

				// A new adapter over adapterList is set each time so the list shows the rows just
				// parsed.
				setListAdapter(new GraphListAdapter());
				
				tracker.trackPageView("/calorieBreakdownScreen");		
			}
		}
	};

	private void parseDataPie(String str) {
		if (str.length() > 0) {
			// The body must split on ^^^ into exactly two parts: rows separated by ***, then the
			// image address. For example, A|B|C***D|E|F^^^img gives two items and a pieURL of img.
			// Rows without exactly three pipe fields are skipped.
			String[] tmpArr = str.split("\\^\\^\\^");
			if (tmpArr.length == 2) {
				String[] tmpArr2 = tmpArr[0].split("\\*\\*\\*");
				if (tmpArr2.length > 0) {
					for (int i = 0; i < tmpArr2.length; i++) {
						String[] tmpArr3 = tmpArr2[i].split("\\|");
						if (tmpArr3.length == 3) {
							// add item to adapter list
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
	 * The position must be within adapterList. The adapter only asks for positions of its own
	 * list.
	 */
	private GraphItem getModel(int position) {
		return (adapterList.get(position));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with tracker.start in onCreate.
		tracker.stop();
	}

	class GraphListAdapter extends ArrayAdapter<GraphItem> {
		GraphListAdapter() {
			super(CalorieBreakdown.this, R.layout.listview_graph_item, adapterList);
		}

		/**
		 * A row is inflated only when convertView is null, and its GraphViewWrapper is cached as
		 * the tag. A recycled row gets its existing wrapper back and is refilled for the new
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			GraphViewWrapper wrapper;

			if (row == null) {
				
				row = getLayoutInflater().inflate(R.layout.listview_graph_item, parent, false);

				// create a new "Holder" with subviews
				wrapper = new GraphViewWrapper(row);

				// hang onto this holder for future recyclage
				row.setTag(wrapper);
			} else {
				wrapper = (GraphViewWrapper) row.getTag();
			}

			// populate the "Holder" from the model at the current position
			wrapper.populateFrom(getModel(position));

			return (row);
		}
	}
}
