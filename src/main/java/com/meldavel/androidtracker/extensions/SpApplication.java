package com.meldavel.androidtracker.extensions;

import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvalor.sdk.YMSdk;
import com.meldavel.androidtracker.models.SPArtcileItem;
import com.meldavel.androidtracker.models.SPNotification;
import com.meldavel.androidtracker.models.SpAdExtra;
import com.meldavel.androidtracker.models.SpAdPage;
import com.meldavel.androidtracker.models.SparkPointData;
import com.meldavel.androidtracker.models.UserInfoNeeded;
import com.meldavel.app.UserData;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application object. The credentials, user and goal numbers and their encoder come from
 * UserData; this adds the session, account, purchase, notice, ad and deep-link state that the
 * screens share while the app runs.
 */
public class SpApplication extends UserData {
    // session segment ("key=value") appended to page and chat urls
    public String session_ID = "";
    public String UserEmail = "";
    public String fbuid = "";

    // host and path of the link that opened the app; null when there is none
    public String deepLinkHost = null;
    public String deepLinkPath = null;

    // in-app billing configuration and state
    public String taKey = "";
    public String SKUmonthly = "";
    public String SKU1time = "";
    public String monthlyButtonTitle = "";
    public String onetimeButtonTitle = "";
    public boolean isPremiumUser = false;

    // in-app notice
    public SPNotification spNotice = null;
    public boolean bDisplayNotification = false;
    public boolean bNotificationDisplayed = false;

    // demographics (ad targeting)
    public Date birthDate = null;
    public int gender = 0;
    public String zip = "";
    public int diseaseSP = 0;
    public String diseaseDFP = "";
    public int intGoalsCorrect = 0;
    public List<SpAdExtra> listDemographicExtras = new ArrayList<SpAdExtra>();
    public UserInfoNeeded userInfoNeeded = null;

    // ad placements by name, and the coaching articles shown on home
    public Map<String, SpAdPage> listAdPages = new HashMap<String, SpAdPage>();
    public ArrayList<SPArtcileItem> listArticles = new ArrayList<SPArtcileItem>();

    // the date the log screens show; null until a screen sets it
    public Date currentDate = null;
    public SparkPointData spd = null;

    // food search state
    public String hasGroupings = "";
    public String currentFoodSearch = "";
    public String currentUpcCode = "";
    public String currentUpcFormat = "";
    public boolean fireScan = false;

    public boolean isMealPlan = false;
    public boolean refreshCommunityFeed = false;

    public FirebaseAnalytics mFirebaseAnalytics = null;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // the ad SDK asks to be initialized here, before any of its views is made
        YMSdk.init(this, getPackageName());
    }

    /**
     * The app's one analytics tracker, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return mTracker;
    }

    /**
     * SHA-256 of the trimmed, lower-cased user email as hex, or null when no email is known.
     */
    public String getEmailHash() {
        if (UserEmail == null || UserEmail.trim().isEmpty())
            return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(UserEmail.trim().toLowerCase(Locale.US).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Points an intent for MainActivity at the screen a deep-link host names, the same screens
     * SPWebViewClient opens for sparkpeopletracker:// links. A chat-tag link is passed on as the
     * intent's data with its hashtag. Hosts that MainActivity handles itself on resume (food,
     * food-recipe, exercise, fitness, tracker.example) stay in deepLinkHost/deepLinkPath; the
     * others are cleared once they are in the intent.
     */
    public Intent GetDeepLinkIntent(Intent intent, String host) {
        int menuIndex = -1;
        boolean handledByMain = false;
        switch (host) {
            case "home": menuIndex = 0; break;
            case "log": menuIndex = 1; break;
            case "food":
            case "food-recipe":
            case "exercise":
            case "fitness": menuIndex = 1; handledByMain = true; break;
            case "water":
                menuIndex = 1;
                intent.putExtra("com.meldavel.androidtracker.scrollToSection", "water");
                break;
            case "weight": menuIndex = 7; break;
            case "coaching": menuIndex = 18; break;
            case "articles": menuIndex = 19; break;
            case "mobilechat": menuIndex = 20; break;
            case "blog": menuIndex = 23; break;
            case "friendfeed": menuIndex = 25; break;
            case "points": menuIndex = 26; break;
            case "profile": menuIndex = 28; break;
            case "tracker.example": handledByMain = true; break;
            case "com.meldavel.androidtracker.chattag":
                if (deepLinkPath != null) {
                    Uri uri = Uri.parse(deepLinkPath);
                    intent.setData(uri);
                    intent.putExtra("com.meldavel.androidtracker.hashtag", uri.getFragment());
                }
                break;
            default:
                return intent;
        }
        if (menuIndex >= 0)
            intent.putExtra("com.meldavel.androidtracker.menuIndex", menuIndex);
        if (!handledByMain) {
            deepLinkHost = null;
            deepLinkPath = null;
        }
        return intent;
    }
}
