// Stand-in for the AdColony SDK class AdColonyInterstitialListener: interstitial request callbacks;
// the stand-in only ever calls onRequestNotFilled.
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {

    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
