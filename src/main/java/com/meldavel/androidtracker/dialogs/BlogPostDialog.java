/*
 * Runs a dialog for writing a new blog post or editing an existing one, with an optional photo
 * sent along with the text. onCreateDialog reads an optional "blogid" argument, builds the dialog
 * and wires its buttons. When an id is given, getThreadedHTTPData loads the post and
 * processResponseBlogDetail fills the title and entry fields. The photo button opens a chooser of
 * camera and gallery sources; onActivityResult turns the pick into a file path, passes it to
 * PhotoCaptureActivity, and later loads that activity's working image into mBM. The post button
 * sends the text, blogid and mBM as a multipart POST, and processResponse closes the dialog and
 * notifies the OnBlogUpdate listener on success.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.meldavel.androidtracker.listeners.OnBlogUpdate;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hosts the editor. The caller may pass "blogid" in the arguments and register a listener before
 * showing the dialog.
 */
public class BlogPostDialog extends AppCompatDialogFragment {

    private static final String TAG = BlogPostDialog.class.getSimpleName();
    /**
     * Two request codes let onActivityResult tell the source chooser's result (1) apart from
     * PhotoCaptureActivity's result (2).
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;
    private static final int CAMERA_CAPTURE_IMAGE_RETURN_CODE = 2;

    /**
     * May stay null. processResponse checks it only at the moment a save succeeds, so it must be
     * set before then to be called.
     */
    private OnBlogUpdate mOnBlogUpdate;

    public void setOnBlogUpdateListener(OnBlogUpdate listener) {
        mOnBlogUpdate = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The load callback reads this flag and skips all UI work once the fragment has been
        // detached.
        isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached = false;
    }

    @Override
    public void onDestroy() {
        // Closes the spinner and the dialog here so neither window is left showing after the
        // fragment is gone.
        super.onDestroy();
        isViewAttached = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Assigned in onCreateDialog. Both request URLs read its session_ID, so the network methods
     * can only run after onCreateDialog.
     */
    SpApplication appState;

    //PRIVATE VARIABLES
    private ProgressDialog progressDialog = null;
    /**
     * Starts true, so a load result that arrives before onAttach is still applied.
     */
    private boolean isViewAttached = true;

    //VIEW ELEMENTS
    Dialog dialog;
    Button btnCancel;
    Button btnSelectPhoto;
    EditText etBlogTitle;
    EditText etBlogEntry;
    Button btnPost;
    TextView tvPhotoFile;
    Button btnRotatePhoto;
    ImageView ivPreview;

    //VARIABLES
    Bitmap mBM = null;
    /**
     * An empty id means a new post: nothing is loaded and no blogid is sent when saving. A
     * non-empty id means an edit.
     */
    String blogId = "";

    //FUNCTIONS
    //------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            if (getArguments().containsKey("blogid")) {
                // Passing the current value as the default keeps blogId at "" instead of null when
                // the argument maps to null.
                blogId = getArguments().getString("blogid", blogId);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.dialog_blogpost, null);
        dialogView.setFocusable(true);

        appState = ((SpApplication) getActivity().getApplicationContext());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        dialog = builder.create();
        // A stray tap outside the dialog does not discard typed text. The cancel button, a
        // successful save or onDestroy close it.
        dialog.setCanceledOnTouchOutside(false);

        //HOOK UP ELEMENTS
        btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard through the button's window token before dismissing, so
                // the keyboard does not stay open over the activity.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btnSelectPhoto = (Button) dialogView.findViewById(R.id.btnSelectPhoto);
        btnSelectPhoto.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens the chooser only when both camera and external-storage write permission
                // are granted. Otherwise it asks for both with request code 102. The request goes
                // to the activity and nothing here reopens the chooser afterwards, so the user
                // taps the button again.
                if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openImageIntent();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                }

            }
        });


        etBlogTitle = (EditText) dialogView.findViewById(R.id.etBlogTitle);
        etBlogEntry = (EditText) dialogView.findViewById(R.id.etBlogEntry);
        btnPost = (Button) dialogView.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                postThreadedHTTPStatus();
            }
        });

        //---------------------------
        tvPhotoFile = (TextView) dialogView.findViewById(R.id.tvPhotoFile);
        ivPreview = (ImageView) dialogView.findViewById(R.id.ivPreview);
        btnRotatePhoto = (Button) dialogView.findViewById(R.id.btnRotatePhoto);
        btnRotatePhoto.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Rotates 90 degrees counter-clockwise and replaces mBM with the result, so the
                // uploaded bitmap is the rotated one. Width and height swap on each tap: an
                // 800x600 image becomes 600x800.
                if ((mBM != null) && !mBM.isRecycled()) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90);
                    mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), matrix, true);
                    ivPreview.setImageBitmap(mBM);
                }
            }
        });

        // Only an edit loads existing text; a new post starts with empty fields.
        if (blogId != null && !blogId.isEmpty()) {
            getThreadedHTTPData();
        }

        return dialog;
    }

    // load the existing blog post
    private void getThreadedHTTPData() {
        // session_ID is inserted as-is between two ampersands, and blogId is concatenated straight
        // into the query.
        String srvr = "/mobile-chat/chat_handler.asp?a=getblog&reqNative=1&blogid="+blogId+"&" +
                appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker" +
                "&session_key=&session_id=";

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The callback runs after the request finishes; if the fragment has detached in
                // the meantime, the result is dropped.
                if (isViewAttached) {
                    // Any response containing "Error:", other than a JSON object, is shown
                    // verbatim and is never parsed as JSON.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {
                        if (getActivity() != null) {
                            String errMsg = result;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(errMsg);
                            builder.setPositiveButton("ok", null);

                            // Does not show the alert while the activity is finishing, since the
                            // window could not be attached.
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    } else {
                        try {
                            // A parse failure is only logged, and the fields keep whatever was set
                            // before the exception.
                            processResponseBlogDetail(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(srvr);
    }


    /**
     * An empty response is ignored. A response that is not a JSON object throws. Success needs
     * "success" equal to 1: {"success":1,"objBlogItem":{"blogtitle":"A","blogentry":"B"}} sets the
     * title to A and the entry to B. A missing "blogentry" throws after the title has already been
     * set. On failure, a non-empty "msg" is shown after an "Error:  " prefix.
     */
    private void processResponseBlogDetail(String response) throws JSONException {
        if (response.length() > 0) {
            JSONObject joResp = new JSONObject(response);
            boolean success = joResp.has("success") && joResp.getInt("success") == 1;
            if (success) {
                if (joResp.has("objBlogItem")) {
                    JSONObject objBlogItem = joResp.getJSONObject("objBlogItem");

                    String strTitle = objBlogItem.getString("blogtitle");
                    etBlogTitle.setText(strTitle);

                    String strEntry = objBlogItem.getString("blogentry");
                    etBlogEntry.setText(strEntry);
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

    private void postThreadedHTTPStatus() {
        // Shows an indeterminate, non-cancelable spinner unless one is already showing, so
        // repeated taps do not stack spinners.
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            if (!getActivity().isFinishing()) {
                progressDialog = ProgressDialog.show(getActivity(), "", "Saving Blog Post...", true, false);
            }
        }

        // Text is trimmed before sending, and processResponse trims it again when it passes the
        // text to the listener.
        String txtTitle = etBlogTitle.getText().toString().trim();
        String txtEntry = etBlogEntry.getText().toString().trim();

        List<NameValuePair> params = new ArrayList<>(3);
        params.add(new NameValuePair("aupload", "saveblogpost"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("txtTitle", txtTitle));
        params.add(new NameValuePair("txtEntry", txtEntry));
        // The id is sent only when editing; a new post's request carries no blogid.
        if (blogId != null && !blogId.isEmpty()) {
            params.add(new NameValuePair("blogid", blogId));
        }

        String srvr = "/mobile-chat/chat_upload_handler.asp?" +
                appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker" +
                "&session_key=&session_id=";

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Works only while the activity is alive. Otherwise the spinner stays until
                // onDestroy dismisses it.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        processResponse(result);
                    } catch (JSONException e) {
                        // Parse failures, unlike in the load path, are also shown to the user as a
                        // generic server error.
                        Log.e(TAG, "json parse exception : " + e.toString());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage("A server error occurred. Please try again.");
                        builder.setPositiveButton("ok", null);
                        builder.show();
                    }

                    // Dismissed after processing, on both success and failure, so the user can
                    // retry.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        // Arguments go to SPNetworkAsyncTask in this order: URL, method, form fields, body type
        // text and bitmap. mBM is null when no photo was chosen.
        spNetworkTask.execute(srvr, "POST", params, "mutipart", mBM);
    }

    /**
     * nextValue does not throw on a response that is not an object. A bare word such as Session
     * comes back as a String, so it reaches the generic "server error" branch instead. Success
     * requires "success" equal to 1. On failure, a non-empty "msg" is shown as-is, without the
     * "Error:" prefix the load path adds.
     */
    private void processResponse(String response) throws JSONException {
        if (response.length() > 0) {
            JSONTokener jsonTokener = new JSONTokener(response);
            Object objResp = jsonTokener.nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                boolean success = joResp.has("success") && joResp.getInt("success") == 1;
                if (success) {
                    if (dialog != null) {
                        // Dismisses first, then reads the still-existing fields and the current
                        // bitmap for the listener.
                        dialog.dismiss();
                    }
                    if (mOnBlogUpdate != null) {
                        mOnBlogUpdate.onBlogUpdate(etBlogTitle.getText().toString().trim(),
                                etBlogEntry.getText().toString().trim(), mBM);
                    }
                } else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                            errMsg = joResp.getString("msg");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);

                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                }
            } else {
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);

                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Set by openImageIntent before the chooser starts, and read in onActivityResult as the place
     * where a camera app wrote the photo.
     */
    private Uri outputFileUri;

    private void openImageIntent() {

// Determine Uri of camera image to save.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "sptracker" + File.separator);
        // The result of mkdir is ignored; a directory that already exists is used as it is. The
        // time-stamped name (img_<millis>.jpg) gives each capture its own file.
        root.mkdir();
        String fname = "img_" + System.currentTimeMillis() + ".jpg";
        File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

// Camera.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit intent per installed camera app, each told through EXTRA_OUTPUT to
        // write into outputFileUri. With no camera app, the chooser offers only gallery sources.
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

// Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

// Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(chooserIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                // Decides whether the photo came from a camera. Null data counts as a camera,
                // because the camera writes to EXTRA_OUTPUT. Data with no action, as a gallery
                // pick usually returns, counts as a gallery pick. Otherwise the action must equal
                // ACTION_IMAGE_CAPTURE.
                boolean isCamera = true;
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
                if (isCamera && outputFileUri != null) {
                    // A camera shot is read from the file path that was passed in EXTRA_OUTPUT.
                    strExtraImagePath = outputFileUri.getPath();
                } else {
                    Uri selectedImageUri = (data == null ? null : data.getData());
                    if (selectedImageUri != null) {
                        //MEDIA GALLERY
                        String selectedImagePath = null;

                        // Asks the content resolver for the DATA column to turn a content Uri into
                        // a file path.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (columnIndex >= 0) {
                                    selectedImagePath = cursor.getString(columnIndex);
                                    if (selectedImagePath == null) {
                                        // When DATA is null on API 19+, the document id is split
                                        // as type:rest. For "primary:DCIM/a.jpg", the path becomes
                                        // the external storage root plus "/DCIM/a.jpg". Any other
                                        // type, such as "image:42", looks up MediaStore image _ID
                                        // 42 to get its DATA path.
                                        if (Build.VERSION.SDK_INT >= 19) {
                                            String id = DocumentsContract.getDocumentId(selectedImageUri);
                                            String[] split = id.split(":");
                                            if (split.length > 1) {
                                                String type = split[0];
                                                String number = split[1];
                                                if ("primary".equalsIgnoreCase(type)) {
                                                    selectedImagePath = Environment.getExternalStorageDirectory() + "/" + number;
                                                } else {
                                                    // use the id to get the path
                                                    String[] projection = {MediaStore.Images.Media.DATA};
                                                    String selection = MediaStore.Images.Media._ID + "=?";
                                                    String[] selectionArgs = {number};
                                                    // Closes the first cursor before reusing the
                                                    // variable, so the single close further down
                                                    // releases the second cursor.
                                                    cursor.close();
                                                    cursor = getActivity().getContentResolver().query(
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                                                    int column_index = cursor.getColumnIndex(projection[0]);
                                                    if (cursor.moveToFirst()) {
                                                        selectedImagePath = cursor.getString(column_index);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                } else {
                                    // With no DATA column, with no rows, or with no cursor at all,
                                    // the Uri's own path is used instead.
                                    selectedImagePath = selectedImageUri.getPath();
                                }
                            } else {
                                selectedImagePath = selectedImageUri.getPath();
                            }
                            cursor.close();
                        } else {
                            selectedImagePath = selectedImageUri.getPath();
                        }

                        if (selectedImagePath != null) {
                            strExtraImagePath = selectedImagePath;
                        }

                    }
                }
                // Passes the resolved path to PhotoCaptureActivity and waits for it with the
                // second request code. When no path could be resolved, nothing is started.
                if (strExtraImagePath != null) {
                    Intent pcIntent = new Intent(getActivity(), PhotoCaptureActivity.class);
                    pcIntent.putExtra("com.meldavel.androidtracker.imagepath", strExtraImagePath);
                    startActivityForResult(pcIntent, CAMERA_CAPTURE_IMAGE_RETURN_CODE);
                }
            } else if (requestCode == CAMERA_CAPTURE_IMAGE_RETURN_CODE) {
                try {
                    // Reads the image from the app-private file named
                    // "com.meldavel.androidtracker.workingimage". Any exception is swallowed and
                    // mBM keeps its old value. If decodeStream returns null, mBM becomes null, the
                    // preview clears, and the post is sent without a photo.
                    try (FileInputStream fis = getActivity().openFileInput("com.meldavel.androidtracker.workingimage")) {
                        mBM = BitmapFactory.decodeStream(fis);
                    }
                } catch (Exception e) {
                }
                ivPreview.setImageBitmap(mBM);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
// User cancelled the image capture
            Log.d(TAG, "User cancelled image capture");
        } else {
// Image capture failed
            Log.d(TAG, "Sorry! Failed to capture image");
        }
    }

}
