/* Stand-in for the Google Mobile Ads listener, which is not served here; the stand-in banner never calls it. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
