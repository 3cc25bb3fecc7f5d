/*
 * Lets the user write a short text status, optionally attach a photo, and post both to the server,
 * reporting success to a listener. The photo button checks camera and storage permissions, then
 * opens a chooser that offers camera apps and a content picker. onActivityResult resolves the
 * chosen image to a file path and passes it to PhotoCaptureActivity. When that activity returns,
 * the dialog loads a private working image into mBM and previews it. The rotate and post buttons
 * both work on mBM, and processResponse dismisses the dialog and notifies the listener on success,
 * or shows an alert on failure.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.PhotoCaptureActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnStatusUpdate;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StatusUpdateDialog extends AppCompatDialogFragment {
    private static final String TAG = StatusUpdateDialog.class.getSimpleName();

    /**
     * Set in onCreateDialog; its session_ID is read when the post URL is built.
     */
    SpApplication appState;

    /**
     * Shown while a post is in flight; dismissed when the response arrives or in onDestroy.
     */
    private ProgressDialog progressDialog1 = null;

    private boolean isViewAttached = true;
    /**
     * The two request codes let onActivityResult tell the source chooser's result apart from
     * PhotoCaptureActivity's result.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;

    Dialog dialog;
    EditText etStatusUpdate;
    TextView tvCharsLeft;
    Button btnPost;
    Button btnCancel;
    Button btnSelectPhoto, btnRotatePhoto;

    /**
     * Used only by the text watcher to build the remaining or over-limit label.
     */
    int intMaxChars = 200;
    /**
     * The photo to upload and preview; null means the post is sent with no image. Rotate replaces
     * it with a new bitmap.
     */
    Bitmap mBM = null;
    ImageView ivPreview;
    TextView tvPhotoFile;

    /**
     * File that camera apps are told to write to; it is read back only when the result is judged
     * to come from a camera.
     */
    private Uri outputFileUri;
    private static final int CAMERA_CAPTURE_IMAGE_RETURN_CODE = 2;

    /***** OnStatusUpdate listener. ***************************************/
    private OnStatusUpdate mOnStatusUpdate;

    /**
     * The listener is called only after a successful post, with the trimmed caption and the
     * current bitmap, which may be null.
     */
    public void setOnStatusUpdateListener(OnStatusUpdate listener) {
        mOnStatusUpdate = listener;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    public void onDetach() {
        super.onDetach();
        isViewAttached = false;
    }

    /**
     * Dismisses the progress dialog and the dialog so neither window stays open after the fragment
     * is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        if ((progressDialog1 != null) && (progressDialog1.isShowing())) {
            progressDialog1.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_statusupdate, null);

        rootView.setFocusable(true);

        appState = (SpApplication) getActivity().getApplicationContext();
        builder.setView(rootView);

        dialog = builder.create();
        // Touches outside the dialog do not close it, so a stray tap cannot discard a half-written
        // status.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before dismissing so it does not stay on screen over the
                // activity.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btnSelectPhoto = (Button) rootView.findViewById(R.id.btnSelectPhoto);
        btnSelectPhoto.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both permissions are needed because camera apps write to a file in external
                // storage. If either is missing, both are requested with code 102 and nothing
                // opens; a later tap with both granted shows the chooser.
                if ((ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        &&
                        (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        )
                    openImageIntent();
                else
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
        });

        etStatusUpdate = (EditText) rootView.findViewById(R.id.etStatusUpdate);
        etStatusUpdate.addTextChangedListener(etStatusUpdate_TextWatcher);

        tvCharsLeft = (TextView) rootView.findViewById(R.id.tvCharsLeft);

        btnPost = (Button) rootView.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postThreadedHTTPStatus();
            }
        });

        tvPhotoFile = (TextView) rootView.findViewById(R.id.tvPhotoFile);
        ivPreview = (ImageView) rootView.findViewById(R.id.ivPreview);

        btnRotatePhoto = (Button) rootView.findViewById(R.id.btnRotatePhoto);
        btnRotatePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap rotates 90 degrees counterclockwise into a new bitmap with width and
                // height swapped, so 640x480 becomes 480x640. A null or recycled bitmap is
                // skipped.
                if ((mBM != null) && (!mBM.isRecycled())) {
                    Matrix mtx = new Matrix();
                    mtx.preRotate(-90);
                    mBM = Bitmap
                            .createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), mtx, true);
                    ivPreview.setImageBitmap(mBM);
                }
            }
        });

        return dialog;
    }

    /**
     * Rewrites the counter label on every text change.
     */
    private final TextWatcher etStatusUpdate_TextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int intStrLen = s.length();
            // Example: 35 typed characters shows "165 characters left". Once the text is longer
            // than intMaxChars, the label shows how many characters are over.
            if (intStrLen <= intMaxChars)
                tvCharsLeft.setText(intMaxChars - s.length() + " characters left");
            else
                tvCharsLeft.setText(intStrLen - intMaxChars + " characters over limit");
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private void postThreadedHTTPStatus() {

        // Shows one non-cancelable spinner, skipping it if one is already showing or if the
        // activity is finishing.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (getActivity().isFinishing() == false)
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Updating Status...", true, false);
        }

        // The caption is trimmed here, and processResponse trims it the same way again before
        // passing it to the listener.
        String txtCaption = etStatusUpdate.getText().toString().trim();

        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new NameValuePair("aupload", "savestatusimage"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("txtCaption", txtCaption));
        // The session ID from SpApplication is inserted directly after the '?' of the query
        // string.
        String requestURL = "/mobile-chat/chat_upload_handler.asp?" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            // The UI is touched only while the fragment still has an activity that is not
            // finishing. A JSONException from processResponse becomes a generic alert, and the
            // spinner is dismissed after either outcome.
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() != null) {
                    if (getActivity().isFinishing() == false) {
                        try {
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            builder.show();
                        }

                        if ((progressDialog1 != null) && (progressDialog1.isShowing()))
                            progressDialog1.dismiss();
                    }
                }
            }
        };

        // Passes the URL, method, form fields, the "mutipart" mode string as written, and mBM,
        // which may be null.
        spNetworkTask.execute(requestURL, "POST", params, "mutipart", mBM);
    }

    /**
     * An empty response does nothing. For example, {"success":1} closes the dialog and notifies
     * the listener, and {"success":0,"msg":"Too long"} shows "Too long". A blank msg falls back to
     * the default text. Malformed text, or a non-numeric success value, throws JSONException to
     * the caller.
     */
    private void processResponse(String response1) throws JSONException {
        if (response1.length() > 0) {
            Object objResp = new JSONTokener(response1).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                if (joResp.has("success") && (joResp.getInt("success") == 1)) {
                    if (dialog != null)
                        dialog.dismiss();

                    if (mOnStatusUpdate != null)
                        mOnStatusUpdate.onStatusUpdate(etStatusUpdate.getText().toString().trim(), mBM);
                } else if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                        errMsg = joResp.getString("msg");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok",
                            null);

                    if (!getActivity().isFinishing())
                        builder.show();
                }
            } else if (getActivity() != null) {
                String errMsg = "A server error occurred. Please try again.";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok",
                        null);

                if (!getActivity().isFinishing())
                    builder.show();
            }
        }
    }

    private void openImageIntent() {
        // Folder under the external storage root; mkdir does nothing when it already exists.
        File rootDir = new File(
                Environment.getExternalStorageDirectory() + File.separator
                        + "sptracker" + File.separator);
        rootDir.mkdir();
        // A millisecond timestamp gives each capture its own file name, for example
        // img_<millis>.jpg.
        String fname = "img_" + System.currentTimeMillis() + ".jpg";
        File sdImageMainDirectory = new File(rootDir, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        // Builds one explicit intent per camera activity. Each one carries EXTRA_OUTPUT, so the
        // app saves the full image to outputFileUri.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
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
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(chooserIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context myContext = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // Check if it is a camera or gallery photo picker.
                boolean isCamera;
                // A null result Intent is treated as a camera capture, a result with no action as
                // a picked file, and otherwise the action is compared with ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                String strExtraImagePath = null;

                // Camera results use the path of the file given to the camera. Picked content is
                // looked up in the MediaStore DATA column, and the URI's own path is used whenever
                // the cursor is null, empty, or lacks that column.
                if (isCamera && outputFileUri != null) {
                    strExtraImagePath = outputFileUri.getPath();
                } else {
                    Uri selectedImageUri = (data == null) ? null : data.getData();
                    if (selectedImageUri != null) {
                        // Get the Image path string.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if ((cursor.getColumnCount() > 0) && (filePathColumn.length > 0)) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    if (columnIndex >= 0)
                                        strExtraImagePath = cursor.getString(columnIndex);
                                    else
                                        strExtraImagePath = selectedImageUri.getPath();
                                } else
                                    strExtraImagePath = selectedImageUri.getPath();
                            } else
                                strExtraImagePath = selectedImageUri.getPath();

                            // Closed on every branch where a cursor was returned.
                            cursor.close();
                        } else
                            strExtraImagePath = selectedImageUri.getPath();
                    }
                }

                // If no path was found, nothing further happens and the preview is left as it was.
                if (strExtraImagePath != null) {
                    Intent pcIntent = new Intent(getActivity(), PhotoCaptureActivity.class);
                    // PhotoCaptureActivity reads the path from this extra; its result returns
                    // under CAMERA_CAPTURE_IMAGE_RETURN_CODE.
                    pcIntent.putExtra("com.meldavel.androidtracker.imagepath", strExtraImagePath);
                    startActivityForResult(pcIntent, CAMERA_CAPTURE_IMAGE_RETURN_CODE);
                }

            } else if (requestCode == CAMERA_CAPTURE_IMAGE_RETURN_CODE) {
                // Reads the image from the app's private files by name. decodeStream returns null
                // for data it cannot decode, and an exception while opening leaves mBM unchanged.
                try (FileInputStream fis = getActivity().openFileInput("com.meldavel.androidtracker.workingimage")) {
                    mBM = BitmapFactory.decodeStream(fis);
                } catch (Exception e) {
                }
                // Runs even when mBM is null, which clears the preview.
                ivPreview.setImageBitmap(mBM);
            }
        }

    }
}
