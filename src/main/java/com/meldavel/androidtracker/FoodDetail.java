/*
 * Shows one food, recipe or food group for the user to log to a meal on a chosen date, and then
 * adds, edits or deletes that log entry through the app's network task. On create, the custom
 * meals load first, then the serving units and per-serving nutrient values, then the favorite
 * status; each step starts the next one from its response callback. The nutrient panel is
 * recalculated from nutrientMap, the selected serving index and the typed quantity whenever either
 * input changes. Saving may first fetch the goal number, then posts the entry and navigates
 * according to fromIntent and isGoBackToSearch. The form state is shared through the fields,
 * because every network callback runs later on the UI thread.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnDateChangeListener;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.androidtracker.models.ServingItem;
import com.meldavel.androidtracker.models.SpAdExtra;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.DatePickerControl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also acts as the date source and sink for the embedded date picker, through getCurrentDate and
 * setCurrentDate.
 */
public class FoodDetail extends SpActivity implements OnDateChangeListener {

	private final static String TAG = FoodDetail.class.getSimpleName();

	/**
	 * One shared progress dialog for sync, delete and vote requests; each starter only creates a
	 * new one when none is showing, so overlapping requests reuse it.
	 */
	private ProgressDialog progressDialog1 = null;
	RelativeLayout rlVoteMessage;
	TextView tvVoteMessage;
	Button btnVoteYes;
	Button btnVoteNo;
	Button btnSaveSearch;
	/**
	 * Set by saveButtonListener: true only when the save-and-search button started the save;
	 * parseDataAddFoodItem reads it to pick where to go next.
	 */
	boolean isGoBackToSearch = false;

	private int foodType = 0;
	private String foodName;
	private long foodID;
	private double servingSize;
	private String servingUnit;
	/**
	 * -1 means no unit is known yet; when it matches a loaded serving id,
	 * processResponseNutritionInfo preselects that serving in edit mode.
	 */
	private long servingUnitID = -1;
	/**
	 * Id of the existing log entry, sent as edit_id when editing and as del_id when deleting.
	 */
	private long delID = -1;
	private String mealName;
	private String strDate;
	private boolean isEditMode = false;
	private String upcCode = "";
	private String upcFormat = "";
	private boolean isFoodGrouping;
	private boolean isFoodFavorite;

	TextView fd_foodnametextview;
	AppCompatSpinner fd_spinner;
	EditText fd_servingvalue;
	AppCompatSpinner fd_servingspinner;
	Button fd_savebtn, fd_deletebtn;
	TableLayout tlNutTable;
	PercentRelativeLayout rlVote;
	TextView fd_favoritelabel;
	SwitchCompat swFavorite;
	DatePickerControl widDatePicker;

	LinearLayout rlSPAd1;
	SpAdManager spam;

	SpApplication appState;
	private ArrayAdapter<CharSequence> mealAdapter, servingAdapter;
	/**
	 * Parallel to servingAdapter after the nutrition load: spinner position i describes
	 * servingList.get(i).
	 */
	List<ServingItem> servingList = new ArrayList<ServingItem>();
	NumberFormat nfd;
	/**
	 * Maps a nutrient key to its values in arrival order; UpdateNutritionData indexes each list by
	 * selectedServingIndex, so the values must arrive in the same order as the servings.
	 */
	HashMap<Integer, List<Double>> nutrientMap = new HashMap<Integer, List<Double>>();
	/**
	 * Filled in the same order as mealAdapter, so a meal spinner position indexes straight into
	 * this list.
	 */
	List<Meals> mealList = new ArrayList<Meals>();
	private int selectedServingIndex = 0;
	/**
	 * -1 when the extra is absent; compared with the Constants intent codes after a save or
	 * delete.
	 */
	private int fromIntent = -1;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before dismissing so that network callbacks which finish later skip their UI
		// work.
		isViewAttached = false;
		// Dismissing here keeps the dialog from staying attached to the destroyed activity's
		// window.
		if (progressDialog1 != null && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base activity can already use the name during its own
		// setup.
		activityName = "Food Detail";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_food_detail);

		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("Add Food");
		}

		// Formats quantities with up to two decimals and no trailing zeros: 1.5 gives "1.5", 100
		// gives "100", 0.333 gives "0.33".
		nfd = new DecimalFormat("##.##");
		appState = ((SpApplication) getApplicationContext());
		tlNutTable = (TableLayout) findViewById(R.id.nutinforoot);
		rlVote = (PercentRelativeLayout) findViewById(R.id.rlVote);
		rlVoteMessage = (RelativeLayout) findViewById(R.id.rlVoteMessage);
		rlVoteMessage.setVisibility(View.GONE);
		tvVoteMessage = (TextView) findViewById(R.id.tvVoteMessage);
		btnVoteYes = (Button) findViewById(R.id.btnVoteYes);
		btnVoteYes.setOnClickListener(btnVoteYes_OnClickListener);
		btnVoteNo = (Button) findViewById(R.id.btnVoteNo);
		btnVoteNo.setOnClickListener(btnVoteNo_OnClickListener);

		fd_foodnametextview = (TextView) findViewById(R.id.fd_foodnamelabel);

		fd_spinner = (AppCompatSpinner) findViewById(R.id.fd_spinner);
		fd_servingvalue = (EditText) findViewById(R.id.fd_servingvalue);
		fd_servingvalue
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Selecting all on focus lets a new quantity replace the old one instead
						// of being appended to it.
						if (hasFocus)
							((EditText) v).selectAll();
					}
				});
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-reads the quantity and refreshes the nutrient panel, so the totals
				// follow the typing.
				servingSize = Utilities.safeParseDouble(fd_servingvalue
						.getText().toString());
				UpdateNutritionData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		};
		fd_servingvalue.addTextChangedListener(watcher);
		fd_servingspinner = (AppCompatSpinner) findViewById(R.id.fd_servingspinner);
		fd_favoritelabel = (TextView) findViewById(R.id.fd_favoritelabel);
		swFavorite = (SwitchCompat) findViewById(R.id.swFavorite);
		fd_savebtn = (Button) findViewById(R.id.fd_savebtn);
		fd_deletebtn = (Button) findViewById(R.id.fd_deletebtn);
		btnSaveSearch = (Button) findViewById(R.id.btnSaveSearch);
		widDatePicker = (DatePickerControl) findViewById(R.id.widDatePicker);
		mealAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		mealAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fd_spinner.setAdapter(mealAdapter);
		servingAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		servingAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fd_servingspinner.setAdapter(servingAdapter);
		// Placeholder unit shown until the nutrition response clears the adapter and fills it from
		// servingList.
		servingAdapter.add("grams");

		isFoodGrouping = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromIntent = extras
					.getInt("com.meldavel.app.fromIntent");
			foodName = extras.getString("com.meldavel.app.foodName");
			foodID = extras.getLong("com.meldavel.app.foodID");
			// Read as a float even though the field is a double; a missing key yields 0, which
			// UpdateNutritionData treats as a cue to re-read the text box.
			servingSize = extras
					.getFloat("com.meldavel.app.foodServings");
			servingUnit = extras.getString("com.meldavel.app.foodServingUnits");
			servingUnitID = extras.getLong("com.meldavel.app.foodAmtID");
			mealName = extras.getString("com.meldavel.app.mealName");
			delID = extras.getLong("com.meldavel.app.delID");
			isEditMode = extras.getBoolean("com.meldavel.app.isEditMode");
			strDate = extras.getString("com.meldavel.app.foodDate");
			isFoodGrouping = extras.getBoolean("com.meldavel.app.isFoodGrouping");
			upcCode = extras.getString("com.meldavel.app.upcCode");
			upcFormat = extras.getString("com.meldavel.app.upcFormat");
			foodType = extras
					.getInt("com.meldavel.app.foodType");

			fd_foodnametextview.setText(foodName);
		}

		// Edit mode offers delete and hides the date picker and the voting bar; add mode offers
		// save-and-search and the date picker instead.
		if (isEditMode) {
			getSupportActionBar().setTitle("Edit Food");
			fd_deletebtn.setVisibility(View.VISIBLE);
			btnSaveSearch.setVisibility(View.GONE);
			fd_savebtn.setText("Save Food");
			widDatePicker.setVisibility(View.GONE);

			rlVote.setVisibility(View.GONE);
			rlVoteMessage.setVisibility(View.GONE);
		} else {
			fd_deletebtn.setVisibility(View.GONE);
			btnSaveSearch.setVisibility(View.VISIBLE);
			fd_savebtn.setText("Add Food & View Log");
			widDatePicker.setVisibility(View.VISIBLE);
		}


		// Food groups never show the voting bar, whether added or edited.
		if(isFoodGrouping) {
			rlVote.setVisibility(View.GONE);
		}

		// Both buttons are hidden here whatever the mode; save and delete stay reachable through
		// the action bar items, which call the same listeners.
		fd_savebtn.setVisibility(View.GONE);
		fd_deletebtn.setVisibility(View.GONE);
		fd_savebtn.setOnClickListener(saveButtonListener);
		fd_deletebtn.setOnClickListener(deleteButtonListener);
		// Shares the save listener; the view id tells the listener which button started the save.
		btnSaveSearch.setOnClickListener(saveButtonListener);

		fd_servingspinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
											   View selectedItemView, int position, long id) {

						// Stored even when the position lies past servingList (for example the
						// grams placeholder), so nutrient lookups at that index fall into
						// UpdateNutritionData's catch blocks.
						selectedServingIndex = position;
						if (position < servingList.size()) {
							ServingItem si = servingList.get(position);
							servingUnitID = si.id;
							servingUnit = si.description;
						}
						UpdateNutritionData();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}

				});

		// custommeals
		getThreadedHTTPDataGetCustomMeals();

		rlSPAd1 = (LinearLayout) findViewById(R.id.rlSPAd1);
		spam = new SpAdManager(this);
		spam.displayNativeAds("adPlacementAddFoodNative1", rlSPAd1);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_action_check, menu);

		MenuItem itemDelete = menu.findItem(R.id.action_delete);
		// The delete action only makes sense for an existing entry, so it is shown only in edit
		// mode.
		if (isEditMode) {
			itemDelete.setVisible(true);
		} else {
			itemDelete.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			case R.id.action_delete:
				// Passes the hidden button as the view so the listener behaves as if that button
				// were tapped.
				deleteButtonListener.onClick(fd_deletebtn);
				ret = true;
				break;
			case R.id.action_save:
				// Passing fd_savebtn rather than btnSaveSearch means a save from the action bar
				// never returns to search.
				saveButtonListener.onClick(fd_savebtn);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private View.OnClickListener btnVoteYes_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 1 is sent as the yes vote and 0 as the no vote.
			getThreadedHTTPDataVoteFood(1);
		}
	};

	private View.OnClickListener btnVoteNo_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			getThreadedHTTPDataVoteFood(0);
		}
	};

	/**
	 * Requests the serving list and nutrient values for foodID; the response goes to
	 * processResponseNutritionInfo, which then starts the favorite-status request.
	 */
	private void getThreadedHTTPDataNutrition() {
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=34&niid=" +
				Long.toString(foodID);
		// foodType 2 is a recipe
		if(foodType==2)
			requestURL += "&isRecipe=1";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (isViewAttached) {
					// The server reports failures as text containing "Error:", which is shown as
					// is instead of being parsed.
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodDetail.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing()) builder.show();
					} else {
						processResponseNutritionInfo(result);
					}
				}
				// Runs even when the view is detached, so the dialog is closed on every path.
				if (progressDialog1 != null && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Parses "servings***nutrients". Servings are separated by "~~~", each as
	 * description|id|amount; nutrient groups are separated by "^^^", with entries inside a group
	 * separated by "~~~", each as key|value. Example:
	 * "cup|12|1~~~gram|34|100***208|150~~~204|5^^^208|1.5~~~204|0.05" gives two servings and
	 * nutrientMap {208:[150,1.5], 204:[5,0.05]}.
	 */
	private void processResponseNutritionInfo(final String response) {
		if(response.length() > 0) {
			String [] topLevelArr = response.split("\\*\\*\\*");
			// Anything other than exactly one "***" separator skips parsing, leaving the lists
			// empty, but the spinner setup below still runs.
			if(topLevelArr.length == 2) {
				String [] level1AArr = topLevelArr[0].split("\\~\\~\\~");
				if(level1AArr.length > 0) {
					for(int j = 0; j < level1AArr.length; j++) {
						String [] level1BArr = level1AArr[j].split("\\|");
						ServingItem si = new ServingItem(level1BArr[0], Utilities.safeParseLong(level1BArr[1]), Utilities.safeParseDouble((level1BArr[2])));
						servingList.add(si);
					}
				}
				String [] level2AArr = topLevelArr[1].split("\\^\\^\\^");
				if(level2AArr.length > 0) {
					for(int k = 0; k < level2AArr.length; k++) {
						String [] level2BArr = level2AArr[k].split("\\~\\~\\~");
						if(level2BArr.length > 0) {
							for(int l = 0; l < level2BArr.length; l++) {
								String [] level2CArr = level2BArr[l].split("\\|");
								if(level2CArr.length > 0) {
									int nutCursor = Utilities.safeParseInt(level2CArr[0]);
									double nutValue = Utilities.safeParseDouble(level2CArr[1]);
									// The first value seen for a key starts its list; later values
									// append, so the list index matches the nutrient group's
									// position.
									if(nutrientMap.get(nutCursor) == null) {
										// add new value list
										List<Double> tmpValList = new ArrayList<Double>();
										tmpValList.add(nutValue);
										nutrientMap.put(nutCursor, tmpValList);
									} else {
										// add to existing value list
										nutrientMap.get(nutCursor).add(nutValue);
									}
								}
							}
						}
					}
				}
			}
		}

		// Started before the spinners are populated; its response arrives later and only updates
		// the favorite controls.
		getThreadedHTTPDataIsFoodFavorite();

		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		// Replaces the grams placeholder, keeping adapter positions aligned with servingList.
		servingAdapter.clear();
		int editPosition = 0;
		int ctr = 0;
		for (ServingItem si : servingList) {
			servingAdapter.add(si.description);
			// In the example, servingUnitID 34 sets editPosition to 1; with no match the first
			// serving stays selected.
			if (servingUnitID != -1 && servingUnitID == si.id) {
				editPosition = ctr;
			}
			ctr++;
		}
		if (isEditMode) {
			fd_servingspinner.setSelection(editPosition);
			// Restores the logged quantity, e.g. servingSize 2.5 shows "2.5"; the text watcher
			// then recalculates the panel.
			fd_servingvalue.setText(nfd.format(servingSize));
			int idx = 0;
			if (mealList.size() > 0) {
				for (int i = 0; i < mealList.size(); i++) {
					// Meals are matched by caption; if several share a caption, the last one wins.
					if (mealList.get(i).caption.equals(mealName)) {
						idx = i;
					}
				}
			}
			fd_spinner.setSelection(idx);

		} else {
			if (servingList.size() > 0) {
				if (servingList.get(0) != null) {
					fd_servingspinner.setSelection(0);
					// A new entry starts at the first serving's own amount, e.g. 1 for "cup" in
					// the example above.
					fd_servingvalue.setText(nfd.format(servingList.get(0).amount));
				} else {
					fd_servingspinner.setSelection(0);
					fd_servingvalue.setText(nfd.format(1));
				}
			}
			int idx = 0;
			// A new entry defaults to the meal used in the last successful save, as stored by
			// parseDataAddFoodItem.
			long savedMealNum = appState.getLastMealNum();
			for (int i = 0; i < mealList.size(); i++) {
				if (mealList.get(i).mealNum == savedMealNum) {
					idx = i;
				}
			}

			fd_spinner.setSelection(idx);
		}
	}

	private void getThreadedHTTPDataIsFoodFavorite() {
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=19&foodID=" + Long.toString(foodID);
		if(foodType==2)
			requestURL += "&isRecipe=1";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (isViewAttached) {
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodDetail.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing()) builder.show();
					} else {
						parseDataIsFoodFavorite(result);
					}
				}
				if (progressDialog1 != null && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Any reply starting with "YES" marks the food as a favorite; anything else, including an
	 * empty reply, clears the flag.
	 */
	private void parseDataIsFoodFavorite(final String response) {
		boolean isFavorite = false;
		if(response.length() > 0) {
			if(response.startsWith("YES")) {
				isFavorite = true;
			}
		}
		isFoodFavorite = isFavorite;
		setFoodFavoriteDisplay();
	}

	/**
	 * An existing favorite hides the switch and only shows a label; otherwise the switch is
	 * offered unchecked, and its state is read when saving.
	 */
	private void setFoodFavoriteDisplay() {
		if (isFoodFavorite) {
			swFavorite.setChecked(true);
			swFavorite.setVisibility(View.GONE);
			fd_favoritelabel.setText("This is a Favorite Food");
		} else {
			swFavorite.setChecked(false);
			swFavorite.setVisibility(View.VISIBLE);
			fd_favoritelabel.setText("Add to favorites");
		}
	}

	private void getThreadedHTTPDataAddFoodItem() {
		if (progressDialog1 == null || !progressDialog1.isShowing()) {
			if (!isFinishing())
				progressDialog1 = ProgressDialog.show(this, "", "Syncing...",
						true, false);
		}
		int mealPos = 0;
		int mealNum = 0;
		// A position of -1 (nothing selected) or 0 both resolve to the first meal.
		if (fd_spinner.getSelectedItemPosition() > 0) {
			mealPos = fd_spinner.getSelectedItemPosition();
		}
		// The bounds check leaves mealNum at 0 when the meal list is shorter than the position.
		if (mealList.size() > mealPos) {
			mealNum = mealList.get(mealPos).mealNum;
		}

		int amountPos = 0;
		long amountId = 0;
		// Same fallback as for the meal: with no valid selection the first serving's id is sent,
		// or 0 when servingList is empty.
		if (fd_servingspinner.getSelectedItemPosition() > 0) {
			amountPos = fd_servingspinner.getSelectedItemPosition();
		}
		if (servingList.size() > amountPos) {
			amountId = servingList.get(amountPos).id;
		}
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&";
		// Three request shapes: a food group sends foodID in the mealnum parameter plus the number
		// of servings; a recipe (foodType 2) sends recipeID; other foods send nut_id plus an
		// optional UPC.
		if(isFoodGrouping)	{
			requestURL += "a=48&dteDateShowing=" + strDate +
					"&iMTGoalNum=" + Long.toString(
					appState.getMTGoalNum()) + "&mealnum=" +
					Long.toString(foodID) + "&meal=" + Integer.toString(mealNum) +
					"&numServings=" + Utilities.safeParseDouble(fd_servingvalue.getText().toString());
		}
		else if(foodType==2) {
			requestURL += "a=99&dteDateShowing=" + strDate +
					"&iMTGoalNum=" + Long.toString(
					appState.getMTGoalNum()) + "&recipeID=" +
					Long.toString(foodID);
			// An empty edit_id makes the request add a new entry; delID is sent only when editing.
			if(isEditMode)
				requestURL += "&edit_id=" + Long.toString(delID);
			else
				requestURL += "&edit_id=";
			requestURL += "&add_favorite=&group_food=&qty=" +
					Utilities.safeParseDouble(fd_servingvalue.getText().toString()) +
					"&meal=" + Integer.toString(mealNum) + "&amount=" +
					Long.toString(amountId);
			// When the favorite switch is on, the food id is sent in cupboard along with the
			// entry.
			if(swFavorite.isChecked())
				requestURL += "&cupboard=" + foodID;
			else
				requestURL += "&cupboard=";
		} else {
			requestURL += "a=3&dteDateShowing=" + strDate +
					"&iMTGoalNum=" + Long.toString(
					appState.getMTGoalNum()) + "&nut_id=" +
					Long.toString(foodID);
			if(isEditMode)
				requestURL += "&edit_id=" + Long.toString(delID);
			else
				requestURL += "&edit_id=";
			requestURL += "&add_favorite=&group_food=&qty=" +
					Utilities.safeParseDouble(fd_servingvalue.getText().toString()) +
					"&meal=" + Integer.toString(mealNum) + "&amount=" +
					Long.toString(amountId);
			if(swFavorite.isChecked())
				requestURL += "&cupboard=" + foodID;
			else
				requestURL += "&cupboard=";
			if(upcCode != null && upcCode.length() > 0) {
				// Uri.encode escapes the scanned code so that characters such as & cannot split
				// the query string.
				requestURL += "&upc=" + Uri.encode(upcCode);
			}
		}
		// Asks for a JSON reply, which parseDataAddFoodItem checks for a success field.
		requestURL += "&rformat=json";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if(!isFinishing())
				{
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodDetail.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing()) builder.show();
					} else {
						parseDataAddFoodItem(result);
					}
				}
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Returns true on success and then leaves the screen; on failure it shows a generic error and
	 * stays, so the user can retry.
	 */
	private boolean parseDataAddFoodItem(final String response) {
		// The chosen meal is remembered before the reply is checked, so it becomes the default on
		// the next add even if this save failed.
		if (mealList.size() > 0 && fd_spinner.getSelectedItemPosition() > -1 && mealList.size() > fd_spinner.getSelectedItemPosition()) {
			appState.setLastMealNum(mealList.get(fd_spinner.getSelectedItemPosition()).mealNum);
		}

		boolean retVal = false;

		// check to see if json response
		if (response.length() > 0) {
			try {
				Object objResp = new JSONTokener(response).nextValue();
				// A JSON object succeeds only when success equals 1; an object without that field
				// counts as a failure.
				if (objResp instanceof JSONObject) {
					JSONObject joResp = (JSONObject) objResp;
					if (joResp.has("success")) {
						if (joResp.getInt("success") == 1) {
							retVal = true;

							if(joResp.has("foodTargetingStatus")) {
								// A status of 1 starts a separate request whose reply refreshes
								// the app-wide demographic extras; it is not waited on before this
								// screen finishes.
								if (joResp.getInt("foodTargetingStatus") == 1) {
									String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=67&json=1&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, this);
									SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
										protected void onPostExecute(final String result) {
											super.onPostExecute(result);
											parseResponseDemographic(result);
										}
									};
									spNetworkTask.execute(requestURL);
								}
							}
						}
					}
				} else {
					// Replies that are valid JSON but not an object, and replies that are not JSON
					// at all, succeed when they contain "OK".
					if (response.contains("OK"))
						retVal = true;
				}
			} catch (Exception jse) {
				// not json
				if (response.contains("OK"))
					retVal = true;
			}
		}

		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		if (!retVal) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
			builder.setTitle("Oops");
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
			builder.setPositiveButton("ok", null);
			if (!isFinishing()) builder.show();
		} else {
			// From the food list, save-and-search opens AddFoodActivity for the same date and a
			// plain save returns RESULT_OK; from search or elsewhere, save-and-search returns
			// RESULT_OK and a plain save opens MainActivity at menu index 1.
			switch (fromIntent) {
				case Constants.INTENT_FOOD_TO_FOOD_DETAIL:
					if (isGoBackToSearch) {
						Intent intent = new Intent(FoodDetail.this,
								AddFoodActivity.class);
						intent.putExtra(
								"com.meldavel.app.currentDate",
								strDate);
						startActivity(intent);
					} else {
						setResult(RESULT_OK);
					}

					break;

				case Constants.INTENT_FOOD_SEARCH_TO_FOOD_DETAIL:
					if (isGoBackToSearch) {
						setResult(RESULT_OK);
					} else {
						Intent intent = new Intent(FoodDetail.this,
								MainActivity.class);
						intent.putExtra(
								"com.meldavel.app.currentDate",
								strDate);
						intent.putExtra(
								"com.meldavel.androidtracker.menuIndex", 1);
						startActivity(intent);
					}
					break;
				default:
					if (isGoBackToSearch) {
						setResult(RESULT_OK);
					} else {
						Intent intent = new Intent(FoodDetail.this,
								MainActivity.class);
						intent.putExtra(
								"com.meldavel.app.currentDate",
								strDate);
						intent.putExtra(
								"com.meldavel.androidtracker.menuIndex", 1);
						startActivity(intent);
					}
					break;
			}
			// Every success path closes this screen, after starting the next screen or setting the
			// result.
			finish();
		}
		return retVal;
	}

	/**
	 * Expects {"custom_pairs":[{"key":..,"value":..}]}; parsing errors are swallowed, and the
	 * shared list is cleared only when custom_pairs is present.
	 */
	private void parseResponseDemographic(final String strResponse) {
		try {
			if(strResponse != null && strResponse.length() > 0) {
				JSONObject joResp = (JSONObject)new JSONTokener(strResponse).nextValue();
				if(joResp.has("custom_pairs")) {
					// Once cleared, a malformed pair stops the loop and leaves only the pairs
					// added before it.
					appState.listDemographicExtras.clear();
					JSONArray jaCustomPairs = joResp.getJSONArray("custom_pairs");
					for(int i = 0; i < jaCustomPairs.length(); i++) {
						JSONObject joCustomPair = jaCustomPairs.getJSONObject(i);
						SpAdExtra sae = new SpAdExtra(joCustomPair.getString("key"), joCustomPair.getString("value"));
						appState.listDemographicExtras.add(sae);
					}
				}
			}
		} catch(Exception e) { }

		return;
	}

	/**
	 * Each nutrient value is per unit of the selected serving and is multiplied by the quantity;
	 * e.g. key 208 with value 1.5 at index 1 and quantity 100 shows "150.0".
	 */
	private void UpdateNutritionData() {

		// A zero or negative quantity is re-read from the text box, which covers a missing float
		// extra.
		if (servingSize <= 0) {
			servingSize = Utilities.safeParseDouble(fd_servingvalue
					.getText().toString());
		}

		// Fills in the unit name from the spinner when the intent did not supply one.
		if (servingUnit == null) {
			int idx = fd_servingspinner.getSelectedItemPosition();
			if (idx > -1 && idx < servingList.size()) {
				servingUnit = servingList.get(idx).description;
			}
		}

		// onePlace is used for every field below; the twoPlaces format is created but not applied.
		DecimalFormat onePlace = new DecimalFormat("0.0");
		DecimalFormat twoPlaces = new DecimalFormat("0.00");

		// Each nutrient sits in its own try, so a missing key or a short value list leaves only
		// that field's text as it was.
		try {
			double calories = 0;
			TextView nid_calories = (TextView) findViewById(R.id.nid_calories);
			calories = nutrientMap.get(208).get(selectedServingIndex).doubleValue() * servingSize;
			nid_calories.setText("" + onePlace.format(calories) + "  ");
		} catch (Exception e) {
		}

		try {
			double totalfat = 0;
			TextView nid_totalfat = (TextView) findViewById(R.id.nid_totalfat);
			totalfat = nutrientMap.get(204).get(selectedServingIndex).doubleValue() * servingSize;
			nid_totalfat.setText("" + onePlace.format(totalfat) + " g  ");

		} catch (Exception e) {
		}
		try {
			double saturatedfat = 0;
			TextView nid_saturatedfat = (TextView) findViewById(R.id.nid_saturatedfat);
			saturatedfat = nutrientMap.get(606).get(selectedServingIndex).doubleValue() * servingSize;
			nid_saturatedfat.setText("" + onePlace.format(saturatedfat) + " g  ");
		} catch (Exception e) {
		}
		try {
			double polyunsaturatedfat = 0;
			TextView nid_polyunsaturatedfat = (TextView) findViewById(R.id.nid_polyunsaturatedfat);
			polyunsaturatedfat = nutrientMap.get(646).get(selectedServingIndex).doubleValue() * servingSize;
			nid_polyunsaturatedfat.setText("" + onePlace.format(polyunsaturatedfat) + " g  ");
		} catch (Exception e) {
		}
		try {
			double monounsaturatedfat = 0;
			TextView nid_monounsaturatedfat = (TextView) findViewById(R.id.nid_monounsaturatedfat);
			monounsaturatedfat = nutrientMap.get(645).get(selectedServingIndex).doubleValue() * servingSize;
			nid_monounsaturatedfat.setText("" + onePlace.format(monounsaturatedfat) + " g  ");
		} catch (Exception e) {
		}
		try {
			double transfat = 0;
			TextView nid_transfat = (TextView) findViewById(R.id.nid_transfat);
			transfat = nutrientMap.get(605).get(selectedServingIndex).doubleValue() * servingSize;
			nid_transfat.setText("" + onePlace.format(transfat) + " g  ");
		} catch (Exception e) {
		}
		try {
			double cholesterol = 0;
			TextView nid_cholesterol = (TextView) findViewById(R.id.nid_cholesterol);
			cholesterol = nutrientMap.get(601).get(selectedServingIndex).doubleValue() * servingSize;
			nid_cholesterol.setText("" + onePlace.format(cholesterol) + " mg  ");
		} catch (Exception e) {
		}
		try {
			double sodium = 0;
			TextView nid_sodium = (TextView) findViewById(R.id.nid_sodium);
			sodium = nutrientMap.get(307).get(selectedServingIndex).doubleValue() * servingSize;
			nid_sodium.setText("" + onePlace.format(sodium) + " mg  ");
		} catch (Exception e) {
		}
		try {
			double potassium = 0;
			TextView nid_potassium = (TextView) findViewById(R.id.nid_potassium);
			potassium = nutrientMap.get(306).get(selectedServingIndex).doubleValue() * servingSize;
			nid_potassium.setText("" + onePlace.format(potassium) + " mg  ");
		} catch (Exception e) {
		}
		try {
			double totalcarbohydrate = 0;
			TextView nid_totalcarbohydrate = (TextView) findViewById(R.id.nid_totalcarbohydrate);
			totalcarbohydrate = nutrientMap.get(205).get(selectedServingIndex).doubleValue() * servingSize;
			nid_totalcarbohydrate.setText("" + onePlace.format(totalcarbohydrate) + " g  ");
		} catch (Exception e) {
		}
		try {
			double dietaryfiber = 0;
			TextView nid_dietaryfiber = (TextView) findViewById(R.id.nid_dietaryfiber);
			dietaryfiber = nutrientMap.get(291).get(selectedServingIndex).doubleValue() * servingSize;
			nid_dietaryfiber.setText("" + onePlace.format(dietaryfiber) + " g  ");
		} catch (Exception e) {
		}
		try {
			double sugars = 0;
			TextView nid_sugars = (TextView) findViewById(R.id.nid_sugars);
			sugars = nutrientMap.get(269).get(selectedServingIndex).doubleValue() * servingSize;
			nid_sugars.setText("" + onePlace.format(sugars) + " g  ");
		} catch (Exception e) {
		}
		try {
			double protein = 0;
			TextView nid_protein = (TextView) findViewById(R.id.nid_protein);
			protein = nutrientMap.get(203).get(selectedServingIndex).doubleValue() * servingSize;
			nid_protein.setText("" + onePlace.format(protein) + " g  ");
		} catch (Exception e) {
		}
	}

	/**
	 * Saving needs a goal number; when none is stored yet it is fetched first, and
	 * parseDataGetMTGoalNum then continues with the save.
	 */
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isGoBackToSearch = false;
			if (v.getId() == R.id.btnSaveSearch)
				isGoBackToSearch = true;
			if (appState.getMTGoalNum() < 1) {
				getThreadedHTTPDataGetMTGoalNum();
			} else {
				getThreadedHTTPDataAddFoodItem();
			}
		}
	};

	/**
	 * Fetches the goal number; the reply is handled by parseDataGetMTGoalNum, which always goes on
	 * to submit the food.
	 */
	private void getThreadedHTTPDataGetMTGoalNum() {
		if (progressDialog1 == null || !progressDialog1.isShowing()) {
			if (!isFinishing())
				progressDialog1 = ProgressDialog.show(this, "", "Syncing...",
						true, false);
		}

		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=15" + "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (result.contains("Error:")) {
						if (isViewAttached) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FoodDetail.this);
							builder.setTitle("Oops");
							builder.setMessage(result);
							builder.setPositiveButton("ok", null);
							if (!isFinishing()) builder.show();
						}
					} else {
						parseDataGetMTGoalNum(result);
					}
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Expects "label:number", e.g. "goal:42" stores 42; any other shape leaves the stored value
	 * unchanged, but the save still proceeds.
	 */
	private void parseDataGetMTGoalNum(String response) {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		if(response.length() > 0) {
			String [] tmpArr = response.split(":");
			if(tmpArr.length == 2) {
				long MTGoalNum = Utilities.safeParseLong(tmpArr[1]);
				appState.setMTGoalNum(MTGoalNum);
			}
		}
		getThreadedHTTPDataAddFoodItem();
	}

	/**
	 * Deletion only runs after the user confirms with Yes; No closes the dialog without any
	 * request.
	 */
	private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FoodDetail.this);
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure you wish to delete this food item for this day?");
			builder.setPositiveButton("Yes", null);
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getThreadedHTTPDataDeleteFood();
						}
					});
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Nothing to do
						}
					});
			if (!isFinishing()) builder.show();
		}
	};

	private void getThreadedHTTPDataDeleteFood() {
		if (progressDialog1 == null || !progressDialog1.isShowing()) {
			if (!isFinishing())
				progressDialog1 = ProgressDialog.show(this, "",
						"Deleting Food...", true, false);
		}

		// Removes the log entry named by delID for the current goal number.
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=4&del_id=" + Long.toString(delID) +
				"&MTGoalNum=" + Long.toString(appState.getMTGoalNum()) + "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodDetail.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing()) builder.show();
					} else {
						processDeleteFood(result);
					}
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Any reply that does not contain "Error:" counts as a successful delete; a caller from the
	 * food list gets RESULT_OK, other callers are sent to MainActivity at menu index 1.
	 */
	private void processDeleteFood(final String strResponseDeleteFood) {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}


		if (fromIntent == Constants.INTENT_FOOD_TO_FOOD_DETAIL) {
			setResult(RESULT_OK);
		} else {
			Intent intent = new Intent(FoodDetail.this, MainActivity.class);
			intent.putExtra("com.meldavel.app.currentDate",
					strDate);
			intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Loads the user's custom meals; its reply handler continues the load chain with the nutrition
	 * request.
	 */
	private void getThreadedHTTPDataGetCustomMeals() {
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=59";
		requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this);
		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (isViewAttached) {
						if (result.contains("Error:")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FoodDetail.this);
							builder.setTitle("Oops");
							builder.setMessage(result);
							builder.setPositiveButton("ok", null);
							if (!isFinishing()) builder.show();
						} else {
							processResponseCustomMeals(result);
						}
					}
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * The four standard meals always come first with meal numbers 0 to 3, followed by any custom
	 * meals in reply order.
	 */
	private void processResponseCustomMeals(final String strResponse) {
		if (progressDialog1 != null && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}

		mealAdapter.clear();
		mealAdapter.add("Breakfast");
		mealAdapter.add("Lunch");
		mealAdapter.add("Dinner");
		mealAdapter.add("Snack");
		Meals mealBreakfast = new Meals("Breakfast", new ArrayList<FoodListItem>(), 0, 0);
		mealList.add(mealBreakfast);
		Meals mealLunch = new Meals("Lunch", new ArrayList<FoodListItem>(), 0, 1);
		mealList.add(mealLunch);
		Meals mealDinner = new Meals("Dinner", new ArrayList<FoodListItem>(), 0, 2);
		mealList.add(mealDinner);
		Meals mealSnack = new Meals("Snack", new ArrayList<FoodListItem>(), 0, 3);
		mealList.add(mealSnack);

		if(strResponse.length() > 0) {
			// Custom meals arrive as "~~~"-separated "number|caption" pairs; e.g. "7|Brunch" adds
			// Brunch at spinner position 4 with meal number 7. Pairs with any other field count
			// are skipped.
			String [] tmpArr1 = strResponse.split("~~~");
			if(tmpArr1.length > 0) {
				for(int i = 0; i < tmpArr1.length; i++) {
					String [] tmpArr2 = tmpArr1[i].split("\\|");
					if(tmpArr2.length == 2) {
						Meals foodMeal = new Meals(tmpArr2[1], new ArrayList<FoodListItem>(), 0,
								Utilities.safeParseInt(tmpArr2[0]));
						mealList.add(foodMeal);
						mealAdapter.add(foodMeal.caption);
					}
				}
			}
		}
		// Runs after the meal list is built, so the meal preselection that follows can find its
		// target.
		getNutritionalInformation();
	}

	/**
	 * Food groups have no nutrient table: they get one "serving" unit at quantity 1 and are
	 * treated as favorites, so the switch is hidden; only other foods go on to the network.
	 */
	private void getNutritionalInformation() {
		if(isFoodGrouping) {
			tlNutTable.setVisibility(View.GONE);
			servingAdapter.clear();
			servingAdapter.add("serving");
			fd_servingvalue.setText(nfd.format(1));
			isFoodFavorite = true;
			setFoodFavoriteDisplay();
			int idx = 0;
			if(isEditMode) {
				for (int i = 0; i < mealList.size(); i++) {
					if (mealList.get(i).caption.equals(mealName)) {
						idx = i;
					}
				}
			} else {
				long savedMealNum = appState.getLastMealNum();
				for (int i = 0; i < mealList.size(); i++) {
					if (mealList.get(i).mealNum == savedMealNum) {
						idx = i;
					}
				}
			}
			fd_spinner.setSelection(idx);
		} else {
			getThreadedHTTPDataNutrition();
		}
	}

	/**
	 * Parses strDate as MM/dd/yyyy; when strDate is null or unparsable the caught exception leaves
	 * the app-wide date as the result.
	 */
	@Override
	public Date getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		Date curentDate = appState.currentDate;
		try {
			curentDate = sdf.parse(strDate);
		} catch (Exception e) {
		}
		return curentDate;
	}

	@Override
	public void setCurrentDate(Date newDate) {
		// Updates both the app-wide date and strDate, so a later save is sent with the newly
		// picked day.
		appState.currentDate = newDate;
		final String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		strDate = sdf.format(newDate);
	}

	private void getThreadedHTTPDataVoteFood(int iFoodVote) {
		if (progressDialog1 == null || !progressDialog1.isShowing()) {
			if (!isFinishing())
				progressDialog1 = ProgressDialog.show(this, "", "Casting Your Vote...", true, false);
		}

		// Sends foodID with a vote of 1 or 0 and asks for a JSON reply.
		String requestURL = "/myspark/food_voting_record_vote.asp?nii=" + foodID + "&vote=" + iFoodVote + "&bApp=true&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (isViewAttached) {
						if (result.contains("Error:")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
							builder.setTitle("Oops");
							builder.setMessage(result);
							builder.setPositiveButton("ok", null);
							if (!isFinishing()) builder.show();
						} else {
							try {
								// A JSONException from a malformed reply is only logged; the
								// dialog is still dismissed below.
								parseDataVoteFood(result);
							} catch (JSONException e) {
								Log.e(TAG, "json parse exception : " + e.toString());
							}
						}
					}
					if (progressDialog1 != null && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * Handles four outcomes: a success object shows the server's message or a default thanks in
	 * place of the voting bar, a failure object shows an alert, a JSON value that is not an object
	 * shows a server error, and an empty reply shows a connection error.
	 */
	private void parseDataVoteFood(String response) throws JSONException {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		// check to see if json response
		if (response.length() > 0) {
			// Text that is not valid JSON makes the tokener throw, and the exception reaches the
			// caller's catch.
			Object objResp = new JSONTokener(response).nextValue();
			if(objResp instanceof JSONObject) {
				JSONObject joResp = (JSONObject)objResp;
				if (joResp.has("success") && joResp.getInt("success") == 1) {
					// Success
					String message;
					if(joResp.has("message") && !joResp.getString("message").isEmpty()) {
						message = joResp.getString("message");
						tvVoteMessage.setText(message);
					} else {
						// default message
						tvVoteMessage.setText("Thanks for Voting on this Food!");
					}
					// The voting buttons are replaced by the message so the same food cannot be
					// voted on twice from this screen.
					rlVote.setVisibility(View.GONE);
					rlVoteMessage.setVisibility(View.VISIBLE);
				} else {
					// There was an error. Show the message returned, if there is one.
					if(this != null) {
						String errMsg ="An error occurred. Please make sure you are connected and try again.";
						if (joResp.has("message") && !joResp.getString("message").isEmpty()) {
							// The server's own message is prefixed with "Error:  " so it reads as
							// a failure in the alert.
							errMsg = "Error:  " + joResp.getString("message");
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
						builder.setTitle("Oops");
						builder.setMessage(errMsg);
						builder.setPositiveButton("ok", null);
						if (!isFinishing()) builder.show();
					}
				}
			} else {
				// There was no json response. Show "A server error occurred. Please try again."
				if(this != null) {
					String errMsg = "A server error occurred. Please try again.";
					AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
					builder.setTitle("Oops");
					builder.setMessage(errMsg);
					builder.setPositiveButton("ok", null);
					if (!isFinishing()) builder.show();
				}
			}
		} else {
			// Empty response: show "An error occurred. Please make sure you are connected and try again."
			AlertDialog.Builder builder = new AlertDialog.Builder(FoodDetail.this);
			builder.setTitle("Oops");
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
			builder.setPositiveButton("ok", null);
			if (!isFinishing()) builder.show();
		}
	}
}
