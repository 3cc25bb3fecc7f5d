/*
 * Shows groups of workouts fetched from the server in a list. onResume starts a background request
 * only while no adapter exists, and the JSON reply is parsed into WorkoutGroup objects, each
 * holding a list of WorkoutItem, which are then wrapped in a new adapter. Server and response
 * errors are shown in a Snackbar, while parse failures are only logged. A result for request code
 * 66 moves to another screen through MenuControl and closes this one.
 */
package com.meldavel.androidtracker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.adapters.WorkoutFinderAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.WorkoutGroup;
import com.meldavel.androidtracker.models.WorkoutItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkoutFinderActivity extends SpActivity
{
    private static final String TAG = "WorkoutFinderActivity";
    private RecyclerView rvWorkouts;
    /**
     * Backing list handed to the adapter; it is cleared and refilled on each successful response.
     */
    private ArrayList<WorkoutGroup> rvWorkoutsAdapterList = new ArrayList<>();
    /**
     * Stays null until a response parses successfully; onResume checks it to decide whether to
     * fetch.
     */
    private RecyclerView.Adapter rvWorkoutsAdapter;
    private RecyclerView.LayoutManager rvWorkoutsLayoutManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		activityName = "Premium Workouts";
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_workout_finder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Premium Workouts");
		
        rvWorkouts = findViewById(R.id.rvWorkouts);
        rvWorkoutsLayoutManager = new LinearLayoutManager(getActivity());
        rvWorkouts.setLayoutManager(rvWorkoutsLayoutManager);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	isViewAttached = true;
    	
    	// A successful load is not repeated on later resumes, while a failed or unparsed one is
    	// requested again.
    	if (rvWorkoutsAdapter == null)
    		getThreadedHTTPData();
    }
    
    @Override
    protected void onActivityResult(int request, int response, Intent data)
    {
    	// Only request code 66 with RESULT_OK and non-null data is handled, and then the activity
    	// finishes even when "goto" matches neither value.
    	if (request == 66)
    	{
    		if (response == RESULT_OK)
    		{
    			if (data != null)
    			{
    				String strWhere = data.getStringExtra("goto");
    				if (strWhere.equalsIgnoreCase("log"))
    				{
    					MenuControl m = new MenuControl(getActivity(), null);
						Bundle bnd = new Bundle();
						bnd.putString("com.meldavel.androidtracker.scrollToSection", "fitness");
    					// "log" opens screen 1 with a bundle asking it to scroll to the fitness
    					// section.
    					m.gotoSreen(1, bnd, null);
    				}
    				else if (strWhere.equalsIgnoreCase("feed"))
    				{
    					data.getStringExtra("json_resp");
    					MenuControl m = new MenuControl(getActivity(), null);
    					Bundle bnd = new Bundle();
    					bnd.putString("com.meldavel.androidtracker.hashtag", "SparkWorkIt");
    					// "feed" opens screen 60 with a bundle carrying the hashtag.
    					m.gotoSreen(60, bnd, null);
    				}
    				
    				finish();
    			}
    		}
    	}
    }

    private void getThreadedHTTPData()
    {
        // Relative handler path; the shared query string from getStandardQS is appended to it.
        String url = "/iphone/iphone_handler2.asp?app_type=f&a=132&rformat=json&" +
        	SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        
        new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String results) 
            {
                super.onPostExecute(results);
                
                // The reply is dropped once isViewAttached is false.
                if (isViewAttached)
                {
                    // A reply containing "Error:" is shown as-is instead of being parsed; a
                    // JSONException from parsing is only logged, leaving the adapter null so the
                    // next resume retries.
                    if (results.contains("Error:"))
                    {
                        if (getActivity().isFinishing() == false)
                        {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), results, Snackbar.LENGTH_LONG).show();
                        }
                    } 
                    else
                    {
                        try
                        {
                            processResponse(results);
                        }
                        catch (JSONException ex)
                        {
                            Log.e(TAG, "json parse exception : " + ex.toString());
                        }
                    }
                }
            }
        }.execute(url);
    }
    
    private void processResponse(String json) throws JSONException
    {
        // An empty reply is ignored with no message.
        if (json.length() > 0)
        {
            // nextValue lets the top-level type be checked: anything other than an object falls
            // through to the generic server-error message at the end.
            Object obj = new JSONTokener(json).nextValue();
            if (obj instanceof JSONObject)
            {
                JSONObject main = (JSONObject) obj;
                // A missing "success" or any value other than 1 takes the error branch.
                if (main.has("success") && main.getInt("success") == 1)
                {
                    // Clearing first keeps a repeated parse from appending duplicate groups.
                    rvWorkoutsAdapterList.clear();
                    // "groupList", each "workoutList" and each "groupName" are required; a missing
                    // one throws JSONException out to onPostExecute, which logs it, so no adapter
                    // is set.
                    JSONArray groupListJson = main.getJSONArray("groupList");
                    for (int i = 0; i < groupListJson.length(); i++)
                    {
                    	JSONObject curGroup = groupListJson.getJSONObject(i);
                    	ArrayList<WorkoutItem> workoutList = new ArrayList<>();
                    	JSONArray curGroupWorkoutList = curGroup.getJSONArray("workoutList");
                    	for (int j = 0; j < curGroupWorkoutList.length(); j++)
                    	{
                        	JSONObject curWorkout = curGroupWorkoutList.getJSONObject(j);
                        	
                        	// Each workout field is optional and falls back to a default when
                        	// absent: fitnessLevel uses -1, other numbers 0 and strings "".
                        	// Numeric fields are read with getString, which also accepts JSON
                        	// numbers by converting them, and are then parsed by Utilities.
                        	long workoutId = 0l;
                        	if (curWorkout.has("workoutId"))
                        	{
                        		workoutId = Utilities.safeParseLong(curWorkout.getString("workoutId"));
                        	}
                        	
                        	String workoutTitle = "";
                        	if (curWorkout.has("workoutTitle"))
                        	{
                        		workoutTitle = curWorkout.getString("workoutTitle");
                        	}
                        	
                        	String workoutDesc = "";
                        	if (curWorkout.has("workoutDesc"))
                        	{
                        		workoutDesc = curWorkout.getString("workoutDesc");
                        	}
                        	
                        	String workoutImage = "";
                        	if (curWorkout.has("workoutImage"))
                        	{
                        		workoutImage = curWorkout.getString("workoutImage");
                        	}
                        	
                        	int fitnessLevel = -1;
                        	if (curWorkout.has("fitnessLevel"))
                        	{
                        		fitnessLevel = Utilities.safeParseInt(curWorkout.getString("fitnessLevel"));
                        	}

                        	int workoutMinutes = 0;
                        	if (curWorkout.has("workoutMinutes"))
                        	{
                        		workoutMinutes = Utilities.safeParseInt(curWorkout.getString("workoutMinutes"));
                        	}
                        	
                        	String equipment = "";
                        	if (curWorkout.has("equipment"))
                        	{
                        		equipment = curWorkout.getString("equipment");
                        	}
                        	
                        	int workoutType = 0;
                        	if (curWorkout.has("workoutType"))
                        	{
                        		workoutType = Utilities.safeParseInt(curWorkout.getString("workoutType"));
                        	}
                        	
                        	int workoutTime = 0;
                        	if (curWorkout.has("workoutTime"))
                        	{
                        		workoutTime = Utilities.safeParseInt(curWorkout.getString("workoutTime"));
                        	}
                        	
        					int isPremium = 0;
        					if (curWorkout.has("premium"))
        					{
        						isPremium = Utilities.safeParseInt(curWorkout.getString("premium"));
        					}
        					
        					String coachNotes = "";
        					if (curWorkout.has("coachNotes"))
        					{
        						coachNotes = curWorkout.getString("coachNotes");
        					}
        					
        					double calBurnFactor = 0;
        					if (curWorkout.has("calBurnFactor"))
        					{
        						calBurnFactor = Utilities.safeParseDouble(curWorkout.getString("calBurnFactor"));
        					}
                        	
        					// Argument order must match the WorkoutItem constructor's parameter
        					// order.
        					workoutList.add(new WorkoutItem(
                    			workoutId, 
                    			workoutTitle, 
                    			workoutDesc, 
                    			workoutImage, 
                    			fitnessLevel, 
                    			workoutMinutes, 
                    			equipment, 
                    			workoutType, 
                    			workoutTime,
                    			isPremium,
                    			coachNotes,
                    			calBurnFactor));
                    	}
                    
                    	rvWorkoutsAdapterList.add(new WorkoutGroup(curGroup.getString("groupName"), workoutList));                        
                    }
                    
        			// A fresh adapter is built and attached each time instead of notifying the
        			// previous one.
        			rvWorkoutsAdapter = new WorkoutFinderAdapter(getActivity(), rvWorkoutsAdapterList);
        			rvWorkouts.setAdapter(rvWorkoutsAdapter);
                }
                else
                {
                    if (getActivity() != null)
                    {
                        String msg = "";

                        // A non-empty server "msg" is shown with an "Error:" prefix; otherwise a
                        // generic connection hint is shown.
                        if ((main.has("msg")) && !main.getString("msg").isEmpty())
                        {
                            msg = "Error:  " + main.getString("msg");
                        } 
                        else
                        {
                            msg = "An error occurred. Please make sure you are connected and try again.";
                        }

                        if (getActivity().isFinishing() == false)
                        {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            {
                if ((getActivity() != null) && (getActivity().isFinishing() == false))
                {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "A server error occurred. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }
}
