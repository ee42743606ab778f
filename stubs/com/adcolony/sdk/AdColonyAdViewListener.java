// Stand-in for the AdColony SDK class AdColonyAdViewListener: banner request callbacks; the stand-in
// only ever calls onRequestNotFilled.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {

    public abstract void onRequestFilled(AdColonyAdView adColonyAdView);

    public void onRequestNotFilled(AdColonyZone zone) {
    }
}
