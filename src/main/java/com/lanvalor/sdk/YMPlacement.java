/*
 * Binds a placement id to its container view. Once initialize receives the placement JSON and XML
 * layout, it builds the ad view tree with PlacementInflater, creates a YMAd for each tagged ad
 * entry and applies placement-level customizations. The inflater's tag-to-view-id map is shared
 * with each YMAd and with applyCustomizations, so initialize must create it before any ad is
 * built. As its last step the placement registers itself as a global layout listener, and
 * onGlobalLayout then keeps the view's width at MATCH_PARENT or clamps it to the template's
 * maximum width.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.lanvalor.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Placements contain layout and ad data connected to a placement id.
 */
public class YMPlacement implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Pixels per dip, set by initialize and used to convert widths and customization attributes.
	 */
	private float density;

	public Exception exception;

	ArrayList<YMAd> ads;

	public final ViewGroup containerView;
	/**
	 * Maximum placement width in dip, taken from the inflated root's tag; 0 means no cap.
	 */
	private float maxWidth = 0.0f;
	public final String placementId;

	/**
	 * placementData, parser and viewIds are filled only in debug mode; the working map is
	 * viewBuilder.viewIds.
	 */
	JSONObject placementData;
	XmlPullParser parser;

	private PlacementInflater viewBuilder;

	public String transformationTag;
	public ViewGroup view;
	HashMap<String, Integer> viewIds;

	YMPlacement(String pid, ViewGroup view) {
		super();

		this.placementId = pid;
		this.containerView = view;

	}

	private void registerLayoutListener() {
		ViewTreeObserver viewObserver = containerView.getViewTreeObserver();
		viewObserver.addOnGlobalLayoutListener(this);

	}

	/**
	 * The view's layout params must be MarginLayoutParams or the cast throws; setLayoutParams
	 * re-applies them so the zeroed margins take effect.
	 */
	void clearMargins(View v) {

		v.setPadding(0, 0, 0, 0);
		ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) v
				.getLayoutParams());
		marginParams.setMargins(0, 0, 0, 0);
		v.setLayoutParams(marginParams);

	}

	/**
	 * Each array element maps view tags to attribute objects, and tags without a known view id or
	 * view are skipped. After a tag is handled, iterator is reassigned to that tag's attribute
	 * keys, so the outer loop then ends and at most one tag per element is applied.
	 */
	@SuppressWarnings("unchecked")
	void applyCustomizations(JSONArray customizations, View v, Context context)
			throws IllegalAccessException, NoSuchFieldException, JSONException {
		if (customizations == null) {
			Logger.info(YMSdk.TAG, "No customizations data for view id="
					+ v.toString());
			return;
		}

		HashMap<String, String> layoutAttributes = new HashMap<String, String>();
		for (int i = 0; i < customizations.length(); i++) {

			JSONObject customization = customizations.getJSONObject(i);
			Iterator<String> iterator = customization.keys();

			// customization objects should have a single key
			while (iterator.hasNext()) {
				String tag = iterator.next();

				// get the view id from the view builder
				Integer viewId = viewBuilder.viewIds.get(tag);

				if (viewId == null)
					continue;

				View target = v.findViewById(viewId);
				if (target == null)
					continue;

				layoutAttributes.clear(); // the map is reused for each view

				// get the layout attributes for the given view id
				JSONObject attributes = customization.getJSONObject(tag);
				iterator = attributes.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();

					// Handle padding
					if (key.equals("ym:padding")) {
						// Only a padding of 0 has an effect, clearing both padding and margins;
						// other values are ignored.
						int padding = attributes.getInt(key);
						if (padding == 0)
							clearMargins(target);

					}
					// Handle display
					else if (key.equals("ym:display")) {
						// A display of 0 removes the view from its parent; any other value leaves
						// it in place.
						int display = attributes.getInt(key);
						if (display == 0) {

							ViewParent parent = target.getParent();

							// Remove target from its parent
							((ViewGroup) parent).removeView(target);
						}
					} else
						layoutAttributes.put(key, attributes.getString(key));

				}
				// The remaining attributes are passed as strings together with the stored density.
				if (layoutAttributes.size() > 0)
					YMUIUtils.setViewAttributes(target, layoutAttributes,
							density, context);
			}
		}

	}

	/**
	 * Both the id inside the JSON and the container must match those given to the constructor,
	 * otherwise this throws. density and viewBuilder are set first because each YMAd built below
	 * calls applyCustomizations, which reads them.
	 */
	void initialize(JSONObject placementData, ViewGroup container,
			XmlPullParser parser, Context context, float density)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchFieldException,
			NoSuchMethodException, InvocationTargetException, JSONException,
			XmlPullParserException {

		try {
			this.density = density;

			// Create the view builder
			this.viewBuilder = new PlacementInflater(density);

			if (YMSdk.instance.debug) {
				YMSdk.assertTrue(
						"Expected matching placements ids",
						placementId.equals(placementData
								.getString("placement_id")));
				YMSdk.assertTrue("Expected matching container views",
						containerView == container);

				// keep these fields for debugging
				this.placementData = placementData;
				this.parser = parser;
			}

			// verify the placement matches
			if (!placementId.equals(placementData.getString("placement_id")))
				throw new RuntimeException("Invalid placement id.");
			if (containerView != container)
				throw new RuntimeException("Invalid container view.");

			// build the view tree for the ad
			view = viewBuilder.inflate(placementData, parser, containerView,
					context);

			// check for max width tag
			if (view.getTag() != null)
				this.maxWidth = (Float) view.getTag();

			if (YMSdk.instance.debug) {
				// keep the view ids for debugging
				viewIds = viewBuilder.viewIds;
			}

			// populate the ads
			JSONArray adsData = placementData.getJSONArray("ads");

			// An ad without a tag is skipped, and fails an assertion in debug mode.
			ads = new ArrayList<YMAd>();
			for (int i = 0; i < adsData.length(); i++) {

				JSONObject adJson = (JSONObject) adsData.get(i);
				Logger.info(YMSdk.TAG, "Ad #" + (i + 1) + " json data:"
						+ adJson);

				// get the tag element - used to identify a matching view
				// template
				if (!adJson.has("tag")) {
					Logger.info(
							YMSdk.TAG,
							"Critical error - Missing required ad TAG element in placement json data. Skipping ad creation");
					if (YMSdk.instance.debug)
						YMSdk.assertTrue("Missing ad tag", false);

					continue;
				}

				String adTag = adJson.getString("tag");

				// get the corresponding view for this ad
				Integer viewId = viewBuilder.viewIds.get(adTag);

				// Unlike a missing tag, a tag with no view in the template throws and aborts the
				// whole placement.
				if (viewId == null) {
					Logger.debug(YMSdk.TAG, "can't locate ad view by id "
							+ adTag);
					throw new RuntimeException("can't locate ad view by id "
							+ adTag);
				}
				ViewGroup adView = (ViewGroup) view.findViewById(viewId);

				// create an ad object based on the ad json data
				YMAd ymAd = new YMAd(adJson, this, adView, viewBuilder.viewIds,
						context.getApplicationContext());

				// Add the new ad to the ad view
				if (YMAdView.class.isInstance(adView))
					adView.setTag(0, ymAd);

				// The ads list keeps JSON order, minus the skipped untagged entries.
				ads.add(ymAd);
			}

			// Placement-level customizations run after every ad has applied its own, so for the
			// same view and key the placement's value is applied last.
			if (placementData.has("customizations"))
				applyCustomizations(
						placementData.getJSONArray("customizations"), view,
						context.getApplicationContext());

			// Registered only after view and maxWidth are set, since onGlobalLayout reads both.
			registerLayoutListener();

		} catch (Exception e) {
			// Failures are logged and rethrown unchanged, so callers still see the original
			// exception type.
			Logger.error(YMSdk.TAG, "Failed to parse placement xml layout data",
					e);
			throw e;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {

		// Example: density 2 and a measured width of 800 px give 400 dip; with maxWidth 320 the
		// view gets 640 px, while a 300 dip container falls back to MATCH_PARENT. A maxWidth of 0
		// never clamps.
		float viewWidth = containerView.getMeasuredWidth() / density;

		Logger.info(YMSdk.TAG, "YMView width (dip):" + viewWidth);
		Logger.info(YMSdk.TAG, "Placement max width (dip):" + maxWidth);

		// The inflated view must carry LinearLayout params, or this cast throws.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();

		if (maxWidth > 0 && viewWidth > maxWidth) {
			int width = (int) (maxWidth * density);
			// setLayoutParams requests another layout pass, which fires this listener again, so
			// params are re-applied only when the width actually changes.
			if (params.width != width) {
				Logger.info(YMSdk.TAG, "Setting placement width (dip) to: "
						+ width);
				params.width = width;
				view.setLayoutParams(params);
			}
		} else {
			if (params.width != LinearLayout.LayoutParams.MATCH_PARENT) {
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				view.setLayoutParams(params);
			}
		}
	}
}
