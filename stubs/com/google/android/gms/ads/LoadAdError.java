// Stand-in for the AdMob SDK class LoadAdError: the error the stand-in banner and interstitial loads
// report, always "no fill" (no ad was served).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
