// Stand-in for the AdMob SDK class AdRequest: an empty request; the stand-in ad views never serve an ad for it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
