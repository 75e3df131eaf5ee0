/*
 * Stand-in for the Play Store's billing service, which is not rebuilt. It answers unpaid: it owns
 * no purchase and refuses every buy request (billing unavailable). Only a test's own call to
 * reportPurchase makes it report one as bought.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> purchases = new ArrayList<>();

    public void reportPurchase(String purchaseDataJson) {
        purchases.add(purchaseDataJson);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        // Unlike Play's billing service, no item or signature list is added, and the type is
        // ignored.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        return bundle;
    }
}
