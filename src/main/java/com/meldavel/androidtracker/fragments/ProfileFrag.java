/*
 * Shows a user's profile and a fixed menu of profile sections. onActivityCreated picks the
 * username (the signed-in user, or one passed in the arguments), binds the views and list, then
 * starts one network request for profile info. The task's onPostExecute either shows an error
 * dialog or hands the text to processResponse, which fills name, picture and intro and shows the
 * edit button only for the page owner. Tapping the image or edit button opens a
 * ProfileUpdateDialog whose listener writes the new intro and image back into the views. Tapping a
 * list row navigates through MenuControl.gotoSreen with a bundle chosen by the row's text.
 */
package com.meldavel.androidtracker.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.ProfileUpdateDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.OnProfileUpdate;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.ImageDownloader;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileFrag extends SpFragment {

    private static final String TAG = ProfileFrag.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;

    /**
     * Backs the list adapter; the order of the adds decides row order, and the click handler reads
     * a row's text back from here by position.
     */
    ArrayList<String> OPTIONLIST = new ArrayList<>();

    String strProfileUsername;

    ListView lvOption;

    TextView tvUsername;
    ImageView ivProfileImg;
    FloatingActionButton fabEditProfile;
    TextView tvProfileIntro;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the value is already in place when the base onCreate runs.
        fragmentName = "Profile";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Checked in onPostExecute before any view is touched by the network response.
        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the activity's shared tab strip while this screen is shown.
        curActivity.getSupportActionBar().setTitle("Profile");
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        strProfileUsername = appState.getUserName();

        // The arguments may name another user's profile; getString falls back to the current value
        // when the key is absent, so a bundle without that key still shows the signed-in user.
        Bundle myBundle = this.getArguments();
        if (myBundle != null) {
            strProfileUsername = myBundle.getString("com.meldavel.androidtracker.profileusername", strProfileUsername);
        }

        // The list is a field that outlives the view, so without clearing, a second
        // onActivityCreated would append the seven entries again and show 14 rows.
        OPTIONLIST.clear();
        OPTIONLIST.add("Mobile Chats");
        OPTIONLIST.add("Blog Posts");
        OPTIONLIST.add("Friends");
        OPTIONLIST.add("Friend Feed");
        OPTIONLIST.add("Photos");
        OPTIONLIST.add("Profile Comments");
        OPTIONLIST.add("Activity Feed");

        lvOption = (ListView) getView().findViewById(R.id.lvOption);

        tvUsername = (TextView) getView().findViewById(R.id.tvUsername);
        tvUsername.setText(strProfileUsername);

        ivProfileImg = (ImageView) getView().findViewById(R.id.ivProfileImg);
        // The image and the floating button share one listener, so both open the same update
        // dialog.
        ivProfileImg.setOnClickListener(ibEditProfile_OnClickListener);

        fabEditProfile = (FloatingActionButton) getView().findViewById(R.id.fabEditProfile);
        fabEditProfile.setOnClickListener(ibEditProfile_OnClickListener);

        tvProfileIntro = (TextView) getView().findViewById(R.id.tvProfileIntro);

        lvOption.setAdapter(new SearchArrayAdapter(getActivity(), R.layout.listview_simple_row, OPTIONLIST));
        lvOption.setOnItemClickListener(lvOption_OnItemClickListener);

        // Started last because processResponse writes into tvUsername, ivProfileImg,
        // tvProfileIntro and fabEditProfile, which must already be bound.
        getThreadedHTTPData();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Removes items left by other screens before the base class adds its own.
        if (menu!=null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void getThreadedHTTPData() {
        // The trimmed name is only the fallback if encoding throws; the encoded value comes from
        // the untrimmed name, so "a b" becomes "a+b".
        String qsUsername = strProfileUsername.trim();
        try {
            qsUsername = URLEncoder.encode(strProfileUsername, "UTF-8");
        } catch (Exception e) {
        }

        // Relative request path; the encoded username and appState.session_ID are the only values
        // that vary per call.
        String requestURL = "/mobile-chat/chat_handler.asp?a=getprofileinfo&reqNative=1&profileusername=" + qsUsername + "&" + appState.session_ID
                + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

        // Handles the response text when the task finishes; the attach check, error display and
        // parsing all happen in onPostExecute.
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity())
        {
            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                // if this view isn't in use further processing of this response can lead to a crash
                if (isViewAttached) {
                    // A reply containing "Error:", other than a JSON object, is shown verbatim.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {
                        // getActivity() is null once the fragment is detached. Showing a dialog on
                        // a finishing activity can throw, so the dialog is built but shown only
                        // while the activity is alive.
                        if (getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);

                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    } else {
                        // A parse failure is only logged, so the views keep whatever
                        // processResponse had set before the exception.
                        try {
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }

                // Runs whether or not the view is attached, so a showing progress dialog is closed
                // even when the response is ignored.
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    /**
     * An empty response does nothing. nextValue lets the top level be any JSON value; only an
     * object is handled, anything else gets the server-error dialog. Fields are read in order with
     * throwing getters, so a response missing "intro" has already updated the name and picture
     * before the JSONException reaches onPostExecute.
     */
    private void processResponse(String response) throws JSONException {
        if (response.length() > 0) {
            Object objResp = new JSONTokener(response).nextValue();

            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // "success" must exist and read as 1. For example, {"success":0,"msg":"Not found"}
                // takes the else branch and shows "Error:  Not found".
                if (joResp.has("success") && joResp.getInt("success") == 1) {

                    strProfileUsername = joResp.getString("username");
                    tvUsername.setText(strProfileUsername);

                    String strProfileImg = joResp.getString("profilepic");
                    ImageDownloader.loadBitmapOnThread(strProfileImg, ivProfileImg, true);

                    String strProfileIntro = joResp.getString("intro");
                    tvProfileIntro.setText(strProfileIntro);

                    // Read before any visibility change, so a missing flag leaves the button as it
                    // was.
                    boolean isPageOwner = joResp.getBoolean("isPageOwner");

                    // Hidden first so every successful response from a non-owner ends with the
                    // button gone, even if an earlier response had shown it.
                    fabEditProfile.setVisibility(View.GONE);
                    if(isPageOwner) {
                        fabEditProfile.setVisibility(View.VISIBLE);
                    }

                    // read so that a response missing these fields fails like the others
                    joResp.getString("title");
                    joResp.getBoolean("isPageOffline");
                    joResp.getBoolean("isPagePrivate");
                    joResp.getBoolean("isUserFriend");
                } else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // An absent or empty "msg" keeps the generic connection message.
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
            } else {
                if (getActivity() != null) {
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
    }

    /**
     * Attaches the update listener before showing, so the dialog's results come back to this
     * fragment's views.
     */
    private View.OnClickListener ibEditProfile_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileUpdateDialog puDialog = new ProfileUpdateDialog();
            puDialog.setOnProfileUpdateListener(ProfileUpdateDialog_OnProfileListener);
            if(!getActivity().isFinishing()) {
                puDialog.show(getActivity().getSupportFragmentManager(), "PROFILEUPDATEDIALOG");
            }
        }
    };
    // shows the updated intro and profile image from the profile update dialog
    private OnProfileUpdate ProfileUpdateDialog_OnProfileListener = new OnProfileUpdate() {
        // txtTitle is not used here; a null bitmap keeps the current image while the intro is
        // still replaced.
        public void onProfileUpdate(String txtTitle, String txtIntro, Bitmap imgProfile) {

            tvProfileIntro.setText(txtIntro);
            if(imgProfile!=null) {
                ivProfileImg.setImageBitmap(imgProfile);
            }
        }
    };

    private AdapterView.OnItemClickListener lvOption_OnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // The clicked row's context must be MainActivity for this cast; its shared menuControl
            // serves most branches below.
            MenuControl menuControl = ((MainActivity)view.getContext()).menuControl;

            int oiPos = position;
            if (oiPos >= 0) {
                String item = OPTIONLIST.get(position);

                // Rows are matched by their text. Each branch sets showBack to 1, and the web-view
                // entries also pass a webviewIndex and a viewurl path. Mobile Chats builds its own
                // MenuControl from the activity instead of using the shared one.
                if (item == "Mobile Chats") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.mychats", 1);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    new MenuControl(getActivity(), null).gotoSreen(20, bundle, "MYCHATS");

                } else if (item == "Blog Posts") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.webviewIndex", 15);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    bundle.putInt("com.meldavel.androidtracker.fromprofile", 1);
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/my-blogs.asp");
                    new MenuControl(getActivity(), null).gotoSreen(23, bundle, "MYBLOGS");

                } else if (item == "Friends") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.webviewIndex", 16);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/friends.asp");
                    menuControl.gotoSreen(24, bundle, "MYFRIENDS");

                } else if (item == "Photos") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.webviewIndex", 17);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    bundle.putInt("com.meldavel.androidtracker.fromprofile", 1);
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/profile-gallery.asp");
                    menuControl.gotoSreen(29, bundle, "MYPHOTOS");

                } else if (item == "Profile Comments") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.webviewIndex", 19);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/profile-comments.asp");
                    menuControl.gotoSreen(24, bundle, "PROFILECOMMENTS");

                } else if (item == "Activity Feed") {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.meldavel.androidtracker.webviewIndex", 20);
                    bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/friendfeed-main.asp?feedType=activity");
                    menuControl.gotoSreen(24, bundle, "ACTIVITYFEED");

                } else if (item == "Friend Feed") {
                    // Friend Feed passes no bundle and no tag.
                    menuControl.gotoSreen(25, null, null);

                }

            }

        }
    };

    /**
     * Renders each string into listview_simple_row, putting it in text1.
     */
    private class SearchArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> items;

        public SearchArrayAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.listview_simple_row, parent, false);

            String item = this.items.get(position);

            // A null entry still returns an inflated row, just without text set.
            if (item != null) {
                TextView text1 = (TextView) row.findViewById(R.id.text1);
                text1.setText(item.toString());
            }

            return row;
        }
    }

}
