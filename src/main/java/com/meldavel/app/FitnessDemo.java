/*
 * Shows one exercise's demo screen: it fetches the exercise's text and image path from a web
 * service, fills the labels, and hands image loading to an ImageDownloader. onCreate either
 * rebuilds the screen from saved instance state or calls getThreadedHTTPData, whose background
 * thread parses the pipe-delimited reply into fields and then messages handler. handler runs on
 * the UI thread, where it writes those fields to the views, retries once on failure, and starts
 * the image download. Tapping the image toggles its size through setImageSize, and the track
 * button opens the tracking screen with the same exercise extras.
 */
package com.meldavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.R;
import com.meldavel.utils.ImageDownloader;
import com.meldavel.utils.TitleBar;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FitnessDemo extends Activity {

	/**
	 * Set by parseData from the reply's second field; picks 4:3 landscape or 3:4 portrait sizing
	 * and is saved across rotation.
	 */
	private boolean isImageHorizontal = true;
    private String strImagePath = null;

    private String strStartingPosition = null;
    private String strAction = null;
    private String strSpecialInstructions = null;
    private String strMusclesWorked = null;
    /**
     * Toggled by each setImageSize call; it is not saved, so a recreated activity starts unzoomed.
     */
    private boolean isImageZoomed = false;
	/**
	 * Holds the frames rebuilt from saved state, so that Starter can start the animation after
	 * onCreate returns.
	 */
	private AnimationDrawable savedAnimDrawable = null;
    private String strResponse = "";
	private android.app.ProgressDialog progressDialog1 = null;
	/**
	 * Counts the request attempts since the last success; handler retries while it is below 2 and
	 * resets it to 0 on success.
	 */
	private int httpTryCount = 0;
	
	TextView fitdemo_tapzoomlabel, fitdemo_startingpositionlabel,
			fitdemo_actionlabel, fitdemo_specialinstructionslabel,
			fitdemo_musclesworkedlabel, fitdemo_namelabel, fitdemo_musclesworkedheaderlabel;
	ImageView fitdemo_imageview;
	TitleBar fitnessdemotitlebar;
	private int screenWidth;
	private int orientation;
    private static final String TAG = "FitnessDemo";
	private static final String SAVED_STARTINGPOSITION = "savedStartingPosition";
	private static final String SAVED_ACTION = "savedAction";
	private static final String SAVED_SPECIALINSTRUCTIONS = "savedSpecialInstructions";
	private static final String SAVED_MUSCLESWORKED = "savedMusclesWorked";
	private static final String SAVED_ANIMATIONCOUNT = "savedAnimationCount";
	private static final String SAVED_ISIMAGEHORIZONTAL = "savedIsImageHorizontal";
	Button fitdemo_trackbtn;
    UserData appState;
	private int fromIntent = -1;
    private long fitnessID;
    private String fitnessName;
	private String strDate;
	private boolean isEditMode;
	/**
	 * True while progressDialog1 is shown by this activity; onSaveInstanceState and handler check
	 * it before dismissing the dialog.
	 */
	private boolean progressOpen = false;
	private String eUsername = "";
	private String ePassword = "";

    GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        appState = (UserData)getApplicationContext();
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        
		this.setContentView(R.layout.fitnessdemo);

        //GoogleAnalytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", 20, this);
        tracker.trackPageView("/fitnessDemoScreen");


        fitdemo_namelabel = (TextView) findViewById(R.id.fitdemo_namelabel);
		fitdemo_imageview = (ImageView) findViewById(R.id.fitdemo_imageview);
		fitdemo_tapzoomlabel = (TextView) findViewById(R.id.fitdemo_tapzoomlabel);
		fitdemo_startingpositionlabel = (TextView) findViewById(R.id.fitdemo_startingpositionlabel);
		fitdemo_actionlabel = (TextView) findViewById(R.id.fitdemo_actionlabel);
		fitdemo_specialinstructionslabel = (TextView) findViewById(R.id.fitdemo_specialinstructionslabel);
		fitdemo_musclesworkedlabel = (TextView) findViewById(R.id.fitdemo_musclesworkedlabel);
		fitdemo_musclesworkedheaderlabel = (TextView) findViewById(R.id.fitdemo_musclesworkedheaderlabel);
		fitdemo_trackbtn = (Button) findViewById(R.id.fitdemo_trackbtn);
		// Extras can be absent, leaving fitnessID at 0 and the name and date null; the same values
		// are passed on by trackButtonListener.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			fromIntent = bundle.getInt("com.meldavel.app.fromIntent");
			fitnessName = bundle.getString("com.meldavel.app.fitnessName");
			fitnessID = bundle.getLong("com.meldavel.app.fitnessID");
			isEditMode = bundle.getBoolean("com.meldavel.app.isEditMode");
            strDate = bundle.getString("com.meldavel.app.fitnessDate");
		}
		fitnessdemotitlebar = (TitleBar) findViewById(R.id.fitnessdemotitlebar);
		TextView titlebarlabel = (TextView) findViewById(R.id.titlebarlabel);
		titlebarlabel.setText("Exercise Demo");
		fitdemo_namelabel.setText(fitnessName);
		fitdemo_imageview.setOnClickListener(this.imageZoomListener);
		fitdemo_trackbtn.setOnClickListener(this.trackButtonListener);
		screenWidth = getScreenWidth();
		// The starting position text is used as the marker of a completed earlier load; if it is
		// null, the data is fetched again instead of restored.
		if (savedInstanceState != null
				&& savedInstanceState.getString(SAVED_STARTINGPOSITION) != null) {
			strStartingPosition = savedInstanceState
					.getString(SAVED_STARTINGPOSITION);
			strAction = savedInstanceState.getString(SAVED_ACTION);
			strSpecialInstructions = savedInstanceState
					.getString(SAVED_SPECIALINSTRUCTIONS);
			strMusclesWorked = savedInstanceState.getString(SAVED_MUSCLESWORKED);
			isImageHorizontal = savedInstanceState.getBoolean(SAVED_ISIMAGEHORIZONTAL);
			// This is 0 when no frame count was saved, so no animation is rebuilt and the zoom
			// hint is cleared.
			int frameCount = savedInstanceState.getInt(SAVED_ANIMATIONCOUNT);
			this.fitdemo_startingpositionlabel.setText(Utilities
					.decodeHTML(strStartingPosition));
			this.fitdemo_actionlabel.setText(Utilities.decodeHTML(strAction));
			this.fitdemo_specialinstructionslabel
					.setText(Utilities.decodeHTML(strSpecialInstructions));
			
			// An absent seventh field in the reply leaves strMusclesWorked null, which hides the
			// muscles-worked header.
			if (strMusclesWorked == null) {
				fitdemo_musclesworkedheaderlabel.setVisibility(View.GONE);
			} else {
				fitdemo_musclesworkedheaderlabel.setVisibility(View.VISIBLE);
				fitdemo_musclesworkedlabel
						.setText(Utilities.decodeHTML(strMusclesWorked));
			}

			// Loop through the animation and set each frame
			if (frameCount > 0) {
				// Each frame comes back as the Bitmap stored under "SAVED_FRAME" plus its index
				// and is shown for 1000 ms, so four frames make a four-second loop.
				savedAnimDrawable = new AnimationDrawable();
				for (int i = 0; i < frameCount; i++) {
					Bitmap bmp = (Bitmap) savedInstanceState
							.getParcelable("SAVED_FRAME" + i);
					savedAnimDrawable
							.addFrame(new BitmapDrawable(bmp), 1000);
				}
				fitdemo_imageview.setBackgroundDrawable(savedAnimDrawable);

				// Start the animation
				savedAnimDrawable.setOneShot(false);
				// isImageZoomed starts false here, so this call takes the zoom-in branch and the
				// restored image fills the screen width.
				setImageSize();
				// Posting defers start() until the view's message queue runs, after the window is
				// attached; an AnimationDrawable started directly in onCreate may not animate.
				fitdemo_imageview.post(new Starter());
				fitdemo_tapzoomlabel.setText("Tap to zoom in/out");
			} else {
				fitdemo_tapzoomlabel.setText("");
			}
		} else {
			// A fresh screen has nothing to show until the background request finishes and handler
			// fills the labels.
			this.getThreadedHTTPData();
		}
	}

	/**
	 * onSaveInstanceState allows us to save the state of the strings on
	 * orientation changes so that there is not the normal "loading" lag.
	 */
	@Override
	public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
		// The activity is about to be torn down, so the dialog it owns is closed first and the
		// flag is cleared.
		if (progressOpen) {
			progressDialog1.dismiss();
			progressOpen = false;
		}
		savedInstanceState.putString(SAVED_STARTINGPOSITION,
				strStartingPosition);
		savedInstanceState.putString(SAVED_ACTION, strAction);
		savedInstanceState.putString(SAVED_SPECIALINSTRUCTIONS,
				strSpecialInstructions);
		savedInstanceState.putString(SAVED_MUSCLESWORKED, strMusclesWorked);
		savedInstanceState.putBoolean(SAVED_ISIMAGEHORIZONTAL, isImageHorizontal);

		// The background cast assumes the image view holds an AnimationDrawable whenever it has a
		// background. Frames are saved as bitmaps so the animation can be rebuilt without
		// downloading it again.
		AnimationDrawable animDrawable = (AnimationDrawable) this.fitdemo_imageview
				.getBackground();
		if (animDrawable != null) {
			int count = animDrawable.getNumberOfFrames();
			savedInstanceState.putInt(SAVED_ANIMATIONCOUNT, count);
			for (int i = 0; i < count; i++) {
				Bitmap bmp = ((BitmapDrawable) animDrawable.getFrame(i))
						.getBitmap();
				savedInstanceState.putParcelable("SAVED_FRAME" + i, bmp);
			}
		}
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
	}

	/**
	 * getScreenOrientation gets the current screen orientation.
	 */
	@SuppressWarnings("deprecation")
	private int getScreenOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		return display.getOrientation();
	}

	/**
	 * getScreenWidth gets the current screen width.
	 */
	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		return display.getWidth();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    tracker.stop();
	}			
	
	/**
	 * imageZoomListener toggles the image zoom when the user taps the image.
	 */
	private View.OnClickListener imageZoomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setImageSize();
		}
	};

	/**
	 * setImageSize determines which state is toggled and sets the image size as needed. 
	 */
  	private void setImageSize() {
        // This local is unused; the method only changes size bounds and title bar visibility.
        final AnimationDrawable background = (AnimationDrawable) fitdemo_imageview.getBackground();
        if (isImageZoomed) {
  			isImageZoomed = false;
  			// The zoomed-out sizes are fixed at 350 by 263 for landscape and 263 by 350 for
  			// portrait. Only the landscape branch restores the title bar, since only landscape
  			// zoom can hide it.
  			if (isImageHorizontal) {
  				fitdemo_imageview.setMinimumWidth(350);
  	  			fitdemo_imageview.setMinimumHeight(263);
  	  			fitnessdemotitlebar.setVisibility(View.VISIBLE);
  			} else {
  				fitdemo_imageview.setMinimumWidth(263);
  	  			fitdemo_imageview.setMinimumHeight(350);
  			}
  		} else {
  			isImageZoomed = true;
  			// get current screen width
  			int currentWidth = getScreenWidth();
  			if (isImageHorizontal) {
  	  			// On screens 350 pixels wide or narrower, the zoomed image is no larger than the
  	  			// unzoomed one, so the tap hint is cleared.
  	  			if ( currentWidth <= 350 ) {
  	  	  			fitdemo_tapzoomlabel.setText("");
  	  			}
  	  			fitdemo_imageview.setMinimumWidth(currentWidth);
  	  			// The image is kept at 4:3: a 480-pixel-wide screen gives a minimum and maximum
  	  			// height of 360.
  	  			fitdemo_imageview.setMinimumHeight((int) (currentWidth * .75));
  	  			fitdemo_imageview.setMaxWidth(currentWidth);
  	  			fitdemo_imageview.setMaxHeight((int) (currentWidth * .75));
  	  			
  	  			// The title bar is hidden only when the display is rotated 90 degrees, which
  	  			// leaves more height for the enlarged image.
  	  			if (getScreenOrientation() == Surface.ROTATION_90) {
  	  	  			fitnessdemotitlebar.setVisibility(View.GONE);
  	  	  		} else {
  	  	  			fitnessdemotitlebar.setVisibility(View.VISIBLE);
  	  	  		}
  			} else {
  				fitdemo_imageview.setMinimumWidth(currentWidth);
  	  			// Portrait images are sized at about 3:4: 480 × 1.33 = 638.4, truncated to 638.
  	  			fitdemo_imageview.setMinimumHeight((int) (currentWidth * 1.33));
  			}
  		}
  		// The new minimum and maximum sizes take effect only after a new layout pass.
  		fitdemo_imageview.requestLayout();
  	}
  	
	/**
	 * getThreadedHTTPData performs the HTTP GET call on a background thread and updates all data on success. 
	 * Alerts Dialog is shown after two consecutive tries fail.
	 */
  	private void getThreadedHTTPData() {
		// increment the try count
  		httpTryCount++;
		// A dialog that is already showing from an earlier attempt is reused, and none is shown
		// while the activity is finishing.
		if ( (progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing() ) {
			progressDialog1 = android.app.ProgressDialog.show(this, "", "Loading...", true, false);
			progressOpen = true;
		}
		// The network call runs off the UI thread; its only channel back is handler, with message
		// 0 for success and -1 for any exception, parse errors included.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// A 3-second connect timeout and a 5-second read timeout bound how long each
					// attempt can take before it counts as a failure.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					// The stored encrypted credentials are URL-encoded as UTF-8 so that reserved
					// characters in them cannot break the query string.
					String requestURL="http://www.trackerservice.example/iphone/iphone_handler2.asp?a=57&u=" +
							URLEncoder.encode(eUsername, "UTF-8") +
							"&p=" +
							URLEncoder.encode(ePassword, "UTF-8") +
							"&exnum=" +
							fitnessID +
							"&did=android";
					HttpGet httpget = new HttpGet(requestURL);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					try {
						strResponse = (String) httpclient.execute(httpget, responseHandler);
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
					// Parsing happens on the background thread, so the fields are set before
					// handler reads them after message 0.
					parseData(strResponse);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		};
		t.start();
  	}
    
	/**
	 * parseData splits the pipe-delimited response and stores the exercise fields.
	 */
	private void parseData(String str) {
		// An empty reply leaves every field unchanged, and handler still reports success.
		if( str.length() > 0 ){
			// Index 0 is never read. A reply like "x|vertical|img|start|act|note" fills six
			// fields, and a seventh would fill strMusclesWorked.
			String[] topLevelArr = str.split("\\|");
			// Only the exact text "vertical" selects portrait; any other value means landscape.
			if (topLevelArr[1].contentEquals("vertical")) {
				isImageHorizontal = false;
			} else {
				isImageHorizontal = true;
			}
			strImagePath = topLevelArr[2];
			strStartingPosition = topLevelArr[3];
			strAction = topLevelArr[4];
			strSpecialInstructions = topLevelArr[5];
			// A reply with more than seven fields does not set strMusclesWorked.
			if (topLevelArr.length == 7) {  // Muscles worked is an optional seventh field
				strMusclesWorked = topLevelArr[6];
			}
		}	
	}	

    /**
     * Opens the tracking screen for this exercise, marked as coming from this screen with code 23
     * and not in edit mode.
     */
    private View.OnClickListener trackButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				Intent it = new Intent(FitnessDemo.this, FitnessStrengthDetail.class); 
			    it.putExtra("com.meldavel.app.fromIntent", 23);
			    it.putExtra("com.meldavel.app.fitnessName", fitnessName);
			    it.putExtra("com.meldavel.app.fitnessID", fitnessID);
			    it.putExtra("com.meldavel.app.isEditMode", false);
                it.putExtra("com.meldavel.app.fitnessDate", strDate);
			    startActivity(it);
			} catch (Exception e) {
				
			}
		}
	};

	/**
	 * handler handles pushes from the background threads to make UI changes.
	 */
	private Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			// The loading dialog is closed on every message, both success and failure, before the
			// outcome is handled.
			if (progressOpen && progressDialog1 != null) {
				progressDialog1.dismiss();
				progressOpen = false;
			}
			// Trace: the first attempt sets the count to 1 and fails, so it retries; the retry
			// sets it to 2, and a second failure shows the alert instead.
			if (msg.what == -1 && httpTryCount < 2) {
				getThreadedHTTPData();
			} else if (msg.what == -1 && httpTryCount >= 2) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDemo.this);
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				// Skips the alert when the activity is closing, since a dialog cannot be shown on
				// a finishing activity.
				if ( ! isFinishing() ) {
					builder.show();
				}
			} else if ( msg.what == 0 ){
				// A success resets the retry budget, so a later reload again gets two attempts.
				httpTryCount = 0;
				fitdemo_startingpositionlabel.setText(Utilities
						.decodeHTML(strStartingPosition));
				fitdemo_actionlabel.setText(Utilities.decodeHTML(strAction));
				fitdemo_specialinstructionslabel
						.setText(Utilities.decodeHTML(strSpecialInstructions));
				if (strMusclesWorked == null) {
					fitdemo_musclesworkedheaderlabel.setVisibility(View.GONE);
				} else {
					fitdemo_musclesworkedheaderlabel.setVisibility(View.VISIBLE);
					fitdemo_musclesworkedlabel.setText(Utilities
							.decodeHTML(strMusclesWorked));
				}

	  			ImageDownloader asyncImages = new ImageDownloader();
	  			// Stripping the handler path from the request address leaves the server root, to
	  			// which the image's relative path is appended.
	  			String imageURL = "http://www.trackerservice.example/iphone/iphone_handler2.asp?".replace("/iphone/iphone_handler2.asp?","");
	  			if (strImagePath != null) {
	  				// The path is mapped to the first 350-pixel PNG frame: "/exercises/squat.gif"
	  				// becomes "/exercises/frames/350/squat-1.png".
	  				strImagePath = strImagePath.replace("exercises", "exercises/frames/350");
	  				imageURL = imageURL + strImagePath.replace(".gif", "-1.png");
	  		
	  				// The screen width and orientation flag are captured in onCreate and passed to
	  				// the downloader, along with the zoom label that it may update.
	  				asyncImages.fetchDrawableOnThread(imageURL, fitdemo_imageview, isImageHorizontal, screenWidth, fitdemo_tapzoomlabel);        
	  			}
			}
		}
	};
	
	/**
	 * Runs on the image view's queue after onCreate; it relies on savedAnimDrawable having been
	 * set before it was posted.
	 */
	class Starter implements Runnable {
		@Override
    	public void run() {
    		savedAnimDrawable.start();
    	}
    }

}
