/*
 * Sets up process-wide state at startup: utility, preference, database and notification
 * singletons, the default EventBus, a one-time backup reminder, then three ad SDKs. The platform
 * calls attachBaseContext before onCreate, so the companion's localeManager is built from the raw
 * base context before anything else runs. The reminder step reads and then sets a flag on the
 * Utils instance, so while that flag stays true later launches skip it.
 */
package com.meltarel.milkmanapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.adcolony.sdk.AdColony
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Env
import com.meltarel.milkmanapp.util.LocaleManager
import com.meltarel.milkmanapp.util.LogUtil
import com.meltarel.milkmanapp.util.NotificationUtil
import com.meltarel.milkmanapp.util.SharePrefs
import com.meltarel.milkmanapp.util.Utils

import org.greenrobot.eventbus.EventBus

@SuppressLint("Registered")
open class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        Utils.bypassHiddenApiRestrictions()

        Env.DEBUG_MODE = false

        FirebaseApp.initializeApp(/*context=*/this);

        // Must run before the Utils.getInstance()!! calls below, which assert that an instance
        // exists.
        Utils.createInstance(baseContext)
        SharePrefs.getInstance(this)

        DbUtil.instance(applicationContext)

        NotificationUtil.init(applicationContext)

        // installDefaultEventBus throws if the default EventBus was already built, so this has to
        // precede any EventBus.getDefault() call.
        EventBus.builder().installDefaultEventBus()


        // schedules the backup reminder once for a logged-in user
        if (!Utils.getInstance()!!.backUpReminderNotificationScheduledFirstTime && Utils.getInstance()!!
                .isUserLoggedIn()
        ) {

            val reminderIntervalInMilliseconds = Utils.getInstance()!!.reminderIntervalInMilliseconds
            // A value of -1L means no interval: nothing is scheduled, yet the flag below is still
            // set, so a user whose interval is -1L on this launch gets no reminder from this block
            // on later launches either.
            if (reminderIntervalInMilliseconds != -1L) {
                NotificationUtil.scheduleNotification(
                    applicationContext,
                    reminderIntervalInMilliseconds
                )
            }

            Utils.getInstance()!!.backUpReminderNotificationScheduledFirstTime = true
        }

        //for google ads
        val requestConfiguration = Utils.getAdRequestConfiguration()

        MobileAds.setRequestConfiguration(requestConfiguration)
        // Initialization is asynchronous; the callback only logs and ignores the status it
        // receives.
        MobileAds.initialize(this) { initializationStatus ->
            LogUtil.debugLog(
                TAG, ">>>>>> MobileAds.initialize Successfull: "
            )
        }

        //Facebook SDK init
        var testingIds: MutableList<String> = ArrayList<String>()
        testingIds.add("bb2de406-e115-482f-897e-21fb7597cbee")
        testingIds.add("")
        testingIds.add("fbe241ac-73cb-443a-94d2-d2a9557586e3")
        AdSettings.addTestDevices(testingIds)

        AudienceNetworkAds.initialize(this)


        //AdColony sdk init
        AdColony.configure(
            this,
            this.getString(R.string.adColony_app_id),
            AdsUtil.mAdColonyAdIds.getBannerAd(),
            AdsUtil.mAdColonyAdIds.getRectangularAd(),
            AdsUtil.mAdColonyAdIds.getSplashInterAd(),
            AdsUtil.mAdColonyAdIds.getInAppInterAd(),
            AdsUtil.mAdColonyAdIds.getVideoPlayInterAd()
        )
    }

    companion object {


            /**
             * Assigned in attachBaseContext; reading it before then throws
             * UninitializedPropertyAccessException.
             */
            lateinit var localeManager: LocaleManager


        private const val TAG = "App"

    }

    //for language selection
    override fun attachBaseContext(base: Context) {
        Utils.d(
            TAG,
            ">>>>> attachBaseContext"
        )
        // Built from the incoming base context before super.attachBaseContext attaches it to this
        // application.
        localeManager = LocaleManager(base)
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    //for language selection
    override fun onConfigurationChanged(newConfig: Configuration) {
        Utils.d(
            TAG,
            ">>>>>> onConfigurationChanged: " + newConfig.locale.getLanguage()
        )
        super.onConfigurationChanged(newConfig)
    }


}
