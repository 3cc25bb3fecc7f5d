/*
 * Loads a picture from a file path, decodes it at a reduced size, and lets the user drag a square
 * selection and pinch-zoom before saving that square as a JPEG in private app storage. The path
 * comes either from the launching intent extra or from the chooser result handled in
 * onActivityResult. Both paths use a one-shot global-layout listener, because rlCrop has no size
 * until it is measured. That listener calls GetBackgroundBitmap to decode, rotate and fit the
 * image, then places vCroppedSelection and the CropImageView overlay as a square as wide as the
 * layout, centred vertically. MyZoomAndCropListener moves that square vertically and changes the
 * image view's matrix, and CropImage reads the on-screen drawing cache at the square's position.
 * Pausing finishes the activity, and stopping recycles the decoded bitmap.
 */
package com.meldavel.androidtracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.appcompat.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.widget.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoCaptureActivity extends SpActivity {
    private final static String TAG = PhotoCaptureActivity.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;
    /**
     * File Uri that the camera intents are told to write to. openImageIntent sets it, and
     * onActivityResult reads its path when the result came from a camera.
     */
    private Uri outputFileUri;
    /**
     * Request code shared by openImageIntent and the check in onActivityResult.
     */
    private final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;

    private ActionBar actionBar;

    RelativeLayout rlCrop;

    /**
     * Overlay that draws the crop rectangle; every time the selection view moves, it gets the same
     * rectangle.
     */
    CropImageView civOverlay;
    /**
     * Touchable square whose Y position marks the crop area; CropImage reads its getY().
     */
    View vCroppedSelection;
    ImageView ivCropImage;

    /**
     * Decoded and rotated bitmap shown in ivCropImage; onStop recycles it and sets it to null.
     */
    protected Bitmap mBM;
    /**
     * Final square bitmap that CropImage compresses and writes to the private working-image file.
     */
    Bitmap mSelectedBM;

    /**
     * Measured size of rlCrop. Each value is updated only when the measured size is positive, so
     * both stay 0 until a layout pass has happened. The width is also the side length of the
     * square selection.
     */
    int miScreenWidth, miScreenHeight;
    /**
     * Set to true when the decoded image's long side is smaller than the matching layout
     * dimension; no shown code sets it back to false. While it is true, GetBackgroundBitmap leaves
     * the image view's matrix alone.
     */
    boolean bSmallImage = false;
    String mstrPicturePath;

    /**
     * Matrix that fits the image to the view. Each pinch starts from it, and it is restored when a
     * pinch would shrink the image below mfOriginalScale.
     */
    Matrix mOriginalIVMatrix;
    float mfOriginalScale;

    public final static int constMAXIMAGEWIDTH = 1280;

    public void onCreate(Bundle savedInstanceState) {
        activityName = "Capture Photo";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture);

        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Capture Photo");

        // The image path arrives as a string extra; without a non-empty path, onCreate returns
        // before any layout or touch setup.
        Bundle extras = getIntent().getExtras();

        ivCropImage = (ImageView) findViewById(R.id.ivCropImage);
        civOverlay = (CropImageView) findViewById(R.id.civOverlay);
        vCroppedSelection = findViewById(R.id.vCroppedSelection);
        rlCrop = (RelativeLayout) findViewById(R.id.rlCrop);

        if (extras != null){
            if (extras.containsKey("com.meldavel.androidtracker.imagepath")){
                mstrPicturePath = extras.getString("com.meldavel.androidtracker.imagepath");
            }
        }

        if (mstrPicturePath == null || mstrPicturePath.equals("")){
            return;
        }

        // Sizes and decoding depend on rlCrop's measured width and height, which are 0 during
        // onCreate, so the work waits for the first global layout pass.
        ViewTreeObserver vto3 = rlCrop.getViewTreeObserver();
        vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = vCroppedSelection.getLayoutParams();

                if (rlCrop.getWidth() > 0) miScreenWidth = rlCrop.getWidth();
                if (rlCrop.getHeight() > 0) miScreenHeight = rlCrop.getHeight();
                GetBackgroundBitmap();

                // The selection view becomes a square whose side equals the layout width.
                lp.height = miScreenWidth;
                lp.width = miScreenWidth;
                vCroppedSelection.setLayoutParams(lp);

                // Centres the square vertically. Example: a 1080x1600 layout gives 800 - 540 =
                // 260, so the square spans Y 260 to 1340. If the layout is wider than it is tall,
                // the offset comes out negative or overflows, and it falls back to 0.
                int iRectOffset = 0;
                if (miScreenHeight > 0){
                    iRectOffset = (miScreenHeight / 2) - (miScreenWidth / 2);
                    if (iRectOffset < 0) iRectOffset = 0;
                    if ((iRectOffset + miScreenWidth) > miScreenHeight) iRectOffset = 0;
                }

                civOverlay.SetRectValues(0, iRectOffset, miScreenWidth, miScreenWidth + iRectOffset);
                vCroppedSelection.setX(0);
                vCroppedSelection.setY(iRectOffset);

                // The listener removes itself so it runs once. The setLayoutParams call above
                // triggers another layout pass, which would otherwise decode the bitmap again.
                ViewTreeObserver obs = rlCrop.getViewTreeObserver();

                // removeOnGlobalLayoutListener exists from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }

            }
        });

        vCroppedSelection.setOnTouchListener(new MyZoomAndCropListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared save menu and hides its delete action, which has no meaning on this
        // screen.
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        MenuItem mi = menu.findItem(R.id.action_delete);
        mi.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes without setting a result.
                this.finish();

                retVal = true;
                break;
            case R.id.action_save:
                // CropImage sets the result and finishes the activity itself.
                CropImage();

                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onStop(){
        super.onStop();

        // Clears the view before recycling so it never tries to draw a recycled bitmap.
        ivCropImage.setImageBitmap(null);
        if (mBM != null && !mBM.isRecycled()){
            mBM.recycle();
            mBM = null;
        }


    }

    @Override
    public void onPause(){
        super.onPause();

        // Any pause, including another activity coming in front, ends this screen.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isCamera;
        String strExtraImagePath;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // A null result intent is treated as a camera capture, because a camera given
                // EXTRA_OUTPUT writes to outputFileUri and may return no data. Otherwise the
                // result counts as a capture only when its action is ACTION_IMAGE_CAPTURE.
                if(data == null) isCamera = true;
                else {
                    String action = data.getAction();
                    if(action == null) isCamera = false;
                    else isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                if (isCamera && outputFileUri != null) {
                    Uri selectedImageUri = outputFileUri;
                    strExtraImagePath = selectedImageUri.getPath();
                } else {
                    // For a picked image, the MediaStore DATA column is queried for a file path.
                    // The Uri's own path is used instead when the cursor is null or empty, or when
                    // the column is missing. With no Uri at all, the path becomes null and the
                    // method returns below.
                    Uri selectedImageUri = data == null ? null : data.getData();

                    if (selectedImageUri != null){
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        Cursor cursor = getContentResolver().query(selectedImageUri,
                                filePathColumn, null, null, null);
                        if(cursor != null){
                            if(cursor.getCount() > 0){
                                cursor.moveToFirst();

                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                                if (columnIndex >= 0) {
                                    strExtraImagePath = cursor.getString(columnIndex);
                                }else{
                                    strExtraImagePath = selectedImageUri.getPath();
                                }
                            }else{
                                strExtraImagePath = selectedImageUri.getPath();
                            }

                            // Closed only inside the non-null branch, since a null cursor has
                            // nothing to release.
                            cursor.close();
                        }
                        else strExtraImagePath = selectedImageUri.getPath();
                    }
                    else{
                        strExtraImagePath = null;
                    }
                }

                mstrPicturePath = strExtraImagePath;

                if (mstrPicturePath == null || mstrPicturePath.equals("")){
                    return;
                }

                // Repeats the layout-time setup from onCreate for the newly chosen path, including
                // the one-shot listener removal and attaching the touch listener.
                ViewTreeObserver vto3 = rlCrop.getViewTreeObserver();
                vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams lp = vCroppedSelection.getLayoutParams();

                        if (rlCrop.getWidth() > 0) miScreenWidth = rlCrop.getWidth();
                        if (rlCrop.getHeight() > 0) miScreenHeight = rlCrop.getHeight();
                        GetBackgroundBitmap();

                        lp.height = miScreenWidth;
                        lp.width = miScreenWidth;
                        vCroppedSelection.setLayoutParams(lp);

                        int iRectOffset = 0;
                        if (miScreenHeight > 0){
                            iRectOffset = (miScreenHeight / 2) - (miScreenWidth / 2);
                            if (iRectOffset < 0) iRectOffset = 0;
                            if ((iRectOffset + miScreenWidth) > miScreenHeight) iRectOffset = 0;
                        }

                        civOverlay.SetRectValues(0, iRectOffset, miScreenWidth, miScreenWidth + iRectOffset);
                        vCroppedSelection.setX(0);
                        vCroppedSelection.setY(iRectOffset);

                        ViewTreeObserver obs = rlCrop.getViewTreeObserver();

                        if (Build.VERSION.SDK_INT >= 16) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }

                    }
                });

                vCroppedSelection.setOnTouchListener(new MyZoomAndCropListener());
            }
        }else if (resultCode == Activity.RESULT_CANCELED) {
            // No toast is shown when getActivity() returns null or the activity is already
            // finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;

            Toast.makeText(getApplicationContext(),
                    "User cancelled image capture", Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (getActivity() == null || getActivity().isFinishing()) return;

            Toast.makeText(getApplicationContext(),
                    "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds a chooser with a gallery GET_CONTENT intent as its base, plus one explicit capture
     * intent for each camera activity found. Every capture intent shares the same timestamped
     * output file under an "sptracker" folder in external storage. The result comes back to
     * onActivityResult under CAMERA_CAPTURE_IMAGE_REQUEST_CODE.
     */
    private void openImageIntent() {

        // Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "sptracker" + File.separator);
        // mkdir's return value is ignored, so an existing folder is fine.
        root.mkdir();
        final String fname = "img_"+ System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each intent names its component directly so the chooser lists every camera app as a
            // separate entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    private void GetBackgroundBitmap() {
        // Decodes in two passes. The first uses inJustDecodeBounds, returns no bitmap and only
        // fills outWidth and outHeight. The second decodes with the sample size computed from
        // those bounds.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        mBM = BitmapFactory.decodeFile(mstrPicturePath, options);

        // Portrait images are sampled against (layout width, layout height). Landscape images are
        // sampled with the two swapped, because they are later rotated upright.
        if (options.outWidth < options.outHeight) {
            options.inSampleSize = calculateInSampleSize(options, miScreenWidth, rlCrop.getHeight());
        } else {
            options.inSampleSize = calculateInSampleSize(options, rlCrop.getHeight(), miScreenWidth);
        }

        options.inJustDecodeBounds = false;
        mBM = BitmapFactory.decodeFile(mstrPicturePath, options);

        // Marks the image as small when its long side is under the layout dimension it will be
        // matched to.
        if (mBM != null) {
            if (mBM.getHeight() < mBM.getWidth()){
                if (mBM.getWidth() < miScreenWidth) {
                    bSmallImage = true;
                }
            }else{
                if (mBM.getHeight() < miScreenHeight) {
                    bSmallImage = true;
                }
            }

            try {
                if (miScreenWidth < mBM.getWidth()) {

                }

                // Applies the EXIF rotation first, then turns any image that is still landscape by
                // 90 degrees. The bitmap that reaches the view is therefore never wider than it is
                // tall.
                ExifInterface exif = new ExifInterface(mstrPicturePath);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int degrees = exifToDegrees(rotation);
                if (degrees != 0) {
                    Matrix exifMatrix = new Matrix();
                    exifMatrix.preRotate(degrees);
                    mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), exifMatrix, true);
                }

                if (mBM.getHeight() < mBM.getWidth()){ // rotate image 90 degrees
                    Matrix matrix = new Matrix();

                    matrix.preRotate(90);

                    mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), matrix, true);
                    Log.d(TAG, "rotated image");
                }
            } catch (Exception ex) {
                // On a failure while reading EXIF or rotating, the error is logged and reported,
                // and the bitmap as it stood at that point is still shown.
                FirebaseCrash.logcat(Log.ERROR, TAG, "Error with background image: " + ex.getMessage());
                FirebaseCrash.report(ex);
            }
        }

        ivCropImage.setImageBitmap(mBM);
        if (!bSmallImage) {
            mOriginalIVMatrix = ivCropImage.getImageMatrix();

            if (mBM != null) {
                RectF mDrawableRectF = new RectF(0, 0, mBM.getWidth(), mBM.getHeight());
                RectF mViewRectF = new RectF(0, 0, miScreenWidth, miScreenHeight);

                // Fits the whole bitmap inside the layout, centred, as a first baseline matrix.
                mOriginalIVMatrix.setRectToRect(mDrawableRectF, mViewRectF, Matrix.ScaleToFit.CENTER);
            }

            ivCropImage.setImageMatrix(mOriginalIVMatrix);

            float[] values = new float[9];
            mOriginalIVMatrix.getValues(values);
            float fScaleWidth = values[Matrix.MSCALE_X];


            mfOriginalScale = fScaleWidth;

            if (!bSmallImage) {
                if (mBM != null) {
                    Matrix mMatrix2 = new Matrix();
                    mMatrix2.set(mOriginalIVMatrix);

                    float fScaleFactor = 1f;

                    float deltaX = 0;
                    float deltaY = 0;

                    // Replaces the fit with a cover scale so the image fills the layout. Example:
                    // a 720x1280 bitmap in a 1080x1600 layout gives 1,152,000 versus 1,382,400, so
                    // the else branch runs. That branch sets the scale to 1.5 and deltaY to (1600
                    // - 1920) / 2 = -160, trimming 160 px from the top and bottom.
                    if (mBM.getWidth() * miScreenHeight > miScreenWidth * mBM.getHeight()) {
                        fScaleFactor = (float) miScreenHeight / (float) mBM.getHeight();
                        deltaX = (miScreenWidth - fScaleFactor * mBM.getWidth()) * 0.5f;
                    } else {
                        fScaleFactor = (float) miScreenWidth / (float) mBM.getWidth();
                        deltaY = (miScreenHeight - fScaleFactor * mBM.getHeight()) * 0.5f;
                    }

                    mMatrix2.setScale(fScaleFactor, fScaleFactor);
                    // Adding 0.5 before the int cast rounds the translation to whole pixels.
                    mMatrix2.postTranslate((int) (deltaX + 0.5f), (int) (deltaY + 0.5f));

                    mMatrix2.getValues(values);
                    fScaleWidth = values[Matrix.MSCALE_X];

                    ivCropImage.setImageMatrix(mMatrix2);

                    // The cover scale becomes the zoom floor and the baseline matrix for pinch
                    // gestures.
                    mfOriginalScale = fScaleWidth;
                    mOriginalIVMatrix = ivCropImage.getImageMatrix();
                }
            }
        }
    }

    /**
     * Returns a power-of-two sample size. Example: a 4000x3000 image with reqWidth 1600 and
     * reqHeight 1080 gives halves 2000 and 1500. A size of 2 still keeps 1500 > 1080 and 2000 >
     * 1600, but at 4, 750 > 1080 fails, so the result is 2 and the decode is 2000x1500. It returns
     * 1 when the image already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Only the three plain rotation tags are mapped; mirrored or transposed orientations and a
     * missing tag all give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }

        return 0;
    }

    /**
     * Crops from the image view's drawing cache, which holds what is on screen, so the saved
     * square reflects the current zoom and the selection's position. The cache belongs to the
     * view, so it is copied with createBitmap before use.
     */
    public void CropImage() {
        Bitmap bmImage;

        int iXStart = 0;
        int iYStart = (int) vCroppedSelection.getY();

        int iImageWidth = miScreenWidth;
        int iImageWidthHeight = miScreenWidth;

        ivCropImage.setDrawingCacheEnabled(true);
        Bitmap tmp =  ivCropImage.getDrawingCache();

        if (tmp != null) {
            bmImage = Bitmap.createBitmap(tmp);
        } else {
            bmImage = null;
        }

        // Without a drawing cache, the activity still finishes with RESULT_OK, but no image file
        // is written.
        if (bmImage == null) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        // Portrait cache: the selection's Y is scaled by the ratio of cache height to layout
        // height, and the square's side is the cache width. Example: a 1080x1600 cache with the
        // selection at Y 260 gives 260/1600 * 1600 = 260 and a side of 1080. Landscape cache: the
        // selection's Y becomes the X start, and the side is the cache height.
        if (bmImage.getHeight() > bmImage.getWidth()) {
            float fIVRatio = (vCroppedSelection.getY() / miScreenHeight);
            iYStart = (int) (bmImage.getHeight() * fIVRatio);
            iXStart = 0;
            iImageWidth = bmImage.getWidth();
            iImageWidthHeight = bmImage.getWidth();
        } else {
            float fIVRatio = (vCroppedSelection.getY() / miScreenWidth);
            iYStart = 0;
            iXStart = (int) (vCroppedSelection.getY());
            iImageWidth = bmImage.getHeight();
            iImageWidthHeight = bmImage.getHeight();
        }

        int iImageHeight = iImageWidthHeight;

        // A zero side falls back to a 320x320 region.
        if (iImageWidthHeight == 0) {
            iImageWidth = 320;
            iImageHeight = 320;
        }

        // A region that would run past the cache edge is moved to 0 and cut to one pixel less than
        // the dimension. In that case the crop can come out non-square.
        if (iXStart + iImageWidth > bmImage.getWidth()) {
            iXStart = 0;
            if (bmImage.getWidth() > 1) {
                iImageWidth = bmImage.getWidth() - 1;
            }
        }

        if (iYStart + iImageHeight > bmImage.getHeight()) {
            iYStart = 0;
            if (bmImage.getWidth() > 1) {
                iImageHeight = bmImage.getHeight() - 1;
            }
        }

        Bitmap bmCrop;

        if (bmImage != null) {
            // createBitmap can return its source when the region covers the whole bitmap, so the
            // source is recycled only if a new bitmap came back.
            bmCrop = Bitmap.createBitmap(bmImage, iXStart, iYStart, iImageWidth, iImageHeight);

            if (bmImage != bmCrop) {
                bmImage.recycle();
            }

            int iScaledImageWidthHeight;
            boolean bScaleImage = true;

            // Squares at least as wide as the layout are scaled down to the layout width; smaller
            // squares keep their size.
            if (iImageWidthHeight < miScreenWidth) {
                iScaledImageWidthHeight = iImageWidthHeight;
                bScaleImage = false;
            } else {
                iScaledImageWidthHeight = miScreenWidth;
            }

            if (bScaleImage) {
                mSelectedBM = Bitmap.createScaledBitmap(bmCrop, iScaledImageWidthHeight, iScaledImageWidthHeight, true);
            } else {
                mSelectedBM = bmCrop;
            }

            // Same rule as above: bmCrop is recycled only when scaling produced a different
            // bitmap.
            if (mSelectedBM != bmCrop){
                bmCrop.recycle();
            }

            FileOutputStream fos = null;
            try {
                // Written in private mode under a fixed name, so each save replaces the previous
                // working image.
                fos = openFileOutput("com.meldavel.androidtracker.workingimage", Context.MODE_PRIVATE);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Compresses at full JPEG quality into memory, then writes the bytes in one call.
                mSelectedBM.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] bitmapdata = bos.toByteArray();

                fos.write(bitmapdata);
                fos.close();
            } catch (Exception ex) {
                FirebaseCrash.logcat(Log.ERROR, TAG, "CropImage error: " + ex.getMessage());
                FirebaseCrash.report(ex);

                // After a write error the activity finishes here, and the code below still sets
                // RESULT_OK.
                PhotoCaptureActivity.this.finish();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Handles touches on the selection view with three modes. "move" drags the square vertically,
     * "zoom" scales the image matrix from the distance between two fingers, and "none" ignores
     * moves.
     */
    private final class MyZoomAndCropListener implements View.OnTouchListener {
        /**
         * iPrevY is the finger's Y inside the selection view at touch-down. iRLYStart is rlCrop's
         * top on screen, looked up once it is found to be positive.
         */
        int iPrevY = 0, iRLYStart = 0;
        boolean bYStartFound = false;

        // These matrices will be used to scale points of the image
        private String mMode = "none";
        /**
         * Working copy that each zoom move rebuilds from mSavedMatrix.
         */
        Matrix mMatrix = new Matrix();
        Matrix mSavedMatrix = new Matrix();

        float mOldDist = 0f;

        // these PointF objects are used to record the point(s) the user is touching
        PointF mid = new PointF();

        public boolean onTouch(View v, MotionEvent event) {
            float fRawX = event.getRawX();
            // The finger's Y relative to rlCrop's top. Until iRLYStart is known this is the raw
            // screen Y.
            float fRawY = event.getRawY() - iRLYStart;

            int iHeaderHeight = 50;
            // Down events at or above the action bar height (50 px while the bar reports 0) are
            // not taken, so onTouch returns false for them.
            if (actionBar.getHeight() > 0) iHeaderHeight = actionBar.getHeight();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (fRawY > iHeaderHeight) {
                    iPrevY = (int) event.getY();

                    if (!bYStartFound) {
                        int[] loc = new int[2];
                        rlCrop.getLocationOnScreen(loc);

                        iRLYStart = loc[1];
                        if (iRLYStart > 0) bYStartFound = true;

                        fRawY = event.getRawY() - iRLYStart;
                    }

                    mMode = "move";
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mMode = "none";
                return true;
            } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                mOldDist = spacing(event);

                // Pinches starting with fingers 10 px or less apart are ignored; spacing returns 0
                // for a single pointer, so one finger never enters zoom mode.
                if (mOldDist > 10f) {
                    // Each pinch starts from the fitted matrix rather than the last zoom, so zoom
                    // does not accumulate across gestures.
                    mSavedMatrix.set(mOriginalIVMatrix);

                    midPoint(mid, event);
                    mMode = "zoom";
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                mMode = "none";
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mMode.equals("move")) {
                    int iYStart = 0;
                    int iXStart = 0;

                    // The square's new top is the finger's position in rlCrop minus its offset
                    // inside the square, clamped to [0, height - width]. Example: rlCrop starts at
                    // screen Y 200 and the square sits at 260. A touch at raw 700 gives iPrevY
                    // 240; moving to raw 800 gives 600 - 240 = 360. In a 1080x1600 layout the top
                    // can never exceed 520.
                    iYStart = (int) (fRawY - iPrevY);
                    if (iYStart < 0) {
                        iYStart = 0;
                    } else if (iYStart > miScreenHeight - miScreenWidth) {
                        iYStart = miScreenHeight - miScreenWidth;
                    }

                    int iXEnd = iXStart + miScreenWidth;
                    int iYEnd = iYStart + miScreenWidth;

                    civOverlay.SetRectValues(iXStart, iYStart, iXEnd, iYEnd);
                    vCroppedSelection.setX(iXStart);
                    vCroppedSelection.setY(iYStart);

                    return true;
                } else if (mMode.equals("zoom")) {
                    float fNewDist = spacing(event);

                    if (fNewDist > 10f) {
                        mMatrix.set(mSavedMatrix);

                        // Scales around the layout centre by the ratio of finger distances.
                        // Example: with a base scale of 1.5, spreading from 200 to 300 px gives
                        // 2.25. Pinching to 100 px would give 0.75, below mfOriginalScale, so the
                        // fitted matrix is restored.
                        float fScale = fNewDist / mOldDist;

                        float[] values = new float[9];

                        mMatrix.postScale(fScale, fScale, miScreenWidth / 2, miScreenHeight / 2);
                        mMatrix.getValues(values);
                        float fScaleWidth = values[Matrix.MSCALE_X];

                        // Never zoom out below the initial fit
                        if (fScaleWidth < mfOriginalScale) {
                            ivCropImage.setImageMatrix(mOriginalIVMatrix);
                            mMatrix.set(mOriginalIVMatrix);
                        } else {
                            ivCropImage.setImageMatrix(mMatrix);
                        }

                        return true;
                    }
                }
            }

            // Returning false leaves unhandled events, such as a touch-down over the header, to
            // other handlers.
            return false;
        }

        /**
         * Determine the space between the first two fingers
         */
        private float spacing(MotionEvent event) {
            float value = 0.0f;
            // Fewer than two pointers give 0, which the callers' greater-than-10 checks reject.
            if (event.getPointerCount() >= 2) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);

                value = (float) Math.sqrt(x * x + y * y);
            }

            return value;
        }

        /**
         * Calculate the mid point of the first two fingers
         */
        private void midPoint(PointF point, MotionEvent event) {
            // Averages the first two pointers' positions; it is only called after spacing has
            // confirmed at least two pointers are down.
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

}
