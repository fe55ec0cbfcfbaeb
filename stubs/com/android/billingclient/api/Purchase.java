// Stand-in for Play Billing's Purchase. The stand-in client makes none; tests build them with the
// public constructor and hand them to BillingClient.setTestPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * The real Purchase is built from order JSON and a signature; this constructor takes the
     * fields directly.
     */
    public Purchase(List<String> products, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
