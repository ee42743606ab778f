/*
 * Loads Google Mobile Ads banner and medium-rectangle views into caller-supplied layouts, and
 * loads and shows one interstitial at a time. View ads are created with the Context given to the
 * constructor and added to their container before loading. Interstitial loads take their own
 * Context, store the loaded ad in mInterstitialAd, and may show it at once. showInterstitialAd
 * attaches full-screen callbacks that clear that field on show and can reload on dismiss.
 */
package com.meltarel.milkmanapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.jetbrains.annotations.NotNull;

public class AdMobAds {



    /**
     * Built once per instance and reused by both view loaders; interstitial loads build their own
     * request instead.
     */
    private AdRequest adRequest = new AdRequest.Builder().build();
    private final static String TAG = "AdMobAds";
    /**
     * Set by every loadInterstitialAd call and read in its load callback, so the latest call
     * decides whether a loaded ad shows at once.
     */
    private boolean mShowInterstitialAdWhenLoaded = false;
    private boolean mReloadInterstitialOnDismiss = false;

    /**
     * Holds at most one loaded interstitial: set on load, and cleared on load failure and as soon
     * as the ad is shown.
     */
    private InterstitialAd mInterstitialAd;
    private Context mContext;
    private AdView mBannerAd, mRectangularBannerAd;
    LinearLayout mBannerAdContainer, mRectangularBannerAdContainer;
    public static Boolean SHOW_BOTTOM_BANNER_AD = true;

    /**
     * Leaves mContext null. The view loaders and showInterstitialAd need the Context constructor,
     * and showInterstitialAd casts that Context to Activity.
     */
    public AdMobAds() {
    }

    public AdMobAds(Context context) {

        mContext = context;

    }

    public void loadBannerAd(@NonNull String adId, LinearLayout adContainer) {
        LogUtil.Companion.debugLog(TAG, ">>>>> loadBannerAd : adId = " + adId, true);

        // Each call creates and adds a fresh AdView; any view added by an earlier call stays in
        // its layout unless the caller clears it.
        mBannerAd = new AdView(mContext);
        mBannerAd.setAdSize(AdSize.BANNER);
        mBannerAd.setAdUnitId(adId);
        mBannerAdContainer = adContainer;

        mBannerAdContainer.addView(mBannerAd);

        // Every callback only forwards to AdListener, so load failures are neither logged nor
        // retried here.
        mBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

        mBannerAd.loadAd(adRequest);

    }

    public void loadRectangularBannerAd(@NonNull String adId, LinearLayout adContainer) {
        LogUtil.Companion.debugLog(TAG, ">>>>> loadRectangularBannerAd ", true);

        // Same steps as loadBannerAd with the MEDIUM_RECTANGLE size; only a successful load is
        // logged.
        mRectangularBannerAd = new AdView(mContext);
        mRectangularBannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mRectangularBannerAd.setAdUnitId(adId);
        mRectangularBannerAdContainer = adContainer;

        mRectangularBannerAdContainer.addView(mRectangularBannerAd);

        mRectangularBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.Companion.debugLog(TAG, ">>>>> loadRectangularBannerAd -> loaded ", true);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

        mRectangularBannerAd.loadAd(adRequest);

    }

    public void loadInterstitialAd(@NonNull String adId, Context ctx, boolean showAfterLoaded) {

        LogUtil.Companion.debugLog(TAG, ">>>>> adMob - loadInterstitialAd : adId = " + adId, true);

        mShowInterstitialAdWhenLoaded = showAfterLoaded;

        // A null ctx only logs and returns, but the flag above has already been updated.
        if (ctx != null) {

            // This local request shadows the shared field, so each interstitial load uses a fresh
            // request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // An empty ID is rejected before calling the SDK. A non-empty ID that the SDK cannot
            // serve still goes to InterstitialAd.load and comes back through onAdFailedToLoad.
            if (adId.isEmpty()) {
                LogUtil.Companion.debugLog(TAG, ">>>>> InterstitialAd -> interstitialAdId is empty ", true);
                return;
            }

            InterstitialAd.load(ctx, adId, adRequest, new InterstitialAdLoadCallback() {
                @SuppressLint("LongLogTag")
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    LogUtil.Companion.debugLog(TAG, ">>>>>>> adMob - interstitial -> onAdLoaded : adId = " + adId, true);
                    mInterstitialAd = interstitialAd;

                    if (mShowInterstitialAdWhenLoaded) {

                        // Passing false means an ad shown this way does not reload after it is
                        // dismissed.
                        showInterstitialAd(adId, false);

                    }
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onAdFailedToLoad(@NotNull LoadAdError loadAdError) {
                    LogUtil.Companion.debugLog(TAG, ">>>> adMob - interstitial -> onAdFailedToLoad : code , message , adId = " + loadAdError.getCode() + " , " + loadAdError.getMessage() + " , " + adId, true);
                    // Clearing it makes a later showInterstitialAd log and return instead of
                    // showing an old ad.
                    mInterstitialAd = null;
                }
            });

        } else {
            LogUtil.Companion.debugLog(TAG, ">>> adMob - InterstitialAd -> ctx is null ", true);
        }

    }

    public void showInterstitialAd(String adId, @NonNull Boolean reloadOnDismiss) {

        LogUtil.Companion.debugLog(TAG, ">>>> adMob - showInterstitialAd", true);

        // Kept in a field that the dismiss callback reads, so another showInterstitialAd call
        // before dismissal changes whether that dismissal reloads.
        mReloadInterstitialOnDismiss = reloadOnDismiss;

        if (mInterstitialAd != null) {

            // Attached just before each show, so the callback captures this call's adId for the
            // reload.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    LogUtil.Companion.debugLog(TAG, "The ad was dismissed.", true);

                    // The reload uses mContext rather than the ctx of the first load, and never
                    // shows the new ad by itself. Resetting the flag means one show leads to at
                    // most one reload.
                    if (mReloadInterstitialOnDismiss) {
                        // After dismiss interstitial ad, load another ad
                        loadInterstitialAd(adId, mContext, false);
                        mReloadInterstitialOnDismiss = false;
                    }

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    LogUtil.Companion.debugLog(TAG, "The ad failed to show.", true);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null;
                    LogUtil.Companion.debugLog(TAG, "The ad was shown.", true);
                }
            });

            // mContext must be an Activity here, or the cast throws ClassCastException.
            mInterstitialAd.show((Activity) mContext);
        } else {
            // Reached before any load has finished, after a load failure, or once the ad has
            // already been shown.
            LogUtil.Companion.debugLog(TAG, ">>>> showInterstitialAd -> mInterstitialAd is null", true);
        }

    }

}
