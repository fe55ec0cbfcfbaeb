// Stand-in for Google Mobile Ads' AdView: an empty frame; loading an ad shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
        // This only logs; the real view fetches and shows a banner.
        Log.i("AdView", "no ad for " + adUnitId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
