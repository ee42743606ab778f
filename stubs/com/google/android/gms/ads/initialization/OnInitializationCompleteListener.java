// Stand-in for the AdMob SDK interface OnInitializationCompleteListener: the callback that
// MobileAds.initialize (stand-in) calls once.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
