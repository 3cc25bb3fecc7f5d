/*
 * A read-only view of one earlier email. On each resume it fetches the email by the id from the
 * extras, and parseDataJson fills in the subject, date, question and answer, then turns matching
 * site addresses in the answer into links. Two buttons leave the screen through MenuControl: one
 * goes to the inbox screen and one to the premium features menu.
 */
package com.meldavel.androidtracker.premium;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EmailDetail extends SpActivity {
	private final static String TAG = EmailDetail.class.getSimpleName();

	private ProgressDialog progressDialog1 = null;
	Button btnInbox;
	Button btnPremiumFeatures;

	TextView tvSubject;
	TextView tvEmailDate;
	TextView tvQuestion;
	TextView tvAnswer;
	/**
	 * Read with getLong, and 0 when the extra is missing; the fetch still runs, with email_id=0.
	 */
	long emialId = 0;
	

	/**
	 * The scheme group is optional, so bare host names also match; Linkify adds the paired scheme
	 * string to a match that does not already start with it.
	 */
	public final Pattern urlMatcherHttp = Pattern.compile("(?i)(http:\\/\\/)?(?i)(((www.|recipes.)?sparkpeople.com)|((www.)?sparkrecipes.com)|((www.)?sparkpeople.tv))\\b([-a-zA-Z0-9@:%_\\+.~#?&/\\/=]*)");
	public final String urlSchemeURLHttp = "http://";
	public final Pattern urlMatcherHttps = Pattern.compile("(?i)(https:\\/\\/)?(?i)(((www.|recipes.)?sparkpeople.com)|((www.)?sparkrecipes.com)|((www.)?sparkpeople.tv))\\b([-a-zA-Z0-9@:%_\\+.~#?&/\\/=]*)");
	public final String urlSchemeURLHttps = "https://";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so SpActivity's onCreate sees it.
		activityName = "Email a Coach - Email Detail";

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Email a Coach");
        
        
        
        emialId = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	emialId = bundle.getLong("com.meldavel.androidtracker.emailid", emialId);
        }
        btnInbox = (Button) findViewById(R.id.btnInbox);
        btnInbox.setOnClickListener(btnInbox_OnClickListener);
        btnPremiumFeatures = (Button) findViewById(R.id.btnPremiumFeatures);
        btnPremiumFeatures.setOnClickListener(btnPremiumFeatures_OnClickListener);
        
        tvSubject = (TextView)findViewById(R.id.tvSubject);
        tvEmailDate = (TextView)findViewById(R.id.tvEmailDate);
        tvQuestion = (TextView)findViewById(R.id.tvQuestion);
        tvAnswer = (TextView)findViewById(R.id.tvAnswer);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads the email.
        getThreadedHTTPData();
    }

    private View.OnClickListener btnPremiumFeatures_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	        // This is the same navigation that EmailCoachPost performs after a successful send.
	        MenuControl menuControl = new MenuControl(getActivity(), null);
	        Bundle bundle = new Bundle();
	        bundle.putInt("com.meldavel.androidtracker.menuIndex", 3);
	        menuControl.gotoSreen(10, bundle, "MAIN");
        }
    };

    private View.OnClickListener btnInbox_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	        MenuControl menuControl = new MenuControl(getActivity(), null);
	        // Screen 15 opens with no bundle and no tag.
	        menuControl.gotoSreen(15, null, null);
        }
    };

	// Loads the email details from the server.
	private void getThreadedHTTPData() {			
		// This is the same request as EmailCoachPost's fetch, but the id here is a long.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=114&email_id=" + emialId + "&rFormat=json";
		
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
		
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Bind the data on success and display a failed dialog otherwise.
				if (isViewAttached){					
					// Any reply containing "Error:" is shown as raw text and not parsed.
					if (result.contains("Error:")) { 
			   			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok",null);
						if(!getActivity().isFinishing()) builder.show();
					} else {
						try {
							parseDataJson(result);
						} catch (JSONException e) {
							Log.e(TAG, "json parse exception : " + e.toString());
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							// Unlike EmailCoachPost's fetch, a parse failure here shows the
							// connectivity message and not the server error message.
							builder.setMessage("An error occurred. Please make sure you are connected and try again.");
							builder.setPositiveButton("ok",null);
							if (!getActivity().isFinishing()) builder.show();
						}
					}						
		   		}
			}
		};
		spNetworkTask.execute(requestURL);
	}
	
	private void parseDataJson(String str) throws JSONException {		
		if (str.length() > 0) {
			// Expects a JSON object. Other JSON values and plain text raise
			// JSONException.
			JSONObject joResp = new JSONObject(str);
			if (joResp.has("success") && joResp.getInt("success") == 1) {
					if (joResp.has("objEmailItem")) {
						JSONObject objEmailItem = joResp.getJSONObject("objEmailItem");
						if (objEmailItem.has("email_id")) {
							objEmailItem.getInt("email_id");
						}
						// getString throws if any of these keys is missing, which sends the
						// callback to its connectivity dialog.
						String subject = objEmailItem.getString("subject");
						String emailDate = objEmailItem.getString("question_date");
						String question = objEmailItem.getString("question");
						String response = objEmailItem.getString("response");
						
						tvSubject.setText(subject);
						tvEmailDate.setText(emailDate);
						tvQuestion.setText(question);
						// An empty response leaves tvAnswer with whatever text it already has.
						if (!response.isEmpty()) {
							tvAnswer.setText(response);
						}
						// The http pattern runs first and the https pattern second; both run even
						// when the response is empty.
						Linkify.addLinks(tvAnswer, urlMatcherHttp, urlSchemeURLHttp);
						Linkify.addLinks(tvAnswer, urlMatcherHttps, urlSchemeURLHttps);
					}
			} else {
					if(getActivity()!=null)
					{
						String errMsg = "An error occurred. Please make sure you are connected and try again.";
						if (joResp.has("msg")) {
							if (!joResp.getString("msg").isEmpty()) {
								// The server message gets the "Error:  " prefix before it is
								// shown.
								errMsg = "Error:  " + joResp.getString("msg");
							}
						}
	   					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   					builder.setTitle("Oops");
						builder.setMessage(errMsg);
						builder.setPositiveButton("ok",null);
						if (!getActivity().isFinishing()) builder.show();
					}
			}
		} else {
			// An empty reply gets the connectivity message.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Oops");
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
			builder.setPositiveButton("ok",null);
			if (!getActivity().isFinishing()) builder.show();
		}
	}
	
		
}
