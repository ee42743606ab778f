/*
 * Wraps the AdColony SDK to load banner and medium-rectangle views into caller-supplied layouts,
 * and to load and show interstitials. The constructor builds one listener per ad kind, and every
 * request reuses them, so results arrive through those callbacks rather than as return values. A
 * load call stores its container first; the fill callback then adds the view there and keeps it
 * for the matching destroy call. Two flags carry interstitial state: loadInterstitialAd sets
 * whether a filled ad shows at once, and showInterstitialAd sets whether closing it requests
 * another.
 */
package com.meltarel.milkmanapp.util;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.facebook.ads.AdView;

public class AdColonyAds {

    private final String TAG = "AdColonyAds";
    private Context mContext;

    private AdColonyInterstitialListener mInterstitialAdListener;
    private AdColonyAdViewListener mBannerAdListener, mRectangularAdListener;
    private AdView mBannerAd, mRectangularAd;
    /**
     * Null until the first interstitial fill; each fill replaces it, and nothing here clears it
     * after showing.
     */
    private AdColonyInterstitial mInterstitialAd = null;
    private LinearLayout mBannerAdContainer, mRectangularAdContainer;
    private AdColonyAdView mBannerAdViewObj = null, mRectangularAdViewObj = null;

    private Boolean mShowInterstitialWhenLoaded = false;
    private Boolean mReloadInterstitialOnDismiss = false;

    public AdColonyAds(Context mContext) {

        this.mContext = mContext;
        // Built once per instance, so every interstitial request from this object reports to the
        // same callbacks and fields.
        mInterstitialAdListener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                LogUtil.Companion.debugLog(TAG, ">>>>> adColony - Inter -> onRequestFilled : adId = " + ad.getZoneID(), true);
                mInterstitialAd = ad;
                // Shows at once only when the latest loadInterstitialAd asked for it. Passing
                // false means this shown ad does not trigger a reload when it closes.
                if (mShowInterstitialWhenLoaded)
                    showInterstitialAd(false, ad.getZoneID());
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                LogUtil.Companion.debugLog(TAG, ">>>>> adColony - Inter -> onRequestNotFilled : adId = " + zone.getZoneID(), true);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                // When reload is on, the flag, true at this point, is also passed as
                // showAfterLoaded, so the next ad shows as soon as it fills. That show passes
                // false, so the chain ends after one more ad.
                super.onClosed(ad);

                // After interstitial ad dismissed, load another ad
                if (mReloadInterstitialOnDismiss)
                    loadInterstitialAd(ad.getZoneID(), mReloadInterstitialOnDismiss);

            }
        };
        mBannerAdListener = new AdColonyAdViewListener() {

            @Override
            public void onRequestFilled(@NonNull AdColonyAdView adColonyAdView) {
                LogUtil.Companion.debugLog(TAG, ">>> adColony - banner -> onRequestFilled : adId = " + adColonyAdView.getZoneId(), true);
                // With no container the view is still kept in mBannerAdViewObj but is never
                // displayed.
                if (mBannerAdContainer != null)
                    mBannerAdContainer.addView(adColonyAdView);
                mBannerAdViewObj = adColonyAdView;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                LogUtil.Companion.debugLog(TAG, ">>> adColony - banner -> onRequestNotFilled : adId = " + zone.getZoneID(), true);
            }
        };

        mRectangularAdListener = new AdColonyAdViewListener() {

            @Override
            public void onRequestFilled(@NonNull AdColonyAdView adColonyAdView) {
                LogUtil.Companion.debugLog(TAG, ">>> adColony - rectangular -> onRequestFilled : adId = " + adColonyAdView.getZoneId(), true);
                if (mRectangularAdContainer != null) {
                    mRectangularAdContainer.addView(adColonyAdView);
                    int totalChilds = mRectangularAdContainer.getChildCount();
                    LogUtil.Companion.debugLog(TAG, ">>>>> totalChilds = " + totalChilds, true);
                } else {
                    LogUtil.Companion.debugLog(TAG, ">>> mRectangularAdContainer is null ", true);
                }

                mRectangularAdViewObj = adColonyAdView;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                LogUtil.Companion.debugLog(TAG, ">>> adColony - rectangular -> onRequestNotFilled : adId = " + zone.getZoneID(), true);
            }
        };

    }

    public void loadBannerAd(@NonNull String adId, LinearLayout adContainer) {
        LogUtil.Companion.debugLog(TAG, ">>>>>> loadBannerAd : adId = " + adId, true);
        // Replaces the container from any earlier call; the fill callback uses whichever container
        // is stored when it runs.
        mBannerAdContainer = adContainer;
        AdColony.requestAdView(adId, mBannerAdListener, AdColonyAdSize.BANNER);

    }

    public void destroyBannerAd() {
        LogUtil.Companion.debugLog(TAG, ">>>>>> destroyBannerAd", true);
        // Does nothing until a banner has filled. After that, the container stored by loadBannerAd
        // must be non-null, because its child count is read directly.
        if (mBannerAdViewObj != null) {
            mBannerAdViewObj.destroy();

            if (mBannerAdContainer.getChildCount() > 0)
                mBannerAdContainer.removeAllViews();
        }
    }

    public void loadRectangularAd(@NonNull String adId, LinearLayout adContainer) {
        LogUtil.Companion.debugLog(TAG, ">>>>> adColony - loadRectangularAd : adId = " + adId, true);
        mRectangularAdContainer = adContainer;
        AdColony.requestAdView(adId, mRectangularAdListener, AdColonyAdSize.MEDIUM_RECTANGLE);
    }

    public void destroyRectangularAd() {
        LogUtil.Companion.debugLog(TAG, ">>>>>> destroyRectangularAd", true);
        if (mRectangularAdViewObj != null) {
            // Same rule as destroyBannerAd: acts only after a rectangle has filled, and then needs
            // a non-null stored container.
            mRectangularAdViewObj.destroy();

            if (mRectangularAdContainer.getChildCount() > 0)
                mRectangularAdContainer.removeAllViews();
        }
    }

    public void loadInterstitialAd(@NonNull String adId, Boolean showAfterLoaded) {

        LogUtil.Companion.debugLog(TAG, ">>>>> adColony - Inter -> loadInterstitialAd : adId = " + adId, true);

        // A second load before the first fills overwrites this flag, so the latest call decides
        // whether any filled ad shows.
        mShowInterstitialWhenLoaded = showAfterLoaded;

        AdColony.requestInterstitial(adId, mInterstitialAdListener);
    }

    public void showInterstitialAd(Boolean reloadOnDismiss, @NonNull String adId) {

        LogUtil.Companion.debugLog(TAG, ">>>>> InterstitialAd -> showInterstitialAd : adId = " + adId, true);

        // Read later by onClosed; it keeps this value until the next showInterstitialAd call.
        mReloadInterstitialOnDismiss = reloadOnDismiss;

        // Before any fill mInterstitialAd is null, so show() throws. The exception is logged and
        // swallowed, and nothing is shown.
        try {
            mInterstitialAd.show();
        } catch (Exception e) {
            LogUtil.Companion.errorLog(TAG, e.getMessage(), e, true);
        }


    }

}
