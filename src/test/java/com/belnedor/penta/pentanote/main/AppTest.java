/*
 * Checks application start-up under Robolectric, where the App instance is created before each
 * test. The default Realm must point at pentanotes.realm. The subscription flag must follow the
 * purchases the billing client reports once the main looper runs. Test purchases are cleared after
 * each test so none carry over.
 */
package com.belnedor.penta.pentanote.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.util.AppHelper;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void resetBilling() {
        BillingClient.setTestPurchases(null);
    }

    @Test
    public void startupSetsUpTheStoreAndFindsAnAcknowledgedSubscription() {
        Context app = RuntimeEnvironment.getApplication();
        // The billing check App started answers once the main looper runs.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                Collections.singletonList("pentanote_sub_monthly"), "token", Purchase.PurchaseState.PURCHASED, true)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppHelper.isSubscribed(app));
        Realm realm = Realm.getDefaultInstance();
        assertTrue(realm.getPath().endsWith("pentanotes.realm"));
        realm.close();
    }

    @Test
    public void startupWithoutAPurchaseClearsAnEarlierPremiumFlag() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SubscriptionActivity.PREMIUM_KEY, true).commit();
        ((App) app).onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppHelper.isSubscribed(app));
    }
}
