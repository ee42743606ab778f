/*
 * Wraps the Facebook Audience Network SDK to load and show banner, rectangle and interstitial ads.
 * The constructor builds one listener for each ad kind. The banner and rectangle listeners only
 * log errors and loads. Two flags are shared between the public interstitial methods and the
 * interstitial listener, and they link the steps: loadInterstitialAd decides whether the ad shows
 * as soon as it loads, and showInterstitialAd decides whether closing it starts a new load. Banner
 * and rectangle views are built fresh on every load call and added to a container the caller
 * supplies.
 */
package com.meltarel.milkmanapp.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FbAds {

    private final String TAG = "FbAds";


    // FbAds
    // Interstitial Ad - fb
    private InterstitialAd mFbInterstitialAd;
    private InterstitialAdListener mFbInterstitialAdListener;

    //BannerAd - fb
    private AdView mBannerAd;
    private AdListener mBannerAdListener;

    //Fb Rectangular - fb
    private AdView mRectangularAd;
    private AdListener mRectangularAdListener;

    /**
     * Set by loadInterstitialAd and read in onAdLoaded. Both flags are boxed Booleans and are
     * unboxed in if tests, so callers must not pass null for them.
     */
    private Boolean mShowInterstitialWhenLoaded;
    private Boolean mReloadInterstitialOnDismiss;


    // Context
    private Context mContext;


    public FbAds(Context context) {

        // Starts both flags as false, so no listener unboxes a null before the first load or show
        // call.
        mReloadInterstitialOnDismiss = mShowInterstitialWhenLoaded = false;
        this.mContext = context;

        mFbInterstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - inter -> onError (errorCode, message , adId) : "
                        + adError.getErrorCode() + " , " + adError.getErrorMessage() + " , " + ad.getPlacementId(), true);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - inter -> onAdLoaded : adId = " + ad.getPlacementId(), true);

                // Auto-show passes false for reloading, so an ad shown this way is not reloaded
                // when the user closes it. The placement id is passed along but only used for
                // logging.
                if (mShowInterstitialWhenLoaded) {
                    showInterstitialAd(ad.getPlacementId(), false);
                }
            }


            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloads the same InterstitialAd object. Clearing the flag afterward allows at
                // most one reload for each showInterstitialAd call that asked for it.
                if (mReloadInterstitialOnDismiss) {
                    mFbInterstitialAd.loadAd();
                    mReloadInterstitialOnDismiss = false;
                }
            }
        };

        mBannerAdListener = new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - bannerAd -> onError (errorCode, message , adId) : "
                        + adError.getErrorCode() + " , " + adError.getErrorMessage() + " , " + ad.getPlacementId(), true);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - bannerAd -> onAdLoaded : adId = " + ad.getPlacementId(), true);

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }


        };

        mRectangularAdListener = new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - rectangularAd -> onError (errorCode, message , adId) : "
                        + adError.getErrorCode() + " , " + adError.getErrorMessage() + " , " + ad.getPlacementId(), true);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                LogUtil.Companion.debugLog(TAG, ">>>> fb - rectangularAd -> onAdLoaded : adId = " + ad.getPlacementId(), true);

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

        };
    }


    // BannerAds
    public void loadBannerAd(String adId, LinearLayout adContainer) {

        LogUtil.Companion.debugLog(TAG, ">>>> fbAd - loadBannerAd : adId = " + adId, true);

        // Each call replaces mBannerAd without removing the old view, so destroyBannerAd reaches
        // only the most recent banner. Repeated calls stack views in the container.
        mBannerAd = new AdView(mContext, adId, AdSize.BANNER_HEIGHT_50);
        // The view is attached before loading, so it sits in the layout at 50 height while the
        // request is pending.
        adContainer.addView(mBannerAd);

        mBannerAd.loadAd(mBannerAd.buildLoadAdConfig().withAdListener(mBannerAdListener).build());

    }

    public void destroyBannerAd() {
        LogUtil.Companion.debugLog(TAG, ">>>>>> destroyBannerAd", true);
        // The null check lets this run safely before any banner was loaded.
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
    }

    // Rectangular Ad

    public void loadRectangularAd(String adId, LinearLayout adContainer) {

        LogUtil.Companion.debugLog(TAG, ">>>>> loadRectangularAd", true);

        // Same pattern as the banner, at the 250-height rectangle size; a later call leaves
        // earlier views in the container.
        mRectangularAd = new AdView(mContext, adId, AdSize.RECTANGLE_HEIGHT_250);
        adContainer.addView(mRectangularAd);

        mRectangularAd.loadAd(mRectangularAd.buildLoadAdConfig().withAdListener(mRectangularAdListener).build());

    }

    public void destroyRectangularAd() {
        LogUtil.Companion.debugLog(TAG, ">>>>>> destroyRectangularAd", true);
        // The null check guards calls made before loadRectangularAd.
        if (mRectangularAd != null) {
            mRectangularAd.destroy();
        }
    }

    public void loadInterstitialAd(String adId, Boolean showWhenLoaded) {

        LogUtil.Companion.debugLog(TAG, ">>>>> InterstitialAd -> loadInterstitialAd : adId = " + adId, true);

        // Must be set before loadAd starts, because onAdLoaded reads it when the load finishes.
        mShowInterstitialWhenLoaded = showWhenLoaded;

        // Replaces any earlier interstitial, so isInterLoaded and the dismiss reload act only on
        // the newest one.
        mFbInterstitialAd = new InterstitialAd(mContext, adId);

        mFbInterstitialAd.loadAd(mFbInterstitialAd.buildLoadAdConfig().withAdListener(mFbInterstitialAdListener).build());
    }

    public void showInterstitialAd(String adId, Boolean reloadOnDismiss) {
        LogUtil.Companion.debugLog(TAG, ">>>>>> fb - showInterstitialAd : adId = " + adId, true);

        // Stored even when nothing is shown. A true value then stays pending until some later
        // dismissal uses it.
        mReloadInterstitialOnDismiss = reloadOnDismiss;
        // If the ad is not ready, the call does nothing and does not queue a show for later.
        if (isInterLoaded()) {
            mFbInterstitialAd.show();
        }

    }

    private boolean isInterLoaded() {
        // Ready means an ad object exists, has finished loading and has not been invalidated. For
        // example, a loaded ad that was later invalidated returns false.
        return mFbInterstitialAd != null && mFbInterstitialAd.isAdLoaded() && !mFbInterstitialAd.isAdInvalidated();
    }
}
