/*
 * Drives the home dashboard. onActivityCreated binds the widgets and click handlers, and every
 * resume or date change fetches one JSON summary for the shown date. processResponseJson fills the
 * calorie, fitness, goal, article, points, chat, blog, friend-feed and premium sections from that
 * reply, works out the calories-remaining range and progress bar, and then either requests or
 * shows an in-app notice. The parsed numbers stay in fields so the calorie summary dialog and the
 * coach-email handler can read them later; the shared appState holds the article list and the
 * notice flags. A speed-dial menu of floating buttons opens and closes with animations, and the
 * back key closes it through fragOnBack.
 */
package com.meldavel.androidtracker.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cardview.widget.CardView;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.AddFoodActivity;
import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.ArticlePagerAdapter;
import com.meldavel.androidtracker.adapters.FriendFeedListAdapter;
import com.meldavel.androidtracker.adapters.MobileBlogAdapter;
import com.meldavel.androidtracker.adapters.MobileChatListAdapter;
import com.meldavel.androidtracker.dialogs.CalorieSummaryDialog;
import com.meldavel.androidtracker.dialogs.FragmentNotificationDialog;
import com.meldavel.androidtracker.dialogs.SetupErrorDialog;
import com.meldavel.androidtracker.dialogs.StatusUpdateDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.InterfaceUpdateFrag;
import com.meldavel.androidtracker.listeners.OnPointsUpdate;
import com.meldavel.androidtracker.listeners.OnStatusUpdate;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FriendFeedItem;
import com.meldavel.androidtracker.models.MobileBlogItem;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.SPArtcileItem;
import com.meldavel.androidtracker.models.SPNotification;
import com.meldavel.androidtracker.models.SparkPointData;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.SparkPointsWheel;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeFrag extends SpFragment implements InterfaceUpdateFrag {
    private final static String TAG = HomeFrag.class.getSimpleName();

	/**
	 * True from expandFabMenu until collapseFabMenu runs; fragOnBack and the water, weight and
	 * chat speed-dial listeners read it to decide whether the menu must be closed.
	 */
	boolean isFabMenuOpen;
	private Animation fabOpenAnimation;
	private Animation fabCloseAnimation;
	
	LinearLayout llCalRemain;
	ProgressBar pbCalRemain;
	TextView tvCalRemainLabel;
	TextView tvCalRemain;
	TextView tvCalEatenAmt;
	TextView tvCalBurnedAmt;
	
	Button btnAddFood;
	Button btnAddExercise;
	
	ViewPager vpTopStories;

	CardView cvPremiumFeatures;
	RelativeLayout rlPremiumCoachDay;
	TextView tvSmartStartDesc;
	RelativeLayout rlPremiumCoachEmail;
	TextView tvEmailCoach;
	TextView tvEmailCoachStatus;
	Button btnExplorePremium;

	SpAdManager spam;
	LinearLayout rlSPAd1;
	LinearLayout rlSPAd2;
	
	SparkPointsWheel widSparkPointsWheel;
	TextView tvSparkPointLabel;
	TextView tvSparkPointsMonth;
	ProgressBar pbSparkPoints;
	TextView tvSparkPointsToday;
	TextView tvSparkPointsTotal;
	TextView tvSparkPointsTodayLabel;
	TextView tvSparkPointsTotalLabel;
	Button btnSparkPoints;
	
	RelativeLayout rlTrendingNow;
	TextView tvTrendingNowList;
	Button btnTrendingViewAll;
	
	LinearLayout llMobileChat;
	Button btnMobileChat;

	LinearLayout llMobileBlog;
	Button btnMobileBlog;

	LinearLayout llFriendFeed;
	Button btnFriendFeed;
	
	TextView tvStatusLabel;
	TextView tvStatus;
	TextView tvStatusDate;
	ImageButton ibUpdateStatus;
	ImageView ivStatusImg;

	RelativeLayout rlFFSection;
	
	/**
	 * A value of 1 selects net mode, where eaten minus burned calories is measured against
	 * origCalGoalLow/High. Any other value measures eaten calories alone against
	 * calEatenRangeLow/High. Parsed from objCalorieGoal.
	 */
	int newCalGoalFlag = 0;
	int origCalGoalLow = 0;
	int origCalGoalHigh = 0;

	int calEatenValue = 0;
	int calBurnedValue = 0;

	/**
	 * Remaining-calorie range for the shown date, recomputed after each successful response and
	 * clamped so neither end is below 0. llCalRemain_OnClickListener passes both ends to the
	 * calorie summary dialog.
	 */
	int calRemainRangeHigh = 0;
	int calRemainRangeLow = 0;
    
    int calEatenRangeLow = 0;
    int calEatenRangeHigh = 0;
    
    /**
     * Parsed from objPremium on each premium response. rlPremiumCoachEmail_OnClickListener sends a
     * tap to one screen when this is 1 and to another for any other value, including the default
     * 0.
     */
    int emailCanSend = 0;
	
	int spWheelPoints = 0;
	int spPointsToday = 0;
	int spPointsTotal = 0;
	int spPointsMonth = 0;
	int spPointsGoal = 0;
	String strPointWinner;
	/**
	 * Wheel slot labels from the last response, trimmed. Each successful response replaces the
	 * list with a new one instead of clearing it, and cntSPList holds its size.
	 */
	ArrayList<String> listSparkPoints2 = new ArrayList<>();
	int cntSPList;
	
	/**
	 * Popup created by displayNotification; kept in a field so the setup-error path can dismiss it
	 * before showing its own dialog.
	 */
	AppCompatDialogFragment dialogNotice;
	
	/**
	 * Matches a # followed by one or more ASCII letters or digits, so "#run5k," matches "#run5k"
	 * and stops at the comma. Linkify uses tagMatcher to turn each match in the trending list into
	 * a link that starts with newActivityURL.
	 */
	private static final String hashtagPattern = "#([A-Za-z0-9]+)";
	public final String newActivityURL = "content://com.meldavel.androidtracker.chattag/";
	public final Pattern tagMatcher = Pattern.compile(hashtagPattern);
	
	FloatingActionButton fab;
	ConstraintLayout clFabMenu;
	LinearLayout llFabFood;
	LinearLayout llFabExercise;
	LinearLayout llFabWater;
	LinearLayout llFabWeight;
	LinearLayout llFabChat;
	FloatingActionButton fabFood;
	FloatingActionButton fabExercise;
	FloatingActionButton fabWater;
	FloatingActionButton fabWeight;	
	FloatingActionButton fabChat;	
	View vFabMenuBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before the base onCreate runs, so the name is already set for anything that
		// runs there.
		super.fragmentName = "Home";
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Read parameters from the getArguments() Bundle
		}
		// Without this call the framework does not call onCreateOptionsMenu or
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both network callbacks test this flag before they touch any view, so a reply that
		// arrives after the view is gone changes nothing on screen.
		isViewAttached = true;
		View viewContainer = inflater.inflate(R.layout.fragment_home, container, false);
		return viewContainer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The home screen shows only the logo in the action bar and hides the shared tab strip.
		curActivity.getSupportActionBar().setTitle("");
		curActivity.getSupportActionBar().setLogo(R.drawable.logo_mobile);
		TabLayout tabLayout = curActivity.findViewById(R.id.tabs);
		tabLayout.setVisibility(View.GONE);

		rlMain = getView().findViewById(R.id.rlMain);

        llCalRemain = getView().findViewById(R.id.llCalRemain);
		llCalRemain.setOnClickListener(llCalRemain_OnClickListener);
		
		pbCalRemain = getView().findViewById(R.id.pbCalRemain);
		pbCalRemain.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_bar_green));
		// Initial bar values, shown until processResponseJson sets the real maximum and progress.
		pbCalRemain.setMax(500);
		pbCalRemain.setProgress(100);

		tvCalRemainLabel = getView().findViewById(R.id.tvCalRemainLabel);
		tvCalRemain = getView().findViewById(R.id.tvCalRemain);
		tvCalEatenAmt = getView().findViewById(R.id.tvCalEatenAmt);
		tvCalEatenAmt.setOnClickListener(viewLogFood_OnClickListener);
		tvCalBurnedAmt = getView().findViewById(R.id.tvCalBurnedAmt);
		tvCalBurnedAmt.setOnClickListener(viewLogFitness_OnClickListener);

		btnAddFood = getView().findViewById(R.id.btnAddFood);
		btnAddFood.setOnClickListener(trackFoodButtonListener);
		btnAddExercise = getView().findViewById(R.id.btnAddExercise);
		btnAddExercise.setOnClickListener(trackFitnessButtonListener);

		vpTopStories = getView().findViewById(R.id.vpTopStories);
		// Keeps up to four pages on each side of the current one alive, so swiping back and forth
		// does not rebuild the story views.
		vpTopStories.setOffscreenPageLimit(4);
		vpTopStories.addOnPageChangeListener(vpTopStories_OnPageChangeListener);
		// The adapter gets its own shallow copy of the shared list, so later clearing or adding to
		// appState.listArticles does not change the list it holds. If the shared list is still
		// empty, the pager starts empty and is filled when a response brings top stories.
		ArrayList<SPArtcileItem> listArticles = (ArrayList<SPArtcileItem>) appState.listArticles.clone();
		vpTopStories.setAdapter(new ArticlePagerAdapter(getActivity(), listArticles));
		vpTopStories.getAdapter().notifyDataSetChanged();

		cvPremiumFeatures = getView().findViewById(R.id.cvPremiumFeatures);
		rlPremiumCoachDay = getView().findViewById(R.id.rlPremiumCoachDay);
		rlPremiumCoachDay.setOnClickListener(rlPremiumCoachDay_OnClickListener);
		rlPremiumCoachEmail = getView().findViewById(R.id.rlPremiumCoachEmail);
		rlPremiumCoachEmail.setOnClickListener(rlPremiumCoachEmail_OnClickListener);
		// The premium card starts hidden and is shown only for premium users. Everyone else sees
		// the upsell text on the explore button instead.
		cvPremiumFeatures.setVisibility(View.GONE);
		btnExplorePremium = getView().findViewById(R.id.btnExplorePremium);
		btnExplorePremium.setOnClickListener(btnExplorePremium_OnClickListener);
		if (appState.isPremiumUser) {
			cvPremiumFeatures.setVisibility(View.VISIBLE);
		} else {
			btnExplorePremium.setText("Get Premium, Get Results!");
		}
    
        tvSmartStartDesc = getView().findViewById(R.id.tvSmartStartDesc);
		tvEmailCoachStatus = getView().findViewById(R.id.tvEmailCoachStatus);
        tvEmailCoach = getView().findViewById(R.id.tvEmailCoach);
		// Stays hidden until a premium response supplies emailButtonCopy.
		tvEmailCoach.setVisibility(View.GONE);

		spam = new SpAdManager(getActivity());
		rlSPAd1 = getView().findViewById(R.id.rlSPAd1);
		rlSPAd2 = getView().findViewById(R.id.rlSPAd2);
		// Each named native ad placement is drawn into its own container.
		spam.displayNativeAds("adPlacementHomeNative1", rlSPAd1);
		spam.displayNativeAds("adPlacementHomeNative2", rlSPAd2);
		
		widSparkPointsWheel = getView().findViewById(R.id.widSparkPointsWheel);
		widSparkPointsWheel.setOnPointsUpdateListener(widSparkPointsWheel_OnPointsUpdateListener);
		// Kept invisible until processResponseJson gives it data, so the wheel is not seen without
		// its slots.
		widSparkPointsWheel.setVisibility(View.INVISIBLE);
		tvSparkPointLabel = getView().findViewById(R.id.tvSparkPointLabel);
		tvSparkPointsMonth = getView().findViewById(R.id.tvSparkPointsMonth);
		pbSparkPoints = getView().findViewById(R.id.pbSparkPoints);
		tvSparkPointsToday = getView().findViewById(R.id.tvSparkPointsToday);
		tvSparkPointsTotal = getView().findViewById(R.id.tvSparkPointsTotal);
		btnSparkPoints = getView().findViewById(R.id.btnSparkPoints);
		btnSparkPoints.setOnClickListener(btnSparkPoints_OnClickListener);
		
		tvSparkPointsTodayLabel = getView().findViewById(R.id.tvSparkPointsTodayLabel);
		tvSparkPointsTotalLabel = getView().findViewById(R.id.tvSparkPointsTotalLabel);
		// The labels and values for today and total open the same screen as the button, which
		// gives a larger tap target.
		tvSparkPointsTodayLabel.setOnClickListener(btnSparkPoints_OnClickListener);
		tvSparkPointsToday.setOnClickListener(btnSparkPoints_OnClickListener);
		tvSparkPointsTotalLabel.setOnClickListener(btnSparkPoints_OnClickListener);
		tvSparkPointsTotal.setOnClickListener(btnSparkPoints_OnClickListener);
		
		rlTrendingNow = getView().findViewById(R.id.rlTrendingNow);
		// Shown only when a response carries a non-empty trending-hashtag string.
		rlTrendingNow.setVisibility(View.GONE);
		
		btnTrendingViewAll = getView().findViewById(R.id.btnTrendingViewAll);
		btnTrendingViewAll.setOnClickListener(btnTrendingViewAll_OnClickListener);

		tvTrendingNowList = (TextView) getView().findViewById(R.id.tvTrendingNowList);
		
		llMobileChat = getView().findViewById(R.id.llMobileChat);
		btnMobileChat = getView().findViewById(R.id.btnMobileChat);
		btnMobileChat.setOnClickListener(btnMobileChat_OnClickListener);

		llMobileBlog = getView().findViewById(R.id.llMobileBlog);
		btnMobileBlog = getView().findViewById(R.id.btnMobileBlog);
		btnMobileBlog.setOnClickListener(btnMobileBlog_OnClickListener);
		
		llFriendFeed = getView().findViewById(R.id.llFriendFeed);
		btnFriendFeed = getView().findViewById(R.id.btnFriendFeed);
		btnFriendFeed.setOnClickListener(btnFriendFeed_OnClickListener);
		
		tvStatusLabel = getView().findViewById(R.id.tvStatusLabel);
		tvStatus = getView().findViewById(R.id.tvStatus);
		tvStatusDate = getView().findViewById(R.id.tvStatusDate);
		ibUpdateStatus = getView().findViewById(R.id.ibUpdateStatus);
		ibUpdateStatus.setOnClickListener(ibUpdateStatus_OnClickListener);
		ivStatusImg = getView().findViewById(R.id.ivStatusImg);
		
		rlFFSection = getView().findViewById(R.id.rlFFSection);

		// initialize fab menu
		isFabMenuOpen = false;
		// Both animations are loaded once here and reused every time the speed-dial menu opens or
		// closes.
		fabOpenAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
		fabCloseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
		vFabMenuBack = getView().findViewById(R.id.vFabMenuBack);
		// Tapping the dimmed backdrop behind the open menu closes it. The backdrop is clickable
		// only while the menu is open.
		vFabMenuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				collapseFabMenu();
			}
		});
		clFabMenu = getView().findViewById(R.id.clFabMenu);
		llFabFood = getView().findViewById(R.id.llFabFood);
		fabFood = getView().findViewById(R.id.fabFood);
		// The speed-dial food and exercise buttons share the listeners of the add buttons on the
		// calorie card, so both routes navigate the same way.
		fabFood.setOnClickListener(trackFoodButtonListener);
		llFabExercise = getView().findViewById(R.id.llFabExercise);
		fabExercise = getView().findViewById(R.id.fabExercise);
		fabExercise.setOnClickListener(trackFitnessButtonListener);
		llFabWater = getView().findViewById(R.id.llFabWater);
		fabWater = getView().findViewById(R.id.fabWater);
		fabWater.setOnClickListener(fabWater_OnClickListener);
		llFabWeight = getView().findViewById(R.id.llFabWeight);
		fabWeight = getView().findViewById(R.id.fabWeight);
		fabWeight.setOnClickListener(fabWeight_OnClickListener);
		llFabChat = getView().findViewById(R.id.llFabChat);
		fabChat = getView().findViewById(R.id.fabChat);
		fabChat.setOnClickListener(fabChat_OnClickListener);
		fab = getView().findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The analytics instance may be null. The event is logged only when it exists, and
				// the menu opens either way.
				if ( appState.mFirebaseAnalytics != null) {
					Bundle bEvent = new Bundle();
					appState.mFirebaseAnalytics.logEvent("nav_home_speeddial_menu", bEvent);
				}
				expandFabMenu();
			}
		});
	}

	/**
	 * Opens the speed-dial menu in two stages. The main button turns 45 degrees, the backdrop
	 * fades to 0.92 alpha and the menu container fades in, all over 300 ms. Only when the
	 * container fade ends does the food row fade in and the other four rows play the open
	 * animation. The flag is set first, so a back press during the animation already closes the
	 * menu.
	 */
	private void expandFabMenu() {
		isFabMenuOpen = true;
		ViewCompat.animate(fab)
				.rotation(45.0f)
				.withLayer()
				.setDuration(300)
				.start();
		ViewCompat.animate(vFabMenuBack)
				.alpha(0.92f)
				.withLayer()
				.setDuration(300)
				.start();
		// A clickable backdrop takes the taps meant for the dashboard underneath and sends them to
		// collapseFabMenu.
		vFabMenuBack.setClickable(true);
		ViewCompat.animate(clFabMenu)
				.alpha(1.0f)
				.withLayer()
				.setDuration(300)
				.setListener(new ViewPropertyAnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(View view) {
						ViewCompat.animate(llFabFood)
								.alpha(1.0f)
								.withLayer()
								.setDuration(200)
								.start();
						llFabExercise.startAnimation(fabOpenAnimation);
						llFabWater.startAnimation(fabOpenAnimation);
						llFabWeight.startAnimation(fabOpenAnimation);
						llFabChat.startAnimation(fabOpenAnimation);
						// The container ends visible at full alpha, which is the state
						// collapseFabMenu starts from.
						clFabMenu.setVisibility(View.VISIBLE);
						clFabMenu.setAlpha(1.0f);
					}
				})
				.start();
	}

    /**
     * Reverses expandFabMenu. The container fades out over 400 ms; once that ends, the food row
     * fades and the other rows play the close animation before the container is made invisible.
     * Meanwhile the backdrop fades to transparent and the main button turns back to 0 degrees.
     * Calling it while the menu is already closed replays the same animations.
     */
    private void collapseFabMenu() {
		isFabMenuOpen = false;
		ViewCompat.animate(clFabMenu)
			.alpha(0.0f)
			.withLayer()
			.setDuration(400)
			.setListener(new ViewPropertyAnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(View view) {
					ViewCompat.animate(llFabFood)
							.alpha(0.0f)
							.withLayer()
							.setDuration(200)
							.start();
					llFabExercise.startAnimation(fabCloseAnimation);
					llFabWater.startAnimation(fabCloseAnimation);
					llFabWeight.startAnimation(fabCloseAnimation);
					llFabChat.startAnimation(fabCloseAnimation);
					// An invisible container does not receive touches, so the hidden rows cannot
					// be tapped after the fade.
					clFabMenu.setVisibility(View.INVISIBLE);
					clFabMenu.setAlpha(0.0f);
				}
			})
			.start();
		ViewCompat.animate(vFabMenuBack)
				.alpha(0.0f)
				.withLayer()
				.setDuration(300)
				.start();
		// Once the backdrop is transparent it stops taking clicks, so taps reach the dashboard
		// again.
		vFabMenuBack.setClickable(false);
		// Alpha is reset to 1 as well, so the main button ends fully opaque whatever its alpha was
		// before.
		ViewCompat.animate(fab)
				.alpha(1.0f)
				.rotation(0.0f)
				.withLayer()
				.setDuration(300)
				.start();
    }
    
	@Override
	public boolean fragOnBack() {
		// Returns true, meaning this fragment consumed the back press, only when the speed-dial
		// menu was open and is now closing. In every other case it returns false.
		boolean bMsgHandled = false;
		if (isFabMenuOpen) {
			collapseFabMenu();
			bMsgHandled = true;
		}
		return bMsgHandled;
	}

    @Override
    public void onResume() {
    	// Refetches the dashboard on every resume, so changes made on other screens show up when
    	// the user returns here.
    	super.onResume();
    	getThreadedHTTPData();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu != null) {
			// Clearing first removes items left by other screens, so menus do not pile up when the
			// user returns. Only non-premium users get the premium action.
			menu.clear();
		}
		if (!this.appState.isPremiumUser) {
			inflater.inflate(R.menu.premium_action, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles only the premium action here. Any other item goes to the base class, and its
		// result is returned.
		boolean bMsgHandled = false;
		switch (item.getItemId()) {
			case R.id.action_premium: {
				((MainActivity) getActivity()).menuControl.gotoSreen(3, null, "PREMIUM");
				if (appState.mFirebaseAnalytics != null) {
					Bundle bEvent = new Bundle();
					appState.mFirebaseAnalytics.logEvent("Premium_Info_Top_Banner", bEvent);
				}
				bMsgHandled = true;
				break;
			}
			default:
				break;
		}
		if (!bMsgHandled) {
			bMsgHandled = super.onOptionsItemSelected(item);
		}
		return bMsgHandled;
	}

	@Override
    // method called when the displayed date changes
    public void updateFragmentData(Date newDate) {
    	// Stores the new date in the shared currentDate field, which the request, the add buttons,
    	// the calorie dialog and the points label all read, and then reloads the dashboard.
    	currentDate = newDate;
    	getThreadedHTTPData();
    }

	/**
	 * Requests the home summary for currentDate. The reply comes back to onPostExecute on the UI
	 * thread, which either shows a raw error or passes the text to processResponseJson.
	 */
	private void getThreadedHTTPData() {
		String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// The date is sent twice, as the shown date and as the goal date, in MM/dd/yyyy with
		// Locale.US so the digits and separators do not depend on the device locale.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=46&dteDateShowing=" + sdf.format(currentDate);
		requestURL += "&iGoalDate=" + sdf.format(currentDate);
		requestURL += "&rformat=json&";
		// The path above ends with &, so the common query string from getStandardQS joins on
		// without another separator.
		requestURL += SPNetworkAsyncTask.getStandardQS(appState, getActivity());

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity()) {
			// update display with response from server
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Once the view is detached no view work is done; only the progress dialog is
				// still dismissed below.
				if (isViewAttached) {
					// Any response containing "Error:" anywhere, other than a JSON object, is shown
					// raw in the dialog and is not parsed.
					if (result.contains("Error:") && !result.trim().startsWith("{")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						// A dialog is not shown over an activity that is finishing.
						if (!getActivity().isFinishing()) {
							builder.show();
						}
					} else {
						try {
							processResponseJson(result);
						} catch (JSONException e) {
							Log.e(TAG, "json parse exception : " + e.toString());
						}
					}
				}
				// regardless of the response, hide the progress dialog
				if (progressDialog1 != null && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
        		}
            }
        };
        spNetworkTask.execute(requestURL);
	}

	/**
	 * Parses the summary reply. An empty reply or one that is not an object shows an Oops alert,
	 * and a success value other than 1 shows the connection alert. A goalsCorrect of 0 hides the
	 * dashboard and shows the blocking setup dialog; otherwise each section present updates its
	 * fields and views. All paths that do not throw end by dismissing the progress dialog and
	 * requesting or showing a notice. A missing key inside a section that is present throws
	 * JSONException to the caller.
	 */
	private void processResponseJson(String strResponse) throws JSONException {
		// load the returned JSON string into the JSONObject object
		if (strResponse.length() > 0) {
			JSONObject joResp = null;
			boolean bGoalsCorrect;
			// use JSONTokener to assign to JSONOBject object
			Object objResp = new JSONTokener(strResponse).nextValue();
			if (objResp instanceof JSONObject) {
				// since this request does not return an array of JSONObject it is safe to cast
				joResp = (JSONObject) objResp;
			} else {
				if (getActivity() != null) {
					// if the response is not a JSONObject, display an error message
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

			// --- our JSONObject should always have a element called 'success' ---
			if (joResp != null) {
				// A missing success key is treated as failure and gets the connection alert.
				if (joResp.has("success") && joResp.getInt("success") == 1) {
					bGoalsCorrect = true;
					// A missing goalsCorrect key counts as correct. Only a value that parses to 0
					// leads to the setup error path.
					if (joResp.has("goalsCorrect")) {
						// get int value via safeParseInt
						String strGoalsCorrect = joResp.getString("goalsCorrect");
						int iGoalsCorrect = Utilities.safeParseInt(strGoalsCorrect);
						if (iGoalsCorrect == 0) {
							bGoalsCorrect = false;
						}
					}
					if (bGoalsCorrect) {
                    	// set the visibility of the containing relative layout to true
                    	rlMain.setVisibility(View.VISIBLE);

                    	// Only "NO", in any letter case, turns metric off. Any other value turns
                    	// it on, and a missing key leaves the setting as it was.
                    	if (joResp.has("isMetricUser")) {
							String strMeticUser = joResp.getString("isMetricUser");
							if (strMeticUser.equalsIgnoreCase("NO")) {
								appState.setIsMetric(false);
							} else {
								appState.setIsMetric(true);
							}
						}

                        // *** Calories ***
                        calEatenValue = 0;
                        calEatenRangeLow = 0;
                        calEatenRangeHigh = 0;
                       // Each value is reset to 0 before its section is read, so a response
                       // without that section shows zeros rather than the numbers from the
                       // previous date.
                       if (joResp.has("objCalorie")) {
                       		JSONObject objCalorie = joResp.getJSONObject("objCalorie");
                       		String strCalEaten = objCalorie.getString("caleatentoday");
		            		calEatenValue = Utilities.safeParseInt(strCalEaten);
		            		
		            		String strCalRangeLow = objCalorie.getString("calgoaltodaylow");
		            		calEatenRangeLow = Utilities.safeParseInt(strCalRangeLow);
		            		
		            		String strCalRangeHigh = objCalorie.getString("calgoaltodayhigh");
		            		calEatenRangeHigh = Utilities.safeParseInt(strCalRangeHigh);
                       }

                       // *** Fitness ***
                       calBurnedValue = 0;
                       if (joResp.has("objCardio")) {
                       		JSONObject objCardio = joResp.getJSONObject("objCardio");
                       		String strDailyMinutes = objCardio.getString("iDailyMinuteTotal");
		            		int iDailyMinutes = Utilities.safeParseInt(strDailyMinutes);
		            		String strDailyCalories = objCardio.getString("iDailyCalorieTotal");
		            		// Of the cardio figures, only the daily calorie total reaches the
		            		// dashboard, as calBurnedValue.
		            		calBurnedValue = Utilities.safeParseInt(strDailyCalories);
		            		String strDailyGoal = objCardio.getString("iDailyCalorieGoal");
		            		int iDailyGoal = Utilities.safeParseInt(strDailyGoal);
                       }

                       // *** Calorie Goal ***
                       origCalGoalLow = 0;
                       origCalGoalHigh = 0;
                       if (joResp.has("objCalorieGoal")) {
                       		JSONObject objCalorieGoal = joResp.getJSONObject("objCalorieGoal");
					   		
					   		String strIsUsingNewCalorieGoal = objCalorieGoal.getString("isUsingNewCalorieGoal");
		           			// Parsed the same way as the other numbers. It picks net mode or
		           			// eaten-only mode for the remaining-calorie math below.
		           			newCalGoalFlag = Utilities.safeParseInt(strIsUsingNewCalorieGoal);
		           			
		           			String strOrigCalGoalLow = objCalorieGoal.getString("caloriegoallow");
		           			origCalGoalLow = Utilities.safeParseInt(strOrigCalGoalLow);
		           			String strOrigCalGoalHigh = objCalorieGoal.getString("caloriegoalhigh");
		           			origCalGoalHigh = Utilities.safeParseInt(strOrigCalGoalHigh);
                       }

                       // *** Top Stories ***
                       if (joResp.has("objTopStories")) {
						   JSONObject objTopStories = joResp.getJSONObject("objTopStories");
						   JSONArray topStoriesList = objTopStories.getJSONArray("topStoriesList");
						   // only update if the article list is empty
						   if (appState.listArticles.size() < 1) {
							   appState.listArticles.clear();
							   // read the returned article json into the array
							   for (int idx = 0; idx < topStoriesList.length(); idx++) {
							   	JSONObject row = topStoriesList.getJSONObject(idx);
							   	appState.listArticles.add(new SPArtcileItem(
							   			row.getString("title"),
										row.getString("linkURL"),
										row.getString("imageURL")
								));
							   }
							   // add the last one : "see more" image
							   appState.listArticles.add(new SPArtcileItem(
									   "", "", "http://www.tracker.example/assets/see_more_coaches_corner.jpg"
							   ));
							   // The loop above adds one item per story, followed by a final item
							   // with an empty title, an empty link and a fixed image. The pager
							   // therefore always has one more page than the response had stories,
							   // and the adapter again gets its own copy.
							   ArrayList<SPArtcileItem> listArticles = (ArrayList<SPArtcileItem>) appState.listArticles.clone();
							   vpTopStories.setAdapter(new ArticlePagerAdapter(getActivity(), listArticles));
							   vpTopStories.getAdapter().notifyDataSetChanged();
						   }
                       }

                       // *** SparkPoints ***
                       spWheelPoints = 0;
                       // The wheel fields are reset, with a fixed default winner value and a new
                       // empty slot list, so a response without objSparkPoits still builds a
                       // complete SparkPointData.
                       spPointsToday = 0;
                       spPointsTotal = 0;
                       spPointsMonth = 0;
                       spPointsGoal = 0;
                       strPointWinner = "3";
                       listSparkPoints2 = new ArrayList<>();
                       // get the JSONObject that contains the SparkPoint Wheel data
                       if (joResp.has("objSparkPoits")) {
                       		JSONObject objSparkPoits = joResp.getJSONObject("objSparkPoits");
                       		
                       		String strSPWinningPoints = objSparkPoits.getString("sparkpointswheel");
		            		spWheelPoints = Utilities.safeParseInt(strSPWinningPoints);
		            		
		            		String strSPPointsToday = objSparkPoits.getString("sparkpointstoday");
		            		spPointsToday = Utilities.safeParseInt(strSPPointsToday);
		            		String strSPPointsTotal = objSparkPoits.getString("sparkpointstotal");
		            		spPointsTotal = Utilities.safeParseInt(strSPPointsTotal);
		            		String strSPPointsMonth = objSparkPoits.getString("sparkpointsmonth");
		            		spPointsMonth = Utilities.safeParseInt(strSPPointsMonth);
		            		String strSPPointsGoal = objSparkPoits.getString("sparkpointsmonthgoal");
		            		spPointsGoal = Utilities.safeParseInt(strSPPointsGoal);
		            		
		            		strPointWinner = objSparkPoits.getString("sparkpointswheelwinner");
		            		
		            		JSONArray slotList = objSparkPoits.getJSONArray("sparkpointswheelslotlist");
							for (int idx = 0; idx < slotList.length(); idx++) {
		            			// Slot labels are trimmed, so spaces around them in the reply do
		            			// not reach the wheel.
		            			listSparkPoints2.add(slotList.getString(idx).trim());
		            		}

		            		if (objSparkPoits.has("monthly_challenge")) {
		            			// When the flag is true, tapping the month label or the points bar
		            			// opens the learn-more screen. A false value attaches nothing.
		            			boolean showInfoLink = objSparkPoits.getBoolean("monthly_challenge");
		            			if (showInfoLink) {
		            				tvSparkPointLabel.setOnClickListener(tvLearnMoreLink_OnClickListener);
		            				pbSparkPoints.setOnClickListener(tvLearnMoreLink_OnClickListener);
								}
							}
                       }
                       cntSPList = listSparkPoints2.size();
                       SparkPointData spd = new SparkPointData(
                       		spWheelPoints, spPointsToday, spPointsTotal, spPointsMonth, spPointsGoal,
							strPointWinner, listSparkPoints2
					   );
                       // The wheel receives all points values and slot labels at once and is made
                       // visible only after that. The month, today and total texts are filled in
                       // by widSparkPointsWheel_OnPointsUpdateListener, which was registered on
                       // the wheel in onActivityCreated.
                       widSparkPointsWheel.updateSparkPoints(spd);
					   widSparkPointsWheel.setVisibility(View.VISIBLE);
                       
                       // *** build the mobile chat object ***
                       if (joResp.has("objMobileChat")) {
                       		ArrayList<MobileChatItem> mobileChatList = new ArrayList<>();
							MobileChatListAdapter mobileChatAdapter;
	                       
                       		JSONObject objMobileChat = joResp.getJSONObject("objMobileChat");
                       		JSONArray jsonChatList = objMobileChat.getJSONArray("threadList");
                       		for (int idx = 0; idx < jsonChatList.length(); idx++) {
								JSONObject row = jsonChatList.getJSONObject(idx);
								mobileChatList.add(new MobileChatItem(
										row.getLong("threadid"),
										row.getString("threadentry"),
										row.getString("imageUrl"),
										row.getString("username"),
										row.getString("threadDate"),
										row.getInt("totalreplies"),
										row.getInt("forumid")
								));
							}
                       		// Old rows are removed first, so each refresh replaces the chat list
                       		// instead of adding to it. The adapter then inflates one row per
                       		// thread into the layout.
                       		llMobileChat.removeAllViews();
	                       	mobileChatAdapter = new MobileChatListAdapter(getActivity(), R.layout.listview_mobilechat_item_home, mobileChatList);
							mobileChatAdapter.InflateRows(llMobileChat);

                       		if (objMobileChat.has("trendingHashtags"))	{
	                       		String strTrendingHashtags = objMobileChat.getString("trendingHashtags");
	                       		if (!(strTrendingHashtags.isEmpty())) {
	                       			// Each comma gets two spaces after it, so "#walk,#yoga"
	                       			// becomes "#walk,  #yoga". This spaces the tags apart, and the
	                       			// comma stays outside each match.
	                       			tvTrendingNowList.setText(strTrendingHashtags.replace(",", ",  "));
	                       			// linkify those hash tags
							        Linkify.addLinks(tvTrendingNowList, tagMatcher, newActivityURL);
	                       			rlTrendingNow.setVisibility(View.VISIBLE);
	                       		}
		                   	}
                       } // if (joResp.has("objMobileChat")) {

					   // *** build the blog object ***
					   if (joResp.has("objMobileBlog")) {
						   ArrayList<MobileBlogItem> mobileBlogList = new ArrayList<>();
						   MobileBlogAdapter mobileBlogAdapter;

						   JSONObject objMobileBlog = joResp.getJSONObject("objMobileBlog");
						   JSONArray jsonBlogList = objMobileBlog.getJSONArray("blogList");
						   for (int idx = 0; idx < jsonBlogList.length(); idx++) {
							   JSONObject row = jsonBlogList.getJSONObject(idx);
							   mobileBlogList.add(new MobileBlogItem(
									row.getLong("blogid"),
									row.getString("blogtitle"),
									row.getString("blogsummary"),
									row.getString("imageUrl"),
									row.getString("username"),
									row.getString("blogdate"),
									row.getString("blogImg"),
									row.getInt("commentcnt")
							   ));
						   }
						   // Removing the old rows first makes each refresh replace the blog list,
						   // as with the chat rows.
						   llMobileBlog.removeAllViews();
						   mobileBlogAdapter =
								new MobileBlogAdapter(getActivity(), R.layout.listview_mobileblog_item, mobileBlogList);
						   mobileBlogAdapter.InflateRows(llMobileBlog);
					   }

                       // *** My Status ***
                       String strStatus = "";
                       // The status values default to empty, so a response without objFriendFeed
                       // clears the status text and hides its image.
                       String strStatusDate = "";
                       String strStatusImg = "";
                       int ffListCnt = 0;
                       if (joResp.has("objFriendFeed")) {
                       		JSONObject objFriendFeed = joResp.getJSONObject("objFriendFeed");
                       		strStatus = objFriendFeed.getString("status");
                       		strStatusDate = objFriendFeed.getString("statusDate");
                       		strStatusImg = objFriendFeed.getString("statusImgUrl");
                       		
                       		// *** build the friendfeed object ***
		                    ArrayList<FriendFeedItem> ffList = new ArrayList<>();
		                    FriendFeedListAdapter ffAdapter;
                       	   
                       		JSONArray jsonFFList = objFriendFeed.getJSONArray("friendFeedList");
                       		for (int idx = 0; idx < jsonFFList.length(); idx++) {
                       			JSONObject row = jsonFFList.getJSONObject(idx);
	                       		ffList.add(new FriendFeedItem(
	                       				row.getLong("user_number"),
								 		row.getString("ffentry"),
								 		row.getInt("fftype"),
								 		row.getString("profilePhotoURL"),
								 		row.getString("username"),
								 		row.getString("ffdate"),
								 		row.getString("ffImageUrl"),
								 		row.getInt("commentcnt"),
								 		row.getInt("likecnt"),
								 		row.getString("ffactionid")						   				
		                       	   ));
		                       	   // ffListCnt counts only rows actually parsed. It stays 0 when
		                       	   // the section or its list is missing or empty.
		                       	   ffListCnt++;
                       		}
                       		llFriendFeed.removeAllViews();
		                    ffAdapter =	new FriendFeedListAdapter(getActivity(), R.layout.listview_friendfeed_item, ffList);
		                    ffAdapter.InflateRows(llFriendFeed);
                       }
                       if (ffListCnt == 0) {
						   // The friend-feed section is hidden whenever a response brings no rows.
						   rlFFSection.setVisibility(View.GONE); // no data in friend feed area so hide it
					   }
                       
                       // The status may contain HTML markup, so it goes through Html.fromHtml
                       // instead of being set as plain text.
                       tvStatus.setText(Html.fromHtml(strStatus));
                       tvStatusDate.setText(Utilities.formatDaysBack(strStatusDate));
                       if (strStatusImg.isEmpty()) {
                       	ivStatusImg.setVisibility(View.GONE);
                       } else {
                       	ivStatusImg.setVisibility(View.VISIBLE);
                       	ivStatusImg.setContentDescription(strStatus);
						// The image is loaded off the UI thread into the view. The status text
						// also serves as its content description.
						ImageDownloader.loadDrawableOnThread(strStatusImg, ivStatusImg);
                       }
                    
                    	// -----------------------------------
                    	// -- END PROCESSING RESPONSE  --
                    
                    	calRemainRangeHigh = 0;
                    	// Both ends start at 0 and are set by one of the two goal modes below.
                    	calRemainRangeLow = 0;
                    	String strCalRemain = "";
	                    
                    	// In net mode, eaten minus burned is taken from the original goal range.
                    	// Example: eaten 1,200, burned 300 and a goal of 1,500 to 1,800 give a net
                    	// of 900 and a remaining range of 600 to 900.
                    	if (newCalGoalFlag == 1) {
                    		int calNetAmt = calEatenValue - calBurnedValue;
                    		
                    		calRemainRangeLow = origCalGoalLow - calNetAmt;
                    		// The low end is never kept below 0. For example, a net of 1,700
                    		// against a low goal of 1,500 gives a low of 0, and the high end is
                    		// clamped the same way below.
                    		if (calRemainRangeLow < 0) {
                    			calRemainRangeLow = 0;
                    		}
                    		calRemainRangeHigh = origCalGoalHigh - calNetAmt;
                    		
                    		strCalRemain = calRemainRangeLow + " - " + calRemainRangeHigh;
                    		if (calRemainRangeHigh <= 0) {
                    			calRemainRangeHigh = 0;
                    		}
                    	} else {
						    // In eaten-only mode burned calories are ignored. Example: a daily
						    // range of 1,600 to 1,900 with 1,200 eaten leaves 400 to 700.
						    calRemainRangeLow = calEatenRangeLow - calEatenValue;
                    		if (calRemainRangeLow < 0) {
                    			calRemainRangeLow = 0;
                    		}
                    		calRemainRangeHigh = calEatenRangeHigh - calEatenValue;
                    		
	                    	strCalRemain = calRemainRangeLow + " - " + calRemainRangeHigh;
                    		if (calRemainRangeHigh <= 0) {
	                    		calRemainRangeHigh = 0;
	                    	}
					 	}
					 	
					 	// Before anything is eaten the figure is the whole goal, so the label says
					 	// goal instead of remaining.
					 	if (calEatenValue == 0) {
					 		tvCalRemainLabel.setText("Daily Calorie Goal");
					 	} else {
					 		tvCalRemainLabel.setText("Calories Remaining Today");
					 	}
	                    
                    	// The bar measures the same amount as the mode: net calories in net mode,
                    	// eaten calories otherwise.
                    	int calNetAmtProg = 0;
                    	if(newCalGoalFlag == 1) {
                    		calNetAmtProg = calEatenValue - calBurnedValue;
	                    } else {
                    		calNetAmtProg = calEatenValue;
	                    }

                    	// start from the green drawable; it is tinted red below when the
                    	// value exceeds the maximum
                    	pbCalRemain.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_green));
                    	
                    	// With a positive amount, the maximum is the original high goal and the
                    	// bar is tinted red once the amount passes it. For example, 900 of 1,800
                    	// fills half the bar in green, while 2,000 of 1,800 fills it fully in red.
                    	if(calNetAmtProg > 0) {
						// set the max value on the progress bar to the calorie high range value
						// if calorie eaten value exceeds this, progress bar will overflow
                    	    pbCalRemain.setMax(origCalGoalHigh);
                    	    pbCalRemain.setProgress(calNetAmtProg);
                    	    if (calNetAmtProg > origCalGoalHigh) {
                    	    	pbCalRemain.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    	    }
                    	} else {
                    		// With a net of zero or less, the maximum is the high remaining value
                    		// plus burned minus eaten, and the progress is eaten calories. Example
                    		// in net mode: eaten 200, burned 500 and a high goal of 1,800 give a
                    		// remaining high of 2,100, a maximum of 2,400 and a progress of 200.
                    		int maxvalue = calRemainRangeHigh+(calBurnedValue-calEatenValue);
                    		pbCalRemain.setMax(maxvalue);
                    		pbCalRemain.setProgress(calEatenValue);
                    		if(calEatenValue > maxvalue) {
                    			pbCalRemain.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    		}
                    	}
                    
                    	// The remaining text is "low to high" with digit grouping for the device
                    	// locale, so "600 to 900" or "1,200 to 1,500".
                    	String strCalRemain2 = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format((long) calRemainRangeLow) + " to "
                    			+ NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format((long) calRemainRangeHigh);
                    	
                    	// Once the amount passes the original low goal, only the high remaining
                    	// value is shown. For example, a net of 1,600 against 1,500 to 1,800 shows
                    	// "200".
                    	if(calNetAmtProg > origCalGoalLow) {
	                    	strCalRemain2 = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format((long) calRemainRangeHigh);
                    	}

                    	tvCalRemain.setText(strCalRemain2);
                    	tvCalEatenAmt.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format((long) calEatenValue));
                    	tvCalBurnedAmt.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format((long) calBurnedValue));

                    	// Premium features
                    	if (appState.isPremiumUser) {
                       		// The email label starts hidden on each premium response and is shown
                       		// again only when the reply carries non-empty label copy.
                       		tvEmailCoachStatus.setVisibility(View.GONE);

							if (joResp.has("objPremium")) {
                       		   JSONObject objPremHome = joResp.getJSONObject("objPremium");

                       		   emailCanSend = 0;
                           	   if (objPremHome.has("emailCanSend")) {
                           	   	   String strEmailCanSend = objPremHome.getString("emailCanSend");
                           	   	   emailCanSend = Utilities.safeParseInt(strEmailCanSend);
                           	   }
                        
                               if (objPremHome.has("coachButtonCopy")) {
                                   String coachButtonCopy = objPremHome.getString("coachButtonCopy");
                                   tvSmartStartDesc.setText(coachButtonCopy);
                               }
                               if (objPremHome.has("emailLabelCopy")) {
                                   String emailLabelCopy = objPremHome.getString("emailLabelCopy");
                                   if (!emailLabelCopy.isEmpty()) {
                                       tvEmailCoachStatus.setText(emailLabelCopy);
                                       tvEmailCoachStatus.setVisibility(View.VISIBLE);
                                   }
                               }
                               if (objPremHome.has("emailButtonCopy")) {
                                   String emailButtonCopy = objPremHome.getString("emailButtonCopy");
                                   tvEmailCoach.setText(emailButtonCopy);
                                   tvEmailCoach.setVisibility(View.VISIBLE);
                               }
                               // Only a non-empty address replaces the stored user email.
                               if (objPremHome.has("strUserEmail")) {
                                   String strUserEmail = objPremHome.getString("strUserEmail");
                                   if (!strUserEmail.isEmpty()) {
                                       appState.UserEmail = strUserEmail;
                                   }
                               }
                           }
                       }

			   		} else {
						// hide the main display
						rlMain.setVisibility(View.INVISIBLE);

						// Marking the notice as displayed stops displayNotification from opening a
						// popup over the setup error, and any popup already open is dismissed. The
						// setup dialog cannot be cancelled, so the user has to act on it.
						appState.bNotificationDisplayed = true;
						// dismiss the other notice
						if (dialogNotice != null) {
							dialogNotice.dismiss();
						}
						SetupErrorDialog setupErrorDialog = new SetupErrorDialog();
						setupErrorDialog.setCancelable(false);
						if (!getActivity().isFinishing()) {
							setupErrorDialog.show(getActivity().getSupportFragmentManager(), "SETUPERRORDIALOG");
						}
			   		}
			   }	else {
				   if (getActivity() != null) {
					   // otherwise, display an error message
					   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					   builder.setTitle("Oops");
					   builder.setMessage("An error occurred. Please make sure you are connected and try again.");
					   builder.setPositiveButton("ok", null);
					   if (!getActivity().isFinishing()) {
					   		builder.show();
					   }
				   }
			   }
		   } // if (joResp != null) {
		} else {
			if (getActivity() != null) {
				// print an error message because we had zero length response
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Oops");
				builder.setMessage("An error occurred. Please make sure you are connected and try again.");
				builder.setPositiveButton("ok", null);
				if (!getActivity().isFinishing()) {
					builder.show();
				}
			}
		}

        // Dismissed here as well, since this method can finish with the progress dialog still
        // showing.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
        	progressDialog1.dismiss();
		}
        
		// retrieve notifications
        if (!appState.bDisplayNotification) {
			getNotifications();
		} else {
			displayNotification();
		}
    }

    /**
     * Reads launch counts and dates from the USERINFO preferences and works out the whole calendar
     * days since the last launch. It sends these with the user number to the notification
     * endpoint, and a reply without "Error:" goes to parseResponseNotice. Nothing happens when the
     * fragment has no activity.
     */
    private void getNotifications() {
        if (getActivity() != null) {
        	// get shared preferences file
			SharedPreferences settings = getActivity().getSharedPreferences("USERINFO", 0);
			// Missing counters count as 0 launches.
			int intAllTimeLaunches = settings.getInt("USER_ALLTIMELAUNCHES", 0);
			int intVersionLaunches = settings.getInt("USER_VERSIONLAUNCHES", 0);
			
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			// This local currentDate is the real time of the call and hides the field of the same
			// name. The day count is therefore measured against today, not against the date on
			// screen.
			Date currentDate = new Date();
			
			// Missing launch dates default to today, which gives a day count of 0.
			String strFirstLaunchDate = settings.getString("USER_FIRSTLAUNCHDATE", sdf.format(currentDate));
			String strLastLaunchDate = settings.getString("USER_LASTLAUNCHDATE", sdf.format(currentDate));
			Date dteFirstLaunchDate;
			Date dteLastLaunchDate;
			try {
				dteFirstLaunchDate = sdf.parse(strFirstLaunchDate);
				dteLastLaunchDate = sdf.parse(strLastLaunchDate);
			} catch (Exception e) {
				// If either stored date cannot be parsed, both fall back to now.
				dteFirstLaunchDate = currentDate;
				dteLastLaunchDate = currentDate;
			}
			
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(dteLastLaunchDate);
			long daysBetween = 0;
			// Steps one calendar day at a time from the last launch date until it reaches today's
			// date string or passes now. Example: a last launch two days ago at midnight counts 1,
			// then 2, then stops when the formatted date matches today's. A last launch later than
			// now counts 0.
			while (calendar.getTime().before(currentDate) && !sdf.format(calendar.getTime()).equals(sdf.format(currentDate))) {
			    calendar.add(Calendar.DAY_OF_MONTH, 1);
			    ++daysBetween;
			}
			
			String requestURL = "/iphone/notification_inapp.asp?un=" + appState.getUserNumber() +
    				"&iVersionLaunches=" + intVersionLaunches + "&iAllTimeLaunches=" + intAllTimeLaunches + "&iDaysBetweenLaunches=" +
    				daysBetween + "&dtFirstLaunch=" + sdf.format(dteFirstLaunchDate) + "&" +
    				SPNetworkAsyncTask.getStandardQS(appState, getActivity());
            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(getActivity()) {
            	// update display with response from server
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (isViewAttached) {
						// Unlike the summary request, any reply containing "Error:" is shown raw,
						// whether or not it is JSON.
						if (result.contains("Error:")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage(result);
							builder.setPositiveButton("ok", null);
							if (!getActivity().isFinishing()) {
								builder.show();
							}
						} else {
							parseResponseNotice(result);
						}
					}
					// regardless of the response, hide the progress dialog
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
                }
            };
            spNetworkTask.execute(requestURL);
        }
    }

    /**
     * Reads a notice reply. When bIsError is 0, it marks a notice as pending and not yet shown,
     * stores every field in appState.spNotice and shows it at once. Any failure, such as a reply
     * that is not a JSON object or lacks a key, is caught and ends the method without showing
     * anything.
     */
    private void parseResponseNotice(String strResponse) {
    	 // The progress dialog is dismissed again here, since this method is reached straight from
    	 // the reply callback.
    	 if (progressDialog1 != null && progressDialog1.isShowing()) {
    	 	progressDialog1.dismiss();
    	 }
    	 
    	 try {
    	 	if (strResponse.length() > 0) {
    	 		JSONObject joResp = (JSONObject) new JSONTokener(strResponse).nextValue();
				
    	 	    if (joResp.has("bIsError")) {
    	 	    	int intIsError = joResp.getInt("bIsError");
    	 	    	if (intIsError == 0) {
    	 	    		appState.bDisplayNotification = true;
    	 	    		appState.bNotificationDisplayed = false;
    	 	    		
    	 	    		String msg = joResp.getString("strMessage");
		        	   	int type = joResp.getInt("bPopup");
		        	   	String url = joResp.getString("strURL");
		        	   	String btnAccept = joResp.getString("strButtonAccept");
		        	   	String btnCancel = joResp.getString("strButtonCancel");
       	    		   	String xBackgroundColor = joResp.getString("xBackgroundColor");
       	    		   	String xTextColor = joResp.getString("xTextColor");
                        int open = joResp.getInt("bOpenExternal");
                        String strFirebaseEventName = "";
                        // The analytics event name is optional and defaults to empty, which the
                        // banner tap treats as no event to log.
                        if (joResp.has("strFirebaseEventName")) {
                        	strFirebaseEventName = joResp.getString("strFirebaseEventName");
						}
		        	   	appState.spNotice = new SPNotification(
								msg,type,url,btnAccept,btnCancel,xBackgroundColor,xTextColor,open, strFirebaseEventName);
		        	   	displayNotification();
    	 	    	}
    	 	    }
    	 	}
         } catch (Exception e) {
         }
    }
    
    /**
     * Shows the pending notice in one of two forms. Type 1 opens a non-cancelable popup once, and
     * the flags change only if the dialog was actually shown, so a finishing activity leaves the
     * notice pending. Type 0 fills and shows the banner view, and tapping it clears the pending
     * flag and follows the notice URL. Other types show nothing.
     */
    private void displayNotification() {
    	if(appState.bDisplayNotification && (appState.spNotice != null)) {
           if((appState.spNotice.intType == 1) && !(appState.bNotificationDisplayed)) {
    	   		dialogNotice = new FragmentNotificationDialog();
    	   		dialogNotice.setCancelable(false);
				if (getActivity() != null && !getActivity().isFinishing()) {
					dialogNotice.show(getActivity().getSupportFragmentManager(), "notice");
					appState.bNotificationDisplayed = true;
					appState.bDisplayNotification = false;
				}
           } else if(appState.spNotice.intType == 0) {
        	   RelativeLayout rlNoticeView = (RelativeLayout) getView().findViewById(R.id.rlNoticeView);
        	   TextView tvNoticeTxt = (TextView) getView().findViewById(R.id.tvNoticeTxt);
        	   // An empty color string leaves the layout's own background as it is.
        	   if(!appState.spNotice.cBackground.isEmpty()) {
        		   String hexColor;
        		   if(appState.spNotice.cBackground.contains("#")) {
        			   hexColor = appState.spNotice.cBackground;
        		   } else {
        			   // A color without # is read as a decimal integer, and its low 24 bits are
        			   // written as six hex digits, so "16711680" becomes "#FF0000".
        			   hexColor = String.format("#%06X", (0xFFFFFF & Integer.parseInt(appState.spNotice.cBackground) ));
        		   }
        		   rlNoticeView.setBackgroundColor(Color.parseColor(hexColor));
        	   }
        	   tvNoticeTxt.setText(appState.spNotice.strMsg);
        	   // Text color follows the same rule as the background: empty leaves it alone, # is
        	   // used as is, and otherwise the value is read as a decimal number.
        	   if(!appState.spNotice.cText.isEmpty()) {
        		   String hexColor;
        		   if(appState.spNotice.cText.contains("#")) {
        			   hexColor = appState.spNotice.cText;
        		   } else {
        			   hexColor = String.format("#%06X", (0xFFFFFF & Integer.parseInt(appState.spNotice.cText) ));
        		   }
        		   tvNoticeTxt.setTextColor(Color.parseColor(hexColor));
        	   }
        	   rlNoticeView.setVisibility(View.VISIBLE);
    		   rlNoticeView.setOnClickListener(new View.OnClickListener() {
    			   public void onClick(View v) {
    				   // Clearing the pending flag makes the next processed response ask the
    				   // server for a new notice instead of showing this one again.
    				   appState.bDisplayNotification = false;

    				   if (appState.mFirebaseAnalytics != null &&
							   appState.spNotice.strFirebaseEventName != null &&
							   !appState.spNotice.strFirebaseEventName.isEmpty()) {
    				   		Bundle bEvent = new Bundle();
    				   		appState.mFirebaseAnalytics.logEvent(appState.spNotice.strFirebaseEventName, bEvent);
					   }

    				   // The coaching deep-link string is checked first. Otherwise, a
    				   // bOpenExternal of 1 hands the URL to an outside viewer through a browsable
    				   // VIEW intent, and anything else opens it in the in-app web view.
    				   if (appState.spNotice.strURL.contains("sparkpeopletracker://coaching")) {
						   ((MainActivity)getActivity()).menuControl.gotoSreen(18, null, null);
					   } else if (appState.spNotice.intOpenExternal == 1) {
						   Intent intent = new Intent();
						   intent.setAction(Intent.ACTION_VIEW);
						   intent.addCategory(Intent.CATEGORY_BROWSABLE);
						   intent.setData(Uri.parse(appState.spNotice.strURL));
						   getActivity().startActivity(intent);
					   } else {
                           MenuControl menuControl = ((MainActivity)getActivity()).menuControl;
					   		// Chat URLs and all other URLs open the same web view screen and
					   		// differ only in the webviewIndex extra.
					   		if (appState.spNotice.strURL.contains("mobile-chat/")) {
								Bundle bMobileChat = new Bundle();
								bMobileChat.putInt("com.meldavel.androidtracker.webviewIndex", 12);
								bMobileChat.putInt("com.meldavel.androidtracker.showBack", 1);
								bMobileChat.putString("com.meldavel.androidtracker.viewurl", appState.spNotice.strURL);
								menuControl.gotoSreen(24, bMobileChat, "MOBILECHAT");
							} else {
								Bundle bNews = new Bundle();
								bNews.putInt("com.meldavel.androidtracker.webviewIndex", -1);
								bNews.putInt("com.meldavel.androidtracker.showBack", 1);
								bNews.putString("com.meldavel.androidtracker.viewurl", appState.spNotice.strURL);
								menuControl.gotoSreen(24, bNews, "MOBILECHAT");
							}
					   }
    			   }
    		   });
           }
    	}
    }

// CLICK LISTENERS ____________________________________________________________________________________
// ____________________________________________________________________________________________________
	private View.OnClickListener viewLogFood_OnClickListener = new View.OnClickListener() {
		// Opens the food log screen at its default position.
		public void onClick(View v) {
			((MainActivity)getActivity()).menuControl.gotoSreen(1, null, null);
		}
	};

	private View.OnClickListener viewLogFitness_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the same log screen as the food amount, with a bundle asking it to scroll to
			// the fitness section.
			MenuControl menuControl = ((MainActivity)getActivity()).menuControl;
			Bundle bundle = new Bundle();
			bundle.putString("com.meldavel.androidtracker.scrollToSection", "fitness");
			menuControl.gotoSreen(1, bundle, null);
		}
	};

	private View.OnClickListener trackFoodButtonListener = new View.OnClickListener() {
		// Logs the tap, switches the main screen to the log, then starts AddFoodActivity with the
		// shown date in MM/dd/yyyy and the INTENT_TODAY_TO_FOOD_SEARCH source constant. Used by
		// both the card button and the speed-dial food button.
		public void onClick(View v) {
			if (appState.mFirebaseAnalytics != null) {
				Bundle bEvent = new Bundle();
				appState.mFirebaseAnalytics.logEvent("nav_home_track_food", bEvent);
			}
			((MainActivity)getActivity()).menuControl.gotoSreen(1, null, null);
			Intent intent = new Intent(getActivity(), AddFoodActivity.class);
			String DATE_FORMAT = "MM/dd/yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			intent.putExtra("com.meldavel.app.currentDate", sdf.format(currentDate));
			intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_TODAY_TO_FOOD_SEARCH);
			startActivity(intent);
		}
	};
    
    private View.OnClickListener trackFitnessButtonListener = new View.OnClickListener() {
        // Navigates twice in a row: first to the log with the fitness section requested, then to
        // the fitness search screen with the shown date and the INTENT_TODAY_TO_FITNESS_SEARCH
        // constant. Used by the card button and the speed-dial exercise button.
        public void onClick(View v) {
			if (appState.mFirebaseAnalytics != null) {
				Bundle bEvent = new Bundle();
				appState.mFirebaseAnalytics.logEvent("nav_home_track_fitness", bEvent);
			}
            String DATE_FORMAT = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			MenuControl menuControl = ((MainActivity)getActivity()).menuControl;
            Bundle bundle = new Bundle();
            bundle.putString("com.meldavel.androidtracker.scrollToSection", "fitness");
			menuControl.gotoSreen(1, bundle, null);
			Bundle extras = new Bundle();
			extras.putString("com.meldavel.app.currentDate", sdf.format(currentDate));
			extras.putInt("com.meldavel.app.fromIntent", Constants.INTENT_TODAY_TO_FITNESS_SEARCH);
			menuControl.gotoSreen(6, extras, null);
        }
    };

	private  View.OnClickListener fabWater_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (appState.mFirebaseAnalytics != null) {
				Bundle bEvent = new Bundle();
				appState.mFirebaseAnalytics.logEvent("nav_home_fab_water", bEvent);
			}
			((MainActivity)getActivity()).menuControl.gotoSreen(8, null, null);
		    // The menu is closed after navigating, so it is shut if the user comes back to this
		    // fragment.
		    if (isFabMenuOpen) {
		        collapseFabMenu();
            }
		}
	};

	private  View.OnClickListener fabWeight_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (appState.mFirebaseAnalytics != null) {
				Bundle bEvent = new Bundle();
				appState.mFirebaseAnalytics.logEvent("nav_home_fab_weight", bEvent);
			}
			((MainActivity)getActivity()).menuControl.gotoSreen(7, null, null);
            if (isFabMenuOpen) {
                collapseFabMenu();
            }
		}
	};

	private  View.OnClickListener fabChat_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (appState.mFirebaseAnalytics != null) {
				Bundle bEvent = new Bundle();
				appState.mFirebaseAnalytics.logEvent("nav_home_fab_chat", bEvent);
			}
            Bundle bundle = new Bundle();
            // Opens the chat screen on tab index 0 with its showdialog flag set to 1.
            bundle.putInt("com.meldavel.androidtracker.tabIndex", 0);
            bundle.putInt("com.meldavel.androidtracker.showdialog", 1);
			((MainActivity) getActivity()).menuControl.gotoSreen(20, bundle, null);
            if (isFabMenuOpen) {
                collapseFabMenu();
            }
		}
	};

	/**
	 * Required by the pager but does nothing. Page changes need no handling here.
	 */
	private ViewPager.OnPageChangeListener vpTopStories_OnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int i) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener llCalRemain_OnClickListener = new View.OnClickListener() {
		// Sends the calorie fields from the last processed response as dialog arguments, so before
		// any response every value is 0. The date string here uses the device default locale,
		// unlike the request formats that use Locale.US.
		public void onClick(View v) {
	     	CalorieSummaryDialog calsumDialog = new CalorieSummaryDialog();
	     	Bundle bArgs = new Bundle();
	     	
	     	bArgs.putInt("newCalGoalFlag", newCalGoalFlag);
	     	bArgs.putInt("origCalGoalLow", origCalGoalLow);
	     	bArgs.putInt("origCalGoalHigh", origCalGoalHigh);
	     	bArgs.putInt("dailyCalGoalLow", calEatenRangeLow);
	     	bArgs.putInt("dailyCalGoalHigh", calEatenRangeHigh);
	     	bArgs.putInt("calEatenValue", calEatenValue);
	     	bArgs.putInt("calBurnedValue", calBurnedValue);
	     	bArgs.putInt("calRemainRangeHigh", calRemainRangeHigh);
	     	bArgs.putInt("calRemainRangeLow", calRemainRangeLow);
	     	
	     	String DATE_FORMAT = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	     	bArgs.putString("currentDate", sdf.format(currentDate));
	     	calsumDialog.setArguments(bArgs);
			if (!getActivity().isFinishing()) {
				calsumDialog.show(getActivity().getSupportFragmentManager(), "CALORIESUMMARYDIALOG");
			}
		}
	};

	private View.OnClickListener rlPremiumCoachDay_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).menuControl.gotoSreen(11, null, null);
		}
	};

	private View.OnClickListener btnExplorePremium_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).menuControl.gotoSreen(3, null, "PREMIUM");
		}
	};

	private View.OnClickListener rlPremiumCoachEmail_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	// A value of 1 from the last premium response opens one coaching screen. Anything
	    	// else, including the default 0, opens the other.
	    	if (emailCanSend == 1) {
	    		// email coach
				((MainActivity)getActivity()).menuControl.gotoSreen(12, null, null);
	    	} else {
	    		// go to coaching
				((MainActivity)getActivity()).menuControl.gotoSreen(15, null, null);
	    	}
		}
	};

	private View.OnClickListener btnSparkPoints_OnClickListener = new View.OnClickListener() {
        // Every points label and value on the card routes through this one listener to the same
        // screen.
        public void onClick(View v) {
			((MainActivity)getActivity()).menuControl.gotoSreen(26, null, null);
        }
    };

    private View.OnClickListener btnMobileChat_OnClickListener = new View.OnClickListener() {
       public void onClick(View v) {
		    ((MainActivity)getActivity()).menuControl.gotoSreen(20, null, null);
       }
    };

	private View.OnClickListener btnMobileBlog_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			((MainActivity)getActivity()).menuControl.gotoSreen(23, null, null);
		}
	};

    private View.OnClickListener btnFriendFeed_OnClickListener = new View.OnClickListener() {
       public void onClick(View v) {
		   ((MainActivity)getActivity()).menuControl.gotoSreen(25, null, null);
       }
    };

	private View.OnClickListener btnTrendingViewAll_OnClickListener = new View.OnClickListener() {
		// Opens the chat screen with the trending list requested, a back button and tab index 2.
		public void onClick(View v) {
			Bundle bTrending = new Bundle();
			bTrending.putInt("com.meldavel.androidtracker.showtrending", 1);
			bTrending.putInt("com.meldavel.androidtracker.showBack", 1);
			bTrending.putInt("com.meldavel.androidtracker.tabIndex", 2);
			((MainActivity)getActivity()).menuControl.gotoSreen(20, bTrending, null);
		}
	};
    
    private View.OnClickListener ibUpdateStatus_OnClickListener = new View.OnClickListener() {
       // The dialog reports a posted status through StatusUpdateDialog_OnStatusUpdateListener,
       // which updates the card without another fetch.
       public void onClick(View v) {
		   StatusUpdateDialog suDialog = new StatusUpdateDialog();
		   suDialog.setOnStatusUpdateListener(StatusUpdateDialog_OnStatusUpdateListener);
		   if (!getActivity().isFinishing()) {
			   suDialog.show(getActivity().getSupportFragmentManager(), "STATUSUPDATEDIALOG");
		   }
       }
    };
    
    private OnStatusUpdate StatusUpdateDialog_OnStatusUpdateListener = new OnStatusUpdate() {
        // Shows what the user just posted right away. The text is set as plain text, and a null
        // bitmap hides the image view.
        public void onStatusUpdate(String txtStatus, Bitmap imgStatus) {
        	tvStatus.setText(txtStatus);	// show the text that was added
        	tvStatusDate.setText(Utilities.formatDaysBack(new Date().toString()));
        	if (imgStatus == null) {
        		ivStatusImg.setVisibility(View.GONE);
        	} else {
        		ivStatusImg.setVisibility(View.VISIBLE);
        		ivStatusImg.setContentDescription(txtStatus);
        		ivStatusImg.setImageBitmap(imgStatus); // show the image that was added
        	}
        }
    };
    
    private View.OnClickListener tvLearnMoreLink_OnClickListener = new View.OnClickListener() {
       // Casts the clicked view's own context, so it works only for views whose context is
       // MainActivity.
       public void onClick(View v) {
		   ((MainActivity)v.getContext()).menuControl.gotoSreen(27, null, null);
       }
    };

	private OnPointsUpdate widSparkPointsWheel_OnPointsUpdateListener = new OnPointsUpdate() {
		// Fills the monthly points bar and texts from the wheel's data, but only while the
		// activity is alive and the view attached. The bar's maximum is the month goal; the label
		// is the full month name of the shown date followed by " SparkPoints", and the month text
		// reads like "1,250 of 2,000" with locale grouping.
		@Override
		public void onPointsUpdated(SparkPointData spd) {
			if (getActivity() != null && !getActivity().isFinishing() && isViewAttached) {
				pbSparkPoints.setMax(spd.spPointsGoal);
				pbSparkPoints.setProgress(spd.spPointsMonth);

				SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
				String strPointsLabel = month_date.format(currentDate) + " SparkPoints";
				String strPointsMonth =
						NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsMonth) +
								" of " +
								NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsGoal);

				tvSparkPointLabel.setText(strPointsLabel);
				tvSparkPointsMonth.setText(strPointsMonth);

				tvSparkPointsToday.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsToday));
				tvSparkPointsTotal.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsTotal));
			}
		}
	};
}
