// Stand-in for the AdColony SDK class AdColony (the SDK is not available to this build): configure
// only remembers the app id; every ad request reports, on the main thread, that it was not filled
// (the listener's onRequestNotFilled).
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {

    private static String appId;

    private AdColony() {
    }

    public static void configure(Context context, String appId, String... zoneIds) {
        AdColony.appId = appId;
    }

    public static void requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize adSize) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
    }

    public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
    }
}
