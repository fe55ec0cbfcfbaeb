// Stand-in for Play Billing's BillingClient: connects, and answers unpaid (no purchases, no
// products, no billing flow) unless a test has set answers through the setTest* methods.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static List<Purchase> testPurchases = new ArrayList<>();
    private static List<ProductDetails> testProductDetails = new ArrayList<>();
    private static int testFlowCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private static List<Purchase> testFlowPurchases;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test seam: the purchases queryPurchasesAsync answers with; null for none. */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? new ArrayList<>() : purchases;
    }

    /** Test seam: the products queryProductDetailsAsync can answer with; null for none. */
    public static void setTestProductDetails(List<ProductDetails> productDetails) {
        testProductDetails = productDetails == null ? new ArrayList<>() : productDetails;
    }

    /**
     * Test seam: the answer launchBillingFlow hands the PurchasesUpdatedListener. The default is
     * BILLING_UNAVAILABLE with no purchases.
     */
    public static void setTestBillingFlowResult(int responseCode, List<Purchase> purchases) {
        testFlowCode = responseCode;
        testFlowPurchases = purchases;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; the real client binds to Play through it.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This always reports OK; a real connection can fail or later call
        // onBillingServiceDisconnected.
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The product type in params is ignored here; real queries return only purchases of that
        // type.
        List<Purchase> purchases = new ArrayList<>(testPurchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : testProductDetails) {
            if (params.asks(details.getProductId())) found.add(details);
        }
        handler.post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens, unlike the real client; the preset code is returned and also
        // posted to the listener.
        BillingResult result = new BillingResult(testFlowCode,
                testFlowCode == BillingResponseCode.BILLING_UNAVAILABLE ? "Billing is not available here." : "");
        List<Purchase> purchases = testFlowPurchases;
        handler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        // This always answers OK, whatever the token.
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here; the real builder rejects a missing listener or pending
         * purchases that were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String SUBS = "subs";
    }
}
