/*
 * Plain data holder for one purchase's product id, token, payload and state.
 */
package com.pa.common_base.model;

public class PurchaseData {
    public String productId, purchaseToken, developerPayload;
    public int purchaseState;
}
