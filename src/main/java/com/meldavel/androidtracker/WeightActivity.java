/*
 * Loads the user's current weight, goal number, last weigh-in date, amount lost and three chart
 * series from the server, shows them in labels and a line chart, and lets the user save a new
 * weight for the current date. onCreate settles the date and starts the load. The load's callback
 * parses the JSON into fields and six parallel lists, rebuilds the chart, then refreshes the
 * labels. Saving from the action bar is refused until a load has set a positive goal, then sends
 * date, goal and weight and reloads on success. isViewAttached and the shared progress dialog tie
 * the async callbacks to the activity's lifetime.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.listeners.OnDateChangeListener;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeightActivity extends SpActivity implements OnDateChangeListener {
	
	/**
	 * Used only to tag log lines for JSON parse failures in either request callback.
	 */
	private final static String TAG = WeightActivity.class.getSimpleName();
    /**
     * Shown only when a save starts; dismissed by either request callback, by both parsers and by
     * onDestroy.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Raw weighInDate text from the server; an empty value leaves the last weigh-in label as it
     * was.
     */
    private String lastWeighInDateStr = "";
    /**
     * Both request parameters are filled by saveButtonListener just before
     * getThreadedHTTPDataSaveWeight builds its URL from them.
     */
    private String strDateParam = "";
    private String strNewWeightParam = "";
    
    /**
     * Date a saved weight is recorded against; setCurrentDate keeps it in step with
     * appContext.currentDate.
     */
    private Date currentDate;
    /**
     * Parsed from goalNumber on each load; it stays zero until a load succeeds, which blocks
     * saving, and it is sent back as txtGoalNum.
     */
    private long weightGoal;
    private double weightVal;
    /**
     * Decides whether the "lost" row shows and whether its unit word is singular or plural.
     */
    private double weightLost;
    /**
     * 1 means kilograms; any other value is treated as pounds.
     */
    private int isMetric = 0;
    
    TextView currentweightlabel;
    TextView lastweighinlabel;
    EditText currentweightedittext;
    TextInputLayout tilWeightValue;
    TextView tvWeightLost;
    RelativeLayout rlRow4;
    RelativeLayout llLineGraph;
    
    // Chart
    GraphicalView mChartView;
    /**
     * Parallel to xList: index i holds the tick label for position xList.get(i); both are filled
     * together from data_list_categories.
     */
    ArrayList<String> xLableList = new ArrayList<String>();
    ArrayList<Double> xList = new ArrayList<Double>();
    /**
     * Goal lists come from data_list_trend and weight lists from data_list; the x and y at the
     * same index form one point.
     */
    ArrayList<Double> goalXList = new ArrayList<Double>();
    ArrayList<Double> goalYList = new ArrayList<Double>();
    ArrayList<Double> weightXList = new ArrayList<Double>();
    ArrayList<Double> weightYList = new ArrayList<Double>();
    
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Cleared so that request callbacks arriving after destruction skip their UI work.
    	isViewAttached = false;
	   	 if (progressDialog1 != null && progressDialog1.isShowing())
	      {  
	   	   progressDialog1.dismiss();
	      }

	 }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityName = "Weight";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Weight");
		
		Bundle extras = getActivity().getIntent().getExtras();
		
		// Default-locale parser for the MM/dd/yyyy strings in the intent extra and the saved
		// state.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		
		// Date lookup order: appContext first; only if that is null, the intent extra, then
		// savedInstanceState, which is parsed second and so wins when both exist, and finally
		// today.
		currentDate = appContext.currentDate;
		if (currentDate == null)
		{
			if (extras != null)
		    {
				String strDate = extras.getString("com.meldavel.app.currentDate");
				try {
					// A missing or malformed string lands in the catch and leaves the date null,
					// so a later fallback can still fill it.
					currentDate = sdf.parse(strDate);
				} catch (Exception e) {
					currentDate = null;
				}
		    }
			if (savedInstanceState != null)
			{
				String strDate = savedInstanceState.getString("savedDate");
				try {
					currentDate = sdf.parse(strDate);
				} catch (Exception e) {
					currentDate = null;
				}
			}
		}
		
		if (currentDate == null)
			currentDate = new Date();
		
		currentweightlabel = (TextView)findViewById(R.id.wt_currentweightlabel);
		lastweighinlabel = (TextView)findViewById(R.id.wt_lastweighinlabel);
		currentweightedittext = (EditText)findViewById(R.id.wt_currentweightedittext);
		tilWeightValue = (TextInputLayout)findViewById(R.id.tilWeightValue);
		tvWeightLost = (TextView)findViewById(R.id.tvWeightLost);
		rlRow4 = (RelativeLayout)findViewById(R.id.rlRow4);
		llLineGraph = (RelativeLayout)findViewById(R.id.llLineGraph);
		// Hidden until updateChart runs after a successful load that includes objWeightReportData.
		llLineGraph.setVisibility(View.GONE);
		// save button handled via Action Bar item selection
		
		// start pulling weight data
		getThreadedHTTPDataGetWeight();
	}
	
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.save_action_check, menu);
	    // The shared save menu also carries a delete item, which this screen hides because it only
	    // saves.
	    menu.findItem(R.id.action_delete).setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

	    switch(id)
	    {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    case R.id.action_save:
	    	saveButtonListener();
	    	break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }

	    return true;
	}
	
	/**
	 * getCurrentDate and setCurrentDate are the OnDateChangeListener hooks for reading and
	 * changing the displayed date.
	 */
	@Override
	public Date getCurrentDate()
	{
		return currentDate;
	}
	
	@Override
	public void setCurrentDate(Date newDate)
	{
		// Writing appContext too means a later onCreate, which reads appContext.currentDate first,
		// starts on this date. Changing the date does not reload data; it only changes the date
		// sent on the next save.
		appContext.currentDate = newDate;
		currentDate = newDate;
	}
	
	// CALLBACKS
    private void saveButtonListener() {
    	
    	// Both failure cases, no positive goal from a load and a weight outside the range, show
    	// the same message on the input field.
    	boolean boolDataError = false;
    	
    	// clear any error message
		tilWeightValue.setErrorEnabled(false);

    	// validate data
		if (weightGoal > 0L)
		{
			String DATE_FORMAT = "MM/dd/yyyy";
			// Locale.US keeps the digits in the date parameter plain ASCII whatever the device
			// locale.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			
			// Falls back to today if setCurrentDate was given null.
			if (currentDate == null)
				strDateParam = sdf.format(new java.util.Date());
			else
				strDateParam = sdf.format(currentDate);
			
	    	double tmpNewWeight = Utilities.safeParseDouble(currentweightedittext.getText().toString());
	    	// Bounds are exclusive: 180.5 passes, while 0 and 1001 fail.
	    	if ((tmpNewWeight > 0) && (tmpNewWeight < 1001))
	    	{
	        	// Double.toString gives the form the URL carries, for example 180 becomes "180.0".
	        	strNewWeightParam = Double.toString(tmpNewWeight);
	        }
	        else
	        {
	        	boolDataError = true;
	        }
		}
		else
		{
			boolDataError = true;
		}
    	
    	if (boolDataError)
    	{
    		tilWeightValue.setError("Please enter a valid weight");
    		tilWeightValue.setErrorEnabled(true);
    	}
    	else
    	{
    		// no input error, proceed with save
    		getThreadedHTTPDataSaveWeight();

    	}
    }
    
    // UI HANDLERS
    private void setLabelValues()
    {
    	// this check ensures we don't try to update the UI while suspended / backgrounded etc.
    	if (isViewAttached && (getActivity() != null))
    	{
	    	try {
		    	// Formatted with the device locale, so 180.5 may show as "180,5" in locales that
		    	// use a decimal comma.
		    	currentweightlabel.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(weightVal));

		    	if ((lastWeighInDateStr != null) && (lastWeighInDateStr.length() > 0))
		    	{
		    		lastweighinlabel.setText(lastWeighInDateStr);
		    	}
		    	
		    	// Zero or negative hides the row. Values above 1 use the plural unit and anything
		    	// up to 1 the singular, so 2.5 gives "2.5 Pounds Lost", while 1 and 0.5 give "1
		    	// Pound Lost" and "0.5 Pound Lost".
		    	if (weightLost > 0)
		    	{
		    		String strWeightLost = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(weightLost);
		    		rlRow4.setVisibility(View.VISIBLE);
		    		if (weightLost > 1)
		    		{
		    			if (isMetric == 1)
		    				strWeightLost += " Kilograms Lost";
		    			else
		    				strWeightLost += " Pounds Lost";
		    		}
		    		else
		    		{
		    			if (isMetric == 1)
		    				strWeightLost += " Kilogram Lost";
		    			else
		    				strWeightLost += " Pound Lost";
		    		}
		    		tvWeightLost.setText(strWeightLost);
		    	}
		    	else
		    	{
		    		rlRow4.setVisibility(View.GONE);
		    	}
	    	} catch (Exception e) {}
    	}
    }
    
    // HTTP
    private void getThreadedHTTPDataGetWeight(){

    	String requestURL = "/iphone/iphone_handler2.asp?app_type=f" + "&a=27" + "&rformat=json";
    	// The shared standard query string, built from appContext and this activity, is appended
    	// after the request-specific parameters.
    	requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
   		
   		// execute asyncTask
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
		      @Override
		      protected void onPostExecute(String result) {
		    	super.onPostExecute(result);
		    	
		    	if (isViewAttached && (getActivity() != null))
		    	{
		    		
			        // A result containing "Error:" is treated as an error message and shown
			        // verbatim instead of being parsed.
			        if (result.contains("Error:"))
			        {
			          if (getActivity() != null)
			          {
				           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				   		   builder.setTitle("Oops");
				   		   builder.setMessage(result);
				   		   builder.setPositiveButton("ok", null);
				   		   if (getActivity().isFinishing() == false)
				   			   builder.show();
			          }
			        }
			        else
			        {
				        // normal results
				        try
				        {
				          // A JSONException here is only logged; the user sees no dialog and the
				          // labels are not refreshed.
				          parseDataGetWeightJson(result);
				        }
				        catch (JSONException e)
				        {
				        	Log.e(TAG, "json parse exception : " + e.toString());
				        }	
			        }
		    	}
		    	
		    	// Runs whether or not the view is still attached, so the dialog does not outlive
		    	// the request.
		    	if ((progressDialog1 != null) && progressDialog1.isShowing())
		      	{  
		   	   		progressDialog1.dismiss();
		      	}
		      } 
		};
		spNetworkTask.execute(requestURL);
    }
		
	/**
	 * Parses a load response into the fields and chart lists, then refreshes the chart and labels.
	 * A JSONException from a missing key propagates to the caller, skipping setLabelValues and
	 * leaving whatever was parsed before the exception.
	 */
	private void parseDataGetWeightJson(String responseText) throws JSONException
    {
    	// we now have the string to parse
    	if ((progressDialog1 != null) && (progressDialog1.isShowing()))
    	{
    		progressDialog1.dismiss();
    	}
		if (responseText.length() > 0)
    	{
			// All six lists are cleared before parsing so a reload replaces the chart data rather
			// than appending to it; an empty response clears nothing.
			xLableList.clear();
			xList.clear();
			
			goalXList.clear();
			goalYList.clear();
			weightXList.clear();
			weightYList.clear();
			
			Object objResp = new JSONTokener(responseText).nextValue();
			if (objResp instanceof JSONObject)
			{
				JSONObject joResp=(JSONObject) objResp;
				// Anything other than success equal to 1, including a missing key, takes the error
				// branch below.
				if (joResp.has("success") && (joResp.getInt("success") == 1))
				{
					// no error, continue with getting weight data & chart data
					if (joResp.has("objWeight"))
					{
						JSONObject objWeight = joResp.getJSONObject("objWeight");
						
						// These getString and getInt calls throw JSONException if a key is absent,
						// unlike weighInDate, which is checked first.
						weightVal = Utilities.safeParseDouble(objWeight.getString("weightCurrentWeight"));
						weightGoal = Utilities.safeParseLong(objWeight.getString("goalNumber"));	// used when saving a weight
						if (objWeight.has("weighInDate"))
							lastWeighInDateStr = objWeight.getString("weighInDate");
						else
							lastWeighInDateStr = "";
						weightLost = Utilities.safeParseDouble(objWeight.getString("weightPoundsLost"));
						isMetric = objWeight.getInt("weightIsMetric");
						
						// The current weight and unit flag are also copied to appContext, with
						// isMetric turned into a boolean.
						appContext.setUserWeight(Utilities.safeParseFloat(objWeight.getString("weightCurrentWeight")));
						if (isMetric == 1)
						{
							appContext.setIsMetric(true);
						}
						else
						{
							appContext.setIsMetric(false);
						}
					}
					
					if (joResp.has("objWeightReportData"))
					{
						JSONObject objWeightReportData = joResp.getJSONObject("objWeightReportData");
						
						if (objWeightReportData.has("data_list_categories"))
						{
							JSONArray jsonList = objWeightReportData.getJSONArray("data_list_categories");
					        
					        // A row without x gets position 0, and a row without label gets an
					        // empty tick label.
					        for(int idx=0; idx < jsonList.length(); idx++){
					        	
					        	JSONObject row = jsonList.getJSONObject(idx);
					        		
					        	double x_value = 0D;
			        			if(row.has("x")){
			        				String sx_value = row.getString("x");
			        				x_value = Utilities.safeParseDouble(sx_value);
			        			}
				        			
			        			xList.add(Double.valueOf(x_value));

			        			String xLabel = "";
					        	if(row.has("label")){
					        		xLabel = row.getString("label");
					        	}
					        	
					        	// Default-locale formatters: a month/day/year label is shortened
					        	// to month/day, and a label that does not parse is kept as
					        	// received.
					        	SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy");
					        	SimpleDateFormat dfo = new SimpleDateFormat("M/d");
					        	try {
					        		Date date = df.parse(xLabel);
					        		xLabel = dfo.format(date);
					        	} catch (Exception e) {}
						        	
			        			xLableList.add(xLabel);
					        }
					        
						}
						if (objWeightReportData.has("data_list"))
						{
							JSONArray jsonList = objWeightReportData.getJSONArray("data_list");
					        
					        // Each data_list row adds one weight point; a missing x or y becomes
					        // 0.
					        for(int idx=0; idx < jsonList.length(); idx++){
					        	
					        	JSONObject row = jsonList.getJSONObject(idx);
					        	
					        	double x_value = 0D;
			        			if(row.has("x")){
			        				String sx_value = row.getString("x");
			        				x_value = Utilities.safeParseDouble(sx_value);
			        			}
				        			
			        			weightXList.add(Double.valueOf(x_value));

			        			double y_value = 0D;
			        			if(row.has("y")){
			        				String sy_value = row.getString("y");
			        				y_value = Utilities.safeParseDouble(sy_value);
			        			}
				        			
			        			weightYList.add(Double.valueOf(y_value));				        			
					        }
					        
						}
						if (objWeightReportData.has("data_list_trend"))
						{
							JSONArray jsonList = objWeightReportData.getJSONArray("data_list_trend");
					        
					        // Each data_list_trend row adds one goal point, with the same 0
					        // defaults for missing x or y.
					        for(int idx=0; idx < jsonList.length(); idx++){
					        	
					        	JSONObject row = jsonList.getJSONObject(idx);
					        	
					        	double x_value = 0D;
			        			if(row.has("x")){
			        				String sx_value = row.getString("x");
			        				x_value = Utilities.safeParseDouble(sx_value);
			        			}
				        			
			        			goalXList.add(Double.valueOf(x_value));

			        			double y_value = 0D;
			        			if(row.has("y")){
			        				String sy_value = row.getString("y");
			        				y_value = Utilities.safeParseDouble(sy_value);
			        			}
				        			
			        			goalYList.add(Double.valueOf(y_value));				        			
					        }
					        
						}
				     
				        // Runs only when objWeightReportData is present; without it the lists stay
				        // empty but any chart drawn earlier is left on screen.
				        updateChart();

					}
				}
				else
				{
					if (getActivity() != null)
					{
						// A non-empty server msg replaces the generic text, prefixed "Error:  "
						// with two spaces.
						String errMsg = "An error occurred. Please make sure you are connected and try again.";
						if (joResp.has("msg"))
				    	{
							if (joResp.getString("msg").isEmpty() == false)
								errMsg = "Error:  " + joResp.getString("msg");
				    	}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Oops");
						builder.setMessage(errMsg);
						builder.setPositiveButton("ok", null);
						if (getActivity().isFinishing() == false)
							builder.show();
					}
				}
			}
			else
			{
				if (getActivity() != null)
				{
					// Reached when the top-level JSON value is not an object, such as an array or
					// a bare string.
					String errMsg = "A server error occurred. Please try again.";
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Oops");
					builder.setMessage(errMsg);
					builder.setPositiveButton("ok", null);
					if (this.isFinishing() == false)
						builder.show();
				}
			}
    	}
    	else
    	{ 
	  		   // Empty response text.
	  		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  		   builder.setTitle("Oops");
	  		   builder.setMessage("An error occurred. Please make sure you are connected and try again.");
	  		   builder.setPositiveButton("ok", null);
	  		   if (getActivity().isFinishing() == false)
	  			   builder.show();
    	}
		
		// Also runs after the error dialogs, so the labels show the values kept from the previous
		// load.
		setLabelValues();
    }
	
	/**
	 * Sends the validated date, goal and weight, showing a non-cancelable spinner unless one is
	 * already up or the activity is finishing.
	 */
	private void getThreadedHTTPDataSaveWeight(){
    	// update ui
    	if (((progressDialog1 == null) || (progressDialog1.isShowing() == false)) && (getActivity().isFinishing() == false))
    		progressDialog1 = ProgressDialog.show(getActivity(), "", "Syncing...", true, false);
		
    	// The goal sent back is the one from the last load, alongside the date and weight built in
    	// saveButtonListener.
    	String requestURL = "/iphone/iphone_handler2.asp?app_type=f" + "&a=28" + "&dteDateShowing=" + strDateParam + "&txtGoalNum=" + Long.toString(weightGoal) + "&txtWeightMeas=" + strNewWeightParam + "&rformat=json";
    	requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
   		
   		// execute asyncTask
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
		      @Override
		      protected void onPostExecute(String result) {
		    	super.onPostExecute(result);
		    	
		    	// When the activity is gone or finishing, the callback does nothing, including
		    	// dismissing the dialog.
		    	if ((getActivity() != null) && (getActivity().isFinishing() == false))
		    	{
			    	if (isViewAttached)
			    	{
					        if (result.contains("Error:"))
					        {
					          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					   		   builder.setTitle("Oops");
					   		   builder.setMessage(result);
					   		   builder.setPositiveButton("ok", null);
					   		   if (getActivity().isFinishing() == false)
					   			   builder.show();
					        }
					        else
					        {
						        // normal results
						        try
						        {
						          // As with the load, a JSONException is only logged.
						          parseDataSaveWeightJson(result);
						        }
						        catch (JSONException e)
						        {
						        	Log.e(TAG, "json parse exception : " + e.toString());
						        }	
					        }
			    	}
			    	
			    	if ((progressDialog1 != null) && progressDialog1.isShowing())
			      	{  
			   	   		progressDialog1.dismiss();
			      	}
		    	}
		      } 
		};
		spNetworkTask.execute(requestURL);
    }
		
	/**
	 * Handles a save response. On success it clears the input and starts a fresh load, which
	 * refreshes labels and chart, then shows a native ad for the save placement. Failures use the
	 * same dialogs as the load parser. The keyboard is hidden at the end on every path that does
	 * not throw.
	 */
	private void parseDataSaveWeightJson(String responseText) throws JSONException
    {
    	// we now have the string to parse
    	if ((progressDialog1 != null) && (progressDialog1.isShowing()))
    	{
    		progressDialog1.dismiss();
    	}
		if (responseText.length() > 0)
    	{
			Object objResp = new JSONTokener(responseText).nextValue();
			if (objResp instanceof JSONObject)
			{
				JSONObject joResp=(JSONObject) objResp;
				if (joResp.has("success") && (joResp.getInt("success") == 1))
				{
					// no error, continue with getting weight data
					currentweightedittext.setText("");	// provide user with clear feedback that the save was successful
					getThreadedHTTPDataGetWeight();
					// display native ads on save
					SpAdManager spAdManager = new SpAdManager(getActivity());
					spAdManager.displayNativeAds("adPlacementSaveWeight", null);
				}
				else
				{
					if (getActivity() != null)
					{
						String errMsg = "An error occurred. Please make sure you are connected and try again.";
						if (joResp.has("msg"))
				    	{
							if (joResp.getString("msg").isEmpty() == false)
								errMsg = "Error:  " + joResp.getString("msg");
				    	}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Oops");
						builder.setMessage(errMsg);
						builder.setPositiveButton("ok", null);
						if (getActivity().isFinishing() == false)
							builder.show();
					}
				}
			}
			else
			{
				if (getActivity() != null)
				{
					String errMsg = "A server error occurred. Please try again.";
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Oops");
					builder.setMessage(errMsg);
					builder.setPositiveButton("ok", null);
					if (this.isFinishing() == false)
						builder.show();
				}
			}
    	}
    	else
    	{ 
	  		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  		   builder.setTitle("Oops");
	  		   builder.setMessage("An error occurred. Please make sure you are connected and try again.");
	  		   builder.setPositiveButton("ok", null);
	  		   if (getActivity().isFinishing() == false)
	  			   builder.show();
    	}
    	
        // Hides the soft keyboard that was opened to edit the weight field.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentweightedittext.getWindowToken(), 0);
    }
	
	/**
	 * Rebuilds the line chart from the six lists. It drops the previous chart view first so
	 * repeated loads do not stack charts, then builds three series with matching renderers and
	 * adds a new view filling the container.
	 */
	private void updateChart(){
	        
		llLineGraph.setVisibility(View.VISIBLE);

        if(mChartView != null){
        	llLineGraph.removeView(mChartView);
        }
        
        XYSeries goalSeries = new XYSeries("Your Goal");
        XYSeries weightSeries = new XYSeries("Your Weight     ");
        XYSeries xSeries = new XYSeries("");
        
        double maxXval = 0d;
        double maxYval = 0d;
        
        for(int i=0; i<goalXList.size(); i++){
        	// Relies on goalXList and goalYList having equal sizes, which holds because the trend
        	// loop adds to both once per row.
        	goalSeries.add(goalXList.get(i), goalYList.get(i));
        	if(goalXList.get(i) > maxXval){
	        	maxXval = goalXList.get(i);
	        }
	        if(goalYList.get(i) > maxYval){
	        	maxYval = goalYList.get(i);
	        }
        }
        
        for(int i=0; i<weightXList.size(); i++){
        	weightSeries.add(weightXList.get(i), weightYList.get(i));
	        if(weightXList.get(i) > maxXval){
	        	maxXval = weightXList.get(i);
	        }
	        if(weightYList.get(i) > maxYval){
	        	maxYval = weightYList.get(i);
	        }
        }
        
        for(int i=0; i<xList.size(); i++){
        	// Every label position is plotted at y equal to 100.
        	xSeries.add(xList.get(i), 100);
        }
        
        //Creating a XYMultipleSeriesDataset for multipleSeries 
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        
    	//Adding series to dataset
    	dataset.addSeries(weightSeries);
    	// Dataset order is weight, goal, labels; the renderers below are added in that same order
    	// because series and renderers are paired by index, so swapping one side would give the
    	// goal line the weight colors.
    	dataset.addSeries(goalSeries);
    	dataset.addSeries(xSeries);
    	
    	// Creation of series renderers.
    	// Display Metrics for calculating text size etc.
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 12sp and 2dp and 3dp to pixels; at a density of 2 with default font scale these
        // are 24, 4 and 6 pixels.
        float pixels=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
        float lWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        float lWidthP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        

        XYSeriesRenderer goalRenderer = new XYSeriesRenderer();
        goalRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_pink));
        goalRenderer.setPointStyle(PointStyle.SQUARE);
        goalRenderer.setFillPoints(true);
        goalRenderer.setLineWidth(lWidth);
        goalRenderer.setPointStrokeWidth(lWidthP);
        goalRenderer.setDisplayChartValues(false); //no values displayed on the graph
        goalRenderer.setChartValuesTextSize(pixels); //sets the size(pixels) of text displayed.
        goalRenderer.setAnnotationsTextSize(pixels); //sets text size using pixels
        goalRenderer.setDisplayBoundingPoints(true); // display the bounding points of graph

        
        XYSeriesRenderer actualRenderer = new XYSeriesRenderer();
        actualRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_blue));
        actualRenderer.setDisplayBoundingPoints(true);
        actualRenderer.setPointStyle(PointStyle.CIRCLE);
        actualRenderer.setFillPoints(true);
        actualRenderer.setLineWidth(lWidth);
        actualRenderer.setPointStrokeWidth(lWidthP);
        actualRenderer.setDisplayChartValues(false); //no values displayed on the graph
        actualRenderer.setChartValuesTextSize(pixels); //sets the size(pixels) of text displayed.
        actualRenderer.setAnnotationsTextSize(pixels);
        
        // invisible series that carries the x axis label positions
        XYSeriesRenderer xRenderer = new XYSeriesRenderer();
        xRenderer.setShowLegendItem(false);
        xRenderer.setFillPoints(false);
        xRenderer.setLineWidth(0F);
        xRenderer.setPointStrokeWidth(0F);
        xRenderer.setDisplayChartValues(false); //no values displayed on the graph
        xRenderer.setChartValuesTextSize(0F); //sets the size(pixels) of text displayed.
        xRenderer.setAnnotationsTextSize(0F);
        xRenderer.setColor(Color.WHITE);

      //Creating an XYMultipleSeriesRenderer to customize the whole chart
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        // Turns off automatic numeric x labels so only the text labels added below appear on that
        // axis.
        multiRenderer.setXLabels(0);
        multiRenderer.setChartTitleTextSize(pixels); //sets the size of text on the renderer.
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setLabelsTextSize(pixels);   // size of the label text
        multiRenderer.setLegendTextSize(pixels); // size of the legend text
        multiRenderer.setShowLegend(true);
        multiRenderer.setShowLabels(true);
        multiRenderer.setShowGridX(true);
        multiRenderer.setShowGridY(true);
        multiRenderer.setDisplayValues(true); // displays values of the chart.
        multiRenderer.setPanEnabled(true); // allow the pan of screen
        multiRenderer.setZoomEnabled(true); // allow zoom of screen
        multiRenderer.setZoomEnabled(true, true); // allow zoom on both axes
        multiRenderer.setPanEnabled(true, true);
        multiRenderer.setLabelsColor(Color.BLACK);
        multiRenderer.setAxisTitleTextSize(pixels);
        multiRenderer.setMarginsColor(Color.WHITE);
        multiRenderer.setGridColor(Color.GRAY);
        multiRenderer.setPointSize(lWidthP);
        multiRenderer.setFitLegend(true);
        
        
        // Margins are passed as top, left, bottom, right; at a density of 2 they become 20, 40, 60
        // and 40 pixels.
        int pixTop=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics));
        int pixLeft=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        int pixBot=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics));
        int pixRight=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        multiRenderer.setMargins(new int[] {pixTop, pixLeft, pixBot, pixRight}); // labels margins
        multiRenderer.setXLabelsAngle(300f); // Angle of x labels
        

    	for (int i=0; i<xList.size();i++)
    	{
    		// Each category position gets its shortened date label; the index is safe because both
    		// lists are filled together in the categories loop.
    		multiRenderer.addXTextLabel(xList.get(i), xLableList.get(i));
    	}
        
        //Note: The order of adding dataseries to dataset and renderers to multipleRenderer
        //should be same
        multiRenderer.addSeriesRenderer(actualRenderer);
        multiRenderer.addSeriesRenderer(goalRenderer);
        multiRenderer.addSeriesRenderer(xRenderer);
        
        // A new chart view is created on every call; mChartView keeps it so the next call can
        // remove it.
        mChartView = ChartFactory.getLineChartView(getActivity(), dataset, multiRenderer);
        
        llLineGraph.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

	
}
