/*
 * Static dispatchers route each ad request to one network: AdColony when its ID is non-empty and
 * its wrapper is non-null, otherwise AdMob under the same checks. The two static ID holders are
 * shared app-wide for callers to fill and read. Every ID argument must be non-null, since isEmpty
 * is called on it directly.
 */
package com.meltarel.milkmanapp.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.meltarel.milkmanapp.models.AdColonyAdIds;
import com.meltarel.milkmanapp.models.AdMobAdIds;

public class AdsUtil {

    public static AdColonyAdIds mAdColonyAdIds = new AdColonyAdIds();
    public static AdMobAdIds mAdMobAdIds = new AdMobAdIds();
    private static final String TAG = "AdsUtil";


    public static void loadInterstitialAd(
            AdMobAds mAdMobAds,
            AdColonyAds mAdColonyAds,
            String adMobAdId,
            String adColonyAdId,
            Context ctx,
            boolean showWhenLoaded) {

        // Example: an adColonyAdId of "" with a non-empty adMobAdId skips AdColony and loads
        // through AdMob; if both IDs are empty, nothing is requested.
        if (!adColonyAdId.isEmpty() && mAdColonyAds != null) {
            mAdColonyAds.loadInterstitialAd(adColonyAdId, showWhenLoaded);
        } else if (!adMobAdId.isEmpty()) {
            if (mAdMobAds != null)
                mAdMobAds.loadInterstitialAd(adMobAdId, ctx, showWhenLoaded);
        }

    }

    public static void showInterstitialAd(
            AdMobAds mAdMobAds,
            AdColonyAds mAdColonyAds,
            String adMobAdId,
            String adColonyAdId,
            Context ctx,
            Boolean reloadOnDismiss) {


        // A non-empty AdColony ID with a null AdColony wrapper falls through to the AdMob check.
        if (!adColonyAdId.isEmpty() && mAdColonyAds != null) {

            mAdColonyAds.showInterstitialAd(reloadOnDismiss, adColonyAdId);

        } else if (!adMobAdId.isEmpty() && mAdMobAds != null) {

            mAdMobAds.showInterstitialAd(adMobAdId, reloadOnDismiss);

        }

    }

    public static void loadBannerAd(
            AdMobAds mAdMobAds,
            AdColonyAds mAdColonyAds,
            String adMobAdId,
            String adColonyAdId,
            Context ctx,
            LinearLayout adContainer) {

        if (!adColonyAdId.isEmpty() && mAdColonyAds != null)
            mAdColonyAds.loadBannerAd(adColonyAdId, adContainer);
        else if (!adMobAdId.isEmpty() && mAdMobAds != null)
            mAdMobAds.loadBannerAd(adMobAdId, adContainer);

    }

    public static void destroyBannerAd(AdMobAds mAdMobAds,
                                       AdColonyAds mAdColonyAds,
                                       Context ctx) {

        LogUtil.Companion.debugLog(TAG, ">>>> destroyBannerAd", true);

        // Keyed on the shared mAdColonyAdIds banner ID, not on the IDs used to load, and only
        // AdColony is handled, so a banner loaded through AdMob stays in its layout.
        if (!mAdColonyAdIds.getBannerAd().isEmpty() && mAdColonyAds != null) {


            mAdColonyAds.destroyBannerAd();

        }

    }

    public static void loadRectangularAd(
            AdMobAds mAdMobAds,
            AdColonyAds mAdColonyAds,
            String adMobAdId,
            String adColonyAdId,
            Context ctx,
            LinearLayout adContainer) {

        if (!adColonyAdId.isEmpty() && mAdColonyAds != null)
            mAdColonyAds.loadRectangularAd(adColonyAdId, adContainer);
        else if (!adMobAdId.isEmpty() && mAdMobAds != null)
            mAdMobAds.loadRectangularBannerAd(adMobAdId, adContainer);

    }

    public static void destroyRectangularAd(AdMobAds mAdMobAds,
                                       AdColonyAds mAdColonyAds,
                                       Context ctx) {

        LogUtil.Companion.debugLog(TAG, ">>>> destroyRectangularAd", true);

        // Same rule for rectangles: acts only for AdColony, and only when mAdColonyAdIds holds a
        // non-empty rectangular ID.
        if (!mAdColonyAdIds.getRectangularAd().isEmpty() && mAdColonyAds != null) {


            mAdColonyAds.destroyRectangularAd();

        }

    }

}
