package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.NotificationTest.call;
import static com.meldavel.androidtracker.NotificationTest.dialogText;
import static com.meldavel.androidtracker.NotificationTest.field;
import static com.meldavel.androidtracker.NotificationTest.loggedIn;
import static com.meldavel.androidtracker.NotificationTest.waitFor;
import static com.meldavel.androidtracker.StartApp.follow;
import static com.meldavel.androidtracker.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.meldavel.androidtracker.billing.BillingClientHelper;
import com.meldavel.androidtracker.extensions.SpApplication;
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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Premium: the upsell and its refused purchase, and the features behind a purchase owned in test code. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    SpApplication app;

    @Before
    public void setUp() throws Exception {
        StartApp.server();
        app = (SpApplication) RuntimeEnvironment.getApplication();
        resetBilling();
    }

    @After
    public void tearDown() throws Exception {
        owned().clear();
        resetBilling();
    }

    /** The billing stand-in's test hook: the SKUs owned. Only test code fills it. */
    @SuppressWarnings("unchecked")
    static Map<String, Long> owned() throws Exception {
        Field f = BillingClient.class.getDeclaredField("ownedSkus");
        f.setAccessible(true);
        return (Map<String, Long>) f.get(null);
    }

    /** The helper is one per process; each test's application gets a new one. */
    static void resetBilling() throws Exception {
        Field f = BillingClientHelper.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Home's menu entry for premium, as the drawer picks it. */
    static Activity premiumFromMenu(Activity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((MainActivity) main).onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_premium));
        return follow(main, a -> !(a instanceof MainActivity) || ((MainActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PremiumHomeFrag, 20000);
    }

    /** Logs in, marks the monthly product owned, and lets the upsell register it and welcome the member. */
    Activity premium() throws Exception {
        Activity main = loggedIn();
        owned().put("sp_monthly999", System.currentTimeMillis());
        Activity upsell = premiumFromMenu(main);
        assertTrue(upsell instanceof PremiumFeatures);
        assertTrue(waitFor(() -> ((FragmentActivity) upsell).getSupportFragmentManager().findFragmentByTag("WELCOMEPREMIUM") != null));
        assertTrue(app.isPremiumUser);
        DialogFragment welcome = (DialogFragment) ((FragmentActivity) upsell).getSupportFragmentManager().findFragmentByTag("WELCOMEPREMIUM");
        welcome.getDialog().findViewById(R.id.btnStart).performClick();
        return follow(upsell, a -> a instanceof MainActivity && ((MainActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof PremiumHomeFrag, 20000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Activity opened(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return launch(next);
    }

    @Test
    public void upsellOffersTheConfiguredProductsAndThePurchaseIsRefused() throws Exception {
        Activity upsell = premiumFromMenu(loggedIn());
        assertTrue(upsell instanceof PremiumFeatures);
        Button monthly = upsell.findViewById(R.id.btnMonthly), oneTime = upsell.findViewById(R.id.btnOneTime);
        assertEquals("$9.99 a month", monthly.getText().toString());
        assertEquals("$29.99 one time", oneTime.getText().toString());
        assertTrue(waitFor(monthly::isEnabled));
        assertTrue(oneTime.isEnabled());
        monthly.performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("The purchase could not be completed. Please try again later.", dialogText());
        // neither the store nor Splash's in-app billing check found a purchase
        assertFalse(app.isPremiumUser);
    }

    @Test
    public void lockedReportOffersTheUpgradeThatLeadsToTheUpsell() throws Exception {
        loggedIn();
        Activity report = launch(new Intent(app, NutritionDetailsActivity.class));
        report.findViewById(R.id.btnFoodRankingReportLocked).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment upgrade = (DialogFragment) ((FragmentActivity) report).getSupportFragmentManager().findFragmentByTag("PREMIUMUPGRADEDIALOG");
        assertEquals("Upgrade to Premium to see list of foods highest in calories, carbs, protein and more.",
                ((TextView) upgrade.getDialog().findViewById(R.id.tvMessage)).getText().toString());
        upgrade.getDialog().findViewById(R.id.btnPremium).performClick();
        assertEquals(PremiumFeatures.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownedPurchaseIsRegisteredAndOpensPremiumHomeAndItsStatus() throws Exception {
        Activity home = premium();
        assertTrue(waitFor(() -> text(home, R.id.tvCoachDay).equals("Day 3: Water first")));
        ListView options = home.findViewById(R.id.lvOption);
        options.performItemClick(null, 3, 3);
        Activity status = opened(home);
        assertTrue(status instanceof SubscriptionStatus);
        assertTrue(waitFor(() -> text(status, R.id.tvStatusMsg).startsWith("Monthly Premium membership through Google Play, since "
                + new SimpleDateFormat("MM/dd/yyyy").format(new Date()))));
        assertEquals(View.VISIBLE, status.findViewById(R.id.btnSubscriptionDetails).getVisibility());
        // the coach's day opens the program
        home.findViewById(R.id.tvCoachDay).performClick();
        Activity day = opened(home);
        assertTrue(day instanceof ProgramDay);
        assertTrue(waitFor(() -> text(day, R.id.tvTitle).equals("Water first")));
        assertEquals("Kickstart Your Weight Loss", text(day, R.id.tvProgramName));
        assertEquals("Day 3", text(day, R.id.tvDay));
    }
}
