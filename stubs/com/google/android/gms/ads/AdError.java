// Stand-in for Google Mobile Ads' AdError; the app reads none of it.
package com.google.android.gms.ads;

public class AdError {
}
