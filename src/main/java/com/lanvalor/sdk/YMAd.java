/*
 * Represents one ad inside a placement. The constructor starts a request for each third-party URL
 * and fills the template labels. It then wires the template buttons, found through the
 * tag-to-view-id map, and reads the link type, store id and tracker URL. Last, it applies ad-level
 * customizations through the owning placement. Every wired button gets an AdClickListener holding
 * this ad, and handleClick dispatches on the link type to a browser, store or phone action; the
 * store and phone actions also fire the tracker URL.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import com.lanvalor.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class YMAd {
	/**
	 * Unknown is never assigned by the shown parsing: parseLinkType and readConfigurables fall
	 * back to WebAd, so only the default branch of handleClick would see it.
	 */
	public enum LinkType {
		Unknown,
		AppInstallAd,
		WebAd,
		CallAd
	}

	/**
	 * Set only for AppInstallAd and null otherwise; openAppStore is reached only for AppInstallAd,
	 * so it always finds a value there.
	 */
	private String appStoreId;
	final JSONObject adData;
	private final ViewGroup container;
	private final Context context;
	private LinkType linkType;
	final YMPlacement placement;
	/**
	 * Used both as the request URL in fireTracker and as the browser destination in openWebsite.
	 */
	String trackerUrl;

	/**
	 * The JSON must contain labels, buttons, configurables and actions.primary.tracker_url, all
	 * read with throwing getters, while tpi and customizations are optional. The tpi requests
	 * start first, so they are already under way if a later step throws JSONException. viewIds
	 * must come from the same inflation that built container.
	 */
	public YMAd(JSONObject liveplacementAdData, YMPlacement ymPlacement,
			ViewGroup container, HashMap<String, Integer> viewIds,
			Context context) throws IllegalAccessException,
			NoSuchFieldException, JSONException {

		this.context = context;
		this.container = container;
		this.adData = liveplacementAdData;
		this.placement = ymPlacement;

		if (liveplacementAdData.has("tpi")) {
			JSONArray tpiList = liveplacementAdData.getJSONArray("tpi");
			fireTpiUrls(tpiList);
		}

		applyLabels(liveplacementAdData.getJSONArray("labels"), viewIds);
		applyButtons(liveplacementAdData.getJSONArray("buttons"), viewIds);
		readConfigurables(liveplacementAdData,
				liveplacementAdData.getJSONObject("configurables"));

		// Ad-level customizations read the placement's view builder, which initialize creates
		// before any ad is constructed.
		if (liveplacementAdData.has("customizations")) {
			ymPlacement
					.applyCustomizations(
							liveplacementAdData.getJSONArray("customizations"),
							container, context);
		}
	}

	/**
	 * Any unrecognised link_type, e.g. "sms", falls back to WebAd rather than Unknown.
	 */
	private static LinkType parseLinkType(String type) {
		if (type.equals("application"))
			return LinkType.AppInstallAd;
		else if (type.equals("website"))
			return LinkType.WebAd;
		else if (type.equals("call"))
			return LinkType.CallAd;
		else
			return LinkType.WebAd;
	}

	/**
	 * Fire tracker url
	 * 
	 * @param delegate
	 * @param addToUrl
	 */
	private void fireTracker(
			YMUrlConnectionTaskDelegate delegate,
			boolean addToUrl) {
		// The caller's delegate, null when called from openAppStore, is wrapped together with this
		// ad in a TrackCompletionDelegate; addToUrl is handed to the request task unchanged.
		HttpRequestTask task = new HttpRequestTask(new TrackCompletionDelegate(
				this, delegate));
		task.setAddToUrl(addToUrl);
		task.execute(trackerUrl);
	}

	/**
	 * Fire tpi urls
	 * 
	 * @param tpiList
	 * @throws JSONException
	 */
	private void fireTpiUrls(JSONArray tpiList) throws JSONException {
		// Each entry must be an object with a url string. One AdUrlFetchTask is started per entry
		// with no deduplication, so a repeated URL is requested twice.
		for (int i = 0; i < tpiList.length(); i++) {
			String url = tpiList.getJSONObject(i).getString("url");
			AdUrlFetchTask fetcher = new AdUrlFetchTask(this, url);
			fetcher.execute();
		}
	}

	/**
	 * Update labels inside container with json data values
	 * 
	 * @param labelsData
	 * @param viewIds
	 * @throws JSONException
	 */
	private void applyLabels(JSONArray labelsData,
			HashMap<String, Integer> viewIds) throws JSONException {
		// A missing tag or text key throws and aborts construction. A tag absent from the template
		// or the view tree is logged and skipped. A view that is not a TextView raises
		// ClassCastException, which the catch logs before moving to the next label.
		for (int i = 0; i < labelsData.length(); i++) {
			JSONObject labelInfo = (JSONObject) labelsData.get(i);
			String label = labelInfo.getString("tag");
			String text = labelInfo.getString("text");

			// get the view id in the view builder from the template
			Integer viewId = viewIds.get(label);
			if (viewId == null) {
				Logger.error(
						YMSdk.TAG,
						"**** Failed to find label view with id=" + label
								+ " in the template.");
				continue;
			}

			try {
				TextView labelView = (TextView) container.findViewById(viewId);

				if (labelView == null) {
					Logger.error(YMSdk.TAG, "**** Failed to find view id="
							+ label + " in the view tree.");
					continue;
				}

				labelView.setText(text);
			} catch (Exception e) {
				Logger.error(YMSdk.TAG,
						"Expected view id=" + label + " to be a label view.", e);
			}
		}
	}

	/**
	 * Download images for button
	 * 
	 * @param properties
	 * @param buttonView
	 * @param imageurl
	 * @param himageurl
	 */
	private void loadImages(JSONObject properties, ImageView buttonView,
			String imageurl, String himageurl) {
		// Only the normal image is downloaded here; the highlighted URL travels in
		// ButtonImageDelegate with the view and context. Either URL is null when the button JSON
		// lacks it.
		BitmapDownloadTask downloader = new BitmapDownloadTask(
				new ButtonImageDelegate(this, buttonView, himageurl, context));
		downloader.execute(imageurl);
	}

	/**
	 * Read values for link type, app store id and tracking url
	 * 
	 * @param liveplacementAdData
	 * @param configurablesData
	 * @throws JSONException
	 */
	private void readConfigurables(JSONObject liveplacementAdData,
			JSONObject configurablesData) throws JSONException {

		// A missing link_type means WebAd. An AppInstallAd must carry app_store_id, otherwise
		// getString throws and the ad is not built.
		if (configurablesData.has("link_type"))
			this.linkType = parseLinkType(configurablesData
					.getString("link_type"));
		else
			this.linkType = LinkType.WebAd;

		if (linkType == LinkType.AppInstallAd)
			this.appStoreId = configurablesData.getString("app_store_id");

		// actions.primary.tracker_url is mandatory for every link type.
		this.trackerUrl = liveplacementAdData.getJSONObject("actions")
				.getJSONObject("primary").getString("tracker_url");
	}

	/**
	 * Gives an image button PressedColorFilterListener touch feedback; it is static, so it needs
	 * no ad instance.
	 */
	static void attachTouchListener(ImageView buttonView) {
		PressedColorFilterListener touchListener = new PressedColorFilterListener();
		buttonView.setOnTouchListener(touchListener);
	}

	/**
	 * Add on click listener and touch listener for given button
	 * 
	 * @param buttonsData
	 * @param viewIds
	 * @throws JSONException
	 */
	private void applyButtons(JSONArray buttonsData,
			HashMap<String, Integer> viewIds) throws JSONException {
		// Buttons without a tag, unknown to the template or absent from the view tree are logged
		// and skipped rather than failing the ad.
		for (int i = 0; i < buttonsData.length(); i++) {
			final JSONObject buttonInfo = (JSONObject) buttonsData.get(i);
			if (!buttonInfo.has("tag")) {
				Logger.error(YMSdk.TAG,
						"Missing tag property for button in json response");
				continue;
			}

			String buttonTag = buttonInfo.getString("tag");

			// get the view id in the view builder from the template
			Integer viewId = viewIds.get(buttonTag);

			if (viewId == null) {
				Logger.debug(
						YMSdk.TAG,
						"**** Failed to find button view with id=" + buttonTag
								+ " in the template.");
				continue;
			}

			View buttonView = container.findViewById(viewId);
			if (buttonView == null) {
				Logger.error(YMSdk.TAG,
						"**** Failed to find button view with tag="
								+ buttonTag + " in ad view.");
				continue;
			}

			// Every found button, text or image, gets an AdClickListener bound to this ad.
			buttonView.setClickable(true);
			buttonView.setOnClickListener(new AdClickListener(this));

			// ImageView and TextView are separate branches of the Android view hierarchy, so a
			// button enters at most one of these two blocks.
			if (buttonView instanceof TextView) {
				// populate text buttons
				TextView buttonTextView = (TextView) buttonView;

				// populate text from the json data
				if (buttonInfo.has("text")) {

					// A one-character template text is logged with its code point before being
					// replaced; the new text's first code point is logged too, or "none" when the
					// text is empty.
					if (buttonTextView.getText().length() == 1)
						Logger.info(
								YMSdk.TAG,
								"Button id "
										+ viewId
										+ " text template unicode value: "
										+ (int) buttonTextView.getText()
												.charAt(0));

					String text = buttonInfo.getString("text");
					buttonTextView.setText(text);
					Logger.info(
							YMSdk.TAG,
							"Button id " + viewId + " text set to: " + text
									+ ". first char unicode: "
									+ (text.length() > 0 ? String.valueOf((int) text.charAt(0)) : "none"));

				}

				// touch feedback for text buttons
				buttonView
						.setOnTouchListener(new HintColorSwapListener(this,
								buttonTextView));

			}

			// populate image buttons
			if (buttonView instanceof ImageView) {
				ImageView buttonImageView = (ImageView) buttonView;

				// make the background fully transparent
				buttonImageView.setBackgroundColor(Color
						.parseColor("#00ffffff"));

				// A missing imageurl or himageurl stays null and is passed on as is.
				String imageurl = null;
				if (buttonInfo.has("imageurl"))
					imageurl = buttonInfo.getString("imageurl");

				String himageurl = null;
				if (buttonInfo.has("himageurl"))
					himageurl = buttonInfo.getString("himageurl");

				loadImages(buttonInfo, buttonImageView, imageurl, himageurl);
			}
		}
	}

	public JSONObject getConfigurables() throws JSONException {
		return adData.getJSONObject("configurables");
	}

	void openAppStore() {

		// A store id that Integer.parseInt accepts, e.g. "123456789", is treated as an iOS id: the
		// tap is ignored and no tracker fires. Anything else, e.g. "com.example.app", opens the
		// store.
		Context context = container.getContext();

		// Check if application id is an ios app id
		boolean isDigitsOnly = false;

		try {
			Integer.parseInt(appStoreId);
			isDigitsOnly = true;
		} catch (NumberFormatException e) {
			// not a numeric id
		}

		if (isDigitsOnly) {
			Logger.info(YMSdk.TAG, "iOS App detected - ignoring tap.");
		} else {
			// Open the store app, falling back to the store web page
			try {
				// If no activity handles the market URI, startActivity throws and the catch opens
				// the same id on the Play web page. FLAG_ACTIVITY_NEW_TASK lets the start succeed
				// from a context that is not an Activity.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appStoreId));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ appStoreId));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			// The tracker fires after either intent, with addToUrl true and no completion
			// delegate.
			fireTracker(null, true);
		}
	}

	void callPhone() {

		Context context = container.getContext();
		// Unlike the store action, the call action passes a CallIntentDelegate holding the context
		// and fires the tracker with addToUrl false.
		YMUrlConnectionTaskDelegate delegate = new CallIntentDelegate(this,
				context);
		fireTracker(delegate, false);

	}

	void openWebsite() {

		Context context = container.getContext();

		// open the web browser
		Uri uri = Uri.parse(trackerUrl);
		// The tracker URL itself is opened. A scheme other than http or https, e.g. tel:, or a URI
		// with no scheme is logged and dropped.
		if (!isWebUri(uri)) {
			Logger.error(YMSdk.TAG, "Ignoring non-web link: " + trackerUrl);
			return;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(browserIntent);
	}

	private static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme
						.equalsIgnoreCase("https"));
	}

	void handleClick() {
		// Dispatches on the type read from configurables. WebAd is also the fallback for a missing
		// or unrecognised link_type.
		switch (linkType) {
		case WebAd:
			openWebsite();
			break;
		case CallAd:
			callPhone();
			break;
		case AppInstallAd:
			openAppStore();
			break;
		default:
			break;
		}
	}

}
