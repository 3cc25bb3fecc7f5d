package com.lanvalor.sdk;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * A YMView Object is the view that will display the Ad.
 */
public class YMView extends LinearLayout implements Runnable {

	private boolean initialized = false;

	private String placementId = null;

	private boolean loading = false; 

	YMViewDelegate delegate = null;

	Exception loadError = null;

	public YMPlacement ymPlacement = null;

	/**
	 * Default constructor used to define a YMView inline.
	 **/
	public YMView(Context context) {
		super(context);

		initialize();
	}

	/**
	 * Default constructor used to define a YMView inline.
	 **/
	public YMView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	/**
	 * Default constructor used to define a YMView inline.
	 **/
	public YMView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	/**
	 * Constructor used to define a YMView programmatically.
	 * 
	 * @param context
	 *            The app context used to load the resources.
	 * @param placementId
	 *            The placement id of the ad unit to be loaded.
	 **/
	public YMView(Context context, String placementId) {
		this(context, placementId, null);
	}

	/**
	 * Constructor used to define a YMView programmatically.
	 * 
	 * @param context
	 *            The app context used to load the resources.
	 * @param placementId
	 *            The placement id of the ad unit to be loaded.
	 * @param delegate
	 *            The ymdelegate to forward events for this ad view.
	 */
	public YMView(Context context, String placementId, YMViewDelegate delegate) {
		// The placement id travels through the view tag, which initialize reads, so it must be set
		// before that call.
		super(context);

		// assign the tag so we can figure out the properties
		super.setTag(placementId);

		this.delegate = delegate;

		// Initialize the view and kick off loading
		initialize();
	}

	/**
	 * Runs once per view and requires YMSdk.init first. The placement id comes only from a
	 * non-empty String tag; without one, loadPlacement returns without fetching.
	 */
	private void initialize() {

		if (initialized)
			return;

		if (YMSdk.instance == null)
			throw new YMException(
					"Can't create YMView because the YM Sdk is not initialized. Please initialize the YM SDK in your Application onCreate() method.");

		final LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		this.setLayoutParams(params);

		// By default, the container will be placed in the horizontal center of
		// the screen.
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		// Check if we have the placement id as a tag
		if (this.getTag() instanceof String
				&& ((String) this.getTag()).length() > 0)
			this.placementId = (String) this.getTag();

		// Post back the load ad work to be executed after the first draw pass
		post(this);

		this.initialized = true;
	}

	private void loadPlacement() {

		// loading blocks a second fetch and, after a successful start, is never cleared here.
		if (loading || placementId == null)
			return;

		Looper looper = Looper.getMainLooper();
		Thread looperThread = looper.getThread();
		Thread currentThread = Thread.currentThread();

		// we should only receive on the main thread
		YMSdk.assertTrue("Must be called from a UI thread",
				looperThread == currentThread);

		loading = true;

		// make sure we get a valid density and width

		float densityValue = getContext().getResources().getDisplayMetrics().density;
		float widthValue = getMeasuredWidth();
		// Retries every 200 ms until the view has a measured width, with no limit on attempts.
		if (densityValue == 0 || widthValue == 0) {
			// allow the delayed retry to run the load again
			loading = false;
			// make sure that there's at least a 200ms delay
			// for the width value to propagate or revert to default
			postDelayed(this, 200);
			return;
		}

		float viewWidth = getMeasuredWidth() / densityValue;

		YMSdk.assertTrue("Expected a non-null root view",
				this.getRootView() != null);

		YMSdk.instance.fetchPlacement(this.placementId, this, getContext(),
				new PlacementsFetchListener(this,this));
	}

	public String getPlacementId() {
		return placementId;
	}

	/**
	 * Posted by initialize and re-posted by the retry, so each run attempts the load again.
	 */
	@Override
	public void run() {
		loadPlacement();
	}

	public void setDelegate(YMViewDelegate delegate) {
		this.delegate = delegate;
	}

	// Override to pick up the tag to verify possible equivalent id
	@Override
	public void setTag(int key, Object tag) {
		// The tag is stored under its key, so getTag() afterwards still returns the placement id.
		super.setTag(key, tag);
	}
}
