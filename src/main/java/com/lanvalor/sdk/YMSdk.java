package com.lanvalor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.lanvalor.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the initialized instance of the SDK. All SDK functions are available
 * via the shared SDK instance.
 */
public class YMSdk {

	/**
	 * Set by each constructor, so the last init wins. YMView refuses to be created while it is
	 * null.
	 */
	static YMSdk instance;

	// logging tag
	static String TAG = "ymsdk";

	YMDebuggingDelegate debuggingDelegate;
	String appKey;
	Boolean dryRun = false;
	Context appContext;
	AdsRateHolder config = null;
	boolean debug = false;
	/**
	 * The constructor waits on this monitor after starting AdsRateFetcher and stays blocked until
	 * some thread notifies it.
	 */
	Object lock = new Object();

	YMSdk(Context context, String appKey) {
		this(context, appKey, false);
	}

	YMSdk(Context context, String appKey, boolean dryRun) {

		this.appContext = context;
		this.dryRun = dryRun;

		config = new AdsRateHolder();
		this.appKey = appKey;

		// Published before the rate fetch and debug lookup, so instance already exists while the
		// constructor is still running.
		instance = this;
		// default ad rate to 1.0
		config.adsRate = 1.0;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] allNetworkInfos = connectivityManager
				.getAllNetworkInfo();
		// Only the first connected network triggers a fetch. With none connected, adsRate stays
		// 1.0 and fetching stays enabled.
		for (int i = 0; i < allNetworkInfos.length; i++) {
			if (allNetworkInfos[i].getState() != NetworkInfo.State.CONNECTED)
				continue;

			String endPointUrl = "http://static.adsdk.example/sdk/data/2.1/android/"
					+ appKey;
			Logger.info("", "KILL_SWITCH_END_POINT request = " + endPointUrl);

			AdsRateFetcher fetcher = new AdsRateFetcher(this, endPointUrl);

			// init blocks the calling thread here until lock is notified or the thread is
			// interrupted. The fetcher starts inside the lock, so it can only notify once this
			// thread waits.
			synchronized (lock) {
				fetcher.start();
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Logger.error("", "" + e);
				}
			}

			break;
		}

		Logger.debug("", "adsrate = " + config.adsRate);
		// Any rate other than exactly 1.0 disables fetching, and fetchPlacement then does nothing
		// and calls no callback.
		if (config.adsRate != 1.0)
			Logger.warn("", "YM SDK is disabled by kill-switch");

		try {
			// Reads the host app's BuildConfig.DEBUG by reflection. If the class or field is
			// missing, debug stays false.
			instance.debug = (Boolean) getBuildConfigField(context, "DEBUG");
		} catch (Exception e) {
			// keep the default release mode
		}

		if (instance.debug)
			Logger.info(TAG, "***** YM SDK running in DEBUG mode. *****");
		else
			Logger.info(TAG, "***** YM SDK running in RELEASE mode. *****");

		// log sdk version
		try {
			Logger.info(TAG, "SDK Version Name: 2.1.5, Code: 201505220");
		} catch (Exception e) {
			// ignore
		}
	}

	private static Object getBuildConfigField(Context ctx, String field)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException {
		Class<?> clazz = Class.forName(ctx.getPackageName() + ".BuildConfig");
		Field f = clazz.getField(field);
		Object o = f.get(null);
		return o;
	}

	/**
	 * Throws in release builds too. Callers check debug first where a check is meant for debug
	 * only.
	 */
	static void assertTrue(String message, Boolean condition) {
		if (!condition) {
			RuntimeException e = new RuntimeException(message);
			Logger.error(TAG, "Assertion failure: " + message);
			e.printStackTrace();
			throw e;
		}
	}

	static boolean isDebugMode() {
		return instance.debug;
	}

	private JSONObject buildClientData() {

		JSONObject data = new JSONObject();

		try {
			data.put("art", config.adsRate);
			data.put("yaid", appKey);
			data.put("sdkv", "2.1.5");
			data.put("fi", (dryRun) ? "true" : "false");

		} catch (JSONException e) {
			Logger.error(YMSdk.TAG, "Failed to create client json data. ", e);
		}

		return data;

	}

	public static void init(Context ctx, String appKey) {
		new YMSdk(ctx, appKey);
	}

	public static void init(Context ctx, String appKey, boolean dryRun) {
		new YMSdk(ctx, appKey, dryRun);
	}

	/**
	 * Fetches a single placement into the given view, unless the SDK is
	 * disabled by the kill-switch.
	 */
	void fetchPlacement(String placementId, YMView ymView, Context context,
			YMFetchPlacementsDelegate callback) {

		if (config.adsRate == 1.0) {

			YMPlacement placement = new YMPlacement(placementId, ymView);
			ArrayList<YMPlacement> placements = new ArrayList<YMPlacement>();
			placements.add(placement);
			fetchPlacements(placements, null, context, callback);
		}
	}

	/**
	 * Fetches placement data from the network.
	 * 
	 * @param placements
	 *            A list of placements to fetch.
	 * 
	 * @param callback
	 *            The callback to be called once the network fetch is completed.
	 */
	void fetchPlacements(List<YMPlacement> placements, YMViewParams payloadData,
			Context applicationContext, YMFetchPlacementsDelegate callback) {

		Looper looper = Looper.getMainLooper();
		Thread looperThread = looper.getThread();
		Thread currentThread = Thread.currentThread();

		// we should only receive on the main thread
		YMSdk.assertTrue("Must be called from a UI thread",
				looperThread == currentThread);

		// Find out the view root so we can delay posting tasks until later in
		// the draw process when the container has been sized.
		View containerRootView = placements.get(0).containerView.getRootView();

		// The root view comes from the first placement only, so the list must be non-empty or
		// get(0) throws.
		if (YMSdk.instance.debug)
			YMSdk.assertTrue("Expected a non-null root view",
					containerRootView != null);

		if (containerRootView == null) {
			// return an error
			if (callback != null)
				callback.fetchPlacementsCompleted(placements,
						new RuntimeException("Expected a valid root view."));
			return;
		}

		// Build the client data
		JSONObject clientData = buildClientData();

		// With a null callback, a writeTo failure is not reported and the fetch continues.
		if (payloadData != null) {
			try {
				payloadData.writeTo(clientData);
			} catch (JSONException e) {

				if (callback != null) {
					callback.fetchPlacementsCompleted(placements, e);
					return;
				}
			}
		}
		FetchPlacementsTask fetcher = new FetchPlacementsTask(placements,
				callback, clientData, applicationContext);

		// delay using post to wait for the draw pass to complete
		containerRootView.post(new PlacementMeasureTask(this, this, placements,
				fetcher));
	}

	public Context getAppContext() {

		return appContext;
	}

	public Boolean getDryRun() {
		return dryRun;
	}
}
