/*
 * Lets the user pick images from the device's MediaStore or from a profile gallery fetched from a
 * server, or take a new photo with the camera app, and hands the choice back to the calling
 * activity as a result. Device images are paged synchronously, 30 at a time, through
 * getCameraImages. Profile images arrive asynchronously through getProfileImagesThreadedHTTP and
 * processResponse, which append to a separate list and page by the last image id the server
 * returned. Both lists, their page counters and bShowProfileImages are shared by the menu
 * handlers, the swipe-refresh listener and the two load-more listeners. Camera capture needs both
 * permissions, then createImageFile must set mCurrentPhotoPath before onActivityResult runs.
 */
package com.meldavel.androidtracker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.adapters.GalleryAdapter;
import com.meldavel.androidtracker.extensions.GridSpacingItemDecoration;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.models.GalleryItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GalleryActivity extends SpActivity {

    private static final String TAG = GalleryActivity.class.getSimpleName();

    RecyclerView rvGallery;
    private RecyclerView.LayoutManager rvGalleryLayoutManager;
    /**
     * The adapter now attached to rvGallery; it is set to null so that processResponse builds and
     * attaches a new profile adapter instead of notifying an old one.
     */
    private RecyclerView.Adapter rvGalleryAdapter;
    private SwipeRefreshLayout swlContainer;
    /**
     * Device images, newest first; the device load-more listener appends to this same instance,
     * which the current adapter was built with.
     */
    private ArrayList<GalleryItem> adapterList = new ArrayList<>();
    /**
     * Zero-based device page index; the MediaStore offset is pageCurrent * pageMax, so page 2
     * starts at offset 60.
     */
    int pageCurrent = 0;
    /**
     * Page size for both sources: the MediaStore limit and the numtoget value sent to the server,
     * and also the count processResponse compares each profile page with.
     */
    private static final int pageMax = 30;

    /**
     * Absolute path of the file the camera writes into; set by createImageFile and read back in
     * onActivityResult, and null until a capture file has been created.
     */
    String mCurrentPhotoPath;

    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 1;

    /**
     * From the intent extra; when true, the adapter is built in multi-select mode and the Done
     * menu item stays visible.
     */
    boolean bSelMultiple = false;

    MenuItem miCamera;
    MenuItem miShowProfile, miShowDevice;

    /**
     * From the intent extra; when true, the first profile page is requested during onCreate.
     */
    boolean bSelProfileImages = false;
    /**
     * Which source is on screen; only the two show menu items change it, and it decides what
     * refresh resets and whether processResponse attaches the profile adapter.
     */
    private boolean bShowProfileImages = false;
    private ArrayList<GalleryItem> adapterListProfile = new ArrayList<>();
    /**
     * Paging cursor for profile images: sent as lastimageid and replaced by each successful
     * response; while it is empty or "0", the profile load-more listener does nothing.
     */
    String lastImageId = "";
    /**
     * Set once a response brings fewer than pageMax items or an isMore of 0, which stops further
     * profile load-more requests.
     */
    private boolean bListEnd = false;
    /**
     * Counts profile pages requested; it is reset and incremented here but never sent to the
     * server.
     */
    int pageCurrentProfile = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while SpActivity's onCreate
        // runs.
        activityName = "Add Photo Gallery";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        //set title
        getSupportActionBar().setTitle("Gallery");

        //check if select multiple enabled
        bSelMultiple = false;
        bSelProfileImages = false;
        // A missing bundle or missing extra leaves both flags false.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            bSelMultiple = bundle.getBoolean("com.meldavel.androidtracker.selectmulti", bSelMultiple);
            bSelProfileImages = bundle.getBoolean("com.meldavel.androidtracker.selectfromprofile", bSelProfileImages);
        }
        if (bSelMultiple) {
            getSupportActionBar().setSubtitle("Select Photos");
        } else if (bSelProfileImages) {
            // bShowProfileImages is still false at this point, because only the menu items set it,
            // so startup in profile mode shows the device subtitle.
            if (bShowProfileImages) {
                getSupportActionBar().setSubtitle("Select Profile Photos");
            } else {
                getSupportActionBar().setSubtitle("Select Device Photos");
            }
        }

        rvGallery = findViewById(R.id.rvGallery);

        GridLayoutManager gLM = new GridLayoutManager(getApplicationContext(), 3);
        rvGalleryLayoutManager = gLM;
        rvGallery.setLayoutManager(gLM);
        // Four dp converted to pixels and rounded; at density 1.5 this gives 6 px between the
        // three columns.
        int spacing = Math.round((4 * getResources().getDisplayMetrics().density));
        rvGallery.addItemDecoration(new GridSpacingItemDecoration(3, spacing, false));

        //build adapter item
        adapterList = getCameraImages(getActivity(), pageMax, (pageCurrent * pageMax));
        rvGalleryAdapter = new GalleryAdapter(getActivity(), adapterList, rvGallery_OnLoadMoreListener, bSelMultiple);
        rvGallery.setAdapter(rvGalleryAdapter);

        //swipe layout
        swlContainer = findViewById(R.id.swlContainer);
        // Pull-to-refresh restarts whichever source is showing from its first page.
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //refresh adapter
                adapterList = new ArrayList<>();
                if(bShowProfileImages) {
                    //profile images
                    pageCurrentProfile = 0;
                    // With the adapter null, processResponse attaches a fresh adapter over the new
                    // profile list instead of notifying one that wraps the discarded list.
                    rvGalleryAdapter = null;
                    bListEnd = false;
                    lastImageId = "";
                    adapterListProfile = new ArrayList<>();
                    getProfileImagesThreadedHTTP();
                } else {
                    //device
                    pageCurrent = 0;
                    adapterList = getCameraImages(getActivity(), pageMax, (pageCurrent * pageMax));
                    rvGalleryAdapter = new GalleryAdapter(getActivity(), adapterList, rvGallery_OnLoadMoreListener, bSelMultiple);
                    rvGallery.setAdapter(rvGalleryAdapter);
                }

                // The spinner stops at once; for profile refreshes the request is still running,
                // and onPostExecute stops the spinner again when it completes.
                swlContainer.setRefreshing(false);
            }
        });


        //load images if user selects profile images
        if (bSelProfileImages) getProfileImagesThreadedHTTP();

    }

    //create menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);

        // Menu items are cached so the menu handlers and processResponse can toggle them; they
        // stay null until the menu exists, hence the null checks elsewhere.
        miCamera = menu.findItem(R.id.action_add_photo);
        //if no camera available, hide option
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera item is hidden when no app can handle image capture or while profile images
        // are showing.
        if (cameraIntent.resolveActivity(getPackageManager()) == null || bShowProfileImages) {
            miCamera.setVisible(false);
        }

        if (!bSelMultiple) {
            //hide done if only one selectable image
            MenuItem miDone = menu.findItem(R.id.action_done);
            miDone.setVisible(false);
        }

        miShowProfile = menu.findItem(R.id.action_show_profile_photos);
        miShowDevice = menu.findItem(R.id.action_show_device_photos);

        //hide show profile picture by default (show once finished loading result)
        miShowProfile.setVisible(false);
        miShowDevice.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    //handle menu option selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation cancels with no result data.
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                return true;
            case R.id.action_add_photo: {
                //first check and request permissions
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 102 is matched in onRequestPermissionsResult, which opens the
                    // camera only when both permissions are granted.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    dispatchTakePictureIntent();
                }
                return true;
            }
            case R.id.action_done: {
                // Starts as an empty array, so Done with no adapter still returns an array rather
                // than null.
                String[] imageResultPathList = {};
                if (rvGalleryAdapter != null) {
                    ArrayList<GalleryItem> selectedItemList = ((GalleryAdapter) rvGalleryAdapter).getSelectedItems();
                    imageResultPathList = new String[selectedItemList.size()];
                    for (GalleryItem item2 : selectedItemList) {
                        // Each selected item's img_uri goes into the slot at that item's index in
                        // the selection list.
                        imageResultPathList[selectedItemList.indexOf(item2)] = item2.img_uri;
                    }
                }
                //pass array back to activity that called it
                Intent returnIntent = new Intent();
                // The caller reads this key; a camera capture returns a single path under
                // "image_path" instead.
                returnIntent.putExtra("image_path_list", imageResultPathList);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
                return true;
            }
            case R.id.action_show_device_photos: {
                //show device photos option selected
                bShowProfileImages = false;

                if (miShowDevice != null) miShowDevice.setVisible(false);
                getSupportActionBar().setSubtitle("Select Device Photo");
                if (miShowProfile != null) miShowProfile.setVisible(true);
                if (miCamera != null) miCamera.setVisible(true);

                //set adapter to show device gallery images
                if (adapterList == null || adapterList.isEmpty()) {
                    pageCurrent = 0;
                    adapterList = getCameraImages(getActivity(), pageMax, (pageCurrent * pageMax));
                }
                // A new adapter over the same list is attached on each switch, because rvGallery
                // holds only one adapter at a time.
                rvGalleryAdapter = new GalleryAdapter(getActivity(), adapterList, rvGallery_OnLoadMoreListener, bSelMultiple);
                rvGallery.setAdapter(rvGalleryAdapter);

                return true;
            }
            case R.id.action_show_profile_photos: {
                bShowProfileImages = true;

                if (miShowProfile != null) miShowProfile.setVisible(false);
                if (miShowDevice != null) miShowDevice.setVisible(true);
                //hide camera icon when showing profile
                if (miCamera != null) miCamera.setVisible(false);
                getSupportActionBar().setSubtitle("Select Profile Photo");

                //set adapter to show profile gallery images
                if (adapterListProfile != null && !adapterListProfile.isEmpty()) {
                    rvGalleryAdapter = new GalleryAdapter(getActivity(), adapterListProfile, rvGalleryProfile_OnLoadMoreListener, bSelMultiple);
                    rvGallery.setAdapter(rvGalleryAdapter);

                } else {
                    //query profile images server api
                    pageCurrentProfile = 0;
                    rvGalleryAdapter = null;
                    bListEnd = false;
                    lastImageId = "";
                    //start process
                    getProfileImagesThreadedHTTP();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //on load more results (images)
    private OnLoadMoreListener rvGallery_OnLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The MediaStore query runs synchronously within this call, so the spinner is set and
            // cleared in the same pass.
            swlContainer.setRefreshing(true);
            //add items - retrieve more camera images
            pageCurrent++;
            // After the increment to page 1 with pageMax 30, the offset is 30, which gives rows 31
            // to 60.
            adapterList.addAll(getCameraImages(getActivity(), pageMax, (pageCurrent * pageMax)));
            swlContainer.setRefreshing(false);
        }
    };

    //on load more results - profile images
    private OnLoadMoreListener rvGalleryProfile_OnLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            //retrieve more results for load more button
            if (!lastImageId.isEmpty() && !lastImageId.equalsIgnoreCase("0") && !bListEnd) {
                swlContainer.setRefreshing(true);
                //add items - retrieve more profile images
                pageCurrentProfile++;
                getProfileImagesThreadedHTTP();
            }
        }
    };

    //result received from activity called
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the result is capturing Image
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //add to gallery
                if (mCurrentPhotoPath != null) {
                    // The media scan broadcast indexes the new photo in MediaStore, so later
                    // getCameraImages queries can return it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(mCurrentPhotoPath);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);

                    //pass path back to activity that called it
                    Intent returnIntent = new Intent();
                    // The path is returned and the activity finishes straight away; the grid never
                    // shows the new photo.
                    returnIntent.putExtra("image_path", mCurrentPhotoPath);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }
        }

    }

    //result received from permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // camera and storage permissions both required before capturing photo
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
                break;
            }
        }
    }

    //create file to receive taken photo
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is a timestamp to the second; createTempFile adds its own unique part, so two
        // captures in the same second get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        //check for meldavel directory
        File mStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+"MeldaVel"+File.separator);
        if (!mStorageDir.exists()) {
            mStorageDir.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                mStorageDir      /* directory */
        );

        // The path is recorded before the camera starts, because onActivityResult reads it when
        // the capture returns.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    //open device camera application
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "image file creation exception : " + ex.toString());
                Snackbar.make(findViewById(android.R.id.content), "Unable to create a file for the photo. Please try again.", Snackbar.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.meldavel.androidtracker.spfileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                }

                startActivityForResult(takePictureIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
            }
        }
    }

    //retrieve camera images from device
    public static ArrayList<GalleryItem> getCameraImages(Context context, int pageMax, int pageOffset) {
        // _ID is read as the GalleryItem's second argument, and DATA gives the file path.
        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Before Android 11 MediaStore has no paging argument here, so the page is packed into the sort order as
        // "LIMIT n OFFSET m". With pageMax 30 and pageOffset 60 the query returns the 61st to 90th
        // newest images by DATE_TAKEN.
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT " + pageMax + " OFFSET " + pageOffset;
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor;
        // Android 11 and later page through query-argument bundles; earlier versions use the
        // orderBy string built above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_TAKEN});
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, pageMax);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, pageOffset);
            imagecursor = context.getContentResolver().query(queryUri, projection, queryArgs, null);
        } else {
            imagecursor = context.getContentResolver().query(queryUri, projection, null,
                    null, orderBy);
        }
        ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
        // A null cursor or one with no rows yields an empty list, so loading past the last page
        // adds nothing.
        if (imagecursor != null) {
            if (imagecursor.moveToFirst()) {
                int dataColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int fileNameColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int displayNameColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int bucketColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                do {
                    String data = imagecursor.getString(dataColumn);
                    String fileName = imagecursor.getString(fileNameColumn);
                    String displayName = imagecursor.getString(displayNameColumn);
                    String bucketId = imagecursor.getString(bucketColumn);
                    String bucketName = imagecursor.getString(bucketNameColumn);

                    result.add(new GalleryItem(data, fileName, displayName, bucketId, bucketName));

                } while (imagecursor.moveToNext());
            }
            // The cursor is closed once all rows have been copied into GalleryItems.
            imagecursor.close();
        }
        return result;
    }

    //get profile images threaded http
    private void getProfileImagesThreadedHTTP() {

        // If encoding throws, the raw user name is sent unchanged.
        String strUsernameURLEncoded = appContext.getUserName();
        try {
            //encode parameter for url string
            strUsernameURLEncoded = URLEncoder.encode(strUsernameURLEncoded, "UTF-8");
        } catch (Exception ex) {

        }
        // numtoget asks for one page of pageMax items, and an empty lastimageid requests the first
        // page.
        String url = "/mobile-chat/chat_handler.asp?a=getprofilegallery"
                + "&reqNative=1&profileusername=" + strUsernameURLEncoded
                + "&numtoget=" + pageMax
                + "&lastimageid=" + lastImageId
                + "&" + appContext.session_ID + "&did=android"
                + "&ver=4_86&app_type=f"
                + "&app_name=tracker"
                + "&session_key=&session_id=";

        //start threaded process
        new SPNetworkAsyncTask(getActivity()) {
            @Override
            protected void onPostExecute(String resultstr) {
                super.onPostExecute(resultstr);

                // The response is ignored when the view is detached or there is no activity, but
                // the spinner is still stopped below.
                if (GalleryActivity.this.isViewAttached && GalleryActivity.this.getActivity() != null) {
                    // Any response text containing "Error:", other than a JSON object, is treated
                    // as a failure and shown to the user unchanged.
                    if (resultstr.contains("Error:") && !resultstr.trim().startsWith("{")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GalleryActivity.this.getActivity());
                        alertDialogBuilder.setTitle("Oops");
                        alertDialogBuilder
                                .setMessage(resultstr)
                                .setPositiveButton("ok", null);

                        // The dialog is shown only while the activity is not finishing.
                        if (!GalleryActivity.this.getActivity().isFinishing()) {
                            alertDialogBuilder.show();
                        }


                    } else {
                        try {
                            // A JSON parse failure is only logged, and the profile list stays
                            // unchanged.
                            processResponse(resultstr);
                        } catch (JSONException je) {
                            Log.e(GalleryActivity.TAG, "json parse exception : " + je.toString());
                        }
                    }
                }

                swlContainer.setRefreshing(false);
            }
        }.execute(url);
    }

    //process response from http call
    private void processResponse(String jsonResultStr) throws JSONException {
        // An empty response is ignored entirely.
        if (jsonResultStr.length() > 0) {
            Object json = new JSONTokener(jsonResultStr).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) json;
                // success must be the integer 1; anything else goes to the error branch.
                if (jsonObject.has("success") && jsonObject.getInt("success") == 1) {
                    // The cursor is stored before the items are parsed, so a page with no items
                    // still moves it forward.
                    String imageId = jsonObject.getString("lastImageId");
                    lastImageId = imageId;

                    //check other int items
                    int isMore = Utilities.safeParseInt(jsonObject.getString("isMore"));

                    int itemCounter = 0;
                    if (jsonObject.has("galleryList")) {
                        JSONArray jsonGalleryList = jsonObject.getJSONArray("galleryList");

                        for (int i = 0; i < jsonGalleryList.length(); i++) {
                            JSONObject jsonObjectGalItem = jsonGalleryList.getJSONObject(i);
                            // Profile items carry photoUrl as the image uri, imageId in the second
                            // slot, an empty display name, sourceId and sourceType, plus a
                            // trailing true flag.
                            GalleryItem galItem = new GalleryItem(jsonObjectGalItem.getString("photoUrl"), jsonObjectGalItem.getString("imageId"), "", jsonObjectGalItem.getString("sourceId"), jsonObjectGalItem.getString("sourceType"), true);
                            //add item
                            adapterListProfile.add(galItem);

                            itemCounter++;
                        }
                    }

                    // The adapter is touched only while profile images are showing; otherwise the
                    // data is cached and the menu option is revealed.
                    if (bShowProfileImages) {
                        if (rvGalleryAdapter == null) {
                            rvGalleryAdapter = new GalleryAdapter(getActivity(), adapterListProfile, rvGalleryProfile_OnLoadMoreListener, bSelMultiple);
                            rvGallery.setAdapter(rvGalleryAdapter);

                        } else {
                            rvGalleryAdapter.notifyDataSetChanged();
                        }

                    } else {
                        if (adapterListProfile != null && !adapterListProfile.isEmpty()) {
                            //profile images available, offer option to show them
                            if (miShowProfile != null) miShowProfile.setVisible(true);
                        }
                    }

                    // With 30 requested, 12 returned ends the list even if isMore is 1; a full 30
                    // with isMore 0 ends it too.
                    if (itemCounter < pageMax || isMore == 0) {
                        //no more results to load
                        bListEnd = true;
                    }

                } else {
                    // Stops quietly if the activity is already gone.
                    if (getActivity() == null) return;
                    //general server paramater error
                    String errorDetailStr;
                    // A non-empty server msg is shown with an "Error:" prefix; otherwise a generic
                    // connection message is used.
                    if (jsonObject.has("msg") && !jsonObject.getString("msg").isEmpty()) {
                        errorDetailStr = "Error:  " + jsonObject.getString("msg");
                    } else {
                        errorDetailStr = "An error occurred. Please make sure you are connected and try again.";
                    }

                    if (!getActivity().isFinishing()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), errorDetailStr, Snackbar.LENGTH_LONG).show();
                    }
                }

            } else {
                //bad response
                if (getActivity() == null || getActivity().isFinishing()) return;
                Snackbar.make(getActivity().findViewById(android.R.id.content), "A server error occurred. Please try again.", Snackbar.LENGTH_LONG).show();
            }
        }

    }

}
