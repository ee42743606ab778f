// Stand-in for the AdMob SDK class FullScreenContentCallback: full-screen ad callbacks, empty by
// default. Never called, since the stand-in never serves an interstitial.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
