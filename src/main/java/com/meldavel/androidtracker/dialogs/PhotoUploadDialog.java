/*
 * Lets the user pick a photo, add a caption and post both, then reports the caption and bitmap to
 * an OnPhotoUpload listener. The select button checks camera and storage permissions and opens one
 * chooser that offers the gallery plus each activity that handles image capture. onActivityResult
 * turns the pick into a file path and passes it to PhotoCaptureActivity. When that activity
 * returns OK, a fixed private working file is decoded into mBM for the preview. The rotate button
 * replaces mBM with a copy turned 90 degrees counter clockwise. The post button shows a blocking
 * progress dialog and hands the caption, mBM, "POST" and "mutipart" to an SPNetworkAsyncTask;
 * processUpdateResponse then either dismisses the dialog and calls the listener, or shows an
 * alert.
 */
package com.meldavel.androidtracker.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.PhotoCaptureActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnPhotoUpload;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the views plus mBM and outputFileUri across separate activity results, so a pick, the
 * PhotoCaptureActivity round-trip and a post happen in sequence within one instance.
 */
public class PhotoUploadDialog extends AppCompatDialogFragment {

    private final static String TAG = PhotoUploadDialog.class.getSimpleName();
    /**
     * Shared by the upload start, its result callback and onDestroy; the callback and onDestroy
     * each dismiss it only if it is still showing.
     */
    private ProgressDialog progressDialog1 = null;
    SpApplication appState;
    private boolean isViewAttached = true;
    Dialog dialog;
    Button btnCancel;
    Button btnSelectPhoto;
    Button btnRotatePhoto;
    EditText etCaption;
    TextView tvPhotoFile;
    ImageView ivPreview;
    /**
     * Optional; when null, a successful upload only dismisses the dialog.
     */
    private OnPhotoUpload mOnPhotoUpload;
   int intMaxChars = 200;
   Button btnPost;
    /**
     * The image that is previewed, rotated and posted; null until a PhotoCaptureActivity result
     * has been decoded, and posted as it stands even when null.
     */
    Bitmap mBM = null;


    public PhotoUploadDialog(){

    }

    public void setOnPhotoUploadListener(OnPhotoUpload listener){
        mOnPhotoUpload = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached=false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        // Both windows are closed here so neither outlives the fragment; each is checked first
        // because either may never have been created.
        if(progressDialog1 != null && progressDialog1.isShowing())
            progressDialog1.dismiss();

        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_pictureupload, null);
        root.setFocusable(true);

        // Supplies session_ID, which is spliced into the upload URL.
        appState = ((SpApplication)getActivity().getApplicationContext());

        builder.setView(root);
        // Kept in a field so the cancel button, a successful upload and onDestroy can all dismiss
        // the same instance.
        dialog = builder.create();

        btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if(dialog != null)
                    dialog.dismiss();
            }
        });
        btnSelectPhoto = (Button) root.findViewById(R.id.btnSelectPhoto);
        btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the image source chooser, asking for permissions first if needed
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    // openImageIntent is private and called only here, so the chooser opens only
                    // on a click where both permissions were already granted; otherwise this click
                    // just asks for them with request code 102.
                    openImageIntent();
                }else {
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }

            }
        });
        etCaption = (EditText) root.findViewById(R.id.etCaption);
        btnPost= (Button) root.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postThreadedHTTPPictureUpload();
            }
        });
        tvPhotoFile = (TextView) root.findViewById(R.id.tvPhotoFile);
        ivPreview = (ImageView) root.findViewById(R.id.ivPreview);

        btnRotatePhoto = (Button) root.findViewById(R.id.btnRotatePhoto);
        btnRotatePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // previous recycled?
                if(mBM != null && !mBM.isRecycled()) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90); //rotate 90 counter clockwise
                    // createBitmap with the rotation swaps the dimensions, so a 640 by 480 bitmap
                    // becomes 480 by 640; each click rotates the current mBM again, so four clicks
                    // return to the first orientation.
                    mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), matrix, true);
                    ivPreview.setImageBitmap(mBM);
                }
            }
        });
        return dialog;
    }
    private void postThreadedHTTPPictureUpload() {
        // A progress dialog that is already showing is reused rather than stacked, and none is
        // shown while the activity finishes; the trailing false makes it not cancelable, so the
        // user waits for the callback.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing())
            progressDialog1 = ProgressDialog.show(getActivity(), "","Saving Photo...", true, false);

        String txtCaption = etCaption.getText().toString().trim();
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new NameValuePair("aupload", "savepicture"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("txtCaption", txtCaption));

        String requestURL = "/mobile-chat/chat_upload_handler.asp?"+appState.session_ID+"&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // If the activity is gone or finishing, the result is dropped and the progress
                // dialog is left for onDestroy to close.
                if (getActivity() == null || getActivity().isFinishing()) return;
                try {
                    // A parse failure gets an alert. The progress dialog is still dismissed and
                    // the photo dialog stays open for a retry.
                    processUpdateResponse(result);
                } catch (JSONException e) {
                    Log.e(TAG,"json parse exception : " + e.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("A server error occurred. Please try again.");
                    builder.setPositiveButton("ok", null);
                    builder.show();
                }
                if(progressDialog1 != null && progressDialog1.isShowing()){
                    progressDialog1.dismiss();
                }
            }
        };
        // The caption and two fixed fields travel as params, with mBM as the fifth argument after
        // the "mutipart" flag.
        spNetworkTask.execute(requestURL, "POST", params, "mutipart", mBM);
    }

    private void processUpdateResponse(String response) throws JSONException {
        // An empty response shows nothing, neither an alert nor a dismiss, so the dialog stays
        // open once the caller hides the progress dialog.
        if(response.length() > 0) {

            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // org.json getInt also accepts a numeric string, so both 1 and "1" count as
                // success; a non-numeric value throws JSONException and the caller shows its
                // alert.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (dialog != null)
                        dialog.dismiss();
                    if (mOnPhotoUpload != null)
                        mOnPhotoUpload.onPhotoUpload(etCaption.getText().toString().trim(),mBM);
                } else { //error uploading the photo
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // The server's msg replaces the default only when present and non-empty:
                        // {"success":0,"msg":"Too large"} shows Too large, while {"success":0}
                        // shows the default text.
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                            errMsg = joResp.getString("msg");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if(!getActivity().isFinishing())
                            builder.show();
                    }
                }
            }else {
                // Reached when the response parses to something other than an object, such as an
                // array or a bare string; getActivity is not rechecked because the caller already
                // returned when it was null.
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok",null);
                if(!getActivity().isFinishing())
                    builder.show();
            }
        }
    }

    /**
     * The file the camera apps are told to write to; read back in onActivityResult to locate a
     * camera shot, because the result data alone may not say where it went.
     */
    private Uri outputFileUri;
    private void openImageIntent() {

        // Determine Uri of camera image to save.
        File rootDir = new File(Environment.getExternalStorageDirectory() + File.separator
                + "sptracker" + File.separator);
        // The result of mkdir is ignored; it returns false when the folder already exists, which
        // is the usual case after the first use.
        rootDir.mkdir();
        // The millisecond timestamp gives each capture a new file rather than overwriting the last
        // one.
        String fname = "img_"+ System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(rootDir, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per activity that handles ACTION_IMAGE_CAPTURE, so each camera app
        // appears as its own chooser entry and each is told to write to outputFileUri.
        for(final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        // The gallery picker is the chooser's main intent; the camera intents are added to it as
        // EXTRA_INITIAL_INTENTS, so both kinds of source appear in one list.
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

        // Started from the fragment rather than the activity, so the result arrives in this
        // fragment's onActivityResult under request code 1.
        startActivityForResult(chooserIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // Only RESULT_OK is handled for both request codes, so PhotoCaptureActivity must finish
        // with RESULT_OK for the working image to be loaded.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                final boolean isCamera;
                String strExtraImagePath = null;
                // No data is treated as a camera result, data without an action as a gallery pick,
                // and otherwise the action decides; for example, a gallery pick with a content URI
                // and a null action gives isCamera false.
                if(data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if(action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                // When outputFileUri is null, even a camera result falls through to the URI in
                // data.
                if (isCamera && outputFileUri != null) {
                    strExtraImagePath = outputFileUri.getPath();
                } else {
                    Uri selectedImageUri;
                    selectedImageUri = (data == null) ? null : data.getData();
                    if (selectedImageUri != null) {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // The DATA column gives a file path for media-store URIs; when the cursor
                        // is null or empty, or lacks that column, the URI's own path is used
                        // instead.
                        Cursor cursor = activity.getContentResolver().query(selectedImageUri,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (columnIndex < 0) {
                                    strExtraImagePath = selectedImageUri.getPath();
                                } else {
                                    strExtraImagePath = cursor.getString(columnIndex);
                                }
                            } else {
                                strExtraImagePath = selectedImageUri.getPath();
                            }
                            cursor.close();
                        } else {
                            strExtraImagePath = selectedImageUri.getPath();
                        }
                    }
                }

                // Nothing happens when no path was found, for example a gallery result with no
                // URI; otherwise the path goes to PhotoCaptureActivity, whose result comes back
                // under code 2.
                if (strExtraImagePath != null) {
                    Intent pcIntent = new Intent(activity, PhotoCaptureActivity.class);
                    pcIntent.putExtra("com.meldavel.androidtracker.imagepath", strExtraImagePath);
                    startActivityForResult(pcIntent, CAMERA_CAPTURE_IMAGE_RETURN_CODE);
                }
            }
            else if(requestCode == CAMERA_CAPTURE_IMAGE_RETURN_CODE){
                try {
                    // Reads the fixed app-private file by name and ignores data; if the file
                    // cannot be opened, the exception is swallowed and mBM keeps its previous
                    // bitmap, while a file that opens but fails to decode sets mBM to null.
                    FileInputStream fis = getActivity().openFileInput("com.meldavel.androidtracker.workingimage");
                    try {
                        mBM = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                } catch (Exception e) {
                    //file probably doesn't exist
                }
                ivPreview.setImageBitmap(mBM);
            }
        } else{
            //Cancelled the camera output event, or error
        }
    }

    /**
     * Request codes that tell the chooser result (1) apart from the PhotoCaptureActivity result
     * (2) in onActivityResult.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;

    private static final int CAMERA_CAPTURE_IMAGE_RETURN_CODE = 2;

}
