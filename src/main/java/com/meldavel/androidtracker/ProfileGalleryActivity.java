/*
 * Shows a user's profile photos from a paged server request on one RecyclerView, first as a
 * three-column thumbnail grid and, after a tap, as a horizontal pager that snaps to one photo per
 * page. Both modes read the same adapterList; switching modes swaps the layout manager and
 * adapter, and bSHowingDetail records which mode is on. getThreadedHTTPData fetches the page after
 * lastImageId, and processResponse appends it, decides whether the list has ended, sets the
 * owner-only controls and opens any preselected photo. Each full reload clears the list, adapter
 * and paging state before fetching. Delete, edit and report act on selectedPosition, and a
 * successful delete returns to the grid and reloads.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.meldavel.androidtracker.adapters.ProfileGalleryAdapter;
import com.meldavel.androidtracker.adapters.ProfilePhotoAdapter;
import com.meldavel.androidtracker.dialogs.PhotoEdit;
import com.meldavel.androidtracker.dialogs.PhotoReport;
import com.meldavel.androidtracker.extensions.GridSpacingItemDecoration;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.listeners.OnLoadMoreListener;
import com.meldavel.androidtracker.listeners.OnPhotoEdit;
import com.meldavel.androidtracker.listeners.OnPhotoSelected;
import com.meldavel.androidtracker.listeners.OnPhotoSwitch;
import com.meldavel.androidtracker.listeners.OnPhotoUpload;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.ProfileGalleryItem;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.utils.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileGalleryActivity extends SpActivity {

    private static final String TAG = ProfileGalleryActivity.class.getSimpleName();

    RecyclerView rvGallery;
    /**
     * Null means the next successful response builds a new ProfileGalleryAdapter; otherwise
     * processResponse only notifies the current one. In detail mode this holds the
     * ProfilePhotoAdapter instead.
     */
    private RecyclerView.Adapter rvGalleryAdapter;
    /**
     * The grid manager serves thumbnail mode. The linear manager serves detail mode, and
     * onOptionsItemSelected and onBackPressed read its first visible position to find the photo on
     * screen.
     */
    private RecyclerView.LayoutManager rvGalleryLayoutManager;
    private LinearLayoutManager rvGalleryLinearLayoutManager;
    FloatingActionButton fab;

    private SwipeRefreshLayout swlContainer;
    private ProgressDialog progressDialog1 = null;

    String strProfileUsername;
    /**
     * Sent as numtoget, and compared with the number of items a response adds to decide whether
     * the list has ended.
     */
    private static final int NUM_PER_PAGE = 30;
    /**
     * The one list both adapters are built over. Reloads replace it with a new list instead of
     * clearing it in place.
     */
    private ArrayList<ProfileGalleryItem> adapterList = new ArrayList<ProfileGalleryItem>();
    int pageCurrent = 0;

    MenuItem menuItemAdd, menuItemEdit, menuItemDelete, menuItemReport;
    private ImageDownloaderCache imgDownloader;

    /**
     * The id the next page starts after, sent as lastimageid. Each successful response replaces it
     * and each reload empties it, so an empty value asks for the first page and also stops
     * onLoadMore.
     */
    String lastImageId = "";
    /**
     * Set by processResponse when a page comes back short or the server reports no more. Once set,
     * onLoadMore fetches nothing more until a reload clears it.
     */
    private boolean bListEnd = false;
    private boolean bSHowingDetail = false;
    /**
     * Index into adapterList used by edit, delete and report. onPhotoSelected sets it, and
     * onOptionsItemSelected moves it to the page the pager shows.
     */
    private int selectedPosition = 0;
    /**
     * Filled from each response and compared with appContext.getUserNumber() to choose between the
     * owner controls (fab, edit, delete) and report. It stays empty until the first response.
     */
    private String viewUsernumber = "";
    /**
     * Id of a photo to open in detail mode when it arrives. While it is set, each request carries
     * it as imageid.
     */
    private String selectedImageId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Profile Photos";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_gallery);

        getSupportActionBar().setTitle("Photos");
        imgDownloader = new ImageDownloaderCache();
        bSHowingDetail = false;
        bListEnd = false;
        // The signed-in user's name is the default, and the intent extra below replaces it when
        // present.
        strProfileUsername = appContext.getUserName();
        selectedImageId = "";

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            strProfileUsername = extras.getString("com.meldavel.androidtracker.profileusername", strProfileUsername);
            selectedImageId = extras.getString("com.meldavel.androidtracker.imageid", selectedImageId);
        }

        rvGallery = (RecyclerView) findViewById(R.id.rvGallery);
        rvGalleryLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        rvGalleryLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvGallery.setLayoutManager(rvGalleryLayoutManager);
        // spacing : 4dp in pixels
        int spacingInPixels = Math.round(4 * getResources().getDisplayMetrics().density);
        rvGallery.addItemDecoration(new GridSpacingItemDecoration(3, spacingInPixels, false));

        swlContainer = (SwipeRefreshLayout) findViewById(R.id.swlContainer);
        swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does nothing in detail mode except stop the spinner the gesture
                // started.
                if (bSHowingDetail) {
                    swlContainer.setRefreshing(false);
                } else {

                    // A null adapter and a new list make processResponse bind a fresh
                    // ProfileGalleryAdapter. Resetting lastImageId requests the first page again.
                    rvGalleryAdapter = null;
                    adapterList = new ArrayList<ProfileGalleryItem>();
                    bListEnd = false;

                    pageCurrent = 0;
                    lastImageId = "";
                    getThreadedHTTPData();
                }
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Stays hidden until processResponse finds that the viewer owns the gallery.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
                    return;

                MenuControl MenuControl = new MenuControl(getActivity(), null);

                Bundle bundle = new Bundle();
                bundle.putBoolean("com.meldavel.androidtracker.openaddphoto", true);
                // onActivityResult reloads the gallery for request code 55, the same number passed
                // here.
                MenuControl.gotoSreen(55, bundle, "FEEDPOST");
            }
        });

        getThreadedHTTPData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_gallery, menu);

        // All four items start hidden and are shown only in detail mode. They are null until this
        // method runs, which is why every later use checks for null.
        menuItemAdd = menu.findItem(R.id.action_add_photo);
        menuItemAdd.setVisible(false);
        menuItemDelete = menu.findItem(R.id.action_delete);
        menuItemDelete.setVisible(false);
        menuItemEdit = menu.findItem(R.id.action_edit);
        menuItemEdit.setVisible(false);
        menuItemReport = menu.findItem(R.id.action_report);
        menuItemReport.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Edit, delete and report act on the page shown in the pager, which a swipe changes.
        int shownPosition = rvGalleryLinearLayoutManager.findFirstVisibleItemPosition();
        // When the pager reports NO_POSITION, the position set by onPhotoSelected is kept.
        if (shownPosition != RecyclerView.NO_POSITION) {
            selectedPosition = shownPosition;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add_photo:

                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
                    return true;

                MenuControl MenuControl = new MenuControl(getActivity(), null);

                Bundle bundle = new Bundle();
                bundle.putBoolean("com.meldavel.androidtracker.openaddphoto", true);
                MenuControl.gotoSreen(55, bundle, "FEEDPOST");
                return true;
            case R.id.action_delete:

                // Uses the page currently shown in the pager. These menu items are visible only
                // in detail mode.
                final ProfileGalleryItem profileGalleryItem = adapterList.get(selectedPosition);
                if (profileGalleryItem == null)
                    return true;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Photo");
                builder.setMessage("Are you sure you want to delete this photo?");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The item was captured before the dialog was shown, so the photo deleted
                        // is the one on screen when the menu was tapped.
                        deleteThreadedHTTPPost(profileGalleryItem);
                    }
                });
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
                return true;
            case R.id.action_edit:

                final ProfileGalleryItem profileGalleryItemEdit = adapterList.get(selectedPosition);
                if (profileGalleryItemEdit == null)
                    return true;

                Bundle argsEdit = new Bundle();
                argsEdit.putString("imageId", profileGalleryItemEdit.imageId);
                argsEdit.putString("viewUsernumber", viewUsernumber);
                argsEdit.putInt("sourceType", profileGalleryItemEdit.sourceType);
                argsEdit.putString("sourceId", profileGalleryItemEdit.sourceId);
                argsEdit.putString("txtCaption", profileGalleryItemEdit.caption);
                // OnPhotoEdit updates whichever position it receives; this is the index of the
                // photo being edited.
                argsEdit.putInt("position", selectedPosition);

                PhotoEdit ecFragmentEdit = new PhotoEdit();
                ecFragmentEdit.setArguments(argsEdit);
                // The edit result reaches this activity only through this listener, which updates
                // the caption in place.
                ecFragmentEdit.setOnPhotoEditListener(EditCaption_OnPhotoEdit);

                if (!getActivity().isFinishing()) {
                    ecFragmentEdit.show(getActivity().getSupportFragmentManager(), "EDITCHATDIALOG");
                }
                return true;
            case R.id.action_report:

                final ProfileGalleryItem profileGalleryItemReport = adapterList.get(selectedPosition);
                if (profileGalleryItemReport == null)
                    return true;

                // No listener is set on the report dialog, so reporting leaves the list and
                // adapter unchanged.
                PhotoReport ecFragmentReport = new PhotoReport();
                Bundle argsReport = new Bundle();
                argsReport.putString("imageId", profileGalleryItemReport.imageId);
                argsReport.putString("viewUsernumber", viewUsernumber);
                argsReport.putInt("sourceType", profileGalleryItemReport.sourceType);
                argsReport.putString("sourceId", profileGalleryItemReport.sourceId);

                ecFragmentReport.setArguments(argsReport);

                if (!getActivity().isFinishing()) {
                    ecFragmentReport.show(getActivity().getSupportFragmentManager(), "REPORTDIALOG");
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 55) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Same full reset as a pull-to-refresh, run only when the result is RESULT_OK.
                rvGalleryAdapter = null;
                adapterList = new ArrayList<ProfileGalleryItem>();
                bListEnd = false;

                pageCurrent = 0;
                lastImageId = "";
                getThreadedHTTPData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (bSHowingDetail) {
            // Read before the layout manager is swapped; once the grid manager is attached, the
            // linear one no longer holds any views.
            int firstPosition = rvGalleryLinearLayoutManager.findFirstVisibleItemPosition();

            // PagerSnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so
            // clearing it here lets onPhotoSelected attach a new snap helper next time.
            rvGallery.setOnFlingListener(null);
            rvGallery.setLayoutManager(rvGalleryLayoutManager);

            // A new grid adapter is built over the same adapterList, so pages loaded while in
            // detail mode also show in the grid.
            rvGalleryAdapter = new ProfileGalleryAdapter(getActivity(), adapterList, imgDownloader,
                    rvGallery_OnLoadMoreListener, rvGallery_OnPhotoSelectedListener);
            rvGallery.setAdapter(rvGalleryAdapter);
            // Scrolls to the photo that was on screen, so the grid opens where the pager left off.
            rvGallery.scrollToPosition(firstPosition);
            rvGalleryLayoutManager.scrollToPosition(firstPosition);
            bSHowingDetail = false;
            // Undoes what onPhotoSelected showed: owners get the fab back with edit and delete
            // hidden, and other viewers lose report.
            if (appContext.getUserNumber() == Utilities.safeParseLong(viewUsernumber)) {
                fab.setVisibility(View.VISIBLE);
                if (menuItemEdit != null) {
                    menuItemEdit.setVisible(false);
                }
                if (menuItemDelete != null) {
                    menuItemDelete.setVisible(false);
                }

            } else {
                if (menuItemReport != null) {
                    menuItemReport.setVisible(false);
                }
            }
        } else {
            // In grid mode, back leaves the activity as usual.
            super.onBackPressed();
        }
    }

    //////////////////////////// Backend Code ////////////////////////////////

    private void getThreadedHTTPData() {

        // If encoding throws, the trimmed but unencoded name is sent instead.
        String myUsername = strProfileUsername.trim();
        try {
            myUsername = URLEncoder.encode(strProfileUsername, "UTF-8");
        } catch (Exception ex) {
        }

        String imageIdWhere = "";
        // The imageid parameter is sent only while a preselected photo has not yet been opened.
        if (!selectedImageId.isEmpty()) {
            imageIdWhere = "&imageid=" + selectedImageId;
        }

        // For example, the first page for the name "ann b" sends
        // profileusername=ann+b&numtoget=30&lastimageid= with an empty last id.
        final String strUrl = "/mobile-chat/chat_handler.asp?a=getprofilegallery" +
                "&reqNative=1&profileusername=" + myUsername +
                "&numtoget=" + NUM_PER_PAGE +
                "&lastimageid=" + lastImageId +
                imageIdWhere +
                "&" + appContext.session_ID +
                "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        new SPNetworkAsyncTask(getActivity()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // UI work is skipped when the view is detached or there is no activity, but the
                // refresh spinner is still stopped below.
                if (isViewAttached && getActivity() != null) {

                    // Any response containing "Error:", other than a JSON object, is shown in full
                    // as the dialog text instead of being parsed as JSON.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }

                    } else {

                        try {
                            // Parse failures are only logged, so the list keeps what it had and no
                            // message is shown.
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }

                    }
                }
                // Stops the spinner set by pull-to-refresh or by onLoadMore, whatever the outcome.
                swlContainer.setRefreshing(false);
            }
        }.execute(strUrl);
    }

    private void processResponse(String responseKurl) throws JSONException {
        // An empty response changes nothing and shows no message.
        if (responseKurl.length() > 0) {
            JSONTokener tokener = new JSONTokener(responseKurl);
            Object json_response = tokener.nextValue();

            if (json_response instanceof JSONObject) {
                JSONObject responseObject;
                // itemCount counts only the items added from this response. selectedIndex is the
                // position in adapterList that the preselected photo takes when it matches.
                int itemCount = 0;
                int selectedIndex = -1;
                responseObject = (JSONObject) json_response;
                if (responseObject.has("success") && responseObject.getInt("success") == 1) {

                    // Both keys are read before any items are added, so if either is missing a
                    // JSONException is thrown (and logged by the caller) and the page adds
                    // nothing.
                    lastImageId = responseObject.getString("lastImageId");
                    int isMore = Utilities.safeParseInt(responseObject.getString("isMore"));
                    if (responseObject.has("viewUsernumber")) {
                        viewUsernumber = responseObject.getString("viewUsernumber");
                    }
                    if (responseObject.has("viewUsername")) {
                        // Later page requests use the username the server returned, not the one
                        // from the intent.
                        strProfileUsername = responseObject.getString("viewUsername");
                    }

                    JSONObject objItem;
                    if (responseObject.has("galleryList")) {
                        JSONArray itemListJArray = responseObject.getJSONArray("galleryList");
                        for (int i = 0; i < itemListJArray.length(); i++) {
                            objItem = itemListJArray.getJSONObject(i);
                            ProfileGalleryItem objProfileGalleryItem = new ProfileGalleryItem(
                                    objItem.getString("photoUrl"),
                                    objItem.getString("caption"),
                                    objItem.getString("imageId"),
                                    Utilities.safeParseInt(objItem.getString("sourceType")),
                                    objItem.getString("sourceId"),
                                    Utilities.safeParseInt(objItem.getString("commentCnt"))
                            );

                            // the selected image is kept only once; later duplicates are skipped
                            boolean bAdd = true;
                            // For example, with 60 items already loaded and a match at i = 5 with
                            // nothing skipped, selectedIndex = 60 + 5 = 65. A second match in the
                            // same response is dropped and not counted.
                            if (!selectedImageId.isEmpty() &&
                                    selectedImageId.equalsIgnoreCase(objItem.getString("imageId"))) {
                                if (selectedIndex != -1) {
                                    bAdd = false;
                                } else {
                                    selectedIndex = adapterList.size();
                                }
                            }

                            if (bAdd) {
                                itemCount++;
                                adapterList.add(objProfileGalleryItem);
                            }
                        }

                    }

                    // The first page after a reset binds a new adapter. Later pages append to the
                    // same list and only notify.
                    if (rvGalleryAdapter == null) {
                        rvGalleryAdapter = new ProfileGalleryAdapter(getActivity(), adapterList, imgDownloader,
                                rvGallery_OnLoadMoreListener, rvGallery_OnPhotoSelectedListener);
                        rvGallery.setAdapter(rvGalleryAdapter);
                    } else {
                        rvGalleryAdapter.notifyDataSetChanged();
                    }

                    // For example, 29 items ends the list even when isMore is 1, and 30 items with
                    // isMore 0 also ends it. A page of 30 with one duplicate skipped counts 29 and
                    // so ends the list too.
                    if ((itemCount < NUM_PER_PAGE) || (isMore == 0)) {
                        bListEnd = true;
                    }

                    // Detail mode is still on when the pager's load-more listener asked for this
                    // page, so its controls are kept in step.
                    if (bSHowingDetail) {
                        fab.setVisibility(View.GONE);
                        if (appContext.getUserNumber() == Utilities.safeParseLong(viewUsernumber)) {
                            if (menuItemEdit != null) {
                                menuItemEdit.setVisible(true);
                            }
                            if (menuItemDelete != null) {
                                menuItemDelete.setVisible(true);
                            }
                        } else {
                            if (menuItemReport != null) {
                                menuItemReport.setVisible(true);
                            }
                        }
                    } else {
                        // In grid mode an owner gets the fab; for anyone else all three menu items
                        // are hidden.
                        if (appContext.getUserNumber() == Utilities.safeParseLong(viewUsernumber)) {
                            fab.setVisibility(View.VISIBLE);
                        } else {
                            if (menuItemEdit != null) {
                                menuItemEdit.setVisible(false);
                            }
                            if (menuItemDelete != null) {
                                menuItemDelete.setVisible(false);
                            }
                            if (menuItemReport != null) {
                                menuItemReport.setVisible(false);
                            }
                        }
                    }

                    // If the preselected photo is not in this page, the next page is requested,
                    // and each response repeats the check until the photo is found or the list
                    // ends.
                    if (!selectedImageId.isEmpty()) {
                        if (selectedIndex > -1) {
                            rvGallery_OnPhotoSelectedListener.onPhotoSelected(selectedIndex);

                            // Cleared so later pages neither reopen the photo nor send imageid.
                            selectedImageId = "";
                        } else {
                            if (!bListEnd) {

                                rvGallery_OnLoadMoreListener.onLoadMore();
                            }
                        }
                    }
                } else if (getActivity() != null) {
                    // A non-empty server msg replaces the generic text and gets an "Error:"
                    // prefix.
                    String strMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (responseObject.has("msg") && !responseObject.getString("msg").isEmpty()) {
                        strMsg = "Error:  " + responseObject.getString("msg");
                    }
                    if (!getActivity().isFinishing()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), strMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                // Reached when the response parses to something other than a JSON object, such as
                // an array.
                Snackbar.make(getActivity().findViewById(android.R.id.content), "A server error occurred. Please try again.",
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void deleteThreadedHTTPPost(ProfileGalleryItem profileGalleryItem) {

        // Shows a new progress dialog only if none is showing, so a second delete does not stack a
        // second dialog.
        if (progressDialog1 == null || !progressDialog1.isShowing())
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Deleting Photo...", true, false);
            }

        // The item's id, source type and source id, together with the page owner's number,
        // identify the photo to remove.
        final String strUrl = "/mobile-chat/chat_handler.asp?a=deleteimage" +
                "&reqNative=1&imageid=" + profileGalleryItem.imageId +
                "&sourcetype=" + profileGalleryItem.sourceType +
                "&sourceid=" + profileGalleryItem.sourceId +
                "&pageuser=" + viewUsernumber +
                "&" + appContext.session_ID +
                "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Any response containing "Error:" is shown in full as the snackbar text and is
                // not parsed.
                if (result.contains("Error:")) {
                    if (!getActivity().isFinishing()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), result, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        if (progressDialog1 != null && progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }

                        if (getActivity() != null) {
                            JSONTokener tokener = new JSONTokener(result);
                            Object json_response = tokener.nextValue();

                            if (json_response instanceof JSONObject) {
                                JSONObject responseObject;

                                responseObject = (JSONObject) json_response;

                                if (responseObject.has("success") && responseObject.getInt("success") == 1) {

                                    String strMsg = "The Photo has been deleted.";
                                    if (responseObject.has("msg") && !responseObject.getString("msg").isEmpty()) {
                                        strMsg = responseObject.getString("msg");
                                    }
                                    if (!getActivity().isFinishing()) {
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), strMsg, Snackbar.LENGTH_LONG).show();
                                    }
                                    // Returns the pager to the grid. The fab is not touched here;
                                    // the reload's processResponse shows it again for the owner.
                                    rvGallery.setOnFlingListener(null);
                                    rvGallery.setLayoutManager(rvGalleryLayoutManager);

                                    bSHowingDetail = false;
                                    if (menuItemEdit != null) {
                                        menuItemEdit.setVisible(false);
                                    }
                                    if (menuItemDelete != null) {
                                        menuItemDelete.setVisible(false);
                                    }
                                    if (menuItemReport != null) {
                                        menuItemReport.setVisible(false);
                                    }


                                    // Full reset and reload, so the deleted photo leaves the list
                                    // and positions are rebuilt from the server.
                                    rvGalleryAdapter = null;
                                    adapterList = new ArrayList<ProfileGalleryItem>();
                                    bListEnd = false;

                                    pageCurrent = 0;
                                    lastImageId = "";
                                    getThreadedHTTPData();

                                } else {

                                    String strMsg = "An error occurred. Please make sure you are connected and try again.";
                                    if (responseObject.has("msg") && !responseObject.getString("msg").isEmpty()) {
                                        strMsg = responseObject.getString("msg");
                                    }

                                    if (!getActivity().isFinishing()) {
                                        Snackbar.make(getActivity().findViewById(android.R.id.content), strMsg, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            } else if (!getActivity().isFinishing()) {
                                Snackbar.make(getActivity().findViewById(android.R.id.content), "A server error occurred. Please try again.",
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "json parse exception : " + e.toString());
                    }

                }

                // Dismisses the progress dialog on every path, including the "Error:" path,
                // provided the activity is still alive.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        }.execute(strUrl);
    }
    //////////////////////////// /Backend Code ////////////////////////////

    //////////////////////////// Listeners ////////////////////////////

    private OnPhotoEdit EditCaption_OnPhotoEdit = new OnPhotoEdit() {
        @Override
        public void OnPhotoEdit(int position, String body) {
            try {
                JSONTokener tokener = new JSONTokener(body);
                Object json_response = tokener.nextValue();

                if (json_response instanceof JSONObject) {
                    JSONObject responseObject;

                    responseObject = (JSONObject) json_response;

                    if (responseObject.has("success")) {
                        if (responseObject.getInt("success") == 1) {

                            // Only a reply with success 1 and a caption changes the item, and only
                            // that one row is redrawn.
                            if (adapterList != null && adapterList.size() > 0) {
                                ProfileGalleryItem profileGalleryItem = adapterList.get(position);
                                if (profileGalleryItem != null) {
                                    if (responseObject.has("caption")) {
                                        profileGalleryItem.caption = responseObject.getString("caption");

                                        if (rvGalleryAdapter != null) {
                                            rvGalleryAdapter.notifyItemChanged(position);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
    };

    private OnPhotoUpload PhotoUpload_OnPhotoUploadListener = new OnPhotoUpload() {
        @Override
        public void onPhotoUpload(String caption, Bitmap bitmap) {
            rvGalleryAdapter = null;
            adapterList = new ArrayList<ProfileGalleryItem>();
            bListEnd = false;

            pageCurrent = 0;
            lastImageId = "";
            getThreadedHTTPData();
        }
    };

    private OnLoadMoreListener rvGallery_OnLoadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore() {
            // Fetches nothing when lastImageId is empty or "0" or the end was reached. The spinner
            // set here is stopped in getThreadedHTTPData's callback.
            if (!lastImageId.isEmpty() && !lastImageId.equalsIgnoreCase("0") && !bListEnd) {
                swlContainer.setRefreshing(true);
                // pageCurrent only counts pages here; each reload sets it back to 0.
                pageCurrent++;
                getThreadedHTTPData();
            }
        }

    };

    private OnPhotoSelected rvGallery_OnPhotoSelectedListener = new OnPhotoSelected() {

        @Override
        public void onPhotoSelected(int position) {
            // Edit, delete and report start from the item at this position.
            selectedPosition = position;

            // A new snap helper is made on every switch into detail mode; onBackPressed and a
            // successful delete clear the fling listener it installs.
            SnapHelper snapHelper = new PagerSnapHelper();

            // The linear manager must be set before the snap helper attaches, because the snap
            // helper pages the views that manager lays out.
            rvGallery.setLayoutManager(rvGalleryLinearLayoutManager);
            snapHelper.attachToRecyclerView(rvGallery);
            // The pager adapter also gets the load-more listener, so swiping near the end of
            // adapterList can fetch more pages while in detail mode.
            rvGalleryAdapter = new ProfilePhotoAdapter(getActivity(), adapterList, imgDownloader,
                    rvGallery_OnLoadMoreListener, viewUsernumber, rvGallery_OnPhotoSwitchListener);
            rvGallery.setAdapter(rvGalleryAdapter);
            // Both calls place the tapped photo as the page shown.
            rvGallery.scrollToPosition(position);
            rvGalleryLinearLayoutManager.scrollToPosition(position);

            bSHowingDetail = true;
            fab.setVisibility(View.GONE);

            // Owners get edit and delete; other viewers get report.
            if (appContext.getUserNumber() == Utilities.safeParseLong(viewUsernumber)) {
                if (menuItemEdit != null) {
                    menuItemEdit.setVisible(true);
                }
                if (menuItemDelete != null) {
                    menuItemDelete.setVisible(true);
                }
            } else {
                if (menuItemReport != null) {
                    menuItemReport.setVisible(true);
                }
            }
        }
    };

    private OnPhotoSwitch rvGallery_OnPhotoSwitchListener = new OnPhotoSwitch() {

        @Override
        public void onPhotoSwitch(int position) {
            // Called by ProfilePhotoAdapter to move the pager to another page with a smooth
            // scroll.
            rvGallery.smoothScrollToPosition(position);
        }
    };

    //////////////////////////// /Listeners ////////////////////////////

}
