/*
 * Lets the signed-in user edit a profile title, intro and photo in a full-screen dialog and save
 * them to the server. onCreateDialog wires the buttons and starts getThreadedHTTPData, whose
 * callback hands the JSON to processResponse to fill the fields and load the current picture into
 * the preview. Selecting a photo runs openImageIntent. onActivityResult then resolves a file path,
 * sends it to PhotoCaptureActivity and, on return, decodes a private working file into mBM, the
 * bitmap that rotation edits and the upload sends. Posting runs postThreadedHTTPProfileUpdate and
 * processUpdateResponse, which dismisses the dialog and reports the saved values to the
 * OnProfileUpdate listener.
 */
package com.meldavel.androidtracker.dialogs;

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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.PhotoCaptureActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.RoundedDrawable;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnProfileUpdate;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileUpdateDialog extends AppCompatDialogFragment {
    SpApplication appState;
    private static final String TAG = ProfileUpdateDialog.class.getSimpleName();
    /**
     * Blocking spinner shown while a save is in flight; kept in a field so the save callback and
     * onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Cleared in onDetach and onDestroy; the profile-load callback checks it so a late network
     * reply does not touch views of a fragment that has gone.
     */
    private boolean isViewAttached = true;
    Dialog dialog;
    Button btnSelectPhoto;
    Button btnRotatePhoto;
    Button btnCancel;
    Button btnPost;
    TextView tvPhotoFile;
    EditText etIntro;
    EditText etTitle;
    /**
     * Bitmap sent with the save request and passed to the listener. It stays null until a photo
     * comes back from PhotoCaptureActivity or the rotate button takes the preview image, and in
     * that case null is what the upload receives.
     */
    Bitmap mBM = null;
    ImageView ivPreview;
    /**
     * Request codes for the two startActivityForResult hops: 1 marks the result of the source
     * chooser, 2 the result of PhotoCaptureActivity.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;
    private static final int CAMERA_CAPTURE_IMAGE_RETURN_CODE = 2;
    /**
     * Where a camera app is asked to write its photo; set in openImageIntent and read back in
     * onActivityResult when the result is judged to come from the camera.
     */
    private Uri outputFileUri;

    //listeners
    private OnProfileUpdate mOnProfileUpdate;
    /**
     * Only one listener is kept; a later call replaces it, and null turns off the success
     * notification.
     */
    public void setOnProfileUpdateListener(OnProfileUpdate listener) {
        mOnProfileUpdate = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isViewAttached = false;
        // Both windows are dismissed here because the save callback dismisses the spinner only
        // while the activity is still alive and not finishing.
        if (progressDialog1 != null && progressDialog1.isShowing())
        {
            progressDialog1.dismiss();
        }
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_profileupdate, null);
        rootView.setFocusable(true);

        this.appState = (SpApplication) getActivity().getApplicationContext();
        builder.setView(rootView);

        dialog = builder.create();

        // Taps outside do not close the dialog, so only Cancel or a successful save dismisses it;
        // the window is also made full screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ---show a button---
        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard using the button's window token before dismissing, so it does
                // not stay open over the host.
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }
        });

        // ---show a button---
        btnSelectPhoto = (Button) rootView.findViewById(R.id.btnSelectPhoto);
        btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both camera and storage-write permission are required, since openImageIntent
                // creates a directory on external storage. If either is missing, the request goes
                // through the activity with code 102, so its result arrives in the activity's
                // callback rather than here, and this handler does not open the chooser after
                // asking.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openImageIntent();
                }
                else
                {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
        });
        etTitle = (EditText) rootView.findViewById(R.id.etTitle);
        etIntro = (EditText) rootView.findViewById(R.id.etIntro);

        // ---show a button---
        btnPost = (Button) rootView.findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postThreadedHTTPProfileUpdate();
            }
        });


        tvPhotoFile = (TextView) rootView.findViewById(R.id.tvPhotoFile);
        ivPreview = (ImageView) rootView.findViewById(R.id.ivPreview);

        // ---show a button---
        btnRotatePhoto = (Button) rootView.findViewById(R.id.btnRotatePhoto);
        btnRotatePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bitmap yet, rotation starts from the picture already shown in the
                // preview, which is the downloaded profile image. A RoundedDrawable yields its
                // source bitmap and a BitmapDrawable its bitmap; any other drawable leaves mBM
                // null and the tap does nothing.
                if (mBM == null) {
                    if (ivPreview.getDrawable() != null) {
                        Drawable objBitmap = ivPreview.getDrawable();
                        if (objBitmap != null) {
                            if (objBitmap instanceof RoundedDrawable) {
                                mBM = ((RoundedDrawable) objBitmap).getSourceBitmap();
                            } else if (objBitmap instanceof BitmapDrawable) {
                                mBM = ((BitmapDrawable) objBitmap).getBitmap();
                            }
                        }
                    }
                }
                if (mBM != null && !mBM.isRecycled())
                {
                    // preRotate(-90) turns the image a quarter turn counter-clockwise, and
                    // createBitmap returns a new filtered bitmap with swapped dimensions, e.g.
                    // 400x300 becomes 300x400; four taps bring it back to the start. The new
                    // bitmap replaces mBM, so the upload sends the rotated image.
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90);
                    mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), matrix, true);
                    ivPreview.setImageBitmap(mBM);
                }
            }
        });
        // The profile load starts as soon as the dialog is built; its reply fills the fields
        // asynchronously with setText, so text typed before it arrives is overwritten.
        getThreadedHTTPData();

        return dialog;
    }

    private void getThreadedHTTPData()
    {
        String strProfileUsername = appState.getUserName();
        // The trimmed name is only a fallback used when encoding throws; otherwise the untrimmed
        // name is URL-encoded, e.g. "a b" becomes "a+b".
        String qsUsername = strProfileUsername.trim();
        try {
            qsUsername = URLEncoder.encode(strProfileUsername, "UTF-8");
        } catch (Exception ex) {
        }
        // session_ID is inserted verbatim as its own query segment between '&' separators.
        String requestURL = "/mobile-chat/chat_handler.asp?a=getprofileinfo&reqNative=1&profileusername=" + qsUsername + "&" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // These checks guard a reply that arrives after the fragment detached or the
                // activity went away; only then are alerts shown or views filled.
                if (isViewAttached)
                {
                    if (getActivity() != null)
                    {
                        // A reply containing "Error:" anywhere is shown raw in an alert instead of
                        // being parsed; the alert is skipped if the activity is finishing.
                        if (result.contains("Error:"))
                        {
                            if (getActivity() != null )
                            {
                                AlertDialog.Builder errDialog = new AlertDialog.Builder(getActivity());

                                errDialog.setTitle("Oops");
                                errDialog.setMessage(result);
                                errDialog.setPositiveButton("ok", null);
                                if (!getActivity().isFinishing())
                                {
                                    errDialog.show();
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                processResponse(result);
                            }
                            catch (JSONException e)
                            {
                                // Malformed JSON, or a success reply missing one of the read keys
                                // (getString throws on absent keys), is only logged, leaving the
                                // fields unfilled.
                                Log.e(TAG, "json parse exception : " + e.toString());
                            }
                        }
                    }

                } // isviewattached
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void processResponse(String response) throws JSONException
    {
        // An empty reply does nothing. A JSON object with success equal to 1 fills the form. Any
        // other object shows the server's msg, if non-empty, after an "Error:" prefix, or else a
        // generic message. A reply whose top value is not an object, such as an array or bare
        // string, gets the server-error alert.
        if (response.length() > 0)
        {
            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject)
            {
                JSONObject joResp = (JSONObject)objResp;
                if (joResp.has("success") && joResp.getInt("success") == 1)
                {
                    joResp.getString("username");
                    String strProfileImg = joResp.getString("profilepic");
                    // The picture is fetched on another thread straight into ivPreview; mBM is not
                    // set here, which is why the rotate button seeds itself from the preview.
                    ImageDownloader.loadBitmapOnThread(strProfileImg, ivPreview, true);

                    String strProfileIntro = joResp.getString("intro");
                    etIntro.setText(strProfileIntro);

                    String strProfileTitle = joResp.getString("title");
                    etTitle.setText(strProfileTitle);
                }
                else
                {
                    if (getActivity() != null)
                    {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                        {
                            errMsg = "Error:  " +  joResp.getString("msg");
                        }
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(getActivity());

                        errDialog.setTitle("Oops");
                        errDialog.setMessage(errMsg);
                        errDialog.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing())
                        {
                            errDialog.show();
                        }
                    }
                }
            }
            else
            {
                String errMsg = "A server error occurred. Please try again.";
                AlertDialog.Builder errDialog = new AlertDialog.Builder(getActivity());

                errDialog.setTitle("Oops");
                errDialog.setMessage(errMsg);
                errDialog.setPositiveButton("ok", null);
                if (!getActivity().isFinishing())
                {
                    errDialog.show();
                }
            }
        }
    }


    private void postThreadedHTTPProfileUpdate()
    {
        // A new spinner is created only when none is showing, so repeated taps do not stack
        // spinners; it is indeterminate and cannot be cancelled by the user.
        if (progressDialog1 == null || ((progressDialog1 != null) && !progressDialog1.isShowing()))
        {
            if (!getActivity().isFinishing())
            {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving Profile...", true, false);
            }

        }

        String txtTitle = etTitle.getText().toString().trim();
        String txtIntro = etIntro.getText().toString().trim();
        // Form fields go in the request body: the action name, the native flag, and the trimmed
        // title and intro. Session and client parameters travel in the query string instead.
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new NameValuePair("aupload", "saveprofile"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("txtTitle", txtTitle));
        params.add(new NameValuePair("txtIntro", txtIntro));

        String requestURL = "/mobile-chat/chat_upload_handler.asp?" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply is handled, and the spinner dismissed, only while the activity is
                // alive and not finishing; otherwise the spinner is left for onDestroy to dismiss.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    try
                    {
                        processUpdateResponse(result);
                    } catch (JSONException e) {

                        Log.e(TAG, "json parse exception : " + e.toString());
                        // A reply that fails to parse gets a generic server-error alert here,
                        // unlike the load path, which only logs.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage("A server error occurred. Please try again.");
                        builder.setPositiveButton("ok", null);
                        builder.show();
                    }
                    if (progressDialog1 != null && progressDialog1.isShowing())
                    {
                        progressDialog1.dismiss();
                    }
                }
            }
        };

        // Arguments are the path, method, form fields, body type and mBM, which is null when no
        // photo was chosen or rotated.
        spNetworkTask.execute(requestURL, "POST", params, "mutipart", mBM);
    }


    private void processUpdateResponse(String response) throws JSONException
    {
        if (response.length() > 0)
        {
            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject)
            {
                JSONObject joResp = (JSONObject)objResp;
                // On success the dialog is dismissed first, and the listener then gets the trimmed
                // title and intro, read again from the fields, plus mBM. On failure the server's
                // msg is shown as is, without the "Error:" prefix the load path adds. An empty
                // reply does nothing.
                if (joResp.has("success") && joResp.getInt("success") == 1)
                {
                    //dismis and notify parent
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    if (mOnProfileUpdate != null)
                    {
                        mOnProfileUpdate.onProfileUpdate(etTitle.getText().toString().trim(), etIntro.getText().toString().trim(), mBM);
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty())
                        {
                           errMsg = joResp.getString("msg");
                        }
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(getActivity());

                        errDialog.setTitle("Oops");
                        errDialog.setMessage(errMsg);
                        errDialog.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing())
                        {
                            errDialog.show();
                        }
                    }
                }
            }
            else
            {
                if (getActivity() != null)
                {
                    String errMsg = "A server error occurred. Please try again.";
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(getActivity());

                    errDialog.setTitle("Oops");
                    errDialog.setMessage(errMsg);
                    errDialog.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing())
                    {
                        errDialog.show();
                    }
                }
            }

        }
    }

    private void openImageIntent() {
// Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "sptracker" + File.separator);
        // mkdir creates only the last directory level. The file name embeds the millisecond clock,
        // so each capture gets its own file.
        root.mkdir();
        String fname = "img_"+ System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        // Kept in a field because the camera result is read back from this URI in
        // onActivityResult.
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit copy of the capture intent is made per installed camera activity, each told
        // to write to outputFileUri; these become extra entries in the chooser.
        for(ResolveInfo res : listCam) {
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
        galleryIntent.setAction( Intent.ACTION_GET_CONTENT );

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] { }));

        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with request code 1.
        startActivityForResult(chooserIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context ctx = getActivity();
        // Cancelled or failed results are ignored for both request codes, leaving mBM and the
        // preview unchanged.
        if (resultCode == Activity.RESULT_OK)
        {

            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
            {
                boolean isCamera = false;
                // The source is judged from the returned intent. No intent, or one whose action is
                // ACTION_IMAGE_CAPTURE, counts as the camera; an intent with any other action or
                // none counts as the gallery.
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
                // Camera results use the path of outputFileUri. Gallery results look up the
                // MediaStore DATA column for the returned URI and fall back to the URI's own path
                // when the query gives no cursor, no rows or no such column. With neither a camera
                // file nor a returned URI the path stays null and nothing more happens.
                if (isCamera && outputFileUri != null)
                {

                    strExtraImagePath = outputFileUri.getPath();
                } else {
                    Uri selectedImageUri = (data == null) ? null : data.getData();
                    if (selectedImageUri != null) {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = ctx.getContentResolver().query(selectedImageUri,
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                                if (columnIndex >= 0)
                                {
                                    strExtraImagePath = cursor.getString(columnIndex);
                                }
                                else
                                {
                                    strExtraImagePath   = selectedImageUri.getPath();
                                }
                            }
                            else
                            {
                                strExtraImagePath   = selectedImageUri.getPath();
                            }
                            // The cursor is closed on both row-count branches, after the path has
                            // been read.
                            cursor.close();
                        }
                        else
                        {
                            strExtraImagePath   = selectedImageUri.getPath();
                        }

                    }
                }
                if (strExtraImagePath != null)
                {
                    // The resolved path goes to PhotoCaptureActivity under the imagepath extra;
                    // its result comes back with request code 2.
                    Intent pcIntent = new Intent(getActivity(),  PhotoCaptureActivity.class);
                    pcIntent.putExtra("com.meldavel.androidtracker.imagepath", strExtraImagePath);



                    startActivityForResult(pcIntent, CAMERA_CAPTURE_IMAGE_RETURN_CODE);

                }

            }
            else if (requestCode == CAMERA_CAPTURE_IMAGE_RETURN_CODE)
            {
                // On return the image is read from the app-private file named workingimage, not
                // from the result intent. decodeStream returns null instead of throwing for
                // undecodable data, which sets mBM to null and clears the preview; an exception,
                // such as a missing file, keeps the previous bitmap.
                try (FileInputStream fis = getActivity().openFileInput("com.meldavel.androidtracker.workingimage"))
                {
                    mBM = BitmapFactory.decodeStream(fis);
                } catch (Exception e) {
                    // keep the previous bitmap if the working image cannot be read
                }
                ivPreview.setImageBitmap(mBM);
            }
        }
    }
}
