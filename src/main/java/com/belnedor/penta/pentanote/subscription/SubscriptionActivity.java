/*
 * Shows two subscription plans, loads their prices from Google Play Billing, and lets the user
 * pick one and buy it or, if already subscribed, open a subscription-management link. onCreate
 * sets up analytics, the toolbar and the views, then connects a BillingClient. Once setup
 * succeeds, the client fetches product details to fill the price fields and queries existing
 * subscriptions to set isPremium. Plan clicks are accepted only after the prices have arrived;
 * they store the chosen product id in selectedPlanId, which both the purchase flow and the
 * management link read. Purchase results return through purchaseListener into onPurchasesUpdated,
 * which acknowledges new purchases and saves the premium state through AppHelper.
 */
package com.belnedor.penta.pentanote.subscription;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.card.MaterialCardView;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import java.util.List;

import app.util.AppHelper;
import app.util.LocaleContextWrapper;

public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {


    private String                      TAG = "SubscriptionActivity";
    /**
     * Created in startBillingConnection; it stays null until onCreate reaches that call, and
     * launchPurchaseFlow checks for that.
     */
    private BillingClient               billingClient;
    private MaterialCardView            weeklyCard;
    private MaterialCardView            monthlyCard;
    private TextView                    weeklyPriceText;
    private TextView                    monthlyPriceText;
    private TextView                    descriptionText;
    private TextView                    startSubscribeText;
    private SharedPreferences           prefs;
    private FirebaseAnalytics           analytics;
    /**
     * An empty string means no plan is chosen, and launchPurchaseFlow refuses to start in that
     * case. A plan click sets it to a product id, and so does a found or new purchase;
     * openManageSubscription puts that id into its link.
     */
    private String                      selectedPlanId = "";
    /**
     * Starts false and is only ever set to true in this class, by queryExistingPurchases or
     * handlePurchase. When true, plan selection is blocked and the subscribe button opens the
     * management link instead.
     */
    private boolean isPremium = false;

    /**
     * These two ids are sent in every product-details query. They are also matched against
     * ProductDetails.getProductId to tell the weekly result from the monthly one.
     */
    private String                      weeklyProductId = "pentanote_sub_weekly";
    private String                      monthlyProductId = "pentanote_sub_monthly";

    /**
     * Formatted prices from pricing phases 1 and 2, filled by loadProductPrices. While any of them
     * is empty, onClick ignores the plan cards and refuses the subscribe button.
     */
    private String                      weeklyPriceFirst = "";
    private String                      weeklyPriceSecond = "";
    private String                      monthlyPriceFirst = "";
    private String                      monthlyPriceSecond = "";

    /**
     * Passed to the BillingClient builder, so every purchase result the billing library reports is
     * forwarded to this activity's onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            SubscriptionActivity.this.onPurchasesUpdated(billingResult, purchases);
        }
    };

    private final AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            billingResult.getResponseCode();
        }
    };

    /**
     * Asks Play for both subscription products and turns the pricing phases of each product's
     * first offer into the on-screen price text and the four price fields. The callback may not
     * run on the main thread, so TextView updates are posted to the view.
     */
    private void loadProductPrices() {
        billingClient.queryProductDetailsAsync(
                buildQueryParams(weeklyProductId, monthlyProductId),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {
                        // On a failed query the price fields stay empty, so the plan cards and the
                        // subscribe button stay inert.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

                        for(ProductDetails detail : productDetailsList) {
                            // Only the first offer is read. launchBillingFlow also buys with that
                            // offer's token, so the displayed prices and the purchased offer come
                            // from the same offer.
                            List<ProductDetails.PricingPhase> phases = detail.getSubscriptionOfferDetails()
                                    .get(0)
                                    .getPricingPhases()
                                    .getPricingPhaseList();
                            // At least three phases are needed because indexes 1 and 2 are read.
                            // Index 0 is never shown. With a list of three phases, phases.get(1)
                            // becomes the first price and phases.get(2) the second. With fewer
                            // phases, the return ends the whole callback, so any product after
                            // this one in the list is not processed either.
                            if(phases.size() < 3) return;

                            if(detail.getProductId().equals(weeklyProductId)) {
                                // The TextView is set on the UI thread through post. The plain
                                // String fields below are assigned directly on the callback's
                                // thread.
                                weeklyPriceText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        weeklyPriceText.setText(getResources().getString(
                                                R.string.price_weekly,
                                                phases.get(1).getFormattedPrice(),
                                                phases.get(2).getFormattedPrice()
                                        ));
                                    }
                                });
                                weeklyPriceFirst = phases.get(1).getFormattedPrice();
                                weeklyPriceSecond = phases.get(2).getFormattedPrice();
                            }
                            if(detail.getProductId().equals(monthlyProductId)) {
                                monthlyPriceText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        monthlyPriceText.setText(getResources().getString(
                                                R.string.price_monthly,
                                                phases.get(1).getFormattedPrice(),
                                                phases.get(2).getFormattedPrice()
                                        ));
                                    }
                                });
                                monthlyPriceFirst = phases.get(1).getFormattedPrice();
                                monthlyPriceSecond = phases.get(2).getFormattedPrice();
                            }
                        }
                    }
                }
        );

    }

    /**
     * Restores the premium state for a subscription bought earlier, so a returning subscriber sees
     * the manage button instead of the purchase flow. It is called only after billing setup
     * succeeds.
     */
    private void queryExistingPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // A purchase without a token ends the whole loop, so purchases
                                // after it in the list are not examined.
                                if(purchase != null && !purchase.getPurchaseToken().isEmpty()) {
                                    // Only acknowledged purchases in the PURCHASED state count. A
                                    // bought but unacknowledged purchase is not marked premium
                                    // here. If several purchases match, the last one decides
                                    // selectedPlanId.
                                    if (purchase.isAcknowledged() &&
                                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        isPremium = true;
                                        // Keeps the first product id of the purchase so
                                        // openManageSubscription links to the plan the user
                                        // actually owns.
                                        selectedPlanId = purchase.getProducts().get(0);
                                        startSubscribeText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startSubscribeText.setText(getResources().getString(R.string.manage_subscription_btn));
                                            }
                                        });
                                        // Saves the flag to the prefs opened in initViews, so
                                        // initViews must have run before billing setup completes.
                                        AppHelper.setSubscriptionState(prefs, isPremium);
                                    }
                                } else {
                                    return;
                                }
                            }
                        }else {
                            Log.d(TAG, "handlePurchaseListener: unknown error " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }

    /**
     * The parameters shadow the fields of the same name; callers pass the fields. The result lists
     * both ids as SUBS products and is rebuilt on every call.
     */
    private QueryProductDetailsParams buildQueryParams(String weeklyProductId, String monthlyProductId) {
        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(weeklyProductId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(monthlyProductId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }


    /**
     * Handles one purchase reported by the purchase listener: it acknowledges the purchase and
     * switches the screen to the subscribed state.
     */
    private void handlePurchase(Purchase purchase) {
        if(purchase == null || purchase.getPurchaseToken().isEmpty()) return;
        // Already-acknowledged purchases and purchases not in the PURCHASED state, such as pending
        // ones allowed by enablePendingPurchases, leave here without changing isPremium.
        if(purchase.isAcknowledged() || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The acknowledgement runs asynchronously. isPremium and the stored state are set
            // right after the request is sent, without waiting for acknowledgeListener.
            billingClient.acknowledgePurchase(ackParams, acknowledgeListener);
        }

        isPremium = true;

        selectedPlanId = purchase.getProducts().get(0);
        startSubscribeText.post(new Runnable() {
            @Override
            public void run() {
                startSubscribeText.setText(getResources().getString(R.string.manage_subscription_btn));
            }
        });
        AppHelper.setSubscriptionState(prefs, isPremium);

        // Send analytics event
        logEvent("subscribe_success", "SubscribeSuccess");
    }

    /**
     * Sorts a purchase result by response code: OK with a list hands each purchase to
     * handlePurchase; user cancel and already-owned each show a toast; every other code is only
     * logged.
     */
    private void onPurchasesUpdated(BillingResult billingResult,
                                    List<Purchase> purchases) {
        // An OK result with a null list falls through every branch and does nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, getResources().getString(R.string.toast_cancel_subscription), Toast.LENGTH_SHORT).show();
            logEvent("cancel_subscribe", "CancelSubscribe");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(this, getResources().getString(R.string.toast_already_own_plan), Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "handlePurchaseListener: unknown error " + billingResult.getDebugMessage());
        }

    }

    private void startBillingConnection() {
        // Returns early when a ready client already exists, so a second call does not build a
        // second client.
        if (billingClient != null && billingClient.isReady()) return;

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Prices and existing purchases are requested only after a successful setup. A
                // failed setup leaves the price fields empty, which keeps every card click inert.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Query product details and existing purchases
                    loadProductPrices();
                    queryExistingPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is cleared so the toolbar shows only the back indicator, which
        // onOptionsItemSelected handles.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back_light);
    }

    private void initViews() {
        weeklyCard = (MaterialCardView) findViewById(R.id.card_subscribe_weekly);
        monthlyCard = (MaterialCardView) findViewById(R.id.card_subscribe_monthly);
        CardView startSubscribeCard = (CardView) findViewById(R.id.card_subscribe);
        weeklyPriceText = (TextView) findViewById(R.id.tv_price_weekly);
        monthlyPriceText = (TextView) findViewById(R.id.tv_price_monthly);
        descriptionText = (TextView) findViewById(R.id.tv_description_subcribe);
        startSubscribeText = (TextView) findViewById(R.id.tv_start_subscribe);
        // Mode 0 opens the file in private mode. The same prefs object is later passed to
        // AppHelper.setSubscriptionState from the billing callbacks.
        prefs = getSharedPreferences(PREFS_FILE_NAME, 0);

        weeklyCard.setOnClickListener(this);
        monthlyCard.setOnClickListener(this);
        // All three cards go through this activity's onClick, which switches on the view id.
        startSubscribeCard.setOnClickListener(this);

        AppHelper.setBarColors(this, true);
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        // Must run before any other logEvent call, because logEvent uses the analytics field
        // without a null check.
        logEvent("view_subscription_activity", "ViewSubscriptionActivity");
    }

    private void openManageSubscription() {
        // The link is built from a string resource with selectedPlanId and this app's package
        // name. selectedPlanId is the owned plan set by a purchase callback.
        String uri = getResources().getString(R.string.deep_link_subscription, selectedPlanId, getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * The first argument goes under the "btn_id" bundle key, and the second argument becomes the
     * event name.
     */
    private void logEvent(String param, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", param);
        analytics.logEvent(value,bundle);
    }

    /**
     * Checks that the client is ready and a plan is chosen, then fetches fresh product details and
     * starts the billing flow for the one matching selectedPlanId.
     */
    private void launchPurchaseFlow() {
        if (billingClient == null || !billingClient.isReady()) {
            Toast.makeText(this, getResources().getString(R.string.toast_payment_not_ready), Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedPlanId.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_select_plan), Toast.LENGTH_SHORT).show();
            return;
        }

        billingClient.queryProductDetailsAsync(
                buildQueryParams(weeklyProductId, monthlyProductId),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {
                        // The application context is used for the toast because this code runs
                        // inside the listener, where this is not the activity.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_payment_not_ready), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // If no returned product matches selectedPlanId, no flow starts and no
                        // message is shown.
                        for(ProductDetails productDetail : productDetailsList) {
                            if(productDetail.getProductId().equals(selectedPlanId)) {
                                launchBillingFlow(productDetail);
                                break;
                            }
                        }
                    }
                }
        );
    }


    /**
     * Always buys through the first subscription offer's token, the same offer whose phases
     * loadProductPrices displayed. The outcome is delivered later to purchaseListener, not
     * returned here.
     */
    private void launchBillingFlow(ProductDetails productDetail) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail)
                                .setOfferToken(productDetail.getSubscriptionOfferDetails()
                                        .get(0)
                                        .getOfferToken())
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super, so every getResources lookup in this activity
        // goes through LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onClick(View v) {
        String message;
        switch (v.getId()) {
            case R.id.card_subscribe_weekly:
                // Clicks are ignored until loadProductPrices has stored both weekly prices,
                // because the description text needs them.
                if(weeklyPriceFirst.isEmpty() || weeklyPriceSecond.isEmpty()) return;

                if(isPremium) {
                    message = getResources().getString(R.string.toast_already_subscribed);
                    Toast.makeText(this, message , Toast.LENGTH_SHORT).show();
                    return;
                }
                // The selected card gets a 2 dp dark stroke and the other card gets a 1 dp grey
                // one; the monthly branch does the reverse.
                weeklyCard.setStrokeColor(getResources().getColor(R.color.colorPrimaryDark));
                weeklyCard.setStrokeWidth(AppHelper.dpToPx(this, 2));
                monthlyCard.setStrokeColor(getResources().getColor(R.color.colorBorderGrey));
                monthlyCard.setStrokeWidth(AppHelper.dpToPx(this, 1));
                descriptionText.setText(
                        getResources().getString(
                                R.string.price_description_weekly,
                                weeklyPriceFirst,
                                weeklyPriceSecond));
                selectedPlanId = weeklyProductId;
                logEvent("select_trial_weekly","SelectTrialWeekly");
                break;
            case R.id.card_subscribe_monthly:
                if(monthlyPriceFirst.isEmpty() || monthlyPriceSecond.isEmpty()) return;

                if(isPremium) {
                    message = getResources().getString(R.string.toast_already_subscribed);
                    Toast.makeText(this, message , Toast.LENGTH_SHORT).show();
                    return;
                }
                weeklyCard.setStrokeColor(getResources().getColor(R.color.colorBorderGrey));
                weeklyCard.setStrokeWidth(AppHelper.dpToPx(this, 1));
                monthlyCard.setStrokeColor(getResources().getColor(R.color.colorPrimaryDark));
                monthlyCard.setStrokeWidth(AppHelper.dpToPx(this, 2));
                descriptionText.setText(
                        getResources().getString(
                                R.string.price_description_monthly,
                                monthlyPriceFirst,
                                monthlyPriceSecond));
                selectedPlanId = monthlyProductId;
                logEvent("select_trial_montly","SelectTrialMonthly");
                break;
            case R.id.card_subscribe:
                // The button needs all four prices, even for a subscriber who only wants the
                // management link.
                if(weeklyPriceFirst.isEmpty() ||
                        weeklyPriceSecond.isEmpty() ||
                        monthlyPriceFirst.isEmpty() ||
                        monthlyPriceSecond.isEmpty()) {
                    message = "Failed to get subscription data. Please try again.";
                    Toast.makeText(this,  message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Send analytics event
                logEvent("select_subscribe_btn","SelectSubscribeBtn");

                // Subscribers are sent to the management link; everyone else goes through
                // launchPurchaseFlow, which still requires a plan to have been picked.
                if(isPremium) {
                    openManageSubscription();
                } else {
                    launchPurchaseFlow();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // The order matters: analytics first for logEvent, then the views and prefs, and billing
        // last, because billing callbacks write to those views and prefs.
        initAnalytics();
        setupToolbar();
        initViews();
        startBillingConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow finishes the activity, yet true is returned for every item, so no
        // item reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Public static and not final, so other code can reassign it.
     */
    public static String PREMIUM_KEY = "KEY_PREMIUM";

    /**
     * File name used by initViews when opening the premium preferences.
     */
    public static String PREFS_FILE_NAME = "PREFS_PREMIUM";

}
