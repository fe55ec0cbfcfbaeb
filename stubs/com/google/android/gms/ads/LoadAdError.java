// Stand-in for Google Mobile Ads' LoadAdError: the error every load of this stand-in ends with.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    /** Posts a "no fill" failure to the callback on the main looper: no ad ever loads here. */
    public static void postNoFill(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError()));
    }
}
