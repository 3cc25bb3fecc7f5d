/*
 * An activity where the user writes a subject and a question and posts them to the server. When
 * the intent extras carry a positive email id, it first fetches that earlier email and pre-fills
 * both fields. onCreate binds the views and reads the id, and onResume calls getThreadedHTTPData
 * until parseDataJson marks the email as loaded. The send button runs postThreadedHTTPEmailCoach,
 * whose task passes the reply to processResponse. The progress dialog field is shared by the send
 * path and onDestroy so it can be dismissed from either one.
 */
package com.meldavel.androidtracker.premium;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EmailCoachPost extends SpActivity {
	/**
	 * Log tag used when a response cannot be parsed as JSON.
	 */
	private final static String TAG = EmailCoachPost.class.getSimpleName();

	/**
	 * Null until the first send; shown by postThreadedHTTPEmailCoach and dismissed either by the
	 * send task's callback or in onDestroy.
	 */
	private ProgressDialog progressDialog1 = null;
	/**
	 * Each click starts a new post of the current field contents.
	 */
	private View.OnClickListener btnSendQuestion_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	postThreadedHTTPEmailCoach();
        }
    };
	Button btnSendQuestion;
	EditText etSubject;
	EditText etQuestion;
	TextView tvEmailIntro;
	TextView tvEmailAdem;
	RelativeLayout rlAnswer;
	TextView tvAnswer;
	/**
	 * Id of an earlier email taken from the intent extras; 0 means a new question, so onResume
	 * fetches nothing and the send omits the qid parameter.
	 */
	int emialId=0;
	/**
	 * Set by parseDataJson only after the fields are filled, so a failed load is retried on the
	 * next resume.
	 */
	private boolean emailLoaded = false;
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a fetch finishing after destruction skips its dialogs and binding,
        // because getThreadedHTTPData's callback checks this flag.
        isViewAttached = false;
        if(progressDialog1!=null && progressDialog1.isShowing())
        { progressDialog1.dismiss(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate, so it is already in place while SpActivity's onCreate runs.
    	activityName = "Email a Coach";
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_coach_post);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Email a Coach");

        tvEmailIntro = (TextView)findViewById(R.id.tvEmailIntro);

        btnSendQuestion = (Button) findViewById(R.id.btnSendQuestion);
        btnSendQuestion.setOnClickListener(btnSendQuestion_OnClickListener);

        etSubject = (EditText)findViewById(R.id.etSubject);
        etQuestion = (EditText)findViewById(R.id.etQuestion);

        tvEmailAdem = (TextView)findViewById(R.id.tvEmailAdem);
        String txtAddemdem = "Once sent, you will receive an email response at {0}.  Your answer will also be available here in the app.";
        // Only the {0} substitution is used here: it becomes the user's email address, styled with
        // textHighlight.
        SpannableString formattedSpan = formatStyles(txtAddemdem, appContext.UserEmail, R.style.textHighlight, null, 0);
        tvEmailAdem.setText(formattedSpan, TextView.BufferType.SPANNABLE);
        
        // A missing extra keeps the 0 default, which means a new question.
        emialId=0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	emialId = bundle.getInt("com.meldavel.androidtracker.emailid", emialId);
        }

        rlAnswer = (RelativeLayout)findViewById(R.id.rlAnswer);
        // Stays hidden unless a loaded email has its clarification flag set to 1.
        rlAnswer.setVisibility(View.GONE);
        tvAnswer = (TextView)findViewById(R.id.tvAnswer);
                
     }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the earlier email until it has been shown once, so later resumes keep the
        // user's edits in the subject and question fields.
        if (emialId > 0 && !emailLoaded) {
        	getThreadedHTTPData();
        }
    }

    // Function to format and style the text on the fly
 	private SpannableString formatStyles(String value,
 			String sub0, int style0, String sub1, int style1) {
 		String tag0 = "{0}";
 		int startLocation0 = value.indexOf(tag0);
 		value = value.replace(tag0, sub0);

 		String tag1 = "{1}";
 		// Measured after {0} has been replaced, so the offset already reflects sub0's length.
 		int startLocation1 = value.indexOf(tag1);
 		// A null or empty sub1 leaves any {1} in place and adds no second span.
 		if (sub1 != null)
 			if (!sub1.equals("")) 
 				value = value.replace(tag1, sub1);
 		SpannableString styledText = new SpannableString(value);
 		styledText.setSpan(new TextAppearanceSpan(getActivity(), style0),
 				startLocation0, startLocation0 + sub0.length(),
 				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		if (sub1 != null)
 			if (!sub1.equals(""))
 				styledText.setSpan(new TextAppearanceSpan(getActivity(), style1),
 					startLocation1, startLocation1 + sub1.length(),
 					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		return styledText;
 	}

 	private void postThreadedHTTPEmailCoach() {		
	        // A new dialog opens only when none is showing and the activity is not finishing, so
	        // repeated clicks do not stack spinners.
	        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()){
	            progressDialog1 = ProgressDialog.show(getActivity(), "", "Sending your question...", true, false);
	        }
	        
	        // Build the post or get parameters that accompany the HTTP request.
	        String strSubject = etSubject.getText().toString().trim();
	        String strQuestion = etQuestion.getText().toString().trim();
	        // Built from an int, so it is never null or empty; the condition below therefore
	        // reduces to emialId > 0.
	        String qid = "" + emialId;
	        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
	        params.add(new NameValuePair("strSubject", strSubject));
	        params.add(new NameValuePair("strQuestion", strQuestion));
			// qid is sent only when resubmitting an earlier email; a new question posts just the
			// subject and the question.
			if((qid != null && !qid.isEmpty()) && emialId > 0) {
				params.add(new NameValuePair("qid", qid));
			}

			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=112&rFormat=json";
			// getStandardQS appends the shared query parameters after the fixed action and format.
			requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Process the response while the activity is still active.
					if (getActivity() != null && !getActivity().isFinishing()) { 
						// Parse the Json return value.
						try {
							processResponse(result);
						} catch (JSONException e) {
							Log.e(TAG, "json parse exception : " + e.toString());
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage("A server error occurred. Please try again.");
							builder.setPositiveButton("ok",null);
							builder.show();
						}
						// End the progress spinner.
						if(progressDialog1!=null && progressDialog1.isShowing()) {
							progressDialog1.dismiss();
						}
					}
				}
			};
			// The task receives the URL, the method and the parameter list in that order.
			spNetworkTask.execute(requestURL, "POST", params);
	 }

	/**
	 * An empty response does nothing and shows no dialog. A response that is not a JSON object
	 * gets the generic server error. A success value that is not numeric throws to the caller,
	 * which logs it and shows the generic server error.
	 */
	private void processResponse(String str) throws JSONException  {
		if (str.length() > 0) {
			Object objResp = new JSONTokener(str).nextValue();
			if (objResp instanceof org.json.JSONObject) {
				JSONObject joResp = (JSONObject)objResp;
				if (joResp.has("success") && joResp.getInt("success") == 1) {
						
						// Hide soft keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Uses the focused view's window token to close the keyboard before
						// leaving this screen.
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						
						// Success 
						// Open and select Email a coach from Premium features menu
						MenuControl menuControl = new MenuControl(getActivity(), null);
				        Bundle bundle = new Bundle();
				        // This is the same menu index and screen that EmailDetail's premium
				        // features button opens.
				        bundle.putInt("com.meldavel.androidtracker.menuIndex", 3);
				        menuControl.gotoSreen(10, bundle, "MAIN");
				        
						
				} else {
						if(getActivity()!=null) {
							String errMsg = "An error occurred. Please make sure you are connected and try again.";
							// The server's msg replaces the default only when it is present and
							// non-empty, and it is shown as sent, without the "Error:  " prefix
							// that parseDataJson adds.
							if (joResp.has("msg")) {
								if (!joResp.getString("msg").isEmpty()) {
									errMsg = joResp.getString("msg");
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
				// Reached when the reply parses to a JSON value that is not an object, such as an
				// array or a number.
				String errMsg = "A server error occurred. Please try again.";
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Oops");
				builder.setMessage(errMsg);
				builder.setPositiveButton("ok",null);
				if (!getActivity().isFinishing()) builder.show();
			}
		}		
	}

	private void getThreadedHTTPData() {			
		// This is the same fetch that EmailDetail issues, with the id placed in the query string.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=114&email_id=" + emialId + "&rFormat=json";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Bind the data on success and display a failed dialog otherwise.
				if (isViewAttached){
					// Any reply containing "Error:" anywhere, even inside valid JSON, is shown as
					// raw text and not parsed.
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
							builder.setMessage("A server error occurred. Please try again.");
							builder.setPositiveButton("ok",null);
							if (!getActivity().isFinishing()) builder.show();
						}
					}
		   		}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Expects a JSON object. Any other value raises JSONException.
	 */
	private void parseDataJson(String str) throws JSONException {		
		if (str.length() > 0) {
			JSONObject joResp = new JSONObject(str);
			if (joResp.has("success") && joResp.getInt("success") == 1) {
					if (joResp.has("objEmailItem")) {
						JSONObject objEmailItem = joResp.getJSONObject("objEmailItem");
						if (objEmailItem.has("email_id")) {
							objEmailItem.getInt("email_id");
						}
						// getString throws if any of these four keys is missing, so the callback
						// then reports a server error and the fields stay as they are.
						String subject = objEmailItem.getString("subject");
						String emailDate = objEmailItem.getString("question_date");
						String question = objEmailItem.getString("question");
						String response = objEmailItem.getString("response");
						
						etSubject.setText(subject);
						etQuestion.setText(question);
						// Set only after both fields are filled, so onResume does not overwrite
						// the user's later edits.
						emailLoaded = true;
						
						// Defaults to 0 when the key is absent; only the value 1 replaces the
						// intro and shows the coach's reply.
						int clarificationFlag = 0;
						if (objEmailItem.has("flagClarification")) {
							clarificationFlag = objEmailItem.getInt("flagClarification");
						}
						if (clarificationFlag == 1) {
							String strClarificationMsg = "We received your question sent on " + emailDate +
									","	+ "  but your Coach requested more necessary information before they can answer your question." +
									" Your original question has been pre-filled below, but your Coach added a comment for you to consider before re-submitting.";
							tvEmailIntro.setText(strClarificationMsg);
							tvAnswer.setText(response);
							rlAnswer.setVisibility(View.VISIBLE);
						}
					}
					
			} else {
					if(getActivity()!=null)
					{
						String errMsg = "An error occurred. Please make sure you are connected and try again.";
						if (joResp.has("msg")) {
							if (!joResp.getString("msg").isEmpty()) {
								// Prefixed with "Error:  " here, unlike the send path.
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
