// Stand-in for the AdMob SDK class InterstitialAdLoadCallback: the result of InterstitialAd.load
// (stand-in), which always reports onAdFailedToLoad (no ad was served).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
