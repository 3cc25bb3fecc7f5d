/*
 * Runs one HTTP request per task off the main thread and hands back the response body, or a
 * readable error message, as a String. onPreExecute cancels the task when no network is available.
 * doInBackground then reads a path and optional method, form pairs, content type and Bitmap from
 * its arguments. It builds the URL from a server base plus that path, writes a form-encoded or
 * multipart body for POST, follows one redirect and reads the reply. getStandardQS builds a
 * credential query string from the application object, falling back to stored preferences, and
 * getQuery encodes form pairs for the non-multipart body.
 */
package com.meldavel.androidtracker.extensions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * The String result is never null: the body on HTTP 200, "" when cancelled or given no arguments,
 * and otherwise a message starting with "Network Error:" or "Error:".
 */
public class SPNetworkAsyncTask extends AsyncTask<Object, Void, String> {

	public static final int connectionTimeout = 15000;
	public static final int socketTimeout = 15000;
	private static final String TAG = SPNetworkAsyncTask.class.getSimpleName();

	public static final String PRE_REGISTRATION_HANDLER_URL = "/myspark/register_app.asp";
	public static final String REGISTRATION_HANDLER_URL = "/myspark/register_iphone_auto.asp";
	/**
	 * This path and the next end in "&", so a query string can be concatenated straight onto them.
	 */
	public static final String IPHONE_HANDLER_URL = "/iphone/iphone_handler2.asp?app_type=f&";
	public static final String LOCAL_NOTIFICATION_HANDLER_URL = "/iphone/local_notification_data.asp?app_type=f&";
	public static final String NOTIFICATION_HANDLER_URL = "/iphone/notification_inapp.asp";
	public static final String LIVERAMP_HANDLER_URL = "/iphone/liveramp.asp";
	public static final String GOALSETUP_HANDLER_URL = "/iphone/goal_setup.asp";
	public static final String TRACKERAD_HANDLER_URL = "/iphone/tracker_ads.asp";
	public static final String MOBILECHAT_HANDLER_URL = "/mobile-chat/chat_handler.asp";
	public static final String MOBILEUPLOAD_HANDLER_URL = "/mobile-chat/chat_upload_handler.asp";
	public static final String FOOD_VOTING_HANDLER_URL = "/myspark/food_voting_record_vote.asp";

	/**
	 * Action codes are grouped by prefix, and values are not unique: IH_ACTION_GET_WEIGHT and
	 * IH_ACTION_USER_WEIGHT share 27, and RI_ACTION_REGISTER reuses 102 from
	 * IH_ACTION_GET_EXERCISE_GOALS, so a bare number does not identify one action.
	 */
	public static final int IH_ACTION_FOOD_LIST = 1;
	public static final int IH_ACTION_FOOD_SEARCH = 2;
	public static final int IH_ACTION_FOOD_DETAIL_ADD_FOOD = 3;
	public static final int IH_ACTION_FOOD_DETAIL_DELETE_FOOD = 4;
	public static final int IH_ACTION_FOOD_DETAIL_ADD_FOOD_RECIPE = 99;
	public static final int IH_ACTION_FOOD_DETAIL_CUSTOM_MEALS = 59;
	public static final int IH_ACTION_FOOD_DETAIL_FAVORITE = 19;
	public static final int IH_ACTION_WATER_GETCUPS = 6;
	public static final int IH_ACTION_WATER_UPDATECUPS = 7;
	public static final int IH_ACTION_FOOD_DETAIL_GOAL = 15;
	public static final int IH_ACTION_FOOD_MEALPLAN = 14;
	public static final int IH_ACTION_FOOD_FAVORITES = 12;
	public static final int IH_ACTION_FOOD_MEAL_COPY = 47;
	public static final int IH_ACTION_FOOD_DETAIL_ADD_FOOD_GROUPING = 48;
	public static final int IH_ACTION_FITNESS_STRENGTH_DETAIL_ADD_FITNESS = 51;
	public static final int IH_ACTION_FITNESS_SEARCH = 50;
	public static final int IH_ACTION_FITNESS_STRENGTH_DETAIL_DELETE_FITNESS = 55;
	public static final int IH_ACTION_FITNESS_STRENGTH_DETAIL_UPDATE_FITNESS = 54;
	public static final int IH_ACTION_FITNESS_LIST = 53;
	public static final int IH_ACTION_FITNESS_FAVORITES = 58;
	public static final int IH_ACTION_FITNESS_DEMO = 57;
	public static final int IH_ACTION_FITNESS_DETAIL_ADD_FITNESS = 21;
	public static final int IH_ACTION_FITNESS_DETAIL_UPDATE_FITNESS = 22;
	public static final int IH_ACTION_FITNESS_DETAIL_DELETE_FITNESS = 23;
	public static final int IH_ACTION_FITNESS_ISFAVORITE = 30;
	public static final int IH_ACTION_FITNESS_CREATE_NEW_FITNESS = 26;
	public static final int IH_ACTION_FOOD_CREATE_NEW_FOOD = 33;
	public static final int IH_ACTION_FOOD_CREATE_GROUP = 83;
	public static final int IH_ACTION_FOOD_POPULAR = 82;
	public static final int IH_ACTION_FOOD_DETAIL_NUTRITION_INFO = 34;
	public static final int IH_ACTION_GET_WEIGHT = 27;
	public static final int IH_ACTION_WEIGHT_SAVE = 28;
	public static final int IH_ACTION_WEIGHT_GOAL = 41;
	public static final int IH_ACTION_GOALS_SAVE = 42;
	public static final int IH_ACTION_ACTIVITYLEVEL_SAVE = 80;
	public static final int IH_ACTION_HOME_DATA = 46;
	public static final int IH_ACTION_REGISTRATION_EMAILPREFS = 65;
	public static final int IH_ACTION_DEMOGRAPHIC_DATA = 67;
	public static final int IH_ACTION_REPORTS_CALORIESEATEN = 35;
	public static final int IH_ACTION_REPORTS_PIEDATA = 37;
	public static final int IH_ACTION_REPORTS_CALORIESDIFF = 38;
	public static final int IH_ACTION_REPORTS_BARDATA = 25;
	public static final int IH_ACTION_SPARKPOINT_DATA = 68;
	public static final int IH_ACTION_DELETE_FOOD_FROM_FAVORITES = 66;
	public static final int IH_ACTION_MEALPLAN_SWAP = 31;
	public static final int IH_ACTION_GET_SID = 32;
	public static final int IH_ACTION_INVITE_EMAIL = 81;
	public static final int IH_ACTION_MODULE_LIST = 78;
	public static final int IH_ACTION_LOGIN = 76;
	public static final int IH_ACTION_USER_WEIGHT = 27;
	public static final int IH_ACTION_USER_ISMETRIC = 45;
	public static final int IH_ACTION_GET_CALORIE_GOAL = 74;
	public static final int IH_ACTION_COPY_EXERCISE = 98;
	public static final int IH_ACTION_CONNECT_FACEBOOK_ACCOUNT = 91;
	public static final int IH_ACTION_FOOD_RECENT = 79;
	public static final int IH_ACTION_GET_TOP_STORIES = 87;
	public static final int IH_ACTION_GET_TODAY_LOG = 86;
	public static final int IH_ACTION_SAVE_WHEEL_POINTS = 85;
	public static final int IH_ACTION_GET_NUTRITION_DATA = 84;
	public static final int IH_ACTION_GET_SPARKPOINT_CONTEST = 89;
	public static final int IH_ACTION_SAVE_NOTIFICATIONS = 92;
	public static final int IH_ACTION_GET_PUSH_NOTIFICATIONS = 93;
	public static final int IH_ACTION_SAVE_PUSH_NOTIFICATION_USERKEY = 94;
	public static final int IH_ACTION_PUSH_NOTIFICATION_CALLBACK = 95;
	public static final int IH_ACTION_RESET_NOTIFICATION_BADGE = 97;
	public static final int IH_ACTION_GET_SENT_NOTIFICATIONS = 96;
	public static final int IH_ACTION_FOOD_SCAN = 60;
	public static final int IH_ACTION_UPDATE_METRIC_FLAG = 100;
	public static final int IH_ACTION_GET_GOALS_COMBINED = 101;
	public static final int IH_ACTION_GET_EXERCISE_GOALS = 102;
	public static final int IH_ACTION_SAVE_EXERCISE_GOALS = 103;
	public static final int IH_ACTION_SAVE_NUTRITION_GOALS = 104;
	public static final int IH_ACTION_ADD_QUICK_ENTRY_FOOD = 105;
	public static final int IH_ACTION_GET_ALL_MEALS = 106;
	public static final int IH_ACTION_SAVE_QUICK_ENTRY_FOOD = 107;
	public static final int IH_ACTION_GET_NUTRITION_GOALS = 108;
	public static final int IH_ACTION_GET_IAB_CONFIG = 109;
	public static final int IH_ACTION_PROCESS_IAB_PAYMENT = 110;
	public static final int IH_ACTION_GET_PREMIUM_HOME = 111;
	public static final int IH_ACTION_POST_PREMIUM_EMAILCOACH = 112;
	public static final int IH_ACTION_GET_PREMIUM_EMAILS = 113;
	public static final int IH_ACTION_GET_PREMIUM_EMAIL_DETAIL = 114;
	public static final int IH_ACTION_GET_PREMIUM_COACH_PROGRAM_DAY = 115;
	public static final int IH_ACTION_GET_PREMIUM_COACH_PROGRAM_PASTDAYS = 116;
	public static final int IH_ACTION_GET_PREMIUM_COACH_PROGRAMS = 117;
	public static final int IH_ACTION_GET_PREMIUM_COACH_PROGRAM_SWITCH = 118;
	public static final int IH_ACTION_GET_PREMIUM_TREND_REPORT_SETUP = 119;
	public static final int IH_ACTION_GET_PREMIUM_TREND_REPORT_DATA = 120;
	public static final int IH_ACTION_GET_PREMIUM_SUBSCRIPTION_STATUS = 121;
	public static final int IH_ACTION_DELETE_FOOD_FROM_GROUPS = 122;
	public static final int IH_ACTION_DELETE_FITNESS_FROM_FAVORITES = 123;
	public static final int IH_ACTION_GET_MAIN_COMBINED = 125;
	public static final int IH_ACTION_SAVE_ACCOUNT_SETTINGS = 126;

	public static final int TA_ACTION_TRACK = 300;

	public static final int LN_ACTION_LOCAL_NOTICE = 500;
	public static final int NH_ACTION_NOTICE = 400;

	public static final int LH_ACTION_TRACK = 200;

	public static final int MC_ACTION_LOAD_THREADS = 600;
	public static final int MC_ACTION_GET_REPLIES = 601;
	public static final int MC_ACTION_POST_CHAT = 602;
	public static final int MC_ACTION_POST_CHAT_REPLY = 603;
	public static final int MC_ACTION_POST_CHAT_REPORT = 604;
	public static final int MC_ACTION_GET_PROFILE = 605;
	public static final int MC_ACTION_SET_CHAT_NOTIFICATION_STATUS = 606;


	public static final int RI_ACTION_REGISTER = 102;


	/**
	 * Per-request state, filled from the execute arguments in doInBackground; an AsyncTask runs
	 * only once, so these fields describe a single request.
	 */
	String sURL;
	private final Integer iTimeout = 15000;
	private String serverName ="secure.tracker-app.example";
	private String mode = "prod";
	private String reqMethod = "GET";
	private String contentType = "";
	List<NameValuePair> postParams = null;
	Bitmap mBM = null;

	private Context myCtx = null;

	public SPNetworkAsyncTask() {
	}

	public SPNetworkAsyncTask(Context ctx){
		myCtx = ctx;
	}

	/**
	 * If the context is known and Utilities reports no network, cancel(true) makes doInBackground
	 * return "" at its isCancelled check, and AsyncTask then calls onCancelled instead of
	 * onPostExecute. Without a context the check is skipped and the request is attempted.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		if(myCtx != null){
			if(!Utilities.isNetworkAvailable(myCtx)){
				cancel(true);
			}
		}
	}

	@Override
	protected String doInBackground(Object... params) {

	    String reply = "";
	    String full="";
		if (this.isCancelled())
		{
			return reply;
		}

		// Nothing to request without a path in params[0], so the empty reply goes back rather than
		// a network error.
		if (params == null || params.length <=0) {
			return reply;
		}

		// Argument layout: [0] path, [1] method (default GET), [2] List of NameValuePair (read
		// only for POST), [3] content type, [4] Bitmap (read only when the content type is
		// "mutipart"). For example ("/x", "POST", pairs) posts a form-encoded body.
		sURL = (String)params[0];
		serverName =  "secure.tracker-app.example";
		mode =  "prod";
		reqMethod= "GET";
		if (params.length > 1) {
			reqMethod = (String)params[1];
		}
		if (reqMethod.equalsIgnoreCase("POST")) {
			if (params.length > 2)
				postParams = (List<NameValuePair>)params[2];
		}
		if (params.length > 3)
			contentType = (String)params[3];
		// contentType starts as "", so with three or fewer arguments this comparison is simply
		// false rather than failing on null.
		if (contentType.equalsIgnoreCase("mutipart")) {
			if (params.length > 4)
				mBM = (Bitmap)params[4];
		}

        HttpURLConnection conn = null;
        InputStream is = null;

		// The "tracker.server" system property, when set, replaces the https base; sURL is
		// appended unchanged, so it must start with "/".
		full = System.getProperty("tracker.server", "https://"+serverName)+sURL;
		// Preset so that the UnknownHostException path and the "No address associated with
		// hostname" path return this no-connection text as is.
		reply = "Network Error: Your network connection is not currently active. Please check your connection and try again.";

		try {

			URL url = new URL(full);
			conn = (HttpURLConnection) url.openConnection();
			// The read timeout of 10 s is shorter than the 15 s connect timeout; both are in
			// milliseconds.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod(reqMethod);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("accept-charset", "UTF-8");

			//If not in PROD, authenticate with secure staging/dev.
			if (mode.equalsIgnoreCase("dev") || mode.equalsIgnoreCase("stage")) {
				// Base64.NO_WRAP keeps the encoded value on one line, since a line break inside a
				// header value would split the header.
				String basicAuth = "Basic " + Base64.encodeToString("DEV_USER:DEV_PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", basicAuth);
			}

			// A body is only written for POST with something to send; a POST with neither pairs
			// nor a bitmap is sent with no body.
			if (reqMethod.equalsIgnoreCase("POST") && (postParams != null || mBM != null)) {

				conn.setDoOutput(true);
				conn.setUseCaches(false);

                String fileName = "trackerupload.jpg";
	            String lineEnd = "\r\n";
	            String twoHyphens = "--";
	            String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";

	            // Request headers must be set before getOutputStream, which opens the connection;
	            // setting them afterwards throws IllegalStateException.
	            if (contentType.equalsIgnoreCase("mutipart")) {
		            conn.setRequestProperty("Connection", "Keep-Alive");
		            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	            }

				OutputStream os = conn.getOutputStream();

                if (contentType.equalsIgnoreCase("mutipart")) {

                    // Each part is written as "--boundary CRLF", a Content-Disposition line, a
                    // blank line, the value and CRLF. For pairs a=1 then the image, the body is
                    // two such parts followed by "--boundary--" CRLF.
                    DataOutputStream dos = new DataOutputStream(os);

	                if (postParams != null) {
		                for (NameValuePair np : postParams) {
			                dos.writeBytes(twoHyphens + boundary + lineEnd);
			                dos.writeBytes("Content-Disposition: form-data; name=\""+np.getName()+"\";"+ lineEnd);
			                dos.writeBytes(lineEnd);
			                dos.write(np.getValue().getBytes("UTF-8"));
			                dos.writeBytes(lineEnd);
		                }
	                }
                    if(mBM !=null) {
	                    dos.writeBytes(twoHyphens + boundary + lineEnd);
	                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\"" + lineEnd);
	                    dos.writeBytes(lineEnd);
	                    // The whole image is compressed to JPEG at quality 100 in memory before
	                    // writing, so large bitmaps cost a full in-memory copy.
	                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	                    mBM.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	                    dos.write(bytes.toByteArray());
	                    dos.writeBytes(lineEnd);
                    }
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                } else {

					// mBM is only assigned for "mutipart", so reaching this branch means
					// postParams is non-null and getQuery gets a list.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(getQuery(postParams));
					writer.flush();
					writer.close();
                }
				os.flush();
				os.close();
			}

			// getResponseCode sends the request and waits for the status line, so connect and read
			// timeouts surface here as exceptions.
			int respCode = conn.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK) {
				// Only 301, 302 and 303 are followed, and only one hop: a second redirect leaves
				// respCode non-200 and produces the error reply. The new request uses the default
				// GET with no body, carrying over the cookies from Set-Cookie.
				if(respCode == HttpURLConnection.HTTP_MOVED_TEMP || respCode == HttpURLConnection.HTTP_MOVED_PERM || respCode == HttpURLConnection.HTTP_SEE_OTHER){
					String newUrl = conn.getHeaderField("Location");
					// In stage mode a plain-http staging redirect is rewritten to its https host.
					if (mode.equalsIgnoreCase("stage") && newUrl.contains("http://staging.tracker-app.example")) {
						newUrl = newUrl.replace("http://staging.tracker-app.example", "https://securestaging.tracker-app.example");
					}
					String cookies = conn.getHeaderField("Set-Cookie");
					conn.disconnect();
					conn = (HttpURLConnection) new URL(newUrl).openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setRequestProperty("Cookie", cookies);
					//If not in PROD, authenticate with secure staging/dev.
					if (mode.equalsIgnoreCase("dev") || mode.equalsIgnoreCase("stage")) {
						String basicAuth = "Basic " + Base64.encodeToString("DEV_USER:DEV_PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP);
						conn.setRequestProperty("Authorization", basicAuth);
					}
					respCode = conn.getResponseCode();
				}
			}

			// readLine drops line terminators, so the lines are joined without separators; a body
			// "a\nb" comes back as "ab".
			if (respCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				reply = response.toString();
				// The finally block still runs on this return, closing the stream and
				// disconnecting.
				return reply;
			} else {
				// Example: a 500 status gives "Network Error: http response error code 500
				// Internal Server Error".
				reply = "Network Error: http response error code " + respCode + " " + conn.getResponseMessage();
			}


		} catch(UnknownHostException uhe) {
            return reply;
         } catch(ConnectException ce) {
			reply = "Network Error: There was a problem connecting to our server. Please check your connection and try again.";
		} catch (SocketTimeoutException ste) {
			reply = "Network Error: The connection to our server timed out. Please check your connection and try again.";
		} catch(SSLHandshakeException sslhe) {
			reply = "Network Error: SSL exception: "+sslhe.getMessage()+" - Please check your connection and try again.";
		} catch(SSLException sslx) {
			reply = "Network Error: SSL exception: "+sslx.getMessage()+" - Please check your connection and try again.";
		} catch (EOFException eofe) {
			reply = "Network Error: The server response did not complete.  Please check your connection and try again.";
		} catch (IOException ex) {
			reply = "Network Error: IO exception: "+ex.getMessage()+" - Please check your connection and try again.";
		} catch (Exception ex) {

			// Some hostname lookup failures surface as a generic exception with this text; they
			// get the same no-connection reply as UnknownHostException and are not reported.
			if( ex.getMessage()!=null && ex.getMessage().contains("No address associated with hostname")) {
				return reply;
			}

			// Any other failure is logged locally, reported to Firebase Crash and returned as
			// "Error: " with the exception message.
			Log.e(TAG, "server req exception : "+ ex.toString()+" - "+ ex.getStackTrace().toString());
			reply = "Error: "+TAG+" Exception - "+ex.getMessage();

			FirebaseCrash.logcat(Log.ERROR, TAG, "server req exception");
			FirebaseCrash.report(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	    return reply;
	}

	/**
	 * Builds the shared query string from the encrypted credentials and the SID. When the
	 * in-memory user name or password is empty and a context is given, all three values are first
	 * reloaded from the "USERINFO" preferences and written back into appContext, so later calls
	 * skip the preference read.
	 */
	public static String getStandardQS(SpApplication appContext, Context context) {

		String u = appContext.getUserName();
		String up = appContext.getPassword();
		appContext.getUserNumber();

		appContext.getSIDN();

		String sidn1 = "";
		if ((u.equals("") || up.equals("")) && context != null) {
			SharedPreferences settings = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			u = settings.getString("USERNAME", "");
			up = settings.getString("PASSWORD", "");
			sidn1 = settings.getString("SIDKEY", "");
			appContext.setUserName(u);
			appContext.setPassword(up);

			appContext.setSIDN(sidn1);
		}

		u = appContext.getEncryptedUserName();
		up = appContext.getEncryptedPassword();
		// URL-encoding turns a value like "a b+c" into "a+b%2Bc". If encoding throws, the value
		// stays unencoded.
		try {
			u = URLEncoder.encode(u, "UTF-8");
			up = URLEncoder.encode(up, "UTF-8");
		} catch (Exception ex) {
		}
		String az = "0";

        // Only the credentials vary; the other fields are fixed, and amazon_build is always "0"
        // here.
        String sFull = "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=&u="+u+"&p="+up+"&encm=1&amazon_build="+az;
		// The SID string is appended raw after "&", so it must already be a name=value pair in
		// encoded form.
		if (!appContext.getSIDN().isEmpty()) {
			sFull = sFull + "&" + appContext.getSIDN();
		}
		return sFull;
	}

	/**
	 * Joins the pairs as name=value separated by "&", URL-encoding both sides in UTF-8. A null
	 * value keeps the name with an empty value: [("a","1"),("b",null)] gives "a=1&b=", and an
	 * empty list gives "".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			if (pair.getValue() != null)
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

}
