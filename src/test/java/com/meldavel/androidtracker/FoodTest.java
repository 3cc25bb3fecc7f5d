/*
 * Drives the food screens against the app's server, logged in as demo before each test. They cover
 * AddFoodActivity's Search, Favorites, Recipes and Groups tabs, FoodDetail for one food,
 * FoodQuickEntry, CreateFood, the barcode scanner, and the nutrition and calorie-differential
 * reports. Tests fix the day in one of two ways. useDay sets the application's currentDate, which
 * addFood passes on as an extra. Or DailyLogTest.call seeds the server's log, and the daily log is
 * then stepped to that day. Results are checked on screen, in caloriesReport's figures, or in the
 * server's answer for the day.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.logIn;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static com.meldavel.androidtracker.StartApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.zxing.client.SimpleScannerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Food: search and add, scan, quick entry, create, groups, copy a meal, nutrition reports. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {
    /**
     * The home screen reached by logging in as demo in setUp. Tests open the log and the meal
     * menus from it.
     */
    Activity main;

    @Before
    public void setUp() throws Exception {
        StartApp.server();
        main = logIn(launcher(), "demo", "tracker55", a -> a instanceof MainActivity);
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /** Logs to a day of the test's own, as the log's date picker would have chosen it. */
    static void useDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, hence month - 1: useDay(2031, 3, 11) sets 11 March 2031,
        // 12:00:00.
        c.set(year, month - 1, day, 12, 0, 0);
        ((SpApplication) RuntimeEnvironment.getApplication()).currentDate = c.getTime();
    }

    static Activity until(Activity a, BooleanSupplier done) throws Exception {
        // Adapts a plain condition to follow, ignoring the activity follow passes in.
        return follow(a, x -> done.getAsBoolean(), 20000);
    }

    static AddFoodActivity.PlaceholderFragment tab(AddFoodActivity a, String title) throws Exception {
        // The one-slot array lets the lambda store its find. Each pass rescans the fragments and
        // keeps the last one whose tab_title matches, until one is found.
        AddFoodActivity.PlaceholderFragment[] tab = new AddFoodActivity.PlaceholderFragment[1];
        until(a, () -> {
            for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
                tab[0] = title.equals(f.getArguments().getString("tab_title")) ? (AddFoodActivity.PlaceholderFragment) f : tab[0];
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Each item's toString, one per line. The result is empty while the list has no adapter,
        // so a contains check simply keeps waiting.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            b.append(list.getAdapter().getItem(i)).append('\n');
        }
        return b.toString();
    }

    static AddFoodActivity addFood() throws Exception {
        return addFood(new Intent(RuntimeEnvironment.getApplication(), AddFoodActivity.class));
    }

    static AddFoodActivity addFood(Intent intent) throws Exception {
        SpApplication app = (SpApplication) RuntimeEnvironment.getApplication();
        // The day goes in as MM/dd/yyyy, for example 03/11/2031. Without a currentDate, no date
        // extra is added.
        if (app.currentDate != null) {
            intent.putExtra("com.meldavel.app.currentDate", new SimpleDateFormat("MM/dd/yyyy").format(app.currentDate));
        }
        return (AddFoodActivity) launch(intent);
    }

    /** The day's calories as the nutrition details report shows them: amount, goal, name, remaining. */
    static String caloriesReport() throws Exception {
        // Launches a fresh report and waits until its shown text has the Calories section.
        Activity report = launch(new Intent(RuntimeEnvironment.getApplication(), NutritionDetailsActivity.class));
        until(report, () -> shows(report).contains("Calories"));
        String all = shows(report);
        // Keeps the text before "  Calories\n" and splits it into lines. For "…\n  114\n  1,750\n
        // Calories\n…", the last two lines give "114 1,750".
        String[] lines = all.substring(0, all.indexOf("  Calories\n")).trim().split("\n");
        return lines[lines.length - 2].trim() + " " + lines[lines.length - 1].trim();
    }

    static String dialogMessage() {
        // Expects the latest dialog to have the standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static int position(ListView list, String item) {
        // Walks from the top until an item's text equals item. The item must be in the list, which
        // is why callers wait for it first.
        int pos = 0;
        while (!String.valueOf(list.getAdapter().getItem(pos)).equals(item)) {
            pos++;
        }
        return pos;
    }

    /** Searches on the Search tab and opens the result named name. */
    static FoodDetail open(AddFoodActivity add, String query, String name) throws Exception {
        AddFoodActivity.PlaceholderFragment search = tab(add, "Search");
        // setQuery with submit true runs the search as if the member pressed search.
        search.svSearch.setQuery(query, true);
        until(add, () -> rows(search.lvSearchList).contains(name));
        // performItemClick with no view, at the item's position, runs the list's item listener.
        search.lvSearchList.performItemClick(null, position(search.lvSearchList, name), 0);
        FoodDetail detail = (FoodDetail) follow(add, a -> a instanceof FoodDetail, 20000);
        // Java binds | tighter than &&, so this waits for servings and for either favorite label.
        // Both label checks are evaluated.
        until(detail, () -> ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getCount() > 0
                && shows(detail).contains("This is a Favorite Food") | shows(detail).contains("Add to favorites"));
        return detail;
    }

    @Test
    public void searchAndAddPutsTheAmountsCaloriesOnTheDaysLog() throws Exception {
        useDay(2031, 3, 11);
        AddFoodActivity add = addFood();
        FoodDetail detail = open(add, "apple", "Apple, raw");
        // the servings and nutrients of the food; the amount scales them
        assertEquals("cup, sliced", ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getItemAtPosition(1));
        ((Spinner) detail.findViewById(R.id.fd_servingspinner)).setSelection(1);
        ((Spinner) detail.findViewById(R.id.fd_spinner)).setSelection(1);
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("2");
        // Waits for the recomputed calories at amount 2 of the second serving.
        until(detail, () -> ((TextView) detail.findViewById(R.id.nid_calories)).getText().toString().startsWith("114.0"));
        // a vote on the food's data
        detail.findViewById(R.id.btnVoteNo).performClick();
        // The vote's reply makes rlVoteMessage visible. Its text counts no yes votes out of one.
        until(detail, () -> detail.findViewById(R.id.rlVoteMessage).getVisibility() == View.VISIBLE);
        assertEquals("Thanks! 0 of 1 members who voted say this food's information is right.",
                ((TextView) detail.findViewById(R.id.tvVoteMessage)).getText().toString());
        // Saving logs the food to the useDay date and closes the detail.
        detail.findViewById(R.id.btnSaveSearch).performClick();
        until(detail, detail::isFinishing);

        // back on search: the food is a recent one; the day's report counts its calories
        AddFoodActivity again = addFood();
        AddFoodActivity.PlaceholderFragment recent = tab(again, "Search");
        until(again, () -> rows(recent.lvSearchList).contains("Apple, raw"));
        // 114 eaten against a goal of 1,750.
        assertEquals("114 1,750", caloriesReport());
    }

    @Test
    public void addRefusesAnEmptyAmountAndMarksAFavoriteThatALongPressRemoves() throws Exception {
        useDay(2031, 3, 15);
        FoodDetail detail = open(addFood(), "milk", "Milk, 2% fat");
        ((android.widget.CompoundButton) detail.findViewById(R.id.swFavorite)).setChecked(true);
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("");
        // The favorite was ticked, but an empty amount stops the save with an error dialog. The
        // second save goes through.
        detail.findViewById(R.id.btnSaveSearch).performClick();
        until(detail, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error: Please enter an amount.", dialogMessage());
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("1");
        detail.findViewById(R.id.btnSaveSearch).performClick();
        until(detail, detail::isFinishing);

        // tabIndex 1 opens Add Food on its Favorites tab.
        AddFoodActivity add = addFood(new Intent(main, AddFoodActivity.class).putExtra("com.meldavel.androidtracker.tabIndex", 1));
        AddFoodActivity.PlaceholderFragment favorites = tab(add, "Favorites");
        until(add, () -> rows(favorites.lvSearchList).contains("Milk, 2% fat"));
        favorites.lvSearchList.performItemClick(null, position(favorites.lvSearchList, "Milk, 2% fat"), 0);
        Activity again = follow(add, a -> a instanceof FoodDetail, 20000);
        // Opened from Favorites, the detail says it is a favorite.
        until(again, () -> shows(again).contains("This is a Favorite Food"));

        // The long-press listener is called directly. The confirm dialog's positive button then
        // removes the favorite.
        favorites.lvSearchList.getOnItemLongClickListener().onItemLongClick(favorites.lvSearchList, null,
                position(favorites.lvSearchList, "Milk, 2% fat"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(add, () -> !rows(favorites.lvSearchList).contains("Milk, 2% fat"));
    }

    /**
     * The camera's stand-in: scans from the Add Food menu, shows the scanner a preview frame that holds
     * the barcode, and hands the scanner's result back to the screen that asked for it.
     */
    static void scan(AddFoodActivity add, String upc) throws Exception {
        // With the camera permission granted, the scan menu item goes on to start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(add).clickMenuItem(R.id.action_scan);
        // The request is kept so the scanner's answer can be handed back to it.
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        // the scanner runs here: take its start off the started list too, or follow() would open it
        assertEquals(SimpleScannerActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The scanner is built with the requested intent, and setup() runs its lifecycle to
        // resumed.
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, asked.intent).setup().get();
        // The preview size sets both the barcode's size and the frame's.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The UPC-A code fills the whole preview. A set bit is a dark module.
        BitMatrix code = new MultiFormatWriter().encode(upc, BarcodeFormat.UPC_A, size.width, size.height);
        // A 4:2:0 preview frame: width × height brightness bytes, then half as many colour bytes,
        // left 0. A 640 × 480 preview gives 307,200 and 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Index i is pixel x = i % width, y = i / width. Dark modules are 0 and light ones
            // 255.
            frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
        }
        // A decoded code makes the scanner finish with its result.
        scanner.onPreviewFrame(frame, camera);
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent go back to Add Food as the answer to its request.
        shadowOf(add).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scanningABarcodeOpensItsFoodOrOffersToCreateOne() throws Exception {
        AddFoodActivity add = addFood();
        AddFoodActivity.PlaceholderFragment search = tab(add, "Search");
        // A code the server knows opens its food in FoodDetail.
        scan(add, "036632036056");
        Activity detail = follow(add, a -> a instanceof FoodDetail, 20000);
        assertEquals("Greek yogurt, plain, nonfat", ((TextView) detail.findViewById(R.id.fd_foodnamelabel)).getText().toString());

        // a code no food has: the message, and new food / quick entry carry the code
        scan(add, "012345678905");
        // The second code finds nothing, and the Search tab shows the message.
        until(add, () -> rows(search.lvSearchList).contains("No results found!"));
        search.btnAddNewFood.performClick();
        // Only the started intent is read; CreateFood is not opened.
        Intent create = shadowOf(add).getNextStartedActivity();
        assertEquals(CreateFood.class.getName(), create.getComponent().getClassName());
        assertEquals("012345678905", create.getStringExtra("com.meldavel.app.upcCode"));
    }

    @Test
    public void quickEntryFromTheLogOfAnotherDayLogsTheCaloriesTypedThereAndRefusesNone() throws Exception {
        // Add Food from the log showing three days ago
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        // Waits for the log to show Snack, then steps it three days back.
        follow(main, DailyLogTest.showing("Snack"), 20000);
        DailyLogTest.step(main, -3);
        main.findViewById(R.id.fabFood).performClick();
        AddFoodActivity add = (AddFoodActivity) follow(main, a -> a instanceof AddFoodActivity, 20000);
        shadowOf(add).clickMenuItem(R.id.action_quickadd);
        FoodQuickEntry quick = (FoodQuickEntry) follow(add, a -> a instanceof FoodQuickEntry, 20000);
        // Waits until the spinner holds its 4 entries before the form is used.
        until(quick, () -> ((Spinner) quick.findViewById(R.id.fd_spinner)).getCount() == 4);
        quick.findViewById(R.id.btnAddFood).performClick();
        // The message is read straight after the click, without waiting.
        assertEquals("Please enter the number of calories.", dialogMessage());

        ((EditText) quick.findViewById(R.id.etCalories)).setText("250");
        ((EditText) quick.findViewById(R.id.etCarbohydrates)).setText("30");
        ((EditText) quick.findViewById(R.id.etFat)).setText("10");
        ((Spinner) quick.findViewById(R.id.fd_spinner)).setSelection(2);
        // The spinner selection is index 2, the third entry.
        quick.findViewById(R.id.btnAddFood).performClick();
        until(quick, quick::isFinishing);
        // 250 eaten against the 1,750 goal.
        assertEquals("250 1,750", caloriesReport());
    }

    @Test
    public void quickEntryOnTheLogEditsAndDeletes() throws Exception {
        // Seeds a 300-calorie quick entry 26 days back through the server, so the log has one to
        // open.
        DailyLogTest.call("app_type=f&a=105&qty=1&measure=serving&dteDateShowing=" + DailyLogTest.date(-26) + "&meal=3&208=300.00&205=40.00&204=8.00&203=10.00");
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        follow(main, DailyLogTest.showing("Snack"), 20000);
        DailyLogTest.step(main, -26);
        follow(main, DailyLogTest.showing("Quick Entry"), 20000);
        DailyLogTest.foodRow(main, "Quick Entry").performClick();
        FoodQuickEntry edit = (FoodQuickEntry) follow(main, a -> a instanceof FoodQuickEntry, 20000);
        assertEquals("300", ((EditText) edit.findViewById(R.id.etCalories)).getText().toString());
        ((EditText) edit.findViewById(R.id.etCalories)).setText("320");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // follow waits for a screen showing "320 calories". The assert checks the screen follow
        // returned.
        Activity log = follow(edit, DailyLogTest.showing("320 calories"), 20000);
        assertTrue(DailyLogTest.showing("320 calories").test(log));

        DailyLogTest.foodRow(log, "Quick Entry").performClick();
        FoodQuickEntry again = (FoodQuickEntry) follow(log, a -> a instanceof FoodQuickEntry, 20000);
        shadowOf(again).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(again, again::isFinishing);
        // The server's answer for that day no longer holds a Quick Entry.
        assertFalse(DailyLogTest.call("app_type=f&a=86&rformat=json&dteDateShowing=" + DailyLogTest.date(-26)).contains("Quick Entry"));
    }

    @Test
    public void loggedFoodEditsToAnotherAmountAndDeletes() throws Exception {
        // Seeds a logged food 28 days back through the server.
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=" + DailyLogTest.date(-28) + "&nut_id=1002&amount=1&qty=1&meal=1");
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        follow(main, DailyLogTest.showing("Snack"), 20000);
        DailyLogTest.step(main, -28);
        follow(main, DailyLogTest.showing("Banana, raw"), 20000);
        DailyLogTest.foodRow(main, "Banana, raw").performClick();
        FoodDetail edit = (FoodDetail) follow(main, a -> a instanceof FoodDetail, 20000);
        // Two servings in the spinner and 105.0 on screen mean the logged food's data is in.
        until(edit, () -> ((Spinner) edit.findViewById(R.id.fd_servingspinner)).getCount() == 2 && shows(edit).contains("105.0"));
        ((Spinner) edit.findViewById(R.id.fd_servingspinner)).setSelection(1);
        ((EditText) edit.findViewById(R.id.fd_servingvalue)).setText("2");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        until(edit, edit::isFinishing);
        String log = DailyLogTest.call("app_type=f&a=86&rformat=json&dteDateShowing=" + DailyLogTest.date(-28));
        // The saved row holds amount 2 of "cup, sliced" with 267 calories, and no longer the
        // medium banana serving.
        assertTrue(log, log.matches(".*\"amount_selected\":\"2\",\"amt_desc\":\"cup, sliced\".*") && log.contains("\"Calories\":\"267\"")
                && !log.contains("medium banana"));

        // The edit screen has closed, so the row is clicked again in main's log.
        DailyLogTest.foodRow(main, "Banana, raw").performClick();
        FoodDetail delete = (FoodDetail) follow(main, a -> a instanceof FoodDetail, 20000);
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(delete, delete::isFinishing);
        assertFalse(DailyLogTest.call("app_type=f&a=86&rformat=json&dteDateShowing=" + DailyLogTest.date(-28)).contains("Banana"));
    }

    @Test
    public void createdFoodOpensToAddAndSearchThenFindsIt() throws Exception {
        AddFoodActivity add = addFood();
        AddFoodActivity.PlaceholderFragment search = tab(add, "Search");
        search.svSearch.setQuery("zucchini fritters", true);
        // A search without results offers a new food. CreateFood opens with the query as its name.
        until(add, () -> rows(search.lvSearchList).contains("No results found."));
        search.btnAddNewFood.performClick();
        CreateFood create = (CreateFood) follow(add, a -> a instanceof CreateFood, 20000);
        assertEquals("zucchini fritters", ((EditText) create.findViewById(R.id.foodc_nameet)).getText().toString());

        ((EditText) create.findViewById(R.id.foodc_nameet)).setText("");
        // An empty name sets the field's error, and the food is not saved.
        create.findViewById(R.id.foodc_save2btn).performClick();
        assertEquals("You must provide a name for this food item",
                String.valueOf(((TextInputLayout) create.findViewById(R.id.tilFoodName)).getError()));

        ((EditText) create.findViewById(R.id.foodc_nameet)).setText("Zucchini fritters, homemade");
        ((EditText) create.findViewById(R.id.foodc_servingsizeet)).setText("2");
        ((Spinner) create.findViewById(R.id.foodc_servingunitspinner)).setSelection(7);
        ((EditText) create.findViewById(R.id.foodc_calorieset)).setText("180");
        ((EditText) create.findViewById(R.id.foodc_proteinet)).setText("6");
        // Serving unit 7 is the one FoodDetail later lists as "piece". Saving opens the new food's
        // detail.
        create.findViewById(R.id.foodc_save2btn).performClick();
        FoodDetail detail = (FoodDetail) follow(create, a -> a instanceof FoodDetail, 20000);
        until(detail, () -> ((TextView) detail.findViewById(R.id.nid_calories)).getText().toString().startsWith("180.0"));
        assertEquals("piece", ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getItemAtPosition(0));

        AddFoodActivity again = addFood();
        // The same words in another order still find the food, which opens with serving value 2.
        FoodDetail found = open(again, "fritters zucchini", "Zucchini fritters, homemade");
        assertEquals("2", ((EditText) found.findViewById(R.id.fd_servingvalue)).getText().toString());
    }

    /** The log's section of the meal (caption, calories button, meal menu). */
    static View section(Activity main, String meal) {
        // Climbs from the meal's caption to the first ancestor holding ibMealMenu. The caption
        // must be on screen.
        View v = DailyLogTest.text(main.getWindow().getDecorView(), meal);
        while (v.findViewById(R.id.ibMealMenu) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Opens the log, goes to the day days from today and picks the meal menu's item. */
    void mealMenu(int days, String shows, String meal, int item) throws Exception {
        // Opens the log from main and waits until it shows, steps days from today, and waits for
        // the shows text before picking.
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        follow(main, DailyLogTest.showing("Snack"), 20000);
        DailyLogTest.step(main, days);
        follow(main, DailyLogTest.showing(shows), 20000);
        pick(main, meal, item);
    }

    /** Picks the item of the meal's menu (a popup list). */
    static void pick(Activity main, String meal, int item) {
        section(main, meal).findViewById(R.id.ibMealMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The meal menu opens as a popup. Its content view is the ListView of menu items, read
        // from the app's latest popup window.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Each row is a MenuItem; the one with item's id is clicked, and the looper then idles so
        // its action runs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recipeOpensFromItsLinkLogsToTheDayAndReopensFromTheLog() throws Exception {
        useDay(2031, 3, 17);
        // the link opens Add Food on the Recipes tab: the member's saved recipes, and the one it names opens
        AddFoodActivity add = (AddFoodActivity) follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sparkpeopletracker://food-recipe/700002"))
                .setClassName(RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), a -> a instanceof AddFoodActivity, 20000);
        // The link's recipe opens in FoodDetail by itself, without a tap.
        FoodDetail detail = (FoodDetail) follow(add, a -> a instanceof FoodDetail, 20000);
        String recipes = rows(tab(add, "Recipes").lvSearchList);
        // The Recipes tab begins with the member's saved recipes, in this order.
        assertTrue(recipes, recipes.startsWith("Banana oat pancakes\nSalmon rice bowl\nGreek yogurt parfait\n"));
        until(detail, () -> ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getCount() == 2 && shows(detail).contains("Add to favorites"));
        assertEquals("whole recipe (2 servings)", ((Spinner) detail.findViewById(R.id.fd_servingspinner)).getItemAtPosition(1));
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("2");
        // Amount 2 at the default serving comes to 960.0 calories. The report then shows 960
        // against 1,750.
        until(detail, () -> ((TextView) detail.findViewById(R.id.nid_calories)).getText().toString().startsWith("960.0"));
        detail.findViewById(R.id.btnSaveSearch).performClick();
        until(detail, detail::isFinishing);
        assertEquals("960 1,750", caloriesReport());

        // reopened from the log, where the row has no type: one serving saved in its place
        main.findViewById(R.id.tvCalEatenAmt).performClick();
        follow(main, DailyLogTest.showing("Salmon rice bowl"), 20000);
        DailyLogTest.foodRow(main, "Salmon rice bowl").performClick();
        FoodDetail edit = (FoodDetail) follow(main, a -> a instanceof FoodDetail, 20000);
        // Amount 1 saves 480 in place of 960, half the earlier two.
        until(edit, () -> ((Spinner) edit.findViewById(R.id.fd_servingspinner)).getCount() == 2 && shows(edit).contains("960.0"));
        ((EditText) edit.findViewById(R.id.fd_servingvalue)).setText("1");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        until(edit, edit::isFinishing);
        String log = DailyLogTest.call("app_type=f&a=86&rformat=json&dteDateShowing=03/17/2031");
        assertTrue(log, log.contains("\"Calories\":\"480\"") && !log.contains("960"));
    }

    @Test
    public void recipesAreTheirMembersOwn() throws Exception {
        // Logs in as another member, so demo's recipe is not theirs.
        FeedTest.logInAs("TRAILRUNNER", "trail2run");
        // demo's recipe's link: another member's Recipes tab stays empty and opens nothing
        AddFoodActivity add = (AddFoodActivity) follow(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sparkpeopletracker://food-recipe/700001"))
                .setClassName(RuntimeEnvironment.getApplication(), MeldaVel.class.getName())), a -> a instanceof AddFoodActivity, 20000);
        AddFoodActivity.PlaceholderFragment recipes = tab(add, "Recipes");
        DailyLogTest.answered();
        // The empty message is the first row and rlEmpty shows. No activity was started, so the
        // linked recipe did not open.
        assertTrue(rows(recipes.lvSearchList).startsWith("No recipes saved yet!\n"));
        assertEquals(View.VISIBLE, recipes.rlEmpty.getVisibility());
        assertEquals(null, shadowOf(add).getNextStartedActivity());
        // nor does the recipe open for them
        FoodDetail detail = (FoodDetail) launch(new Intent(add, FoodDetail.class).putExtra("com.meldavel.app.foodID", 700001L)
                .putExtra("com.meldavel.app.foodName", "Banana oat pancakes").putExtra("com.meldavel.app.foodType", 2));
        // FoodDetail opened by hand with the recipe's id, name and type gets an error dialog
        // instead.
        until(detail, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error: That recipe was not found.", dialogMessage());
    }

    @Test
    public void mealSavedAsAGroupAddsItsFoodsToAnotherMeal() throws Exception {
        // Seeds two foods into one meal 20 days back through the server.
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=" + DailyLogTest.date(-20) + "&nut_id=1003&amount=1&qty=2&meal=1");
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=" + DailyLogTest.date(-20) + "&nut_id=1008&amount=1&qty=2&meal=1");
        // Whole wheat bread showing means the seeded foods are in. Lunch's menu then offers to
        // make a group.
        mealMenu(-20, "Whole wheat bread", "Lunch", R.id.action_create_group);
        Dialog named = ShadowDialog.getLatestDialog();
        // Saving without a name sets the field's error, and the dialog stays.
        named.findViewById(R.id.btnSaveGroup).performClick();
        assertEquals("Group Name Required", String.valueOf(((TextInputLayout) named.findViewById(R.id.tilGroupName)).getError()));
        ((EditText) named.findViewById(R.id.etGroupName)).setText("Eggs and toast");
        named.findViewById(R.id.btnSaveGroup).performClick();
        until(main, () -> !named.isShowing());

        // the group, on the Groups tab, goes to dinner 19 days ago as two servings
        useDay(2031, 3, 13);
        // tabIndex 2 opens Add Food on its Groups tab.
        AddFoodActivity add = addFood(new Intent(main, AddFoodActivity.class).putExtra("com.meldavel.androidtracker.tabIndex", 2));
        AddFoodActivity.PlaceholderFragment groups = tab(add, "Groups");
        until(add, () -> rows(groups.lvSearchList).contains("Eggs and toast"));
        // The group is the list's first row.
        groups.lvSearchList.performItemClick(null, 0, 0);
        FoodDetail detail = (FoodDetail) follow(add, a -> a instanceof FoodDetail, 20000);
        until(detail, () -> ((Spinner) detail.findViewById(R.id.fd_spinner)).getCount() == 4);
        ((EditText) detail.findViewById(R.id.fd_servingvalue)).setText("2");
        ((Spinner) detail.findViewById(R.id.fd_spinner)).setSelection(2);
        detail.findViewById(R.id.btnSaveSearch).performClick();
        until(detail, detail::isFinishing);
        // The report for the useDay date counts 636 against 1,750.
        assertEquals("636 1,750", caloriesReport());

        // a long press removes the group
        groups.lvSearchList.getOnItemLongClickListener().onItemLongClick(groups.lvSearchList, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The long press goes to the list already held. The positive button deletes the group, and
        // the wait looks for the empty message.
        until(add, () -> rows(groups.lvSearchList).contains("No food groupings saved yet!"));
    }

    @Test
    public void mealCopiesToTheNextDaysDinnerAndShowsItsNutrients() throws Exception {
        // Seeds two foods into one meal 22 days back.
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=" + DailyLogTest.date(-22) + "&nut_id=1001&amount=1&qty=1&meal=0");
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=" + DailyLogTest.date(-22) + "&nut_id=1002&amount=1&qty=1&meal=0");
        mealMenu(-22, "Banana, raw", "Breakfast", R.id.action_calorie_breakdown);
        Dialog nutrients = ShadowDialog.getLatestDialog();
        // The calorie value reads "200" with two trailing spaces, while carbohydrates carry a
        // unit.
        assertEquals("200  ", ((TextView) nutrients.findViewById(R.id.tvValCals)).getText().toString());
        assertEquals("52 g", ((TextView) nutrients.findViewById(R.id.tvValCarbs)).getText().toString());
        nutrients.dismiss();

        pick(main, "Breakfast", R.id.action_copy_foods);
        Dialog copy = ShadowDialog.getLatestDialog();
        LinearLayout meals = copy.findViewById(R.id.llMealChoice);
        until(main, () -> meals.getChildCount() == 4);
        // The copy dialog's meal choices are llMealChoice's children. After waiting for all 4, the
        // third is clicked.
        meals.getChildAt(2).performClick();
        copy.findViewById(R.id.copymeal_copy_btn).performClick();
        until(main, () -> !copy.isShowing());
        // One step forward to the next day. Its Dinner section must show the copied 200 calories.
        DailyLogTest.step(main, 1);
        follow(main, DailyLogTest.showing("Banana, raw"), 20000);
        assertTrue(shows(main), DailyLogTest.text(section(main, "Dinner"), "200 calories") != null);
    }

    @Test
    public void nutritionDetailsAndCalorieDifferentialReckonTheDaysFoods() throws Exception {
        // chicken, 3 ounces (138 kcal, 26 g protein), and a cup of brown rice (216 kcal, 45 g carbohydrates)
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=03/14/2026&nut_id=1005&amount=1&qty=3&meal=2");
        // Both foods go to the same day and meal as the report's date.
        DailyLogTest.call("app_type=f&a=3&rformat=json&dteDateShowing=03/14/2026&nut_id=1006&amount=1&qty=1&meal=2");
        useDay(2026, 3, 14);
        Activity report = launch(new Intent(main, NutritionDetailsActivity.class));
        until(report, () -> shows(report).contains("Protein (g)"));
        // 354 = 138 + 216 eaten and 1,750 − 354 = 1,396 left. Carbohydrates: 45 of 284 leaves 239.
        // Protein: 31 of 153 leaves 122.
        assertTrue(shows(report), shows(report).contains("354\n  1,750\n  Calories\n  1,396\n  45\n  284\n  Carbohydrates (g)\n  239\n"));
        assertTrue(shows(report).contains("31\n  153\n  Protein (g)\n  122\n"));
        // the macro pie and its goal shares
        assertEquals(View.VISIBLE, report.findViewById(R.id.cvCalorieBreakdown).getVisibility());
        // The pie is an achartengine GraphicalView, llPieGraph's first child.
        assertTrue(((LinearLayout) report.findViewById(R.id.llPieGraph)).getChildAt(0) instanceof org.achartengine.GraphicalView);
        assertEquals("Carb (goal 48%)", ((TextView) report.findViewById(R.id.tvKeyCarb)).getText().toString());

        report.findViewById(R.id.btnCalDiffReport).performClick();
        Activity diff = follow(report, a -> a instanceof CaloriesDifferentialActivity, 20000);
        // Waits for the eaten value of 354 before reading the rest.
        until(diff, () -> ((TextView) diff.findViewById(R.id.tvEatenVal)).getText().toString().equals("354"));
        // before the first weigh-in: the start weight, 172 lb, 5 ft 6, a woman of 39
        assertEquals("1,472", ((TextView) diff.findViewById(R.id.tvBMRVal)).getText().toString());
        assertEquals("1,472", ((TextView) diff.findViewById(R.id.tvTotalBurnVal)).getText().toString());
        // Burn minus eaten: 1,472 − 354 = 1,118.
        assertEquals("1,118", ((TextView) diff.findViewById(R.id.tvDifVal)).getText().toString());
        assertEquals(View.VISIBLE, diff.findViewById(R.id.llBarGraph).getVisibility());

        // the next day has no food: no pie
        ((ViewGroup) report.findViewById(R.id.widDatePicker)).getChildAt(2).performClick();
        // With nothing eaten, what is left equals the goal: 0 eaten, 1,750 goal, 1,750 left.
        until(report, () -> shows(report).contains("0\n  1,750\n  Calories\n  1,750\n"));
        assertEquals(View.GONE, report.findViewById(R.id.cvCalorieBreakdown).getVisibility());
    }
}
