// Stand-in for Google Mobile Ads' AdRequest: an empty request; no ad is ever fetched with it.
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
