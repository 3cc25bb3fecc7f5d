/*
 * Runs the app's launch sequence: it restores saved credentials or a Facebook session and logs in.
 * It then fetches, one after another, the in-app notice, ad placements, billing config and
 * purchases, profile data, the advertising-id report and top stories, and then opens the next
 * screen. Each step starts an SPNetworkAsyncTask whose onPostExecute parses the reply into the
 * shared appContext and then starts the next request, so the callbacks fix the order, and most
 * steps move on even when their reply fails to parse. The chain stops early at the Start screen
 * when there are no credentials or login fails, at an offline dialog when there is no network, or
 * at a setup error dialog when the goals flag is 0. Otherwise it opens the notification options
 * screen or MainActivity, choosing the page from the notification type and ids in the launching
 * intent's extras, and finishes itself.
 */
package com.meldavel.androidtracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NotificationManagerCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RelativeLayout;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.meldavel.androidtracker.dialogs.SetupErrorDialog;
import com.meldavel.androidtracker.extensions.AlarmManagerBroadcastReceiver;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.SPArtcileItem;
import com.meldavel.androidtracker.models.SPNotification;
import com.meldavel.androidtracker.models.SpAdExtra;
import com.meldavel.androidtracker.models.SpAdPage;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Splash extends SpActivity {
	/**
	 * Log tag for the billing setup and inventory messages.
	 */
	private static final String TAG = Splash.class.getSimpleName();
	private SharedPreferences settings;
	/**
	 * Billing helper, created only when the billing config has a non-empty app key; onDestroy
	 * disposes and nulls it, and the billing callbacks treat null as a reason to stop querying.
	 */
	IabHelper mHelper;
	/**
	 * Extras of the launching intent, kept so the final navigation step can read the notification
	 * ids long after onCreate; null when the activity was started without extras, which every
	 * reader checks.
	 */
	Bundle extras;
	private boolean isViewAttached = true;

	/**
	 * Notification kind from the launching intent; the default 0 means no notification and falls
	 * through to the deep-link branch when the MainActivity page is chosen.
	 */
	private int notifyType = 0;

	private String appScreen = "";
	/**
	 * Filled on a worker thread in parseResponseDemographic and read by trackLiveRamp after the
	 * handler message; it stays empty when the id cannot be fetched, and the request is still sent
	 * with an empty idfa.
	 */
	public String androidAdvertisingId = "";

	RelativeLayout rlMain;
	/**
	 * Facebook user id from the current access token; a non-empty value is enough to try a login
	 * without saved credentials, and it is copied to appContext on success.
	 */
	private String fbuid = "";

	/**
	 * Set during login when the server reports the notification flag as 0; at the end of the chain
	 * it sends the user to NotificationOptionsActivity instead of MainActivity.
	 */
	private boolean flagDIsplayNotificationOptions = false;

	/**
	 * Reads the notification extras, then, when online, starts the login request that begins the
	 * launch chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place for anything the base
		// class does there.
		activityName = "Splash";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		rlMain = (RelativeLayout) findViewById(R.id.rlMain);
		// Both fields are reset before the extras are read, so a missing extra leaves the defaults
		// 0 and empty.
		notifyType = 0;
		appScreen = "";

		extras = getIntent().getExtras();
		if (extras != null) {
			notifyType = extras.getInt("com.meldavel.androidtracker.Splash.notifyType", 0);
			appScreen = extras.getString("com.meldavel.androidtracker.Splash.appScreen", "");
		}

		// Without a network the whole chain is skipped and only the restart dialog is shown.
		boolean networkAvailable = Utilities.isNetworkAvailable(this);
		if (networkAvailable == true) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null) {
				fbuid = accessToken.getUserId();
			}

			String username = "";
			String password = "";
			String sid = "";
			// Both locals start empty, so this block always runs and the values saved in USERINFO
			// under USERNAME, PASSWORD and SIDKEY are the ones used.
			if (username.length() <= 0 || password.length() <= 0) {
				settings = getSharedPreferences("USERINFO", MODE_PRIVATE);
				username = settings.getString("USERNAME", "");
				password = settings.getString("PASSWORD", "");
				sid = settings.getString("SIDKEY", "");
			}

			try {
				// Login is tried with a complete saved username and password pair, or with a
				// Facebook id alone; a saved username with no password and no Facebook token goes
				// straight to Start.
				if ((username.length() > 0 && password.length() > 0) || fbuid.length() > 0) {

					// The saved credentials and session id go into appContext before the login
					// request is built, and processLoginResponse may overwrite them with the
					// server's values.
					appContext.setUserName(username);
					appContext.setPassword(password);
					appContext.session_ID = sid;
					appContext.setSIDN(sid);

					// The fbuid parameter is appended even when it is empty.
					String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=76&rformat=json&fbuid=" + fbuid + "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
					SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// A reply that arrives while the activity is finishing is dropped,
							// which ends the launch chain there; every later request uses the same
							// guard.
							if (!isFinishing()) {
								processLoginResponse(result);
							}
						}
					};
					task.execute(apiUrl);
				} else {
					Intent intent = new Intent(Splash.this, Start.class);

					startActivity(intent);
					finish();

				}
			} catch (Exception e) {
				// Any exception while preparing the login falls back to the Start screen, as in
				// the no-credentials case.
				Intent intent = new Intent(Splash.this, Start.class);

				startActivity(intent);
				finish();
			}

		} else {
			// PROMPT USER TO CHECK CONNECTION AND RESTART APP
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Oops");
			// Offline path: the only button finishes the activity, so nothing else in this class
			// runs until the app is started again.
			alertDialog.setMessage("This application requires network connectivity. Please restart once connected.");

			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Showing a dialog on a finishing activity can throw a window token error, so the
			// dialog is skipped then.
			if (!getActivity().isFinishing()) {
				alertDialog.show();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked in parseResponseDemographic before the setup error dialog is shown.
		isViewAttached = true;
		// The Facebook app-activation event is logged on every resume, using the app id from
		// string resources.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// disposeWhenFinished lets a billing operation in progress complete before the service is
		// released; nulling the field makes the billing callbacks skip further work.
		if (mHelper != null) mHelper.disposeWhenFinished();
		mHelper = null;

		try {
			// Closing the Krux aggregator may throw; the exception is ignored so teardown
			// continues.
			KruxEventAggregator.close();
		} catch (Exception eKr) {
			//not that major
		}

	}

	// Handles both the JSON login response and the legacy "#####"-separated one:
	// usernumber#####sidn#####userName#####password#####notificationSet
	private void processLoginResponse(String strResponseLogin) {
		boolean didLogin = false;
		// The user number is reset to -1 first, so a failed or rejected login leaves -1 rather
		// than a value from earlier.
		appContext.setUserNumber(-1);

		try {
			// A null reply throws here and lands in the catch, which counts as a failed login and
			// opens Start.
			strResponseLogin = strResponseLogin.trim();
			SharedPreferences settings = getSharedPreferences("USERINFO", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			strResponseLogin = strResponseLogin.trim();
			if (strResponseLogin.length() > 0) {

				long usernumberReturned = 0;
				Object objResp = null;
				// The tokenizer decides the format: a JSON object takes the first branch, and any
				// other value that tokenizes without error is treated as the legacy format.
				objResp = new JSONTokener(strResponseLogin).nextValue();
				if (objResp instanceof JSONObject) {
					JSONObject joResp = (JSONObject) objResp;
					// Only success == 1 is accepted; any other value leaves usernumberReturned at
					// 0, so the login fails even though the object parsed. Each optional field
					// below overwrites appContext only when it is present.
					if (joResp.has("success") && joResp.getInt("success") == 1) {
						if (joResp.has("usernumber")) {
							usernumberReturned = Utilities.safeParseLong(joResp.getString("usernumber"));
						}
						if (joResp.has("sidn")) {
							appContext.session_ID = joResp.getString("sidn");
							appContext.setSIDN(joResp.getString("sidn"));
						}
						if (joResp.has("strUN")) {
							appContext.setUserName(joResp.getString("strUN"));
						}
						if (joResp.has("strP")) {
							appContext.setPassword(joResp.getString("strP"));
						}
						if (joResp.has("flagNotifcationSet")) {
							int flagNoticeSet = Utilities.safeParseInt(joResp.getString("flagNotifcationSet"));
							// A flag of 0 makes the chain end on the notification options screen.
							if (flagNoticeSet == 0) flagDIsplayNotificationOptions = true;
						}
						if (joResp.has("strUserEmail")) {
							String strUserEmail = joResp.getString("strUserEmail");
							// An empty email leaves the previous appContext value in place.
							if (!strUserEmail.isEmpty()) appContext.UserEmail = strUserEmail;
						}

					}
				} else {
					try {
						// legacy "#####"-separated response
						String[] level1Arr = strResponseLogin.split("#####");
						if (level1Arr.length > 0) {
							usernumberReturned = Utilities.safeParseLong(level1Arr[0]);
							if (level1Arr.length > 1) {
								appContext.session_ID = level1Arr[1];
								appContext.setSIDN(level1Arr[1]);
							}
							if (level1Arr.length > 2) {
								appContext.setUserName(level1Arr[2]);
							}
							if (level1Arr.length > 3) {
								appContext.setPassword(level1Arr[3]);
							}
							if (level1Arr.length > 4) {
								int flagNoticeSet = Utilities.safeParseInt(level1Arr[4]);
								if (flagNoticeSet == 0) flagDIsplayNotificationOptions = true;
							}
						}
					} catch (Exception eInside1st) {
						//ignore do nothing
					}
				}

				// Only a positive user number counts as a login; the credentials in appContext,
				// which may now hold the server's values, are then saved to USERINFO for the next
				// launch.
				if (usernumberReturned > 0) {
					appContext.setUserNumber(usernumberReturned);
					// fbuid is copied only when it is non-empty, so otherwise an earlier value in
					// appContext is kept.
					if (fbuid.length() > 0) {
						appContext.fbuid = fbuid;
					}

					editor.putString("USERNAME", appContext.getUserName());
					editor.putString("PASSWORD", appContext.getPassword());
					editor.putString("USERNUMBER", Long.toString(usernumberReturned));
					editor.putString("SIDKEY", appContext.getSIDN());
					editor.putString("EMAILKEY", appContext.UserEmail);

					didLogin = true;
				}

				// The commit is synchronous and also runs when nothing was put, in which case it
				// writes no changes.
				editor.commit();
			}

		} catch (Exception ex) {
			// Any JSON or parsing error counts as a failed login.
			didLogin = false;
		}
		if (didLogin) {

			// On success the scheduled alarm is set with the application context, and the chained
			// startup requests begin with getNotifications.
			AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
			alarm.SetScheduledAlarm(getApplicationContext());

			getNotifications();

			try {
				Bundle pageEvent = new Bundle();
				Bundle userInfo = new Bundle();
				// The email hash is added only when present; any failure of the Krux call is
				// ignored so it cannot stop the launch.
				if (appContext.getEmailHash() != null) {
					userInfo.putString("loginId", appContext.getEmailHash());
				}
				KruxEventAggregator.trackPageView("Application_start", pageEvent, userInfo);
			} catch (Exception e) {
				//ignore for now, could be null
			}
		} else {
			// A failed login sends the user to Start and closes the splash screen.
			Intent intent = new Intent(Splash.this, Start.class);

			startActivity(intent);
			finish();

		}
	}

	/**
	 * Requests ad placements for the logged-in user number; it is called only from
	 * parseResponseNotice, and parseResponseTrackerAds continues the chain.
	 */
	private void getTrackerAds() {

		String apiUrl = "/iphone/tracker_ads.asp?un=" + appContext.getUserNumber() + "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					parseResponseTrackerAds(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * Updates the launch counters in USERINFO, then requests the in-app notice with them as
	 * parameters; parseResponseNotice continues the chain.
	 */
	private void getNotifications() {
		SharedPreferences settings = getSharedPreferences("USERINFO", MODE_PRIVATE);
		//first set up launch counters
		SharedPreferences.Editor editor = settings.edit();
		// Missing counters start at 0, so the first counted launch stores 1 for both.
		int intAllTimeLaunches = settings.getInt("USER_ALLTIMELAUNCHES", 0);
		int intVersionLaunches = settings.getInt("USER_VERSIONLAUNCHES", 0);

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		Date currentDate = new Date();
		// Missing dates default to today's formatted date, so on a first launch both dates are
		// today and the day gap is 0.
		String strFirstLaunchDate = settings.getString("USER_FIRSTLAUNCHDATE", sdf.format(currentDate));
		String strLastLaunchDate = settings.getString("USER_LASTLAUNCHDATE", sdf.format(currentDate));
		String lastLaunchVersion = settings.getString(Constants.USER_LASTLAUNCHVERSION, "");
		Date dteFirstLaunchDate;
		Date dteLastLaunchDate;
		try {
			dteFirstLaunchDate = sdf.parse(strFirstLaunchDate);
			dteLastLaunchDate = sdf.parse(strLastLaunchDate);
		} catch (Exception ex) {
			//date parse issue setting to today
			dteFirstLaunchDate = currentDate;
			dteLastLaunchDate = currentDate;

		}
		// Counts calendar days from the last launch to now, stepping one day at a time until the
		// formatted dates match. Example: last launch 03/01 and now the afternoon of 03/04 reaches
		// 03/02, 03/03 and 03/04, giving 3. A stored date of today or later gives 0 because the
		// loop never starts.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dteLastLaunchDate);
		long daysBetween = 0;
		while (calendar.getTime().before(currentDate) && !sdf.format(calendar.getTime()).equals(sdf.format(currentDate))) {
			calendar.add(Calendar.DATE, 1);
			daysBetween++;
		}

		intAllTimeLaunches++;
		// The per-version count continues only while the stored last version matches the one
		// written below; after an upgrade or on a first launch it restarts at 1.
		if (lastLaunchVersion.equals("4.55")) {
			intVersionLaunches++;
		} else {
			intVersionLaunches = 1;
		}

		editor.putInt("USER_ALLTIMELAUNCHES", intAllTimeLaunches);
		editor.putInt("USER_VERSIONLAUNCHES", intVersionLaunches);

		// The first launch date is written only on the first counted launch; later launches read
		// back the stored value.
		if (intAllTimeLaunches == 1) {
			editor.putString("USER_FIRSTLAUNCHDATE", strFirstLaunchDate);
		}
		editor.putString("USER_LASTLAUNCHDATE", sdf.format(currentDate));
		editor.putString(Constants.USER_LASTLAUNCHVERSION, "4.55");
		editor.commit();

		// Sent with the user number set by the login step; the first launch date is re-formatted
		// from the parsed Date, so a stored string that fails to parse is sent as today.
		String apiUrl = "/iphone/notification_inapp.asp?un=" + appContext.getUserNumber()
			+ "&iVersionLaunches=" + intVersionLaunches
			+ "&iAllTimeLaunches=" + intAllTimeLaunches
			+ "&iDaysBetweenLaunches=" + daysBetween
			+ "&dtFirstLaunch=" + sdf.format(dteFirstLaunchDate) + "&"
			+ SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					parseResponseNotice(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * Reads the notice reply into appContext.spNotice; whatever the outcome, getTrackerAds runs
	 * next so the chain keeps going.
	 */
	private void parseResponseNotice(String strResponse) {

		// Expects a JSON object with bIsError, strMessage, bPopup, strURL, strButtonAccept,
		// strButtonCancel, xBackgroundColor, xTextColor, bOpenExternal and optionally strFirebaseEventName

		try {
			if (strResponse.length() > 0) {

				Object objResp = null;
				objResp = new JSONTokener(strResponse).nextValue();
				if (objResp instanceof JSONObject) {
					JSONObject joResp = (JSONObject) objResp;
					// A bIsError of 0 marks a notice to show, and bNotificationDisplayed is reset
					// so the notice counts as not yet shown. Every listed key is required: a
					// missing one throws, the catch swallows it, and spNotice keeps its old value.
					if (joResp.has("bIsError") && joResp.getInt("bIsError") == 0) {
						appContext.bDisplayNotification = true;
						appContext.bNotificationDisplayed = false;
						String msg = joResp.getString("strMessage");
						int type = joResp.getInt("bPopup");
						String url = joResp.getString("strURL");
						String btnAccept = joResp.getString("strButtonAccept");
						String btnCancel = joResp.getString("strButtonCancel");
						String xBackgroundColor = joResp.getString("xBackgroundColor");
						String xTextColor = joResp.getString("xTextColor");
						int open = joResp.getInt("bOpenExternal");
						String strFirebaseEventName = "";
						// strFirebaseEventName is the only optional key; it stays empty when
						// absent.
						if (joResp.has("strFirebaseEventName")) {
							strFirebaseEventName = joResp.getString("strFirebaseEventName");
						}
						appContext.spNotice = new SPNotification(msg, type, url, btnAccept, btnCancel, xBackgroundColor, xTextColor, open, strFirebaseEventName);
					} else {
						// Any other bIsError value, or a missing one, turns the notice off; a
						// reply that is not a JSON object leaves both flags as they were.
						appContext.bDisplayNotification = false;
					}
				}
			}

		} catch (Exception ex) {
			//ignore
		}
		getTrackerAds();
	}

	/**
	 * Fills appContext.listAdPages with one SpAdPage per top-level key, then continues to
	 * getIABConfig whatever happened.
	 */
	private void parseResponseTrackerAds(String strResponse) {

		// Expects a JSON object keyed by ad page, each with active, adType, adNetwork, adUnitId
		// and optionally fbAdHeight

		try {
			if (strResponse.length() > 0) {

				// A reply that is not a JSON object fails the cast and is caught by the outer
				// catch, leaving listAdPages unchanged.
				JSONObject joResp = (JSONObject) new JSONTokener(strResponse).nextValue();

				new SpAdManager(this);

				if (joResp.keys().hasNext()) {
					Iterator<?> iter = joResp.keys();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						if (joResp.has(key)) {
							// Errors are caught per key, so one bad placement, such as a value
							// that is not an object or an active entry without adUnitId, skips
							// only that key.
							try {
								JSONObject objAdPlacement = joResp.getJSONObject(key);
								SpAdPage adPlacement = new SpAdPage(key);
								// A missing active field, or any value other than 1, still stores
								// the page with its SpAdPage defaults, replacing earlier settings
								// for that key.
								if (objAdPlacement.has("active")) {
									int adActive = objAdPlacement.getInt("active");
									if (adActive == 1) {
										adPlacement.bActive = true;
										adPlacement.adType = objAdPlacement.getString("adType");
										adPlacement.adNetwork = objAdPlacement.getString("adNetwork");
										adPlacement.adUnitId = objAdPlacement.getString("adUnitId");
										// fbAdHeight arrives as a string and is read with
										// safeParseInt.
										if (objAdPlacement.has("fbAdHeight")) adPlacement.fbAdHeight = Utilities.safeParseInt(objAdPlacement.getString("fbAdHeight"));
									}
								}
								// put replaces any page already stored under the same key.
								appContext.listAdPages.put(key, adPlacement);
							} catch (JSONException eJson) {
								//ignore, most likely wrong object
							}
						}
					}

				}
			}
		} catch (Exception ex) {
			//ignore for now
		}

		getIABConfig();
	}

	/**
	 * Fetches the billing config; parseResponseIABConfig handles the reply.
	 */
	private void getIABConfig() {
		// Response: {"iabConfig": {"appKey", "monthlySKU", "onetimeSKU", "monthlyButtonTitle", "onetimeButtonTitle", "paidUp"}}

		String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=109&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					parseResponseIABConfig(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * Copies each config key that is present into appContext, then starts billing setup when an
	 * app key is known. Each path ends in a single call to getDemographicData from the setup
	 * callback, the inventory listener or the else branch, so the chain continues once.
	 */
	private void parseResponseIABConfig(String strResponse) {

		try {
			if (strResponse.length() > 0) {

				JSONObject joResp = (JSONObject) new JSONTokener(strResponse).nextValue();

				if (joResp.has("iabConfig")) {
					JSONObject iabConfig = joResp.getJSONObject("iabConfig");

					if (iabConfig.has("appKey")) {
						appContext.taKey = iabConfig.getString("appKey");
					}
					if (iabConfig.has("monthlySKU")) {
						appContext.SKUmonthly = iabConfig.getString("monthlySKU");
					}
					if (iabConfig.has("onetimeSKU")) {
						appContext.SKU1time = iabConfig.getString("onetimeSKU");
					}
					if (iabConfig.has("monthlyButtonTitle")) {
						appContext.monthlyButtonTitle = iabConfig.getString("monthlyButtonTitle");
					}
					if (iabConfig.has("onetimeButtonTitle")) {
						appContext.onetimeButtonTitle = iabConfig.getString("onetimeButtonTitle");
					}
					if (iabConfig.has("paidUp")) {
						// A paidUp of "1" marks a premium user and any other value clears it; when
						// the key is absent, isPremiumUser keeps its earlier value.
						int intPaidUp = Utilities.safeParseInt(iabConfig.getString("paidUp"));
						boolean bPaidUp = false;
						if (intPaidUp == 1) {
							bPaidUp = true;
						}
						appContext.isPremiumUser = bPaidUp;
					}

				}
			}

		} catch (Exception ex) {
			//ignore for now
		}

		// taKey can also be an earlier appContext value when this reply lacked appKey, because
		// only keys that are present overwrite appContext.
		if (appContext.taKey != null && !appContext.taKey.isEmpty()) {
			mHelper = new IabHelper(this, appContext.taKey);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					boolean inventoryQuriedFlag = false;
					// mHelper is checked again because onDestroy may have nulled it while setup
					// was running.
					if (result.isSuccess() && mHelper != null) {
						Log.d(TAG, "Setup successful. Querying inventory.");
						try {
							List<String> additionalSkuList = new ArrayList<>();
							// Both SKUs are passed as extra items, so their details are fetched
							// along with the owned purchases.
							additionalSkuList.add(appContext.SKUmonthly);
							additionalSkuList.add(appContext.SKU1time);
							mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener);
							inventoryQuriedFlag = true;
						} catch (IabHelper.IabAsyncInProgressException e) {
						}

					}
					// When setup failed or another query was already running, the chain continues
					// without inventory.
					if (!inventoryQuriedFlag) {
						getDemographicData();
					}
				}
			});
		} else {
			getDemographicData();
		}

	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs when the inventory query started in parseResponseIABConfig ends; the field is set
		// at construction, so it exists before that query starts. A failure, a disposed helper or
		// a null inventory skips the purchase checks, and every path ends in getDemographicData.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure() || mHelper == null || inventory == null) {
				Log.d(TAG, "Querying inventory.  no inventory found");
			} else {
				// The monthly purchase is checked first; because of the else-if, a one-time
				// purchase is examined only when no monthly one is owned.
				if (inventory.hasPurchase(appContext.SKUmonthly)) {
					Purchase premiumMonthlyPurchase = inventory.getPurchase(appContext.SKUmonthly);
					if (null != premiumMonthlyPurchase) {
						// the developer payload holds the user number
						String payLod = premiumMonthlyPurchase.getDeveloperPayload();
						// A purchase counts only when its developer payload equals the logged-in
						// user number as text, ignoring case: user number 12345 accepts payload
						// "12345" and rejects a purchase recorded under another number.
						if (payLod.equalsIgnoreCase("" + appContext.getUserNumber())) {
							appContext.isPremiumUser = true;

							Date occured = new Date(premiumMonthlyPurchase.getPurchaseTime());
							// The purchase time in milliseconds becomes an MM/dd/yyyy date for the
							// report.
							String purchaseDate = DateFormat.format("MM/dd/yyyy", occured).toString();

							// Reports the verified purchase to the server; the reply is ignored,
							// and isPremiumUser is already true whatever it says.
							String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=110&rformat=json"
								+ "&strOrderType=monthly"
								+ "&strOrderId=" + premiumMonthlyPurchase.getOrderId()
								+ "&strOrderDate=" + purchaseDate
								+ "&strSku=" + premiumMonthlyPurchase.getSku()
								+ "&strToken=" + premiumMonthlyPurchase.getToken() + "&"
								+ SPNetworkAsyncTask.getStandardQS(appContext, Splash.this);

							SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
								}
							};
							task.execute(apiUrl);

						}
					}
				} else if (inventory.hasPurchase(appContext.SKU1time)) {
					Purchase premium1TimePurchase = inventory.getPurchase(appContext.SKU1time);
					if (null != premium1TimePurchase) {
						// the developer payload holds the user number
						String payLod = premium1TimePurchase.getDeveloperPayload();
						// Same payload check and server report as the monthly branch, with
						// strOrderType=1time.
						if (payLod.equalsIgnoreCase("" + appContext.getUserNumber())) {
							appContext.isPremiumUser = true;

							Date occured = new Date(premium1TimePurchase.getPurchaseTime());
							String purchaseDate = DateFormat.format("MM/dd/yyyy", occured).toString();

							String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=110&rformat=json"
								+ "&strOrderType=1time"
								+ "&strOrderId=" + premium1TimePurchase.getOrderId()
								+ "&strOrderDate=" + purchaseDate
								+ "&strSku=" + premium1TimePurchase.getSku()
								+ "&strToken=" + premium1TimePurchase.getToken() + "&"
								+ SPNetworkAsyncTask.getStandardQS(appContext, Splash.this);

							SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
								}
							};
							task.execute(apiUrl);

						}
					}
				}
			}
			getDemographicData();
		}
	};

	/**
	 * Fetches the user's profile data; parseResponseDemographic decides whether the chain
	 * continues.
	 */
	private void getDemographicData() {

		String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=67&json=1&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					parseResponseDemographic(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * Copies each profile field that is present into appContext, then either shows the setup error
	 * dialog, which ends the chain, or fetches the advertising id and continues to trackLiveRamp.
	 */
	private void parseResponseDemographic(String strResponse) {

		try {
			if (strResponse.length() > 0) {

				JSONObject joResp = (JSONObject) new JSONTokener(
					strResponse).nextValue();

				if (joResp.has("birthdate")) {
					// Parsed with the default locale; a date that cannot be parsed sets birthDate
					// to null instead of keeping an old value.
					SimpleDateFormat dbSDF = new SimpleDateFormat("MM/dd/yyyy");
					String strDate = joResp.getString("birthdate");
					try {
						appContext.birthDate = dbSDF.parse(strDate);
					} catch (Exception ex) {
						appContext.birthDate = null;
					}
				}

				if (joResp.has("gender")) {
					// gender and disease are read with getInt, so a value that cannot be read as a
					// number throws, and the outer catch skips every field after it.
					appContext.gender = joResp.getInt("gender");
				}

				if (joResp.has("zip")) {
					appContext.zip = joResp.getString("zip");
				}

				if (joResp.has("disease")) {
					appContext.diseaseSP = joResp.getInt("disease");
				}
				if (joResp.has("diseasedfp")) {
					appContext.diseaseDFP = joResp.getString("diseasedfp");
				}
				if (joResp.has("goalsCorrect")) {
					appContext.intGoalsCorrect = Utilities.safeParseInt(joResp.getString("goalsCorrect"));
				}
				// custom_pairs is an array of {"key": ..., "value": ...} objects
				if (joResp.has("custom_pairs")) {
					// The list is cleared before it is refilled, so a pair missing its key or
					// value throws and leaves only the pairs read before it.
					appContext.listDemographicExtras.clear();
					JSONArray jaCustomPairs = joResp.getJSONArray("custom_pairs");
					for (int i = 0; i < jaCustomPairs.length(); i++) {
						JSONObject joCustomPair = jaCustomPairs.getJSONObject(i);
						SpAdExtra sae = new SpAdExtra(joCustomPair.getString("key"), joCustomPair.getString("value"));
						appContext.listDemographicExtras.add(sae);
					}
				}

				// Firebase
				if (appContext.mFirebaseAnalytics != null && !appContext.diseaseDFP.isEmpty()) {
					// health_condition is set as a Firebase user property only when diseaseDFP is
					// non-empty.
					appContext.mFirebaseAnalytics.setUserProperty("health_condition", appContext.diseaseDFP);
				}
			}
		} catch (Exception ex) {

		}

		// intGoalsCorrect keeps its earlier value when the reply has no goalsCorrect. A value of 0
		// shows the non-cancelable setup error dialog, and nothing here navigates or finishes
		// afterwards, so the user stays on this screen with the dialog.
		if (appContext.intGoalsCorrect == 0) {
			// goals were not set correctly, show the setup error dialog
			if (isViewAttached && getActivity() != null && !getActivity().isFinishing()) {
				SetupErrorDialog setupErrorDialog = new SetupErrorDialog();
				setupErrorDialog.setCancelable(false);
				// isDestroyed exists only from API 17, so older devices check isFinishing alone
				// before the fragment dialog is shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!isFinishing() && !isDestroyed()) {
						setupErrorDialog.show(getSupportFragmentManager(), "SETUPERRORDIALOG");
					}
				} else {
					if (!isFinishing()) {
						setupErrorDialog.show(getSupportFragmentManager(), "SETUPERRORDIALOG");
					}
				}
			}
		} else {
			// fetch the advertising id off the main thread, then do the liveramp tracking
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// getAdvertisingIdInfo blocks and must not run on the main thread, hence
						// the worker thread; any failure leaves androidAdvertisingId empty.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
						androidAdvertisingId = adInfo.getId();
					} catch (Exception e) {
						//cant give user tracking
					}
					// The message is sent whether or not the id was fetched, so the chain always
					// continues to trackLiveRamp.
					handle_threadGetAdId.sendEmptyMessage(0);
				}
			}).start();
		}

	}

	/**
	 * Created during construction on the main thread with the no-argument constructor, so it is
	 * bound to the main looper and trackLiveRamp, which starts the next network task, runs there.
	 */
	private Handler handle_threadGetAdId = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			trackLiveRamp();
		}
	};

	/**
	 * Sends the advertising id and user number with a fixed version tag; processLiveRampResponse
	 * continues.
	 */
	private void trackLiveRamp() {
		String apiUrl = "/iphone/liveramp.asp?idfa=" + androidAdvertisingId + "&un=" + appContext.getUserNumber() + "&v=2-4.55&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					processLiveRampResponse(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * The reply is not read; only its arrival moves the chain on to getTopStories.
	 */
	private void processLiveRampResponse(String strResponse) {
		getTopStories();
	}

	/**
	 * Fetches the top stories; processTopStoryResponse stores them and then leaves this screen.
	 */
	private void getTopStories() {

		String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=87&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

		SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					processTopStoryResponse(result);
				}
			}
		};
		task.execute(apiUrl);
	}

	/**
	 * Replaces appContext.listArticles with the returned stories, then navigates and finishes
	 * whatever the outcome of the parse.
	 */
	private void processTopStoryResponse(String strResponse) {
		try {
			if (strResponse.length() > 0) {

				JSONObject joResp = (JSONObject) new JSONTokener(strResponse).nextValue();

				if (joResp.has("objTopStories")) {
					JSONObject objTopStories = joResp.getJSONObject("objTopStories");
					JSONArray topStoriesList = objTopStories.getJSONArray("topStoriesList");
					// An empty or missing list keeps the earlier articles. A non-empty one is
					// cleared and refilled, then gets one trailing item with an empty title and
					// link and a fixed image, so 3 stories give 4 items.
					if (topStoriesList.length() > 0) {
						appContext.listArticles.clear();
						for (int idx = 0; idx < topStoriesList.length(); idx++) {
							JSONObject row = topStoriesList.getJSONObject(idx);
							// Each row needs title, linkURL and imageURL; a missing one throws,
							// the outer catch ends the loop, and the list keeps the rows added so
							// far without the trailing item.
							appContext.listArticles.add(new SPArtcileItem(row.getString("title"), row.getString("linkURL"), row.getString("imageURL")));
						}
						appContext.listArticles.add(new SPArtcileItem("", "", "http://www.fitnessapp.example/assets/see_more_coaches_corner.jpg"));
					}
				}
			}
		} catch (Exception ex) {
			//ignore for now
		}

		// Users whose notification flag was 0 at login go to the options screen instead, and the
		// notification extras below are not read.
		if (flagDIsplayNotificationOptions) {
			Intent intent = new Intent(Splash.this, NotificationOptionsActivity.class);
			startActivity(intent);
		} else {
			int notifiId = 0;
			int promptid = 0;
			long detailid = 0;
			long sendid = 0;

			// Ids from the notification that opened the app; each stays 0 when absent.
			if (extras != null) {
				notifiId = extras.getInt("com.meldavel.androidtracker.Splash.notifiId", notifiId);
				promptid = extras.getInt("com.meldavel.androidtracker.Splash.promptid", promptid);
				detailid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", detailid);
				sendid = extras.getLong("com.meldavel.androidtracker.Splash.sendid", sendid);
			}

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Splash.this);

			// dismiss the group summary of the notification that opened the app, and the group with it
			if (notifiId > 0) {
				// A positive id removes that notification from the tray.
				notificationManager.cancel(notifiId);
			}

			// log the notification open
			if (promptid >= 300) {
				// Opens of notifications with a promptid of 300 or more are logged with logtype=1;
				// the reply is ignored.
				String apiUrl = "/iphone/iphone_handler2.asp?app_type=f&a=95&rformat=json"
					+ "&sendid=" + sendid
					+ "&promptid=" + promptid
					+ "&detailid=" + detailid
					+ "&logtype=1&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

				SPNetworkAsyncTask task = new SPNetworkAsyncTask() {
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
					}
				};
				task.execute(apiUrl);
			}

			Intent intent = new Intent(Splash.this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, clears the
			// activities above it and delivers this intent through onNewIntent instead of stacking
			// a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// notifyType selects the MainActivity page through menuIndex, plus any detail extras.
			// Each known type also logs a click event to Google Analytics and, when available, a
			// Firebase view_item event with the type as ITEM_ID.
			if (notifyType == 1) {
				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Coaching Tip Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Coaching Tip Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 18);
			} else if (notifyType == 2) {
				// This type clears every notification the app has posted, not just the one that
				// was tapped.
				notificationManager.cancelAll();
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 40);
			} else if (notifyType == 303) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 21);

				long threadid = 0;
				if (extras != null) {
					// The thread id arrives in the shared detailid extra.
					threadid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", threadid);
				}

				intent.putExtra("com.meldavel.androidtracker.threadid", threadid);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Chat Reply Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Chat Reply Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
			} else if (notifyType == 301) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 23);

				long blogid = 0;
				if (extras != null) {
					blogid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", blogid);
				}

				// Example: a detailid of 42 gives /mobile-chat/blog-detail.asp?id=42; without
				// extras the id is 0.
				String viewUrl = "/mobile-chat/blog-detail.asp?id=" + blogid;
				intent.putExtra("com.meldavel.androidtracker.viewurl", viewUrl);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Blog Comment Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Blog Comment Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
			} else if (notifyType == 300) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 47);

				String viewUrl = "/mobile-chat/profile-comments.asp";
				intent.putExtra("com.meldavel.androidtracker.viewurl", viewUrl);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Profile Comment Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Comment Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
			} else if (notifyType == 302) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 48);

				String viewUrl = "/mobile-chat/profile.asp";
				if (extras != null) {
					String pageUserName = "";
					pageUserName = extras.getString("com.meldavel.androidtracker.Splash.username_page", pageUserName);
					// With extras present, ?id= is appended even when username_page is missing,
					// which leaves an empty id; without extras the URL has no id at all.
					viewUrl += "?id=" + pageUserName;
				}
				intent.putExtra("com.meldavel.androidtracker.viewurl", viewUrl);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Add Friend Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Friend Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}

			} else if (notifyType == 307) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 49);

				String viewUrl = "/mobile-chat/picture-detail.asp";
				long imageid = 0;
				if (extras != null) {
					imageid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", imageid);
					// With no extras the URL has no id; with extras but no detailid it ends with
					// id=0.
					viewUrl += "?id=" + imageid;
				}
				intent.putExtra("com.meldavel.androidtracker.viewurl", viewUrl);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Photo Comment Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Photo Comment Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
			} else if (notifyType == 308) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 50);

				String viewUrl = "/mobile-chat/friendfeed-main.asp?feedType=activity";
				if (extras != null) {
					long ffId = extras.getLong("com.meldavel.androidtracker.Splash.detailid", 0);
					// ffId is added only when extras exist, and it is 0 when detailid is missing.
					viewUrl += "&ffId=" + ffId;
				}
				intent.putExtra("com.meldavel.androidtracker.viewurl", viewUrl);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Feed Comment Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Feed Comment Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}

			} else if (notifyType == 304 || notifyType == 305 || notifyType == 306) {
				// The three types 304 to 306 share one page and one event label.
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Meal Reminder Notification Clicked")
				    .setValue(notifyType)
				    .build());
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Meal Reminder Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}

			} else if (notifyType == 309) {
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 16);
				long emailid = 0;
				if (extras != null) {
					emailid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", emailid);
				}
				// The email id arrives in the shared detailid extra.
				intent.putExtra("com.meldavel.androidtracker.emailid", emailid);

				tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Notification")
				    .setAction("event")
				    .setLabel("Premium Coach Reply Notification Clicked")
				    .setValue(notifyType)
				    .build());
				// for firebase
				if (appContext.mFirebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + notifyType);
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Premium Coach Reply Notification Clicked");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Notification");
					appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
				}
			} else {
				// Any other type, including 0 for a normal launch, passes the intent to
				// appContext.GetDeepLinkIntent when a deep link host is stored.
				if (appContext.deepLinkHost != null && !appContext.deepLinkHost.isEmpty()) {
					appContext.GetDeepLinkIntent(intent, appContext.deepLinkHost);
				}

			}

			startActivity(intent);
		}
		// Runs in both branches, so Back from the next screen does not return to the splash.
		finish();
	}

}
