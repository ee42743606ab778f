package com.meltarel.milkmanapp.util

import android.util.Log

/**
 * Java callers reach these through LogUtil.Companion and always pass isAdsLog = true.
 */
class LogUtil {

    companion object {

        /**
         * Logged only while Env.DEBUG_MODE is on; isAdsLog just marks calls from the ads classes.
         */
        fun debugLog(tag: String, msg: String, isAdsLog: Boolean = false) {
            if (Env.DEBUG_MODE) {
                Log.d(tag, msg)
            }
        }

        /**
         * Always logged. msg is nullable because Java passes Throwable.getMessage().
         */
        fun errorLog(tag: String, msg: String?, tr: Throwable?, isAdsLog: Boolean = false) {
            Log.e(tag, msg ?: "", tr)
        }
    }
}
