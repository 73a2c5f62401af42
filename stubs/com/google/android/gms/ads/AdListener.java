// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (not served; no ads here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
