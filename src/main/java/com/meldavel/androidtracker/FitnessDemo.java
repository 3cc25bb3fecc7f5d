/*
 * Shows a demonstration of one exercise and lets the user move on to tracking it. onCreate reads
 * the exercise name, id, date and source from the intent extras, shows the name, wires the image
 * tap and the track button, records the screen width and requests the details. The request carries
 * the exercise id; its onPostExecute shows an alert for an "Error:" reply, or passes the reply to
 * parseData while the view is still attached. parseData splits a pipe-delimited reply into
 * instruction texts and an image path, starts the image download through ImageDownloader, and
 * hides the muscles section when that field is absent. Tapping the image switches between two
 * fixed sizes; the track button opens FitnessStrengthDetail with the same name, id and date.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.Utilities;

public class FitnessDemo extends SpActivity {

    @SuppressWarnings("unused")
    private static final String TAG = FitnessDemo.class.getSimpleName();
    private static final String SAVED_ISIMAGEHORIZONTAL = "savedIsImageHorizontal";
    private static final String SAVED_STARTINGPOSITION = "savedStartingPosition";
    private static final String SAVED_ACTION = "savedAction";
    private static final String SAVED_SPECIALINSTRUCTIONS = "savedSpecialInstructions";
    private static final String SAVED_MUSCLESWORKED = "savedMusclesWorked";
    private static final String SAVED_ANIMATIONCOUNT = "savedAnimationCount";

    TextView fitdemo_namelabel;
    ImageView fitdemo_imageview;
    TextView fitdemo_tapzoomlabel;
    TextView fitdemo_startingpositionlabel;
    TextView fitdemo_actionlabel;
    TextView fitdemo_specialinstructionslabel;
    TextView fitdemo_musclesworkedlabel;
    TextView fitdemo_musclesworkedheaderlabel;
    Button fitdemo_trackbtn;

    private ProgressDialog progressDialog1 = null;
    private String fitnessName;
    private long fitnessID;
    private boolean isEditMode;
    private String strDate;
    /**
     * Always false when passed to the image downloader, since parseData resets it before use.
     */
    private boolean isImageHorizontal = false;
    private String strImagePath = null;
    private String strStartingPosition = null;
    private String strAction = null;
    private String strSpecialInstructions = null;
    private String strMusclesWorked = null;
    /**
     * Starts false, so the first tap on the image applies the full-width size.
     */
    private boolean isImageZoomed = false;

    private AnimationDrawable savedAnimDrawable = null;

    /**
     * Stays -1 only when there are no extras at all; with extras but no such key, getInt gives 0.
     */
    private int fromIntent = -1;
    private int screenWidth;
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Exercise Demo";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_demo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Exercise Demo");

        fitdemo_namelabel = (TextView)findViewById(R.id.fitdemo_namelabel);
        fitdemo_imageview = (ImageView)findViewById(R.id.fitdemo_imageview);
        fitdemo_tapzoomlabel = (TextView)findViewById(R.id.fitdemo_tapzoomlabel);
        fitdemo_startingpositionlabel = (TextView)findViewById(R.id.fitdemo_startingpositionlabel);
        fitdemo_actionlabel = (TextView)findViewById(R.id.fitdemo_actionlabel);
        fitdemo_specialinstructionslabel = (TextView)findViewById(R.id.fitdemo_specialinstructionslabel);
        fitdemo_musclesworkedlabel = (TextView)findViewById(R.id.fitdemo_musclesworkedlabel);
        fitdemo_musclesworkedheaderlabel = (TextView)findViewById(R.id.fitdemo_musclesworkedheaderlabel);
        fitdemo_trackbtn = (Button)findViewById(R.id.fitdemo_trackbtn);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            fromIntent = extras.getInt("com.meldavel.app.fromIntent");
            fitnessName = extras.getString("com.meldavel.app.fitnessName");
            // Missing keys fall back to 0 for the id, false for edit mode and null for the name
            // and date.
            fitnessID = extras.getLong("com.meldavel.app.fitnessID");
            isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
            strDate = extras.getString("com.meldavel.app.fitnessDate");
        }
        fitdemo_namelabel.setText(fitnessName);

        fitdemo_imageview.setOnClickListener(imageZoomListener);

        fitdemo_trackbtn.setOnClickListener(trackButtonListener);

        // Captured once for the image download; setImageSize reads the width again on every tap,
        // so zooming follows the current display width.
        screenWidth = this.getScreenWidth();

        getThreadedHTTPData();
    }

    /**
     * Returns the default display's width in pixels as reported by getSize.
     */
    private int getScreenWidth() {
        int width = 0;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x;
        return width;
    }

    private View.OnClickListener imageZoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FitnessDemo.this.setImageSize();
        }
    };

    private View.OnClickListener trackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent newIntent = new Intent(FitnessDemo.this, FitnessStrengthDetail.class);
                newIntent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_DEMO_TO_FITNESS_STRENGTH_DETAIL);
                newIntent.putExtra("com.meldavel.app.fitnessName", fitnessName);
                newIntent.putExtra("com.meldavel.app.fitnessID", fitnessID);
                newIntent.putExtra("com.meldavel.app.isEditMode", false);
                newIntent.putExtra("com.meldavel.app.fitnessDate", strDate);
                FitnessDemo.this.startActivity(newIntent);
            }
            catch (Exception ex) {}
        }
    };

    /**
     * Toggles the zoom state and pins the image by setting equal minimum and maximum sizes, with
     * height 2.5 times width. On a 1080-pixel-wide display, zooming in gives 1080 by 2700, and
     * zooming out gives 830 by 2075 (width minus 250). requestLayout makes the new bounds take
     * effect.
     */
    private void setImageSize() {
        int currentWidth = this.getScreenWidth();

        if (isImageZoomed) {
            isImageZoomed = false;
            fitdemo_imageview.setMaxWidth(currentWidth - 250);
            fitdemo_imageview.setMinimumWidth(currentWidth - 250);
            fitdemo_imageview.setMaxHeight((int)((currentWidth - 250) * 2.5));
            fitdemo_imageview.setMinimumHeight((int)((currentWidth - 250) * 2.5));
        }
        else {
            isImageZoomed = true;
            fitdemo_imageview.setMinimumWidth(currentWidth);
            fitdemo_imageview.setMaxWidth(currentWidth);
            fitdemo_imageview.setMinimumHeight((int)(currentWidth * 2.5));
            fitdemo_imageview.setMaxHeight((int)(currentWidth * 2.5));
        }
        fitdemo_imageview.requestLayout();
    }

    private void getThreadedHTTPData() {
        String requestURL = "/iphone/iphone_handler2.asp?" + "app_type=f&";
        requestURL += "a=57&";
        // The id comes from the extras and is 0 when they don't provide one.
        requestURL += "exnum=" + fitnessID;
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // UI work is skipped once the inherited isViewAttached flag is false, but the
                // dialog check below still runs.
                if(FitnessDemo.this.isViewAttached) {
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FitnessDemo.this);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!FitnessDemo.this.isFinishing()) builder.show();
                    }
                    else {
                        parseData(result);
                    }
                }
                if (progressDialog1 != null) {
                    if (progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void parseData(String result) {
        if(progressDialog1 != null)
            progressDialog1.dismiss();

        // An empty reply gets a generic connection alert; a non-empty reply with too few fields is
        // ignored.
        if (result.length() > 0) {
            // The bar is escaped because split takes a regex. split also drops trailing empty
            // strings, so a reply ending in empty fields yields a shorter array and can fail the
            // length checks below.
            String[] topLevelArr = result.split("\\|");
            // At least six fields are needed; fields 0 and 1 are not read here. For example
            // "x|y|p|start|act|note" fills the three instruction labels, starts no download and
            // hides the muscles section.
            if (topLevelArr.length > 5) {
                isImageHorizontal = false;
                strImagePath = topLevelArr[2];
                strStartingPosition = topLevelArr[3];
                strAction = topLevelArr[4];
                strSpecialInstructions = topLevelArr[5];

                if (topLevelArr.length > 6) {
                    // Field 6 is a path appended to a fixed site prefix to form the image address.
                    String imgPath = "http://www.fitness-tracker.example" + topLevelArr[6];
                    ImageDownloader asyncImages = new ImageDownloader();
                    // The tap-to-zoom label and the startup screen width are passed along with the
                    // image view.
                    asyncImages.fetchGifOnThread(imgPath, fitdemo_imageview, isImageHorizontal, screenWidth, fitdemo_tapzoomlabel, this, null);
                }
                // Field 7, when given, is the muscles worked.
                if (topLevelArr.length > 7) {
                    strMusclesWorked = topLevelArr[7];
                }
                fitdemo_startingpositionlabel.setText(Utilities.decodeHTML(strStartingPosition));
                fitdemo_actionlabel.setText(Utilities.decodeHTML(strAction));
                fitdemo_specialinstructionslabel.setText(Utilities.decodeHTML(strSpecialInstructions));
                // Stays null when the reply has no field 7, which hides both the header and the
                // text.
                if (strMusclesWorked == null) {
                    fitdemo_musclesworkedheaderlabel.setVisibility(View.GONE);
                    fitdemo_musclesworkedlabel.setVisibility(View.GONE);
                }
                else {
                    fitdemo_musclesworkedheaderlabel.setVisibility(View.VISIBLE);
                    fitdemo_musclesworkedlabel.setText(Utilities.decodeHTML(strMusclesWorked));
                    fitdemo_musclesworkedlabel.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!isFinishing()) builder.show();
        }
    }

    /**
     * Runnable that starts savedAnimDrawable; that field must be non-null when run is called.
     */
    class Starter implements Runnable {
        @Override
        public void run() {
            savedAnimDrawable.start();
        }
    }
}
