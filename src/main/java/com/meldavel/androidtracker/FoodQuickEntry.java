/*
 * Lets the user record, edit or delete one day's quick food entry of calories, carbohydrates, fat
 * and protein for a chosen meal, talking to the server through SPNetworkAsyncTask GET requests.
 * onCreate reads the date, meal and edit values from the intent, fills the form and requests the
 * meal list. processResponseAllMeals then fills the spinner and picks a default meal. Saving
 * validates calories, builds the request from the form, and parseDataAddFood either returns
 * RESULT_OK or opens MainActivity before finishing. In edit mode a confirmed delete sends its own
 * request and finishes with RESULT_OK, and the save and delete requests share progressDialog1.
 */
package com.meldavel.androidtracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnDateChangeListener;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.DatePickerControl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FoodQuickEntry extends SpActivity implements
		OnDateChangeListener {

	private static final String TAG = FoodQuickEntry.class.getSimpleName();
	/**
	 * Shared application object holding currentDate, the goal number and the last used meal
	 * number. Every request also passes it to getStandardQS.
	 */
	SpApplication appState;

	/**
	 * One dialog reused by save and delete. It is created only when none is showing, so repeated
	 * taps don't stack dialogs, and the result handlers and onDestroy dismiss it.
	 */
	private ProgressDialog progressDialog1 = null;

	/**
	 * Kept in step with mealAdapter: spinner position i maps to mealList.get(i). That mapping is
	 * how a selected position becomes the meal number sent to the server.
	 */
	List<Meals> mealList = new ArrayList<Meals>();
	private ArrayAdapter<CharSequence> mealAdapter;

	DatePickerControl widDatePicker;
	TextView tvHeaderLabel;
	Spinner fd_spinner;
	EditText etCalories;
	EditText etCarbohydrates;
	EditText etFat;
	EditText etProtein;
	Button btnAddFood;

	/**
	 * Date in MM/dd/yyyy form. It is sent as dteDateShowing and handed on to MainActivity, and
	 * setCurrentDate keeps it in line with appState.currentDate.
	 */
	private String strDate;
	private long foodID;
	/**
	 * In edit mode the spinner preselects the meal whose caption equals this name.
	 */
	private String mealName;

	/**
	 * After a successful save, true returns RESULT_OK to the caller; false opens MainActivity
	 * instead.
	 */
	boolean isGoBackToSearch = false;

	/**
	 * Id of the entry being edited, sent as del_id by both the edit save and the delete request.
	 * It stays -1 when the intent does not supply one.
	 */
	private long delID = -1;
	private boolean isEditMode = false;
	/**
	 * These four values only prefill the form in edit mode.
	 */
	private int numCalories = 0;
	private float numCarbohydrates = 0;
	private float numFat = 0;
	private float numProtein = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityName = "Add Food";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_quick_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Add Food");

		appState = ((SpApplication) getApplicationContext());

		// default date to carry forward
		String DATE_FORMAT = "MM/dd/yyyy";
		// Locale.US keeps the digits and separators fixed whatever the device locale, and
		// getCurrentDate parses with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		strDate = sdf.format(new Date());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Each getter falls back to the field's current value. Missing extras therefore leave
			// today's date, delID -1, add mode and zero nutrients. The log hands the date as foodDate,
			// Add Food as currentDate.
			strDate = extras.getString("com.meldavel.app.foodDate", extras.getString("com.meldavel.app.currentDate", strDate));
			foodID = extras.getLong("com.meldavel.app.foodID", foodID);
			mealName = extras.getString("com.meldavel.app.mealName", mealName);

			// for editing
			delID = extras.getLong("com.meldavel.app.delID", delID);
			isEditMode = extras.getBoolean("com.meldavel.app.isEditMode", isEditMode);
			numCalories = extras.getInt("com.meldavel.app.Calories", numCalories);
			numCarbohydrates = extras.getFloat("com.meldavel.app.Carbohydrates",
					numCarbohydrates);
			numFat = extras.getFloat("com.meldavel.app.Fat", numFat);
			numProtein = extras.getFloat("com.meldavel.app.Protein", numProtein);
		}

		widDatePicker = (DatePickerControl) findViewById(R.id.widDatePicker);
		tvHeaderLabel = (TextView) findViewById(R.id.tvHeaderLabel);
		fd_spinner = (Spinner) findViewById(R.id.fd_spinner);
		// The adapter starts empty and is filled only when the meal response arrives, so the
		// spinner has no entries until then.
		mealAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		mealAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fd_spinner.setAdapter(mealAdapter);
		etCalories = (EditText) findViewById(R.id.etCalories);
		etCarbohydrates = (EditText) findViewById(R.id.etCarbohydrates);
		etFat = (EditText) findViewById(R.id.etFat);
		etProtein = (EditText) findViewById(R.id.etProtein);

		btnAddFood = (Button) findViewById(R.id.btnAddFood);
		btnAddFood.setOnClickListener(btnAddFood_OnClickListener);

		if (isEditMode) {
			getSupportActionBar().setTitle("Edit Food");
			tvHeaderLabel.setText("Edit Quick Entry");
			btnAddFood.setText("Save Food");

			// The "0.##" pattern drops trailing zeros: 12.5 shows as 12.5 and 30 shows as 30.
			DecimalFormat twoPlaces = new DecimalFormat("0.##");
			etCalories.setText(twoPlaces.format(numCalories));
			etCarbohydrates.setText(twoPlaces.format(numCarbohydrates));
			etFat.setText(twoPlaces.format(numFat));
			etProtein.setText(twoPlaces.format(numProtein));

		}

		// The meal request is sent only after the views exist, because its handler fills
		// mealAdapter and sets the spinner selection.
		getThreadedHTTPDataGetAllMeals();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing isViewAttached makes the meal-list callback skip parsing and dialogs if it
		// arrives after destroy. The dialog is dismissed here because the save and delete
		// callbacks skip their own dismiss once the activity is finishing.
		isViewAttached = false;
		if ((progressDialog1 != null) && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_action_check, menu);
		MenuItem itemDelete = menu.findItem(R.id.action_delete);
		// Delete is offered only in edit mode, since only then is there a delID to delete.
		if (isEditMode)
			itemDelete.setVisible(true);
		else
			itemDelete.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;

		case R.id.action_delete:
			deleteQuickTrack();
			handled = true;
			break;
		case R.id.action_save:
			// The save action reuses the button listener, so both paths run the same validation
			// and request.
			btnAddFood_OnClickListener.onClick(item.getActionView());
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Asks for confirmation first; only Yes sends the delete request, and No leaves the entry
	 * untouched.
	 */
	public void deleteQuickTrack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Are you sure you wish to delete this food item for this day?");

		builder.setPositiveButton("Yes", null);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getThreadedHTTPDataDeleteFood();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// don't delete
			}
		});

		// No dialog is shown on an activity that is already closing.
		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Parses strDate. If parsing throws, the date held in appState.currentDate is returned
	 * instead.
	 */
	public Date getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		Date curentDate = appState.currentDate;
		try {
			curentDate = sdf.parse(strDate);
		} catch (Exception e) {
		}
		return curentDate;
	}

	/**
	 * Updates both the shared app date and strDate, so the next save request carries the new day.
	 */
	public void setCurrentDate(Date newDate) {
		appState.currentDate = newDate;

		String DATE_FORMAT = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		strDate = sdf.format(newDate);
	}

	// Button Handlers
	private View.OnClickListener btnAddFood_OnClickListener = new View.OnClickListener() {
		// Only the real Add button in add mode sets isGoBackToSearch. Edit-mode saves and menu
		// saves open MainActivity after success.
		public void onClick(View v) {
			isGoBackToSearch = false; // don't go back to search by default
			if (v != null) {
				// a null view comes from the save menu action
				if (v.getId() == R.id.btnAddFood && !isEditMode) {
					// we came from the add button and are not in edit mode
					isGoBackToSearch = true; // go back to search
				}
			}
			getThreadedHTTPDataAddFood();
		}
	};

	/**
	 * No progress dialog is shown for this request, yet the callback still dismisses
	 * progressDialog1 if one happens to be showing.
	 */
	private void getThreadedHTTPDataGetAllMeals() {

		// Build Request URL
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=106&rFormat=json";

		// add any GET Params required by the service
		requestURL = requestURL + "&"
				+ SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);

				// A result containing "Error:" is shown as raw text. A JSONException is only
				// logged, so the spinner keeps whatever entries it held when parsing stopped.
				if (isViewAttached) {
					// we have a result... now JSON parse the resulting String
					// based upon your AsyncTask return type...
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodQuickEntry.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing())
							builder.show();
					} else {
						try {
							processResponseAllMeals(result);
						} catch (JSONException e) {
							Log.e(TAG, "json parse exception : " + e.toString());
						}
					}

				}

				// don't forget to kill any progress dialogs that you might be
				// showing
				if ((progressDialog1 != null) && progressDialog1.isShowing()) {
					progressDialog1.dismiss();
				}
			}
		};

		spNetworkTask.execute(requestURL);
	}

	/**
	 * Four default meals, with 0 to 3 as the last constructor argument, fill the spinner first.
	 * That keeps it usable when the response is empty or fails. The server list replaces them only
	 * when mealsArr has at least one row.
	 */
	private void processResponseAllMeals(String response) throws JSONException {
		mealAdapter.clear();

		mealAdapter.add("Breakfast");
		mealAdapter.add("Lunch");
		mealAdapter.add("Dinner");
		mealAdapter.add("Snack");

		mealList.clear();
		Meals mealBreakfast = new Meals("Breakfast", new ArrayList<FoodListItem>(),
				0, 0);
		mealList.add(mealBreakfast);
		Meals mealLunch = new Meals("Lunch", new ArrayList<FoodListItem>(),
				0, 1);
		mealList.add(mealLunch);
		Meals mealDinner = new Meals("Dinner", new ArrayList<FoodListItem>(),
				0, 2);
		mealList.add(mealDinner);
		Meals mealSnack = new Meals("Snack", new ArrayList<FoodListItem>(), 0,
				3);
		mealList.add(mealSnack);

		if (response.length() > 0) {
			Object objResp = new JSONTokener(response).nextValue();
			if (objResp instanceof JSONObject) {
				JSONObject joResp = (JSONObject) objResp;
				// Success requires an integer success field equal to 1. Anything else, including a
				// missing field, shows the server's msg or a generic error.
				if (joResp.has("success") && joResp.getInt("success") == 1) {
					// Process out Meals
					if (joResp.has("objMealsInfo")) {
						JSONObject objMealsInfo = joResp
								.getJSONObject("objMealsInfo");
						if (objMealsInfo.has("mealsArr")) {
							JSONArray listMeals = objMealsInfo
									.getJSONArray("mealsArr");
							if (listMeals.length() > 0) {
								mealList.clear();
								mealAdapter.clear();
								for (int idx = 0; idx < listMeals.length(); idx++) {
									JSONObject row = listMeals.getJSONObject(idx);
									Meals foodMeal = new Meals(
											row.getString("mealName"),
											new ArrayList<FoodListItem>(),
											0,
											Utilities.safeParseInt(row
													.getString("mealID")));
									mealList.add(foodMeal);
									mealAdapter.add(foodMeal.caption);
								}
							}
						}
						// The stored goal number is later sent with every save and delete request.
						if (objMealsInfo.has("iMTGoalNum")) {
							long MTGoalNum = Utilities.safeParseLong(objMealsInfo
									.getString("iMTGoalNum"));
							appState.setMTGoalNum(MTGoalNum);
						}
					}
				} else {
					String errMsg = "An error occurred. Please make sure you are connected and try again.";
					if (joResp.has("msg")
							&& !joResp.getString("msg").isEmpty()) {
						errMsg = "Error:  " + joResp.getString("msg");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Oops");
					builder.setMessage(errMsg);
					builder.setPositiveButton("ok", null);
					if (!isFinishing())
						builder.show();
				}
			} else {
				// result is bad - tell user
				String errMsg = "A server error occurred. Please try again.";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Oops");
				builder.setMessage(errMsg);
				builder.setPositiveButton("ok", null);
				if (!isFinishing())
					builder.show();
			}
		}

		// The default selection is position 0. In edit mode the loop keeps the last caption that
		// matches mealName; otherwise it keeps the last entry whose mealNum equals the stored last
		// meal number. For example, with mealNum values 0, 1, 2, 3 and a stored number of 2, idx
		// ends at 2.
		int idx = 0;
		if (isEditMode) {
			if (mealList.size() > 0) {
				for (int i = 0; i < mealList.size(); i++) {
					if (mealList.get(i).caption.equals(mealName)) {
						idx = i;
					}
				}
			}
		} else {
			// try to fill meal from last meal
			long savedMealNum = appState.getLastMealNum();
			for (int i = 0; i < mealList.size(); i++) {
				if (mealList.get(i).mealNum == savedMealNum) {
					idx = i;
				}
			}
		}

		fd_spinner.setSelection(idx);
	}

	/**
	 * Only calories are checked: a value that parses to 0 or less, such as "0" or "-5", stops the
	 * save. The other three fields are sent as whatever safeParseDouble returns.
	 */
	private void getThreadedHTTPDataAddFood() {

		boolean retVal = true;
		String errMsg = "";

		if (Utilities.safeParseDouble(etCalories.getText().toString()) <= 0) {
			errMsg = "Please enter the number of calories.";
			retVal = false;
		}

		if (!retVal) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops");
			builder.setMessage(errMsg);
			builder.setPositiveButton("ok", null);
			if (!isFinishing())
				builder.show();
		} else {
			// The isFinishing check keeps a dialog from being shown on a closing activity.
			if (((progressDialog1 == null) || !progressDialog1.isShowing())
					&& !isFinishing()) {
				progressDialog1 = ProgressDialog.show(this, "", "Saving...",
						true, false);
			}

			// A US-locale "0.00" pattern keeps a dot as the decimal separator and two places, so
			// 12.5 is sent as 12.50 and 7 as 7.00.
			final Locale locUS = new Locale("en", "US");
			final NumberFormat nf = NumberFormat.getNumberInstance(locUS);
			final DecimalFormat f = (DecimalFormat) nf;
			f.applyPattern("0.00");

			int mealNum = 0;
			int mealPos = 0;
			// Position 0 and -1 (nothing selected) both give mealPos 0. If the meal list is
			// shorter than the position, for example before the meal response arrives, mealNum
			// stays 0.
			if (fd_spinner.getSelectedItemPosition() > 0) {
				mealPos = fd_spinner.getSelectedItemPosition();
			}

			if (mealList.size() > mealPos)
				mealNum = mealList.get(mealPos).mealNum;

			String requestURL = "/iphone/iphone_handler2.asp?app_type=f&";

			// An edit save uses a different action and carries the delID of the entry being
			// replaced.
			if (isEditMode)
				requestURL += "a=107" + "&del_id=" + delID;
			else
				requestURL += "a=105";

			// nutrient ids: 208 calories, 205 carbohydrates, 204 fat, 203 protein
			requestURL += "&qty=1&measure=serving" + "&dteDateShowing="
					+ strDate + "&iMTGoalNum="
					+ Long.toString(appState.getMTGoalNum()) + "&meal="
					+ Integer.toString(mealNum) + "&" + "208"
					+ "="
					+ f.format(Utilities.safeParseDouble(etCalories.getText().toString()))
					+ "&" + "205" + "="
					+ f.format(Utilities.safeParseDouble(etCarbohydrates.getText().toString()))
					+ "&" + "204" + "="
					+ f.format(Utilities.safeParseDouble(etFat.getText().toString()))
					+ "&" + "203" + "="
					+ f.format(Utilities.safeParseDouble(etProtein.getText().toString()));

			// The standard session query string is appended after all form parameters.
			requestURL += "&"
					+ SPNetworkAsyncTask.getStandardQS(appState, this);

			// execute AsyncTask to handle HTTP operation
			SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
				@Override
				protected void onPostExecute(String result) {

					super.onPostExecute(result);

					// show the result
					if ((getActivity() != null)
							&& !getActivity().isFinishing()) {
						if (result.contains("Error:")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FoodQuickEntry.this);
							builder.setTitle("Oops");
							builder.setMessage(result);
							builder.setPositiveButton("ok", null);
							if (!isFinishing())
								builder.show();
						} else {
							parseDataAddFood(result);
						}
						// don't forget to kill any progress dialogs that you
						// might be showing
						if ((progressDialog1 != null)
								&& progressDialog1.isShowing()) {
							progressDialog1.dismiss();
						}
					}
				}
			};
			spNetworkTask.execute(requestURL);
		}
	}

	/**
	 * An empty response, or one starting with FALSE or ERROR, counts as failure. The activity
	 * finishes only after a successful save.
	 */
	private boolean parseDataAddFood(String response) {
		// or refresh view and go to main page
		String trimmed = response.trim();
		boolean retVal = true;
		if (trimmed.length() < 1) {
			retVal = false;
		} else if (trimmed.startsWith("FALSE") || trimmed.startsWith("ERROR")) {
			retVal = false;
		}

		// This dismisses without checking isShowing, so it runs on both the failure and the
		// success paths.
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		// on success save the last selected meal
		if (!retVal) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops");
			builder.setMessage("An error occurred. Please make sure you are connected and try again.");
			builder.setPositiveButton("ok", null);
			if (!isFinishing())
				builder.show();
		} else {
			// These bounds checks store the last meal number only for a selected position that
			// exists in mealList. A position of -1, or one past the list's end, stores nothing.
			if ((mealList.size() > 0)
					&& (fd_spinner.getSelectedItemPosition() > -1)
					&& (mealList.size() > fd_spinner.getSelectedItemPosition())) {
				// The stored number becomes the preselected meal the next time this screen opens
				// in add mode.
				appState.setLastMealNum(mealList.get(
						fd_spinner.getSelectedItemPosition()).mealNum);
			}

			if (isGoBackToSearch) {
				// go back to activity results
				setResult(Activity.RESULT_OK);
			} else {
				Intent intent = new Intent(FoodQuickEntry.this,
						MainActivity.class);
				// MainActivity receives the saved day's date and a menu index of 1.
				intent.putExtra("com.meldavel.app.currentDate", strDate);
				intent.putExtra("com.meldavel.androidtracker.menuIndex", 1);
				startActivity(intent);
			}
			// The activity finishes on both success branches, so the form never stays open after a
			// save.
			finish();
		}

		return retVal;
	}

	/**
	 * Sends the delete with delID and the current goal number, showing a "Deleting Food..." dialog
	 * unless one is already up.
	 */
	private void getThreadedHTTPDataDeleteFood() {
		if (((progressDialog1 == null) || !progressDialog1.isShowing())
				&& !isFinishing()) {
			progressDialog1 = ProgressDialog.show(this, "", "Deleting Food...",
					true, false);
		}

		// Build Request URL
		String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=4"
				+ "&del_id="
				+ Long.toString(delID) + "&MTGoalNum="
				+ Long.toString(appState.getMTGoalNum());

		requestURL += "&"
                + SPNetworkAsyncTask.getStandardQS(appState, this);

		SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// show the result
				if ((getActivity() != null) && !getActivity().isFinishing()) {
					// Only a result containing "Error:" counts as failure. Any other text is
					// passed to processDeleteFood.
					if (result.contains("Error:")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FoodQuickEntry.this);
						builder.setTitle("Oops");
						builder.setMessage(result);
						builder.setPositiveButton("ok", null);
						if (!isFinishing())
							builder.show();
					} else {
						processDeleteFood(result);
					}

					// don't forget to kill any progress dialogs that you might
					// be showing
					if ((progressDialog1 != null) && progressDialog1.isShowing()) {
						progressDialog1.dismiss();
					}
				}
			}
		};
		spNetworkTask.execute(requestURL);
	}

	/**
	 * The response text is not examined. Reaching this method counts as success, and the caller
	 * gets RESULT_OK.
	 */
	private void processDeleteFood(String strResponseDeleteFood) {
		if ((progressDialog1 != null) && progressDialog1.isShowing()) {
			progressDialog1.dismiss();
		}

		setResult(Activity.RESULT_OK);
		finish();
	}

}
