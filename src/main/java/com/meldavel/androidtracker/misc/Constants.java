/*
 * Holds constants shared across the app: the backend request address and web view query string,
 * build switches, shared preferences file names and the keys stored in them, web view page paths,
 * and integer codes for activity transitions, permission requests and one activity result. Every
 * field is a static final primitive or String, so Java inlines each value into the classes that
 * read it, and a change takes effect only in classes that are recompiled. The integer codes are
 * compared by value, so their numbers matter more than their names.
 */
package com.meldavel.androidtracker.misc;

public class Constants {

    //backend url
    public static final String MAIN_URL = "https://www.tracker.example/iphone/iphone_handler2.asp?app_type=f&";
    /**
     * Its ver value 4_55 spells the same version as APP_VERSION_NOTICE with an underscore in place
     * of the dot, so both must change together. The string ends at session_id= with no value, and
     * session_key is left empty.
     */
    public static final String WEBVIEW_STANDARD_QS = "did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
    public static final String APP_VERSION_NOTICE = "4.55";

    /**
     * As compile-time false constants, any if block that tests one of these switches is dropped by
     * the compiler, so turning one on needs a rebuild of every class that tests it.
     */
    public static final boolean DEBUG = false;
    public static final boolean AMAZON_BUILD = false;
    public static final boolean STAGE_SITE = false;
    public static final String STAGEDEV_USER = "STAGE_USER_PLACEHOLDER";
    public static final String STAGEDEV_PASS = "STAGE_PASSWORD_PLACEHOLDER";

    /* Shared Prefs file names */
    public static final String SPSTATE_FILE = "USERINFO";
    /**
     * Registration values go to REGINFO, a different preferences file from USERINFO.
     */
    public static final String SPREG_FILE = "REGINFO";
    /**
     * Same file name as SPSTATE_FILE, so keys written through either constant land in one USERINFO
     * file and must not share a key string unless they mean the same value.
     */
    public static final String SPUSER_FILE = "USERINFO";

    /* Webview file names */
    public static final String WEBVIEW_PAGE_HOME = "/mobile5/tracker_modules.asp";
    /**
     * This entry and the page constants below it, up to WEBVIEW_PAGE_DEVICECONNECTION, are
     * server-relative paths that begin with a slash; WEBVIEW_PAGE_FORGOT is the one exception.
     */
    public static final String WEBVIEW_PAGE_SAT = "/myspark/the-spark-activity-tracker-mobile.asp";
    public static final String WEBVIEW_PAGE_SPICONS = "/myspark/sparkpoints_icons.asp";
    public static final String WEBVIEW_PAGE_CONTENT = "/mobile5/tracker_content.asp";
    public static final String WEBVIEW_PAGE_MOBILECHAT = "/mobile-chat/chat-main.asp";
    public static final String WEBVIEW_PAGE_FRIENDFEED = "/mobile-chat/friendfeed-main.asp";
    public static final String WEBVIEW_PAGE_MOREAPPS = "/mobile5/tracker_more_apps.asp";
    public static final String WEBVIEW_PAGE_MEMBERBLOGS = "/mobile-chat/blog-main.asp";
    public static final String WEBVIEW_PAGE_MYBLOGS = "/mobile-chat/my-blogs.asp";
    public static final String WEBVIEW_PAGE_MYFRIENDS = "/mobile-chat/friends.asp";
    public static final String WEBVIEW_PAGE_MYPHOTOS = "/mobile-chat/profile-gallery.asp";
    public static final String WEBVIEW_PAGE_PROFILE = "/mobile-chat/profile.asp";
    /**
     * Unlike its neighbours this is a full https address rather than a path, so it must not be
     * joined to a base host the way the relative paths are.
     */
    public static final String WEBVIEW_PAGE_FORGOT = "https://mobile.tracker.example/forgotpass.asp";
    public static final String WEBVIEW_PAGE_LEADERBOARD = "/mobile5/leaderboard.asp";
    public static final String WEBVIEW_PAGE_BLOGDETAIL = "/mobile-chat/blog-detail.asp";
    public static final String WEBVIEW_PAGE_PROFILECOMMENTS = "/mobile-chat/profile-comments.asp";
    public static final String WEBVIEW_PAGE_EDITBLOG = "/mobile-chat/edit-blog.asp";
    public static final String WEBVIEW_PAGE_PROFILEEDIT = "/mobile-chat/profile_edit.asp";
    public static final String WEBVIEW_PAGE_PHOTODETAIL = "/mobile-chat/picture-detail.asp";
    public static final String WEBVIEW_PAGE_UPDATESTATUS = "/mobile-chat/status-update.asp";
    public static final String WEBVIEW_PAGE_UPLOADPHOTO = "/mobile-chat/picture-upload.asp";
    public static final String WEBVIEW_PAGE_NOTIFICATION = "/iphone/local_notification.asp";
    public static final String WEBVIEW_PAGE_DATAEXPORT = "/myspark/export-my-data.asp";
    public static final String WEBVIEW_PAGE_DEVICECONNECTION = "/myspark/connect-your-device.asp";

    /* Shared preferences items */
    public static final String USER_FIRSTLAUNCHDATE = "USER_FIRSTLAUNCHDATE";
    public static final String USER_LASTLAUNCHDATE = "USER_LASTLAUNCHDATE";
    public static final String USER_LASTLAUNCHVERSION = "USER_LASTLAUNCHVERSION";
    public static final String USER_ONBOARDDISPLAYED = "USER_ONBOARDDISPLAYED";
    public static final String USER_ALLTIMELAUNCHES = "USER_ALLTIMELAUNCHES";
    public static final String USER_VERSIONLAUNCHES = "USER_VERSIONLAUNCHES";
    public static final String USER_POPULARLASTUPDATED = "USER_POPULARLASTUPDATED";
    public static final String PREF_SID_KEY = "SIDKEY";

    public static final String FIRST_LOAD_SPARKPOINTS_KEY = "FIRSTLOADSPARKPOINTS";
    public static final String PREF_USERNAME_KEY = "USERNAME";
    public static final String PREF_PASSWORD_KEY = "PASSWORD";
    public static final String PREF_USERNUMBER_KEY = "USERNUMBER";
    public static final String PREF_EMAIL_KEY = "EMAILKEY";

    /* Coach tips prefs file */
    public static final String NOTIFYCOAUCHTIPS_DAY_PREFIX = "NOTIFYCOAUCHTIPS_DAY_";
    /**
     * Coach tip settings live in their own NOTIFYCOAUCHTIPS file, apart from USERINFO and REGINFO.
     * The stored strings spell COAUCH, and renaming them changes the keys, so values already saved
     * under the old names would no longer be found.
     */
    public static final String NOTIFYCOAUCHTIPS_FILE = "NOTIFYCOAUCHTIPS";
    /**
     * The reminder time is split across two keys, minutes here and hours below, so reading or
     * writing the time takes both.
     */
    public static final String NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY = "NOTIFYCOAUCHTIPS_TIME_MINUTES_KEY";
    public static final String NOTIFYCOAUCHTIPS_TIME_HOURS_KEY = "NOTIFYCOAUCHTIPS_TIME_HOURS_KEY";
    public static final String NOTIFYCOAUCHTIPS_ACTIVE_KEY = "NOTIFYCOAUCHTIPS_ACTIVE_KEY";

    /**
     * These reuse the USERNAME and PASSWORD strings of PREF_USERNAME_KEY and PREF_PASSWORD_KEY, so
     * the two sets stay separate only while each is written to its own file.
     */
    public static final String REG_USERNAME_KEY = "USERNAME";
    public static final String REG_PASSWORD_KEY = "PASSWORD";
    public static final String REG_ZIPCODE_KEY = "ZIPCODE";
    public static final String REG_EMAIL_KEY = "EMAIL";
    public static final String REG_FBUID_KEY = "FBUID";
    public static final String REG_GENDER_KEY = "GENDER";
    public static final String REG_BIRTHDATE_KEY = "BIRTHDATE";
    public static final String REG_HEIGHT1_KEY = "HEIGHT1";
    public static final String REG_HEIGHT2_KEY = "HEIGHT2";
    public static final String REG_CURRENTWEIGHT_KEY = "CURRENTWEIGHT";
    public static final String REG_GOALWEIGHT_KEY = "GOALWEIGHT";
    public static final String REG_MEASUREMENTUNIT_KEY = "MEASUREMENTUNIT";
    public static final String REG_HOWACTIVE_KEY = "HOWACTIVE";
    public static final String REG_GOALSETUP_KEY = "GOALSETUP";
    public static final String REG_PLAN_KEY = "PLAN";
    public static final String REG_PLANTARGETDATE_KEY = "PLANTARGETDATE";

    /* Opt-in prompt prefs */
    public static final String OPTIN_REGISTER_DATE = "OPTIN_REGISTER_DATE";
    public static final String OPTIN_NOTNOW_DATE = "OPTIN_NOTNOW_DATE";
    public static final String OPTIN_NEVERSHOW_PROMPT = "OPTIN_NEVERSHOW_PROMPT";
    public static final String OPTIN_NOTNOW_NUMDISPLAYED = "OPTIN_NOTNOW_NUMDISPLAYED";


    //activity transitions:
    public static final int INTENT_FOOD_TO_FOOD_DETAIL = 0;
    /**
     * Codes 0 to 29 each name one screen-to-screen transition and rise by one. A new code needs a
     * number no other transition uses, or results that return to a shared handler cannot be told
     * apart.
     */
    public static final int INTENT_FOOD_TO_FOOD_SEARCH = 1;
    public static final int INTENT_FOOD_TO_FOOD_FAVORITES = 2;
    public static final int INTENT_FOOD_SEARCH_TO_FOOD_DETAIL = 3;
    public static final int INTENT_FOOD_FAVORITES_TO_FOOD_DETAIL = 4;
    public static final int INTENT_FITNESS_TO_FITNESS_SEARCH = 5;
    public static final int INTENT_FITNESS_SEARCH_TO_FITNESS_DETAIL = 6;
    public static final int INTENT_FITNESS_FAVORITES_TO_FITNESS_DETAIL = 7;
    public static final int INTENT_FITNESS_TO_FITNESS_DETAIL = 8;
    public static final int INTENT_FITNESS_DETAIL_TO_FITNESS = 9;
    public static final int INTENT_FITNESS_TO_FITNESS_FAVORITES = 10;
    public static final int INTENT_FITNESS_MENU_TO_CREATE_FITNESS = 11;
    public static final int INTENT_FITNESS_TO_CREATE_FITNESS = 12;
    public static final int INTENT_CREATE_FITNESS_TO_FITNESS = 13;
    public static final int INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS = 14;
    public static final int INTENT_FOOD_SEARCH_TO_CREATE_FOOD = 15;
    public static final int INTENT_CREATE_FOOD_TO_FOOD_FAVORITES = 16;
    public static final int INTENT_FOOD_SEARCH_TO_FOOD_FAVORITES = 17;
    public static final int INTENT_FITNESS_SEARCH_TO_FITNESS_FAVORITES = 18;
    public static final int INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS = 19;
    public static final int INTENT_FITNESS_TO_FITNESS_STRENGTH_DETAIL = 20;
    public static final int INTENT_FITNESS_SEARCH_TO_FITNESS_STRENGTH_DETAIL = 21;
    public static final int INTENT_FITNESS_SEARCH_TO_FITNESS_DEMO = 22;
    public static final int INTENT_FITNESS_DEMO_TO_FITNESS_STRENGTH_DETAIL = 23;
    public static final int INTENT_FITNESS_FAVORITES_TO_FITNESS_STRENGTH_DETAIL = 24;
    public static final int INTENT_FITNESS_MENU_TO_CREATE_FITNESS_STRENGTH = 25;
    public static final int INTENT_FITNESS_SEARCH_TO_CREATE_FITNESS_STRENGTH = 26;
    public static final int INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS_STRENGTH = 27;
    public static final int INTENT_FITNESS_TO_CREATE_FITNESS_STRENGTH = 28;
    public static final int INTENT_CREATE_FITNESS_STRENGTH_TO_FITNESS = 29;

    /**
     * Scanner and today-screen transitions continue the numbering from 30 through 38.
     */
    public static final int INTENT_FOOD_TO_SCANNER = 30;
    public static final int INTENT_FOOD_SCAN_RESULTS_TO_FOOD_DETAIL = 31;
    public static final int INTENT_FOOD_TO_FOOD_SCAN_RESULTS = 32;
    public static final int INTENT_FOOD_SCAN_RESULTS_TO_FOOD_SEARCH = 33;
    public static final int INTENT_TODAY_TO_FITNESS_SEARCH = 34;
    public static final int INTENT_TODAY_TO_FOOD_SCANNER = 35;
    /**
     * Equals INTENT_FOOD_SCAN_RESULTS_TO_FOOD_SEARCH, both 33, so the two arrive as the same
     * request code and a single switch cannot list both as separate case labels.
     */
    public static final int INTENT_TODAY_TO_FOOD_SEARCH = 33;
    public static final int INTENT_FOOD_SCAN_RESULTS_TO_CREATE_FOOD = 36;
    public static final int INTENT_TODAY_TO_STRENGTH_SEARCH = 37;
    public static final int INTENT_FITNESS_STRENGTH_DETAIL_TO_FITNESS_DEMO = 38;

    //permission request codes:
    public static final int PERMISSIONS_REQUEST_CAMERA = 101;
    /**
     * Permission codes 101 and 102 lie outside the 0 to 38 transition range, so they cannot be
     * mistaken for a transition code.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA_EXTERNAL_STORAGE = 102;

    /**
     * This is a result code, not a request code: 502 is compared with the value an activity
     * returns as its result, and it lies outside every range above.
     */
    public static final int ACTIVITY_RESULT_CODE_UPDATE_FRAGMENT = 502;

}
