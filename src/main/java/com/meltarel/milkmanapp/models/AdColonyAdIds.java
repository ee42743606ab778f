/*
 * Holds the AdColony ad unit IDs for six placements (banner, rectangle, splash, in-app and
 * video-play interstitials, native), set and read through plain setters and getters. Each field
 * starts as an empty string, so a placement never set reads as empty rather than null. AdsUtil
 * keeps one shared static instance and tests these values with isEmpty.
 */
package com.meltarel.milkmanapp.models;

public class AdColonyAdIds {

    String bannerAd = "";
    String RectangularAd = "";
    String splashInterAd = "";
    String inAppInterAd = "";
    String videoPlayInterAd = "";
    String nativeAd = "";

    public void setBannerAd(String bannerAd) {
        this.bannerAd = bannerAd;
    }

    public void setRectangularAd(String rectangularAd) {
        // No this. is needed because the field is spelled RectangularAd, with a capital R, so it
        // differs from the parameter name.
        RectangularAd = rectangularAd;
    }

    public void setSplashInterAd(String splashInterAd) {
        this.splashInterAd = splashInterAd;
    }

    public void setInAppInterAd(String inAppInterAd) {
        this.inAppInterAd = inAppInterAd;
    }

    public void setVideoPlayInterAd(String videoPlayInterAd) {
        this.videoPlayInterAd = videoPlayInterAd;
    }

    public void setNativeAd(String nativeAd) {
        this.nativeAd = nativeAd;
    }
    public String getBannerAd() {
        return bannerAd;
    }

    public String getRectangularAd() {
        return RectangularAd;
    }

    public String getSplashInterAd() {
        return splashInterAd;
    }

    public String getInAppInterAd() {
        return inAppInterAd;
    }

    public String getVideoPlayInterAd() {
        return videoPlayInterAd;
    }

    public String getNativeAd() {
        return nativeAd;
    }

    @Override
    public String toString() {

        // Joins one "name : value" line per field in declaration order; the last line ends with
        // two newlines, so the text closes with a blank line, unlike AdMobAdIds.toString.
        String data = "";

        data+="bannerAd : "+bannerAd+"\n";
        data+="rectangularAd : "+RectangularAd+"\n";
        data+="splashInterAd : "+splashInterAd+"\n";
        data+="inAppInterAd : "+inAppInterAd+"\n";
        data+="videoPlayInterAd : "+videoPlayInterAd+"\n";
        data+="nativeAd : "+nativeAd+"\n\n";

        return data;

    }
}
