/*
 * Exercises the subscription screen against BillingClient's test hooks. Each test seeds product
 * details and a billing-flow result, opens the screen, clicks the plan and buy cards, and checks
 * the button label, price texts, toasts and the subscribed flag read through AppHelper. The hooks
 * are static, so resetBilling puts them back after every test so that one test's setup never
 * carries into the next. open idles the main looper so that work the screen queues while starting
 * has run before any assertion.
 */
package com.belnedor.penta.pentanote.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.belnedor.penta.pentanote.OpenScreens;
import com.belnedor.penta.pentanote.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    @Rule public final OpenScreens screens = new OpenScreens();

    @After
    public void resetBilling() {
        // With no product details the screen has nothing to price or buy, which is the state the
        // first test expects.
        BillingClient.setTestProductDetails(null);
        // The second test sets no flow result of its own and expects the user to stay unpaid,
        // which matches this unavailable result with no purchases.
        BillingClient.setTestBillingFlowResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, null);
    }

    private SubscriptionActivity open() {
        SubscriptionActivity activity = screens.build(SubscriptionActivity.class).setup().get();
        // Without this idle, tasks the screen posts during startup, such as filling in the prices,
        // would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Builds one product with a single offer of three pricing phases in order: "Free", then the
     * intro price, then the regular price. For the weekly product with "$0.99" and "$1.99", the
     * screen is expected to show "$0.99 the first week, then $1.99 a week".
     */
    private static ProductDetails product(String id, String intro, String regular) {
        return new ProductDetails(id, Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                "offer-" + id, Arrays.asList(new ProductDetails.PricingPhase("Free"),
                        new ProductDetails.PricingPhase(intro), new ProductDetails.PricingPhase(regular)))));
    }

    @Test
    public void unpaidUserSeesNoPricesAndBuyingTellsThatNoDataCame() {
        SubscriptionActivity activity = open();

        // Even without product data the button keeps its trial wording, and the weekly price falls
        // back to placeholder text.
        assertEquals("Start free trial", ((TextView) activity.findViewById(R.id.tv_start_subscribe)).getText().toString());
        assertEquals("Price not available yet", ((TextView) activity.findViewById(R.id.tv_price_weekly)).getText().toString());
        activity.findViewById(R.id.card_subscribe).performClick();

        // Buying without data only shows this toast: no activity is started and the flag stays
        // false.
        assertEquals("Failed to get subscription data. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppHelper.isSubscribed(activity));
    }

    @Test
    public void choosingAPlanAndBuyingWhereBillingIsUnavailableLeavesTheUserUnpaid() {
        BillingClient.setTestProductDetails(Arrays.asList(product("pentanote_sub_weekly", "$0.99", "$1.99"),
                product("pentanote_sub_monthly", "$2.99", "$4.99")));
        SubscriptionActivity activity = open();
        assertEquals("$0.99 the first week, then $1.99 a week",
                ((TextView) activity.findViewById(R.id.tv_price_weekly)).getText().toString());

        // The monthly card only selects the plan. The buy card that follows acts on the selection,
        // and the description is expected to then carry the monthly regular price, $4.99.
        activity.findViewById(R.id.card_subscribe_monthly).performClick();
        activity.findViewById(R.id.card_subscribe).performClick();
        // Idling lets any work queued by the billing flow run before the label and the flag are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) activity.findViewById(R.id.tv_description_subcribe)).getText().toString().contains("$4.99"));
        assertEquals("Start free trial", ((TextView) activity.findViewById(R.id.tv_start_subscribe)).getText().toString());
        assertFalse(AppHelper.isSubscribed(activity));
    }

    @Test
    public void aCompletedPurchaseMakesTheUserPremiumForEveryReaderOfTheFlag() {
        BillingClient.setTestProductDetails(Arrays.asList(product("pentanote_sub_weekly", "$0.99", "$1.99"),
                product("pentanote_sub_monthly", "$2.99", "$4.99")));
        // The flow reports OK with one purchase of the weekly product in the purchased state.
        BillingClient.setTestBillingFlowResult(BillingClient.BillingResponseCode.OK, Collections.singletonList(
                new Purchase(Collections.singletonList("pentanote_sub_weekly"), "token", Purchase.PurchaseState.PURCHASED, false)));
        SubscriptionActivity activity = open();

        activity.findViewById(R.id.card_subscribe_weekly).performClick();
        activity.findViewById(R.id.card_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The button switches to the manage wording once the purchase has been taken in.
        assertEquals("Manage subscription", ((TextView) activity.findViewById(R.id.tv_start_subscribe)).getText().toString());
        // AppHelper.isSubscribed and the raw preference read below are separate readers, and both
        // must see the purchase.
        assertTrue(AppHelper.isSubscribed(activity));
        // App's app-open ad gate reads the flag under its own names.
        assertTrue(activity.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(SubscriptionActivity.PREMIUM_KEY, false));
    }
}
