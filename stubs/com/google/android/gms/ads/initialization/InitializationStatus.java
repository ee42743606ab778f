// Stand-in for the AdMob SDK type InitializationStatus: an empty status handed to the
// initialisation listener (the app reads nothing from it).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
