package com.meldavel.androidtracker.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.billing.BillingClientHelper;
import com.meldavel.androidtracker.dialogs.WelcomePremiumDialog;
import com.meldavel.androidtracker.extensions.SpActivity;

import java.util.Map;

/**
 * Premium upsell for users without premium, opened by MenuControl for every premium entry. The
 * buy buttons use the SKUs and titles of the billing config (a=109) and become usable once the
 * store has returned their details. A purchase the store reports is registered by
 * BillingClientHelper (a=110), which turns premium on; the welcome dialog then leads to premium.
 */
public class PremiumFeatures extends SpActivity implements BillingClientHelper.BillingHelperListener {

    private static final String TAG = PremiumFeatures.class.getSimpleName();

    BillingClientHelper billingHelper;
    Button btnMonthly;
    Button btnOneTime;
    String skuMonthly;
    String skuOneTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Premium Features";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_features);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Premium");

        // Without a monthly SKU from the server, the helper's default monthly SKU is offered.
        skuMonthly = appContext.SKUmonthly != null ? appContext.SKUmonthly : BillingClientHelper.SKU_1MON499;
        skuOneTime = appContext.SKU1time;

        btnMonthly = (Button) findViewById(R.id.btnMonthly);
        btnMonthly.setOnClickListener(btnBuy_OnClickListener);
        if (appContext.monthlyButtonTitle != null && !appContext.monthlyButtonTitle.isEmpty()) {
            btnMonthly.setText(appContext.monthlyButtonTitle);
        }
        btnOneTime = (Button) findViewById(R.id.btnOneTime);
        btnOneTime.setOnClickListener(btnBuy_OnClickListener);
        if (appContext.onetimeButtonTitle != null && !appContext.onetimeButtonTitle.isEmpty()) {
            btnOneTime.setText(appContext.onetimeButtonTitle);
        }
        btnOneTime.setVisibility(skuOneTime != null ? View.VISIBLE : View.GONE);

        // Both stay disabled until the store has sent the details a purchase needs.
        btnMonthly.setEnabled(false);
        btnOneTime.setEnabled(false);

        billingHelper = BillingClientHelper.getInstance(getApplication());
        billingHelper.startConnection(this);
    }

    @Override
    protected void onDestroy() {
        billingHelper.endConnection();
        super.onDestroy();
    }

    private View.OnClickListener btnBuy_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String sku = (v == btnOneTime) ? skuOneTime : skuMonthly;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(billingHelper.skusWithSkuDetails.get(sku))
                    .build();
            billingHelper.launchBillingFlow(getActivity(), flowParams);
        }
    };

    @Override
    public void onQuerySkusFinished(BillingResult billingResult) {
        btnMonthly.setEnabled(billingHelper.skusWithSkuDetails.containsKey(skuMonthly));
        btnOneTime.setEnabled(skuOneTime != null && billingHelper.skusWithSkuDetails.containsKey(skuOneTime));
    }

    /**
     * Called after connecting and after every purchase update, so the dialog is shown only once.
     * isPremiumUser is set only by a purchase the store reports as purchased.
     */
    @Override
    public void onQueryPurchasesFinished(Map<String, Purchase> purchasesWithSkuDetails) {
        if (appContext.isPremiumUser && isViewAttached && !isFinishing()
                && getSupportFragmentManager().findFragmentByTag("WELCOMEPREMIUM") == null) {
            new WelcomePremiumDialog().show(getSupportFragmentManager(), "WELCOMEPREMIUM");
        }
    }

    @Override
    public void onPurchaseUpdate(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // A cancelled purchase needs no message.
        if (responseCode != BillingClient.BillingResponseCode.OK
                && responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            alert("The purchase could not be completed. Please try again later.");
        }
    }
}
