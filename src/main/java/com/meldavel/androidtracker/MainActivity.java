/*
 * Hosts the app's main screen: a toolbar with a navigation drawer whose items switch the fragment
 * content through MenuControl by integer screen index. onCreate picks the first screen from saved
 * state, intent extras or a chat-tag deep link, and sets a shared current date; onNewIntent
 * repeats that choice for an activity already running. onResume sends away logged-out users, then
 * requests the drawer header data over the network and parses the JSON into the header views and
 * the shared appContext. Deep-link routing reads and clears appContext.deepLinkHost and
 * deepLinkPath in both onNewIntent and onResume. The current date lives in appContext and is
 * pushed to the visible fragment tagged MENU_FRAGMENT.
 */
package com.meldavel.androidtracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.view.GravityCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.fragments.HomeFrag;
import com.meldavel.androidtracker.listeners.InterfaceUpdateFrag;
import com.meldavel.androidtracker.listeners.OnDateChangeListener;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.models.UserInfoNeeded;
import com.meldavel.androidtracker.utils.Utilities;
import androidx.core.content.ContextCompat;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the drawer's item listener and as the date source for fragments; the date itself is kept
 * in appContext, not in this activity.
 */
public class MainActivity extends SpActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnDateChangeListener {

    /**
     * Does all fragment switching into the content frame; its selectedMenuIdx is read by back
     * handling and by onNewIntent to decide whether to navigate.
     */
    public MenuControl menuControl;
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Starting screen index; onCreate overwrites it in order from saved state, then intent extras,
     * then the chat-tag deep link, so the last source present wins.
     */
    public int menuDefault = 0;
    /**
     * Bundle key that onCreate reads to restore the screen index after recreation.
     */
    private static final String STATE_SELECTED_MENU_ITEM = "selected_menu_item";

    public NavigationView navigationView;
    public View headerNavigationView; //Header view of the navigation drawer with the user info
    public int menuContainerResourceId;
    ImageView ivHeadProfile;
    TextView tvHeadUsername,tvHeadSparkPoints;
    /**
     * Mirrors the USER_ONBOARDDISPLAYED preference: 0 until the drawer prompt has been hidden
     * once, then 1.
     */
    int intOnBoardingDisp = 0 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is blanked so only the logo shows; the toolbar must be configured before
        // setSupportActionBar hands it to the activity.
        toolbar.setLogo(R.drawable.logo_mobile);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle turns the toolbar's navigation button into the drawer switch; syncState below
        // makes the icon match whether the drawer starts open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header index 0 is the first header inflated in the drawer; the three header views below
        // are looked up inside it, not in the activity layout.
        headerNavigationView = navigationView.getHeaderView(0);
        //Side menu profile image
        ivHeadProfile = (ImageView) headerNavigationView.findViewById(R.id.ivHeadProfile);
        //Side menu username
        tvHeadUsername = (TextView) headerNavigationView.findViewById(R.id.tvHeadUsername);
        // appContext comes from SpActivity; the name is shown upper-cased in the header.
        tvHeadUsername.setText(appContext.getUserName().toUpperCase());
        tvHeadSparkPoints = (TextView) headerNavigationView.findViewById(R.id.tvHeadSparkPoints);

        //Side menu prompt is shown only until it has been dismissed once
        SharedPreferences settings = getSharedPreferences("USERINFO", 0);
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as 0, so a fresh install shows the
        // prompt.
        intOnBoardingDisp = settings.getInt("USER_ONBOARDDISPLAYED", 0);

        if (intOnBoardingDisp==0) {
            // The prompt is posted to run 1500 ms later on the main thread instead of during
            // onCreate, so it is built after the toolbar has been laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSideNavigationPrompt(headerNavigationView);
                }
            }, 1500);
        }

        // setting up the menu
        menuControl = new MenuControl(this,navigationView);
        menuContainerResourceId = R.id.content_frame;
        // The container id must be set before any gotoSreen call, since every screen is placed
        // into that frame.
        menuControl.setupMenuConfiguration(menuContainerResourceId);

        menuDefault = 0; // menu index of the home screen
        // Home (index 0) is always shown first; a different starting screen chosen below is opened
        // on top of it.
        menuControl.gotoSreen(menuDefault, null, null);



        // A restored screen index overrides the default; for example saved 5 with no extras gives
        // 5.
        if (null != savedInstanceState && savedInstanceState.containsKey(STATE_SELECTED_MENU_ITEM)) {
            menuDefault = savedInstanceState.getInt(STATE_SELECTED_MENU_ITEM, menuDefault);
        }


        Bundle extras = getIntent().getExtras();
        // Extras override saved state: saved 5 and extras 7 gives 7.
        if (null != extras && extras.containsKey("com.meldavel.androidtracker.menuIndex")) {
            menuDefault = extras.getInt("com.meldavel.androidtracker.menuIndex", menuDefault);
        }

        Uri iUrlData = getIntent().getData();
        // A chat-tag deep link opens screen 20 at once and sets 22, so the check below then opens
        // 22 with the extras after 20.
        if(null != iUrlData && null != iUrlData.getHost() && iUrlData.getHost().equalsIgnoreCase("com.meldavel.androidtracker.chattag")) {
            menuControl.gotoSreen(20, null, null);
            menuDefault = 22;
        }
        // Skipped for 0 because home was already opened above, avoiding a second home transaction.
        if (menuDefault != 0) {
            menuControl.gotoSreen(menuDefault, extras, null);
        }

        // Dates travel as month/day/year text; parse throws on null or badly formed text, and the
        // empty catches then keep the earlier value.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // Only filled when no other code has set a date yet; if both sources parse, the
        // saved-state value is applied last and wins.
        if (null == appContext.currentDate) {//We always default to today, unless the value has been set from other source
            if (extras != null) {
                String strDate = extras.getString("com.meldavel.app.currentDate");
                try {
                    appContext.currentDate = sdf.parse(strDate);
                } catch (Exception e) {
                }
            }

            if (savedInstanceState != null) {
                String strDate = savedInstanceState.getString("savedDate");
                try {
                    appContext.currentDate = sdf.parse(strDate);
                } catch (Exception e) {}
            }
        }
        // Covers no extras, no saved state, or both failing to parse.
        if(appContext.currentDate == null) // default is today
            appContext.currentDate = new Date();
    }




    //Side menu prompt
    public void showSideNavigationPrompt(View view) {

        // Builds the one-time onboarding prompt that points at the drawer button, with colours
        // taken from the primary theme colour.
        MaterialTapTargetPrompt.Builder tapTargetPromptBuilder = new MaterialTapTargetPrompt.Builder(this)
                .setPrimaryText("Improved Navigation")
                .setSecondaryText("Use the hamburger menu above to navigate anywhere.  Tap the plus button below to track food, fitness and more!")

                .setAnimationInterpolator(new FastOutSlowInInterpolator())
                .setMaxTextWidth(R.dimen.tap_target_menu_max_width)
                .setBackgroundColour(ContextCompat.getColor(this, R.color.colorPrimary))
                .setIconDrawableColourFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                .setIcon(R.drawable.ic_menu);
                // Anchors the prompt on the toolbar's first child view, which must exist when the
                // delayed runnable fires.
                tapTargetPromptBuilder.setTarget(((Toolbar) findViewById(R.id.toolbar)).getChildAt(0));
                tapTargetPromptBuilder.setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                @Override
                public void onHidePrompt(MotionEvent event, boolean tappedTarget) {

                    // Any hide, tapped on the target or not, stores 1 so onCreate never schedules
                    // the prompt again; commit writes synchronously.
                    intOnBoardingDisp = 1;
                    SharedPreferences settings = getSharedPreferences("USERINFO", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("USER_ONBOARDDISPLAYED", intOnBoardingDisp);
                    editor.commit();
                }

                @Override
                public void onHidePromptComplete() {
                }
            });
            // The prompt is shown from a delayed runnable, so the activity may already be
            // finishing by then; showing is skipped in that case.
            if (!getActivity().isFinishing()) {
                tapTargetPromptBuilder.show();
            }

    }


    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and does nothing else.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        else{
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            // The current menu fragment gets first chance; fragOnBack returning true means it
            // consumed the back press and nothing below runs.
            SpFragment spfrag = (SpFragment) fragmentManager.findFragmentByTag("MENU_FRAGMENT");
            if (null == spfrag || false == spfrag.fragOnBack()) // prepass to fragment to handle it
            {
                // Pops one back-stack entry unless already on index 0; when the count was 1 the
                // pop empties the stack, so the drawer selection is reset to home.
                if (backStackCount > 0 && menuControl.selectedMenuIdx != 0) {
                    invalidateOptionsMenu();
                    fragmentManager.popBackStack();
                    if (backStackCount == 1) {
                        navigationView.setCheckedItem(R.id.nav_home);
                    }
                } else {
                    // With nothing to pop, back leaves the activity only from HomeFrag; any other
                    // screen is replaced by home instead.
                    if (spfrag instanceof HomeFrag) // we are on home and can exit
                    {
                        super.onBackPressed();
                    } else {
                        menuControl.gotoSreen(0, null, null);
                        navigationView.setCheckedItem(R.id.nav_home);
                    }
                }
            }
        }
    }

    //navigation drawer menu
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The return value tells NavigationView whether to show the tapped item as selected.
        boolean iReturn = true;
        int id = item.getItemId();
        // One empty bundle is shared by every analytics event below, so events carry only their
        // names.
        Bundle bundleAppMeasurement = new Bundle();
        if (id == R.id.nav_premium) {
            // Analytics may be null, so every event is guarded; non-premium users log a second
            // event for the premium item.
            if (appContext.mFirebaseAnalytics != null){
                appContext.mFirebaseAnalytics.logEvent("nav_menu_premium", bundleAppMeasurement);
                if (!appContext.isPremiumUser)
                    appContext.mFirebaseAnalytics.logEvent("Premium_Info_Nav_Menu", bundleAppMeasurement);
            }
            // Only the premium screen is opened with a third, string argument.
            menuControl.gotoSreen(3, null, "PREMIUM");
        }
        else if (id == R.id.nav_home) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_home", bundleAppMeasurement);
            menuControl.gotoSreen(0, null, null);
        }
        else if (id == R.id.nav_log) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_log", bundleAppMeasurement);
            menuControl.gotoSreen(1, null, null);
        }
        else if (id == R.id.nav_coaching) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_coaching", bundleAppMeasurement);
            menuControl.gotoSreen(18, null, null);
        }
        else if (id == R.id.nav_chat) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_chat", bundleAppMeasurement);
            menuControl.gotoSreen(20, null, null);
        }
        else if (id == R.id.nav_member_blogs) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_blogs", bundleAppMeasurement);
            menuControl.gotoSreen(23, null, null);
        }
        else if (id == R.id.nav_sparkpoints) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_sparkpoints", bundleAppMeasurement);
            menuControl.gotoSreen(26, null, null);
        }
        else if (id == R.id.nav_myprofile) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_profile", bundleAppMeasurement);
            menuControl.gotoSreen(28, null, null);
        }
        else if (id == R.id.nav_settings) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_settings", bundleAppMeasurement);
            menuControl.gotoSreen(30, null, null);
        }
        else if (id == R.id.nav_recipes) {
            if (appContext.mFirebaseAnalytics != null)
                appContext.mFirebaseAnalytics.logEvent("nav_menu_recipe", bundleAppMeasurement);
            menuControl.gotoSreen(46, null, null);
        }

        // The drawer is closed after any tap, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Recipes is never marked selected, and premium is not marked for non-premium users; for
        // example a premium user tapping premium gets true.
        if(id == R.id.nav_recipes)
            iReturn = false;
        else
        {
            if(!appContext.isPremiumUser && id == R.id.nav_premium)
                iReturn= false; //Disabled the menu item for nonpremium users
            else
                iReturn = true;
        }
        return iReturn;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the one below, return this new intent
        // instead of the launch intent.
        super.onNewIntent(intent);

        // save this now  so we can use it later in the getIntent call.
        setIntent(intent);


        Bundle extras = intent.getExtras();
        // Starts from the current screen, so without an index extra or deep link no navigation
        // happens.
        int resumeMenuIndex = menuControl.selectedMenuIdx;
        if (null != extras && extras.containsKey("com.meldavel.androidtracker.menuIndex")) {
            resumeMenuIndex = extras.getInt("com.meldavel.androidtracker.menuIndex", resumeMenuIndex);
        }

        Uri iUrlData = getIntent().getData();
        // The URI fragment (the text after #) is passed to screen 22 as the hashtag; the intent
        // data is then cleared so a later getIntent does not repeat the jump.
        if(null != iUrlData && null != iUrlData.getHost() && iUrlData.getHost().equalsIgnoreCase("com.meldavel.androidtracker.chattag")) {
            // deep link into the 'forum hashtag'
            resumeMenuIndex = 22;
            String selHashTag = iUrlData.getFragment();
            Bundle bundle = new Bundle();
            bundle.putString("com.meldavel.androidtracker.hashtag", selHashTag);
            menuControl.gotoSreen(resumeMenuIndex, bundle, null);

            getActivity().getIntent().setData(null);
            // Compared next against selectedMenuIdx as it stands after the call above; if they
            // differ, screen 20 is opened with the extras.
            resumeMenuIndex = 20;
        }

        if (resumeMenuIndex != menuControl.selectedMenuIdx) {
            menuControl.gotoSreen(resumeMenuIndex, extras, null);
        }

        // Pending deep links: food hosts open AddFoodActivity but only "food" is cleared, so
        // "food-recipe" stays set; exercise and fitness hosts open AddFitnessActivity and are
        // cleared.
        if(appContext.deepLinkHost != null){

            if(appContext.deepLinkHost.equals("food-recipe") || appContext.deepLinkHost.equals("food")){
                Intent intentF = new Intent(this, AddFoodActivity.class);
                startActivity(intentF);
                if(appContext.deepLinkHost.equals("food"))
                    appContext.deepLinkHost = null;
            }
            else if(appContext.deepLinkHost.equals("exercise") ||  appContext.deepLinkHost.equals("fitness")){
                Intent intentF = new Intent(this, AddFitnessActivity.class);
                startActivity(intentF);
                appContext.deepLinkHost = null;
            }
            else if (appContext.deepLinkHost.equals("tracker.example")){
                // A premium page path opens screen 3 and clears both host and path.
                if(appContext.deepLinkPath != null && appContext.deepLinkPath.contains("myspark/premium.asp")) {
                     menuControl.gotoSreen(3, null, null);
                    appContext.deepLinkHost = null;
                    appContext.deepLinkPath = null;
                }
                else {


                    // Any other non-empty path except the bare site root opens in a browser; host
                    // and path are cleared only when the browser is launched.
                    if (appContext.deepLinkPath != null && !appContext.deepLinkPath.isEmpty() && !appContext.deepLinkPath.equalsIgnoreCase("http://tracker.example/")) {
                        String viewURL = appContext.deepLinkPath;
                        // A link on the bare host is rewritten to the www-prefixed host; a link
                        // that already has it is left unchanged.
                        if(appContext.deepLinkPath.contains("tracker.example") && !appContext.deepLinkPath.contains("www.tracker.example"))
                            viewURL = appContext.deepLinkPath.replace("tracker.example","www.tracker.example");
                        final Intent bIntent = new Intent();
                        // NEW_TASK opens the browser in its own task; NO_HISTORY keeps it off the
                        // history once the user leaves it.
                        bIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        bIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bIntent.setAction(Intent.ACTION_VIEW);
                        bIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        bIntent.setData(Uri.parse(viewURL));
                        startActivity(bIntent);
                        appContext.deepLinkHost = null;
                        appContext.deepLinkPath = null;
                    }
                }

            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // test for networks
        if (!Utilities.isNetworkAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Oops") ;
            builder.setMessage("This application requires network connectivity. Would you like to check your network settings?") ;

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivity(in);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // Showing a dialog over a finishing activity is skipped.
            if (!getActivity().isFinishing())
                builder.show();
        }
    }




    @Override
    public void onResume() {
        super.onResume();
        // Logged-out users go to Splash and this activity finishes, so nothing below runs,
        // including the header request.
        if (!appContext.isLoggedIn()) {
            Intent intent = new Intent(this, Splash.class);
            startActivity(intent);
            this.finish();
        }else{

            //Side menu SIDN, SparkPoints, profile image and email
            String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=125&rformat=json&";
            // getStandardQS appends the shared query parameters to the handler path; the request
            // runs asynchronously.
            requestURL += SPNetworkAsyncTask.getStandardQS(appContext, this);

            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(this) {

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The response can arrive after the user has left; parsing is skipped then,
                    // because it writes to this activity's header views.
                    if (!MainActivity.this.isFinishing()) {
                        parseResponseMain(result);
                    }

                }
            };

            spNetworkTask.execute(requestURL);
            // Same routing as in onNewIntent; it runs on every resume while a host is still
            // pending.
            if(appContext.deepLinkHost != null){

                if(appContext.deepLinkHost.equals("food-recipe") || appContext.deepLinkHost.equals("food")){
                    Intent intent = new Intent(this, AddFoodActivity.class);
                    startActivity(intent);
                    if(appContext.deepLinkHost.equals("food"))
                        appContext.deepLinkHost = null;
                }
                else if(appContext.deepLinkHost.equals("exercise") ||  appContext.deepLinkHost.equals("fitness")){
                    Intent intent = new Intent(this, AddFitnessActivity.class);
                    startActivity(intent);
                    appContext.deepLinkHost = null;
                }
                else if (appContext.deepLinkHost.equals("tracker.example")){
                    if(appContext.deepLinkPath != null && appContext.deepLinkPath.contains("myspark/premium.asp")) {
                        menuControl.gotoSreen(3, null, null);
                        appContext.deepLinkHost = null;
                        appContext.deepLinkPath = null;
                    }
                    else {


                        if (appContext.deepLinkPath != null && !appContext.deepLinkPath.isEmpty() && !appContext.deepLinkPath.equalsIgnoreCase("http://tracker.example/")) {
                            String viewURL = appContext.deepLinkPath;
                            if(appContext.deepLinkPath.contains("tracker.example") && !appContext.deepLinkPath.contains("www.tracker.example"))
                                viewURL = appContext.deepLinkPath.replace("tracker.example","www.tracker.example");
                            final Intent bIntent = new Intent();
                            bIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            bIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            bIntent.setAction(Intent.ACTION_VIEW);
                            bIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            bIntent.setData(Uri.parse(viewURL));
                            startActivity(bIntent);
                            appContext.deepLinkHost = null;
                            appContext.deepLinkPath = null;
                        }
                    }

                }
            }


            //Krux Analytics - Log events
            try {
                // Page-view tracking sends loginId only when an email hash exists; any failure in
                // the aggregator is swallowed so resume continues.
                Bundle eventData = new Bundle();
                Bundle profileData = new Bundle();
                if(appContext.getEmailHash() != null)
                    profileData.putString("loginId", appContext.getEmailHash());
                KruxEventAggregator.trackPageView("Home", eventData, profileData);
            }
            catch (Exception exx)
            {}
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // Closes the aggregator when the activity is destroyed; errors are ignored.
            KruxEventAggregator.close();
        }
        catch(Exception ex){

        }
    }


    /**
     * An empty response does nothing, and a null one throws into the catch; the JSON must have
     * success equal to 1. The sections below run in order, and an exception in one skips all the
     * later ones, for example objSparkPoints without sparkpointstotal skips the image, email and
     * profile data.
     */
    private void parseResponseMain(String strResponse) {
        try {
            if (strResponse.length() > 0) {
                JSONObject joResp = (JSONObject) new JSONTokener(strResponse).nextValue();
                // check for errors
                if (!joResp.has("success") || joResp.getInt("success") != 1) {
                    return;
                }
                else {
                    String sidParam;
                    if(joResp.has("objSIDN")) {
                        // A non-empty session id is stored both through setSIDN and in the
                        // session_ID field; an empty one leaves both unchanged.
                        sidParam = joResp.getString("objSIDN");
                        if (!sidParam.isEmpty()) {
                            appContext.setSIDN(sidParam);
                            appContext.session_ID = sidParam;
                        }
                    }

                    //Side menu SparkPoints
                    if(joResp.has("objSparkPoints")) {
                          JSONObject objSPData = joResp.getJSONObject("objSparkPoints");
                        // A total of 1234 is shown as "1,234 SparkPoints" in a US locale; 0 or
                        // less leaves the header text as it was.
                        int spPointsTotal = Utilities.safeParseInt(objSPData.getString("sparkpointstotal"));
                        if(spPointsTotal > 0)
                            tvHeadSparkPoints.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format( spPointsTotal) + " SparkPoints");
                    }

                    //Side menu profile image, skipped for the default placeholder images
                    if(joResp.has("profileImageURL")){
                        String strProfileImg =  joResp.getString("profileImageURL");
                        // Placeholder image names are skipped so the header keeps its layout
                        // default image.
                        if(!strProfileImg.isEmpty() && !strProfileImg.contains("spg_no_profile_comments.gif") && !strProfileImg.contains("no_profile_material.png") && !strProfileImg.contains("no_profile_materiali.png")) {
                            ImageDownloaderCache imgDownloader = new ImageDownloaderCache();
                                imgDownloader.loadBitmap(strProfileImg, ivHeadProfile,true);

                        }
                    }

                    //getting User's email
                    if(joResp.has("strUserEmail")){
                        String strUserEmail = joResp.getString("strUserEmail");
                        // An empty email leaves the stored value unchanged.
                        if(!strUserEmail.isEmpty())
                            appContext.UserEmail = strUserEmail;
                    }

                    // profile fields the member still has to give (1 = needed)
                    if(joResp.has("objUserInfoNeeded")){
                        JSONObject objNeeded = joResp.getJSONObject("objUserInfoNeeded");
                        // optInt gives 0 for a missing key, so a field absent from the response
                        // counts as not needed.
                        appContext.userInfoNeeded = new UserInfoNeeded(objNeeded.optInt("birthdate"), objNeeded.optInt("country"),
                                objNeeded.optInt("zip"), objNeeded.optInt("gender"), objNeeded.optInt("username"));
                    }
                }
            }
        } catch (Exception e) {

            // all error handling is suppressed on this quiet call
        }
    }


    @Override
    public Date getCurrentDate() {
        // Returns the date shared through appContext, which onCreate always sets to a value.
        return (appContext.currentDate);
    }

    @Override
    public void setCurrentDate(Date newDate) {
        // Stores the date first, then pushes it only to the menu fragment if it is visible and
        // implements InterfaceUpdateFrag; other fragments are not notified.
        appContext.currentDate = newDate;

        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("MENU_FRAGMENT");
        if (currentFragment != null && currentFragment.isVisible() && currentFragment instanceof InterfaceUpdateFrag) {
            ((InterfaceUpdateFrag) currentFragment).updateFragmentData(newDate);
        }
    }

}
