// Stand-in for the AdMob SDK class AdLoader: the app only declares fields of this type and never
// builds one, so it has no members.
package com.google.android.gms.ads;

public class AdLoader {

    private AdLoader() {
    }
}
