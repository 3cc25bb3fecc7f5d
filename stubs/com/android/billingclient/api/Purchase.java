// Stand-in for the Play Billing Library's Purchase (2.x shape, with getSku): one owned SKU, its order
// id and token made from the SKU and purchase time.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final boolean acknowledged;

    Purchase(String sku, long purchaseTime, boolean acknowledged) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return "order." + sku + "." + purchaseTime;
    }

    public String getPurchaseToken() {
        return "token." + sku + "." + purchaseTime;
    }

    /**
     * Always PURCHASED, so the pending state the library can report never occurs here.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getDeveloperPayload() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        // Equal when token and acknowledged flag match; the library compares the original JSON and
        // signature instead.
        return o instanceof Purchase && ((Purchase) o).acknowledged == acknowledged
                && ((Purchase) o).getPurchaseToken().equals(getPurchaseToken());
    }

    @Override
    public int hashCode() {
        return (getPurchaseToken() + acknowledged).hashCode();
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
