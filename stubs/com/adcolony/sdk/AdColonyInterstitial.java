// Stand-in for the AdColony SDK class AdColonyInterstitial: a filled interstitial. The stand-in never
// fills a request, so none is ever created.
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final String zoneId;

    AdColonyInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    /** Nothing to show: returns false. */
    public boolean show() {
        return false;
    }
}
