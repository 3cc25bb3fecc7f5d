/*
 * Wraps the Google Play BillingClient as a process-wide singleton that tracks subscription
 * products and purchases for one BillingHelperListener. Callers get the instance, then call
 * startConnection, because billingClient stays null until then. When setup succeeds, the helper
 * fetches product details into skusWithSkuDetails and existing subscription purchases. Those
 * purchases, and those delivered by purchaseUpdateListener after a billing flow, all go through
 * processPurchases. That method skips work when nothing changed. Otherwise it rebuilds the
 * SKU-to-purchase map, registers each purchased item with the server, marks the app user premium
 * and acknowledges unacknowledged purchases. endConnection drops the listener so no further
 * callbacks reach it.
 */
package com.meldavel.androidtracker.billing;

import android.app.Activity;
import android.app.Application;
import android.text.format.DateFormat;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientHelper {
    private static final String TAG = "BillingClientHelper";
    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile BillingClientHelper INSTANCE;
    public static final String SKU_1MON499 = "sp_1mon499";
    public static final String SKU_1MON499TRIAL14 = "sp_1mon499trial14";
    public static final String SKU_1TIME29999 = "sp_1time2999";
    private BillingClient billingClient;
    private Application app;
    private BillingHelperListener listener;

    /**
     * Filled once in the constructor and sent as the product list in querySkuDetails.
     */
    public List<String> skuList = new ArrayList<>();
    /**
     * Keyed by SKU id and replaced as a whole on each OK details response; empty until the first
     * one arrives.
     */
    public Map<String, SkuDetails> skusWithSkuDetails = Collections.emptyMap();
    /**
     * Null means no purchases are known, either before the first query or after a query that
     * returned none; isUnchangedPurchaseList compares new lists against this map.
     */
    public Map<String, Purchase> purchasesWithSkuDetails = null;

    public List<Purchase> purchaseList = null;


    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            // If success
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // get SkuDetails
                querySkuDetails();
                // get existing purchases
                queryPurchases();
            } else {
                // On a failed setup the listener is still called, with whatever map is cached
                // (possibly null), so callers waiting on purchases get an answer.
                if(listener != null) {
                    listener.onQueryPurchasesFinished(purchasesWithSkuDetails);
                }
            }
        }

        // Report the current purchases and drop the listener once Google Play disconnects.
        @Override
        public void onBillingServiceDisconnected() {
            if(listener != null) {
                listener.onQueryPurchasesFinished(purchasesWithSkuDetails);
                listener = null;
            }
        }
    };

    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult == null)
                return;
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // A null list reaches processPurchases, which treats it as having no
                    // purchases.
                    if (purchases == null) {
                        processPurchases(null);
                    } else {
                        processPurchases(purchases);
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // Handle an error caused by a user cancelling the purchase flow.
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    //The user already owns this item
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    //Developer error means that Google Play does not recognize the configuration.
                    // If you are just getting started, make sure you have configured the application correctly in the Google Play Console.
                    // The SKU product ID must match and the APK you are using must be signed with release keys.
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys." );
            }

            // Runs for every response code, including cancel and errors; in the OK case
            // processPurchases has already called onQueryPurchasesFinished before this.
            if(listener != null) {
                listener.onPurchaseUpdate(billingResult);
            }
        }
    };


    private SkuDetailsResponseListener onSkuDetailsResponse = new SkuDetailsResponseListener(){
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // A null result is passed on to the listener unchanged.
            if (billingResult == null) {
                if (listener != null) {
                    listener.onQuerySkusFinished(billingResult);
                }
                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (skuDetailsList == null) {
                        skusWithSkuDetails = Collections.emptyMap();
                    } else {
                        // If two details share a SKU, the later one in the list wins.
                        Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            newSkusDetailList.put(skuDetails.getSku(), skuDetails);
                        }
                        skusWithSkuDetails = newSkusDetailList;
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                    Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                // Any code not listed above is logged at the wtf level.
                default:
                    Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            }

            if(listener != null) {
                listener.onQuerySkusFinished(billingResult);
            }
        }
    };

    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener(){
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
        }
    };

    /**
     * The app argument only matters on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static BillingClientHelper getInstance(Application app) {
        if (INSTANCE == null){
            synchronized (BillingClientHelper.class){
                if (INSTANCE == null){
                    INSTANCE = new BillingClientHelper(app);
                }
            }
        }
        return INSTANCE;
    }

    private BillingClientHelper(Application app) {
        this.app = app;

        // The Application must be an SpApplication, or this cast throws ClassCastException.
        SpApplication appContext = (SpApplication)app;

        // Example: with SKUmonthly null and SKU1time null, the list becomes [SKU_1MON499,
        // SKU_1MON499TRIAL14]. If SKUmonthly equals SKU_1MON499, the contains check keeps it from
        // being added twice. SKU1time is appended without a duplicate check.
        if(appContext.SKUmonthly != null)
            skuList.add(appContext.SKUmonthly);
        else
            skuList.add(BillingClientHelper.SKU_1MON499); // just in case
        if(!skuList.contains(BillingClientHelper.SKU_1MON499)) // just in case
            skuList.add(BillingClientHelper.SKU_1MON499);
        if(!skuList.contains(BillingClientHelper.SKU_1MON499TRIAL14)) // just in case
            skuList.add(BillingClientHelper.SKU_1MON499TRIAL14);
        if(appContext.SKU1time != null)
            skuList.add(appContext.SKU1time);

    }


    /**
     * Each call builds a new BillingClient and replaces both the previous client and the listener.
     */
    public void startConnection(BillingHelperListener listener) {
        this.listener = listener;
        billingClient =
                BillingClient.newBuilder(app)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases()
                .build();

        // A newly built client is not yet connected, so this normally starts the connection, and
        // setup continues in billingClientStateListener.
        if (!billingClient.isReady()) {
            billingClient.startConnection(billingClientStateListener);
        }
    }

    /**
     * The listener is cleared first so that no callbacks reach the caller after this;
     * startConnection must have run, because billingClient is otherwise null.
     */
    public void endConnection() {
        listener = null;
        if(billingClient.isReady())
            billingClient.endConnection();
    }

    /**
     * Returns only the immediate response code; a not-ready client is logged but the flow is still
     * attempted. The purchase outcome arrives later through purchaseUpdateListener.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        String sku = billingFlowParams.getSku();
        String oldSku = billingFlowParams.getOldSku();
        if(!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        return responseCode;
    }

    public void querySkuDetails() {
        // Every entry in skuList is queried as a subscription type, and the answer goes to
        // onSkuDetailsResponse.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(skuList)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, onSkuDetailsResponse);
    }

    public void queryPurchases() {
        // Query existing subscription purchases.
        boolean isReady = billingClient.isReady();

        // This call returns its result directly instead of through a callback, so the purchases
        // are processed on the calling thread.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // A null result and a null purchase list are both handled as having no purchases.
        if(result == null) {
            processPurchases(null);
        } else if(result.getPurchasesList() == null) {
            processPurchases(null);
        } else {
            processPurchases(result.getPurchasesList());
        }
    }


    private void processPurchases(List<Purchase> newPurchases) {
        // When nothing changed, the cached map is only reported again; registration and
        // acknowledgement are skipped.
        if(isUnchangedPurchaseList(newPurchases)) {
            if(listener != null)
                listener.onQueryPurchasesFinished(purchasesWithSkuDetails);
            return;
        } else {
            purchaseList = newPurchases;
            if (newPurchases != null) {
                Map<String, Purchase> correspondingPurchases = new HashMap<String, Purchase>();
                for (Purchase purchase : newPurchases) {
                    // The map is keyed by SKU, so a later purchase of the same SKU overwrites an
                    // earlier one.
                    correspondingPurchases.put(purchase.getSku(), purchase);
                    // Only PURCHASED items are registered and pending ones are skipped; whenever
                    // the list changes, every purchased item is registered again, not just the new
                    // ones.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        registerPurchase(purchase);
                    }
                }
                purchasesWithSkuDetails = correspondingPurchases;
                // Sends an acknowledgement request for each purchased item that is not yet
                // acknowledged.
                logAcknowledgementStatus(newPurchases);
            } else {
                purchasesWithSkuDetails = null;
            }
        }
        if(listener != null)
            listener.onQueryPurchasesFinished(purchasesWithSkuDetails);
    }

    /**
     * Returns true only if both are null, or if every new purchase matches the cached entry for
     * its SKU on all compared fields. Example: the cache holds SKU A with token T, unacknowledged.
     * A new list with that same purchase, now acknowledged, gives false, so processPurchases
     * rebuilds the map.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        if (purchasesWithSkuDetails == null && purchasesList == null) {
            return true;
        }
        if (purchasesList == null) {
            return false;
        }
        if (purchasesWithSkuDetails == null) {
            return false;
        }
        // The sizes must match first, so an added or removed purchase counts as a change before
        // any field is compared.
        if (purchasesWithSkuDetails.size() != purchasesList.size()) {
            return false;
        }
        //check for any differences in the purchases
        for (int i = 0; i < purchasesList.size(); i++) {
            Purchase purchase = purchasesList.get(i);
            Purchase oldPurchase = purchasesWithSkuDetails.get(purchase.getSku());
            if (oldPurchase == null) {
                return false;
            }
           if(!purchase.getPurchaseToken().equalsIgnoreCase(oldPurchase.getPurchaseToken()) ||
               !purchase.getOrderId().equalsIgnoreCase(oldPurchase.getOrderId())   ||
               !purchase.getSku().equalsIgnoreCase(oldPurchase.getSku()) ||
                purchase.getPurchaseState() != oldPurchase.getPurchaseState() ||
                purchase.hashCode() !=  oldPurchase.hashCode()
           ) {
               return false;
           }
            if(purchase.getPurchaseTime() != oldPurchase.getPurchaseTime()   ||
                purchase.isAcknowledged() != oldPurchase.isAcknowledged() )
                return false;
        }
        return true;
    }


    private void logAcknowledgementStatus(List<Purchase> purchases) {
        // Purchases that are already acknowledged or not in the PURCHASED state are skipped; the
        // result goes to acknowledgePurchaseResponseListener.
        for (Purchase purchase : purchases) {
            if(purchase.isAcknowledged())
                continue;;
            int purchaseState = purchase.getPurchaseState();
            if(purchaseState != Purchase.PurchaseState.PURCHASED){
                continue;
            }
            if(purchase.isAcknowledged())
                continue;
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Sets the app-wide premium flag, then sends the order details to the server on a background
     * task. The order type is "1time" only when the SKU equals SKU_1TIME29999, ignoring case, and
     * "monthly" for every other SKU. The purchase time is formatted as MM/dd/yyyy, and the
     * standard query parameters from getStandardQS are appended at the end.
     */
    private void registerPurchase(Purchase purchase) {
        SpApplication appContext = (SpApplication)app;
        String purchaseDevString = purchase.getDeveloperPayload();
        appContext.isPremiumUser = true;
        java.util.Date purchaseDate = new java.util.Date(purchase.getPurchaseTime());
        String purchaseDateString =  (android.text.format.DateFormat.format(  "MM/dd/yyyy", purchaseDate)).toString();
        String strSubsType = purchase.getSku().equalsIgnoreCase(BillingClientHelper.SKU_1TIME29999) ?
                "1time" : "monthly";
        String s =    "/iphone/iphone_handler2.asp?app_type=f&a=110&rformat=json"
                + "&strOrderType=" +  strSubsType
                + "&strOrderId=" +  purchase.getOrderId()
                + "&strOrderDate=" +  purchaseDateString
                + "&strSku=" +  purchase.getSku()
                + "&strToken=" +  purchase.getPurchaseToken()
                + "&" + SPNetworkAsyncTask.getStandardQS( appContext, app);

        SPNetworkAsyncTask t = new SPNetworkAsyncTask();
        t.execute(s);
    }

    /**
     * Callbacks the helper makes to whichever listener was last given to startConnection; any of
     * them may receive a null argument.
     */
    public interface BillingHelperListener {

        void onQuerySkusFinished(BillingResult billingResult);
        void onQueryPurchasesFinished(Map<String, Purchase> purchasesWithSkuDetails);
        void onPurchaseUpdate(BillingResult billingResult);
    }
}
