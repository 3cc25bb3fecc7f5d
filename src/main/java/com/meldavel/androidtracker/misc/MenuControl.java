/*
 * Turns a numbered navigation request into a screen change: depending on the index, it starts an
 * activity, shows a dialog, launches another installed app, or swaps a fragment into a container
 * view. gotoSreen is the single entry point and picks the branch. replaceFragment builds the
 * fragment and commits the swap, and getActivity finds the hosting activity behind the stored
 * context. All branches share a few pieces of state: menuFrameResourceId decides between the
 * fragment swap and restarting MainActivity with a menuIndex extra, appState.isPremiumUser gates
 * the premium screens, and selectedMenuIdx plus the drawer's checked item record the current
 * top-level section. setupMenuConfiguration must run before gotoSreen for fragments to be swapped
 * in place.
 */
package com.meldavel.androidtracker.misc;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.app.About;
import com.meldavel.androidtracker.AccountSettingsActivity;
import com.meldavel.androidtracker.AddFitnessActivity;
import com.meldavel.androidtracker.AddFoodActivity;
import com.meldavel.app.AppInfo;
import com.meldavel.androidtracker.CaloriesDifferentialActivity;
import com.meldavel.androidtracker.ChatActivity;
import com.meldavel.androidtracker.ChatDetail;
import com.meldavel.androidtracker.ChatTag;
import com.meldavel.androidtracker.ConnectDeviceActivity;
import com.meldavel.androidtracker.FeedPostActivity;
import com.meldavel.androidtracker.FriendFeedActivity;
import com.meldavel.androidtracker.InviteFriendsActivity;
import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.ManageCoachingNotificationActivity;
import com.meldavel.androidtracker.ManageCommunityNotificationActivity;
import com.meldavel.androidtracker.ManageFitnessGoalActivity;
import com.meldavel.androidtracker.ManageGoalsActivity;
import com.meldavel.androidtracker.ManageMealNotificationActivity;
import com.meldavel.androidtracker.ManageNotificationsActivity;
import com.meldavel.androidtracker.ManageNutritionGoalActivity;
import com.meldavel.androidtracker.ManagePremiumNotificationActivity;
import com.meldavel.androidtracker.ManageWeightGoalActivity;
import com.meldavel.androidtracker.MemberBlogActivity;
import com.meldavel.androidtracker.NotificationListActivity;
import com.meldavel.androidtracker.NutritionDetailsActivity;
import com.meldavel.androidtracker.ProfilePhotoActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.SparkpointContestActivity;
import com.meldavel.androidtracker.WebviewActivity;
import com.meldavel.androidtracker.WeightActivity;
import com.meldavel.androidtracker.dialogs.WaterDialog;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.fragments.ChatFrag;
import com.meldavel.androidtracker.fragments.CoachingFrag;
import com.meldavel.androidtracker.fragments.HomeFrag;
import com.meldavel.androidtracker.fragments.LogFrag;
import com.meldavel.androidtracker.fragments.MemberBlogFrag;
import com.meldavel.androidtracker.fragments.ProfileFrag;
import com.meldavel.androidtracker.fragments.SettingsFrag;
import com.meldavel.androidtracker.fragments.SparkPointsFrag;
import com.meldavel.androidtracker.premium.EmailCoachPost;
import com.meldavel.androidtracker.premium.EmailDetail;
import com.meldavel.androidtracker.premium.PastEmails;
import com.meldavel.androidtracker.premium.PremiumFeatures;
import com.meldavel.androidtracker.premium.PremiumHomeFrag;
import com.meldavel.androidtracker.premium.ProgramDay;
import com.meldavel.androidtracker.premium.ProgramPastDays;
import com.meldavel.androidtracker.premium.ProgramSettings;
import com.meldavel.androidtracker.premium.SubscriptionStatus;
import com.meldavel.androidtracker.premium.TrendReport;

import java.util.ArrayList;

/**
 * Carries navigation for one hosting screen. The context passed in must be an AppCompatActivity,
 * or a wrapper around one, because every branch reaches the activity through getActivity.
 */
public class MenuControl {
    private final String TAG = MenuControl.class.getSimpleName();

    /**
     * May be null; each branch that checks a drawer item tests for null first, so a screen without
     * a drawer can still navigate.
     */
    public NavigationView navigationView;
    /**
     * -1 means no fragment container is set. In that state the top-level sections restart
     * MainActivity instead of replacing a fragment. Both the constructor and the initializer set
     * -1, and only setupMenuConfiguration sets a real view id.
     */
    public int menuFrameResourceId = -1;

    /**
     * Read at call time in every premium-gated branch (3, 9, 11 to 17 and 53), so a change to
     * isPremiumUser takes effect on the next gotoSreen call without rebuilding this object.
     */
    SpApplication appState;

    // fraginfo indicies
    public static final int HOME_FRAG_IDX = 0;
    /**
     * Each constant equals the position value that a gotoSreen branch tests for. For example,
     * gotoSreen(LOG_FRAG_IDX, null, null) takes the position == 1 branch. Renumbering a constant
     * without changing its branch sends callers to a different screen.
     */
    public static final int LOG_FRAG_IDX = 1;
    public static final int LOG_ADDFOOD_ACT_IDX = 2;
    public static final int PREMIUM_IDX = 3;
    public static final int REPORT_NUTRITION_DETAIL_IDX = 4;
    public static final int REPORT_CALORIE_DIFFERENTIAL_IDX = 5;
    public static final int LOG_ADDFITNESS_ACT_IDX = 6;
    /**
     * WATER_IDX differs from its neighbours: its branch shows a WaterDialog over the current
     * activity and ignores the bundle and tag.
     */
    public static final int WEIGHT_IDX = 7;
    public static final int WATER_IDX = 8;
    public static final int PREMIUM_SUBSCRIPTION_STATUS_IDX = 9;
    /**
     * MAIN_IDX always starts MainActivity, even when a container is set. HOME_FRAG_IDX instead
     * swaps HomeFrag into the container when one exists.
     */
    public static final int MAIN_IDX = 10;
    public static final int PREMIUM_PROGRAM_DAY_IDX = 11;
    public static final int PREMIUM_EMAILCOACHPOST_IDX = 12;
    public static final int PREMIUM_PROGRAM_SETTINGS_IDX = 13;
    public static final int PREMIUM_PROGRAM_PAST_DAYS_IDX = 14;
    public static final int PREMIUM_PASTEMAILS_IDX = 15;
    public static final int PREMIUM_EMAILDETAIL_IDX = 16;
    public static final int PREMIUM_TREND_REPORT_IDX = 17;
    public static final int COACHING_FRAG_IDX = 18;
    public static final int ARTICLES_FRAG_IDX = 19;
    public static final int MOBILECHAT_FRAG_IDX = 20;
    public static final int CHAT_DETAIL_IDX = 21;
    public static final int CHAT_TAG_IDX = 22;
    public static final int MOBILEBLOG_FRAG_IDX = 23;
    public static final int WEBVIEW_ACTIVITY_IDX = 24;
    public static final int FRIENDFEED_ACTIVITY_IDX = 25;
    public static final int SPARKPOINTS_FRAG_IDX = 26;
    public static final int SPARKPOINT_CONTEST_IDX = 27;
    public static final int PROFILE_FRAG_IDX = 28;
    public static final int PROFILE_PHOTOS_IDX = 29;
    public static final int SETTINGS_IDX = 30;
    public static final int MANAGE_GOALS_IDX = 31;
    public static final int MANAGE_WEIGHT_GOAL_IDX = 32;
    public static final int MANAGE_NUTRITION_GOAL_IDX = 33;
    public static final int MANAGE_FITNESS_GOAL_IDX = 34;
    public static final int MANAGE_NOTIFICATIONS_IDX = 35;
    public static final int MANAGE_COACHING_NOTIFICATION_IDX = 36;
    public static final int MANAGE_MEAL_NOTIFICATION_IDX = 37;
    public static final int MANAGE_COMMUNITY_NOTIFICATION_IDX = 38;
    public static final int MANAGE_PREMIUM_NOTIFICATION_IDX = 39;
    public static final int NOTIFICATION_LIST_IDX = 40;
    public static final int CONNECT_DEVICES_IDX = 41;
    public static final int ACCOUNT_SETTINGS_IDX = 42;
    public static final int INVITE_FRIENDS_IDX = 43;
    public static final int ABOUT_IDX = 44;
    public static final int APP_INFO_IDX = 45;
    /**
     * RECIPE_APP_IDX leaves this app: it launches a separate package, or opens a web address when
     * that package has no launch intent.
     */
    public static final int RECIPE_APP_IDX = 46;
    public static final int PROFILE_COMMENTS_IDX = 47;
    public static final int OTHER_PROFILE_IDX = 48;
    public static final int PROFILE_PHOTO_DETAIL_IDX = 49;
    public static final int PROFILE_ACTIVITY_FEED_IDX = 50;
    public static final int PROFILE_FRIENDS_IDX = 51;
    public static final int MOBILEBLOG_ACTIVITY_IDX = 52;
    public static final int PREMIUM_DATA_EXPORT_IDX = 53;

    /**
     * Every fragment placed by replaceFragment gets this same tag, so a findFragmentByTag lookup
     * with it returns whichever fragment currently fills the container.
     */
    public static final String MENU_FRAGMENT_TAG = "MENU_FRAGMENT";
    /**
     * Starts at 1 (the log section) until a branch changes it. Only branches 0, 1, 18, 19, 26, 28
     * and 30 write it, together with 3 for premium users and 20 and 23 when a container is set.
     * Activity-only branches leave it unchanged.
     */
    public int

            selectedMenuIdx = 1;
    private ArrayList<FragmentMenuItem> menuNavItems;
    private final Context mContext;

    /**
     * getApplicationContext is cast to SpApplication, so this throws ClassCastException if the
     * application class is anything else. The container is reset to -1, which keeps the
     * activity-launch paths active until setupMenuConfiguration is called.
     */
    public MenuControl(Context context, NavigationView navView)
    {
        mContext = context;
        appState = (SpApplication)mContext.getApplicationContext();
        navigationView = navView;
        menuFrameResourceId = -1;
    }

    /**
     * Must be called with a real view id in the hosting layout before gotoSreen for fragment swaps
     * to replace that view. Each call also starts a fresh, empty menuNavItems list.
     */
    public void setupMenuConfiguration(int menuContainerResourceId)
    {
        menuFrameResourceId = menuContainerResourceId;
        menuNavItems = new ArrayList<FragmentMenuItem>();
    }

    /**
     * The bundle becomes intent extras or fragment arguments. Several branches add keys
     * (menuIndex, tabIndex, webviewIndex, viewurl) to the caller's own Bundle object, so a caller
     * that reuses the bundle will see those keys. fTag is used only on fragment paths, as the
     * back-stack name. A position that matches no branch does nothing.
     */
    public void gotoSreen(int position, Bundle bundle, String fTag)
    {
        // Home is the one container-aware section that adds no menuIndex extra, so MainActivity
        // receives only the caller's extras when it is started from here.
        if (position == 0) {
            //Home indx
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Home", -1, true, HomeFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }

            // Set on both paths, so the index and drawer check show Home even when a new
            // MainActivity was started rather than a fragment swapped.
            selectedMenuIdx = position;
            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_home);
        } else if (position == 1) {
            //Log Indx
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // The menuIndex extra tells the restarted MainActivity which section to open. For
                // example, a null bundle becomes a new Bundle holding menuIndex = 1, and that is
                // the intent's only extra.
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 1);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Log", -1, true, LogFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_log);
        } else if (position == 2) {
            //Log Add Food
            Intent intent = new Intent(getActivity(), AddFoodActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 3) {
            //Premium Idx
            if (appState.isPremiumUser) {
                if (menuFrameResourceId == -1) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putInt("com.meldavel.androidtracker.menuIndex", 3);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    MenuControl.FragmentMenuItem fnItem =
                            new MenuControl.FragmentMenuItem("Premium", -1, true, PremiumHomeFrag.class, bundle, fTag);
                    replaceFragment(fnItem);
                }
                selectedMenuIdx = position;

                if (navigationView != null)
                    navigationView.setCheckedItem(R.id.nav_premium);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 4) {
            //Report NutritionDetails Idx
            Intent intent = new Intent(getActivity(), NutritionDetailsActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 5) {
            //Report Calories Differential Idx
            Intent intent = new Intent(getActivity(), CaloriesDifferentialActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 6) {
            //Log Add Fitness
            Intent intent = new Intent(getActivity(), AddFitnessActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 7) {
            //Log Add Weight
            Intent intent = new Intent(getActivity(), WeightActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 8) {
            //Log Add Water
            WaterDialog wDialog = new WaterDialog();
            if (!getActivity().isFinishing()) {
                wDialog.show(getActivity().getSupportFragmentManager(), "WATERDIALOG");
            }
        } else if (position == 9) {
            //Premium Status
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), SubscriptionStatus.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 10) {
            //Home Idx
            Intent intent = new Intent(getActivity(), MainActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 11) {
            //Premium Program Day
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), ProgramDay.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 13) {
            //Premium Program Settings
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), ProgramSettings.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 14) {
            //Premium Program Past Days
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), ProgramPastDays.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 12) {
            //Premium Email Coach Post
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), EmailCoachPost.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 15) {
            //Premium Past Emails Feed
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), PastEmails.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 16) {
            //Premium Email Detail
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), EmailDetail.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 17) {
            //Premium Trend Reports
            if (appState.isPremiumUser) {
                Intent intent = new Intent(getActivity(), TrendReport.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 18) {
            //Coaching
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 18);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Coaching", -1, true, CoachingFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_coaching);
        } else if (position == 19) {
            //Coaching Articles
            if (bundle == null) {
                bundle = new Bundle();
            }
            if (!bundle.containsKey("com.meldavel.androidtracker.tabIndex")) {
                bundle.putInt("com.meldavel.androidtracker.tabIndex", 1);
            }
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 19);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Articles", -1, true, CoachingFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_coaching);
        } else if (position == 20) {
            //Mobile Chat
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Chat", -1, true, ChatFrag.class, bundle, fTag);
                replaceFragment(fnItem);
                selectedMenuIdx = position;

                if (navigationView != null)
                    navigationView.setCheckedItem(R.id.nav_chat);
            }
        } else if (position == 21) {
            //Chat Detail Idx
            Intent intent = new Intent(getActivity(), ChatDetail.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 22) {
            //Chat Tags Idx
            Intent intent = new Intent(getActivity(), ChatTag.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 23) {
            //Member Blogs
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MemberBlogActivity.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Member Blogs", -1, true, MemberBlogFrag.class, bundle, fTag);
                replaceFragment(fnItem);
                selectedMenuIdx = position;

                if (navigationView != null)
                    navigationView.setCheckedItem(R.id.nav_member_blogs);
            }
        } else if (position == 24) {
            //Webview Idx
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 25) {
            //FriendFeed Idx
            Intent intent = new Intent(getActivity(), FriendFeedActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 26) {
            //Sparkpoints
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 26);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("SparkPomts", -1, true, SparkPointsFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_sparkpoints);
        } else if (position == 27) {
            //Sparkpoint Contest
            Intent intent = new Intent(getActivity(), SparkpointContestActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 28) {
            //Profile
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 28);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Profile", -1, true, ProfileFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_myprofile);
        } else if (position == 29) {
            //Profile Photo
            Intent intent = new Intent(getActivity(), ProfilePhotoActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 30) {
            //Settings
            if (menuFrameResourceId == -1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("com.meldavel.androidtracker.menuIndex", 30);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                MenuControl.FragmentMenuItem fnItem =
                        new MenuControl.FragmentMenuItem("Settings", -1, true, SettingsFrag.class, bundle, fTag);
                replaceFragment(fnItem);
            }
            selectedMenuIdx = position;

            if (navigationView != null)
                navigationView.setCheckedItem(R.id.nav_settings);
        } else if (position == 31) {
            //Manage Goals
            Intent intent = new Intent(getActivity(), ManageGoalsActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 32) {
            //Manage Weight Goal
            Intent intent = new Intent(getActivity(), ManageWeightGoalActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 33) {
            //Manage Nutrition Goals
            Intent intent = new Intent(getActivity(), ManageNutritionGoalActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 34) {
            //Manage Fitness Goal
            Intent intent = new Intent(getActivity(), ManageFitnessGoalActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 35) {
            //Manage Notifications
            Intent intent = new Intent(getActivity(), ManageNotificationsActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 36) {
            //Manage Coaching Notifications
            Intent intent = new Intent(getActivity(), ManageCoachingNotificationActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 37) {
            //Manage Meal Notifications
            Intent intent = new Intent(getActivity(), ManageMealNotificationActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 38) {
            //Manage Community Notification
            Intent intent = new Intent(getActivity(), ManageCommunityNotificationActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 39) {
            //Manage Premium Notification
            Intent intent = new Intent(getActivity(), ManagePremiumNotificationActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 40) {
            //Notifications Idx
            Intent intent = new Intent(getActivity(), NotificationListActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 41) {
            //Connected Devices
            Intent intent = new Intent(getActivity(), ConnectDeviceActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 42) {
            //Account Settings
            Intent intent = new Intent(getActivity(), AccountSettingsActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 43) {
            //Invite Friends
            Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 44) {
            //About Us
            Intent intent = new Intent(getActivity(), About.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 45) {
            //App Info
            Intent intent = new Intent(getActivity(), AppInfo.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 46) {
            //Recipe app: launch it if installed, otherwise open its download link
            String pkg = "com.meldavel.android.cookbook";

            // getLaunchIntentForPackage returns null when no launchable activity of that package
            // can be resolved. That null is what sends the request to the browser fallback below.
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(pkg);
            if (launchIntent != null) {
                // The launch intent is started with FLAG_ACTIVITY_NEW_TASK, so the other app runs
                // in its own task instead of on top of this app's back stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(launchIntent);
            } else {
                // Fallback: a browsable ACTION_VIEW intent for a web address. The caller's bundle
                // is not attached on either path of this branch.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://recipes-app.example/get"));
                getActivity().startActivity(intent);
            }
        } else if (position == 47) {
            //Comments
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("com.meldavel.androidtracker.webviewIndex", 19);
            if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/profile-comments.asp");
            }
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } else if (position == 48) {
            //Other Profiles
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Unlike the other web view branches, this one sets no webviewIndex, so any value the
            // caller put in the bundle stays.
            // The member named by profileusername (the feed's) is the page's id.
            if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                // Only the profileusername extra shapes the default address. For example, "ann
                // lee" gives "/mobile-chat/profile.asp?id=ann%20lee", and a missing name gives
                // "/mobile-chat/profile.asp" with no query.
                String username = bundle.getString("com.meldavel.androidtracker.profileusername");
                bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/profile.asp" + (username != null ? "?id=" + Uri.encode(username) : ""));
            }
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } else if (position == 49) {
            //Other Profile Photo Details
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Photo details use webviewIndex 17 and default to the picture-detail page. Any
            // viewurl the caller passed is kept as is.
            bundle.putInt("com.meldavel.androidtracker.webviewIndex", 17);
            if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/picture-detail.asp");
            }
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } else if (position == 50) {
            //Activity Feed
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // The activity feed's default address carries its own feedType=activity query, which
            // is dropped if the caller supplies a viewurl.
            bundle.putInt("com.meldavel.androidtracker.webviewIndex", 20);
            if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/friendfeed-main.asp?feedType=activity");
            }
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } else if (position == 51) {
            //Friends
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Friends use webviewIndex 16. The fallback page applies only when no viewurl was
            // passed.
            bundle.putInt("com.meldavel.androidtracker.webviewIndex", 16);
            if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                bundle.putString("com.meldavel.androidtracker.viewurl", "/mobile-chat/friends.asp");
            }
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        } else if (position == 52) {
            //Member Blogs activity
            Intent intent = new Intent(getActivity(), MemberBlogActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            getActivity().startActivity(intent);
        } else if (position == 53) {
            //Data Export
            if (appState.isPremiumUser) {
                //Premium Feature Data Export
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 21);
                if (!bundle.containsKey("com.meldavel.androidtracker.viewurl")) {
                    bundle.putString("com.meldavel.androidtracker.viewurl", "/myspark/export-my-data.asp");
                }
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else {
                //Premium offering
                Intent intent = new Intent(getActivity(), PremiumFeatures.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                getActivity().startActivity(intent);
            }
        } else if (position == 55) {
            //Feed Post, for result 55 (a post with a photo joins the member's gallery)
            Intent intent = new Intent(getActivity(), FeedPostActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // The request code equals the position, so the hosting activity's onActivityResult can
            // match the result by requestCode 55. No constant in this class names that value.
            getActivity().startActivityForResult(intent, 55);
        }
    }

    /**
     * Instantiates the fragment reflectively, so each fragment class needs an accessible
     * no-argument constructor. Failures are logged to logcat and reported through FirebaseCrash
     * rather than thrown. Arguments are attached only when the item carries a bundle, so a null
     * bundle leaves the fragment with no arguments.
     */
    public void replaceFragment(MenuControl.FragmentMenuItem fnItem) {
        Fragment fragment = null;
        try {
            fragment = fnItem.getFragmentClass().newInstance();
            Bundle args = fnItem.getFragmentArgs();
            if (args != null) {
                fragment.setArguments(args);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, "MenuControl", "replaceFragment: " + e.getMessage());
            FirebaseCrash.report(e);
        }
        if (getActivity() != null) {
            // Uses the support fragment manager of the activity found by getActivity, so the
            // container id must belong to that activity's layout.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // replace removes whatever fragment sits in the container and adds the new one under
            // MENU_FRAGMENT_TAG.
            ft.replace(menuFrameResourceId, fragment, MENU_FRAGMENT_TAG);

            // Only a non-null fTag puts the swap on the back stack. With a null tag, Back does not
            // return to the previous fragment.
            if (fnItem.getStackTag() != null)
                ft.addToBackStack(fnItem.getStackTag());

            // Activity.isDestroyed exists only from API 17, so older devices check only
            // isFinishing. commitAllowingStateLoss lets the swap go through even after the
            // activity has saved its state, at the cost of that swap possibly being lost on
            // restore.
            if (Build.VERSION.SDK_INT < 17) {
                if (!getActivity().isFinishing())
                    ft.commitAllowingStateLoss();
            } else {
                if (!(getActivity().isFinishing()) && !(getActivity().isDestroyed()))
                    ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Looked up fresh on every call rather than cached. It walks the getBaseContext chain until it
     * meets an AppCompatActivity. For example, a ContextThemeWrapper around the activity is
     * unwrapped once and the activity is returned.
     */
    private AppCompatActivity getActivity() {
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Since AppCompatActivity is itself a ContextWrapper, the loop has already returned any
        // activity in the chain, so reaching here means none was found and the exception is
        // thrown.
        if (!(context instanceof AppCompatActivity)) {
            throw new IllegalStateException("The MenuControls's Context is not an Activity.");
        }
        return (AppCompatActivity) context;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing MenuControl; gotoSreen creates
     * them from instance code. replaceFragment reads only the fragment class, arguments and stack
     * tag, while title, icon and isFragment are just stored and returned.
     */
    public class FragmentMenuItem {
        private Class<? extends Fragment> fragmentClass;
        private Bundle fragmentArgs;
        private String title;
        private int iconRes;
        private boolean isFragment;
        private String stackTag;

        @SuppressWarnings("WeakerAccess")
        public FragmentMenuItem(String mTitle, int resId, boolean isFrag, Class<? extends Fragment> fClass) {
            // Shortest form: no arguments bundle and no back-stack tag, so replaceFragment adds no
            // arguments and skips the back stack.
            this(mTitle, resId, isFrag, fClass, null);
        }

        @SuppressWarnings("WeakerAccess")
        public FragmentMenuItem(String mTitle, int resId, boolean isFrag, Class<? extends Fragment> fClass, Bundle bundle) {
            // Adds arguments but no stack tag, so a swap built from this item is not added to the
            // back stack.
            this(mTitle, resId, isFrag, fClass, bundle, null);
        }

        /**
         * Stores the caller's Bundle reference without copying it, so keys added to that bundle
         * before replaceFragment runs reach the fragment's arguments.
         */
        public FragmentMenuItem(String mTitle, int resId, boolean isFrag, Class<? extends Fragment> fClass, Bundle bundle, String sTag) {
            fragmentClass = fClass;
            fragmentArgs = bundle;
            title = mTitle;
            iconRes = resId;
            isFragment = isFrag;
            stackTag = sTag;
        }

        @SuppressWarnings("WeakerAccess")
        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns the stored resource id; items built in gotoSreen always pass -1 here.
         */
        public int getIcon() {
            return iconRes;
        }

        public boolean isFragment() {
            return isFragment;
        }

        public Bundle getFragmentArgs() {
            return fragmentArgs;
        }

        @SuppressWarnings("WeakerAccess")
        public String getStackTag() {
            return stackTag;
        }
    }
}
