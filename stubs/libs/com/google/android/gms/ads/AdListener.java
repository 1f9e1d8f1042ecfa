// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here serves:
// the callbacks of an InterstitialAd; each does nothing unless the caller overrides it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
