// Stand-in for the in-app billing v3 sample's Purchase: one order's details.
package com.android.vending.billing;

public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Fields come directly, where the sample's constructor parses purchase JSON plus signature.
     */
    Purchase(String orderId, String sku, long purchaseTime, String developerPayload, String token) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
        mToken = token;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
}
