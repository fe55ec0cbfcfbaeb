/*
 * Sets up the process. It opens the subscription prefs, configures Realm with a migration,
 * installs downloadable emoji fonts, refreshes the premium flag from Play Billing and registers
 * for activity and process lifecycle events. Activity starts record the foreground activity, and
 * each time the process returns to the foreground the nested AppOpenAdManager tries to show an
 * app-open ad over that activity. The billing check writes the premium flag into the shared prefs
 * and the ad manager reads it, so no ad is shown while the flag is set. The manager holds one ad
 * at a time, reloads after each show and treats ads older than four hours as unusable.
 */
package com.belnedor.penta.pentanote.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;

import com.google.android.gms.ads.appopen.AppOpenAd;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import app.util.AppHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import com.vanniktech.emoji.googlecompat.GoogleCompatEmojiProvider;
import androidx.core.provider.FontRequest;
import com.vanniktech.emoji.EmojiManager;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.Date;
import java.util.List;

public class App extends Application implements Application.ActivityLifecycleCallbacks , DefaultLifecycleObserver {

    private String logTag = "App123";
    private AppOpenAdManager adManager;
    /**
     * The last activity started while no ad was showing, which is the activity an ad is shown
     * over. It is null until the first activity starts.
     */
    private Activity currentActivity;
    private SharedPreferences prefs;

    private void queryPurchases(BillingClient billingClient) {
        // Runs when the async query returns. It can only switch the premium flag on, because
        // startBillingConnection has already reset it to false.
        PurchasesResponseListener listener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    // A null entry or an entry with no products ends the loop, so purchases after
                    // it in the list are not examined.
                    if (purchase == null || purchase.getProducts().isEmpty()) break;
                    // Only an acknowledged purchase in the PURCHASED state counts; pending or
                    // unacknowledged purchases leave the flag off.
                    if (purchase.isAcknowledged()
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        AppHelper.setSubscriptionState(prefs, true);
                        Log.d(logTag, "onQueryPurchasesResponse: activated premium");
                    }
                }
            } else {
                Log.d(logTag, "onQueryPurchasesResponse: error " +
                        billingResult.getDebugMessage());
            }
        };
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                listener);
    }

    private void startBillingConnection() {
        // When offline, the stored premium flag is left as it was, so the earlier result still
        // applies.
        if (!isNetworkAvailable()) return;
        // The flag is cleared before querying, so it ends up true only if this query finds a
        // qualifying subscription. A failed setup or query leaves it false.
        AppHelper.setSubscriptionState(prefs, false);
        BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                })
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    // Purchases can only be queried once setup has succeeded, which is why the
                    // query runs inside this callback.
                    queryPurchases(billingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void initRealm() {
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("pentanotes.realm")
                .schemaVersion(7L)
                .migration(new AppMigration())
                .build();
        Realm.setDefaultConfiguration(config);
    }

    private void initEmoji() {
        // Emoji glyphs are fetched through the Google Play services font provider and checked
        // against the certificate array resource. setReplaceAll makes EmojiCompat draw every emoji
        // with that font.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs
        );

        EmojiManager.install(new GoogleCompatEmojiProvider(
                EmojiCompat.init(new FontRequestEmojiCompatConfig(this, fontRequest).setReplaceAll(true))));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Track the current activity only while no ad is being shown.
        if (!adManager.isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }


    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Prefs are loaded first because startBillingConnection writes them and the ad manager
        // reads them.
        prefs = getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        initRealm();
        initEmoji();
        startBillingConnection();
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // onActivityStarted and onStart dereference this manager. No activity starts before
        // Application.onCreate returns, so it is assigned in time.
        adManager = new AppOpenAdManager();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        // Fires each time the whole app moves to the foreground, not on every activity switch, so
        // an ad is offered once per return to the app.
        adManager.showAd(currentActivity);
    }


    public class AppOpenAdManager {

        /**
         * True from just before ad.show until the ad is dismissed or fails to show. It blocks a
         * second show and is read by App.onActivityStarted.
         */
        public boolean isShowing = false;
        private AppOpenAd ad = null;
        private boolean isLoading = false;
        private long loadTime = 0;

        private boolean isAdAvailable() {
            // A loaded ad stays usable for four hours after it loaded.
            return ad != null && isLoadedRecently(4);
        }

        private boolean isLoadedRecently(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            // Example: an ad loaded 3.5 hours ago gives 12,600,000 ms, which is under 14,400,000,
            // so it is still fresh. At exactly 4 hours it counts as stale.
            return dateDifference < (numMilliSecondsPerHour * numHours);
        }


        public void loadAd(Context context) {
            // Prevents overlapping requests and stops a fresh ad from being replaced.
            if (isLoading || isAdAvailable()) {
                return;
            }
            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, context.getResources().getString(R.string.open_ad_id),
                    request, new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            AppOpenAdManager.this.ad = ad;
                            // Both callbacks clear isLoading, so a later loadAd can run after
                            // either success or failure.
                            isLoading = false;
                            loadTime = (new Date()).getTime();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            isLoading = false;
                        }
                    });
        }

        public void showAdIfAvailable(@NonNull final Activity activity,
                                      @NonNull final AdCompleteListener listener) {
            // Returns at once for users with the premium flag set, without calling the listener.
            if (prefs.getBoolean(SubscriptionActivity.PREMIUM_KEY, false)) {
                return;
            }

            if (isShowing) {
                return;
            }

            // With no fresh ad, the flow completes immediately and a load starts for next time.
            // The load uses the recorded activity rather than the one passed in.
            if (!isAdAvailable()) {
                listener.onAdFlowComplete();
                loadAd(currentActivity);
                return;
            }

            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Each ad is shown only once. It is dropped and a replacement is requested
                    // whether it closed normally or failed to show.
                    ad = null;
                    isShowing = false;
                    listener.onAdFlowComplete();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    ad = null;
                    isShowing = false;
                    listener.onAdFlowComplete();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {

                }
            });
            // Set before show, so a foreground event that arrives during display finds an ad
            // already showing.
            isShowing = true;
            ad.show(activity);
        }

        public void showAd(Activity activity) {
            // Gives callers that don't need completion a listener that does nothing.
            showAdIfAvailable(activity, new AdCompleteListener() {
                @Override
                public void onAdFlowComplete() {
                }
            });
        }
    }

    public interface AdCompleteListener {
        void onAdFlowComplete();
    }
}
