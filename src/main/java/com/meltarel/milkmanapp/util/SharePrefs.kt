/*
 * Wraps one private SharedPreferences file with typed getters and putters. Each put and remove
 * goes through apply(), so later gets see the change at once while the disk write happens in the
 * background.
 */
package com.meltarel.milkmanapp.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Wrapper around the app's SharedPreferences. The first getInstance call fixes the context; the
 * application context is kept so no activity leaks.
 */
class SharePrefs private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val PREFS_NAME = "milk_man_app_prefs"

        @Volatile
        private var instance: SharePrefs? = null

        fun getInstance(context: Context): SharePrefs {
            // The unlocked read serves later calls without locking. The second check inside
            // synchronized keeps two racing first calls from building two instances.
            return instance ?: synchronized(this) {
                instance ?: SharePrefs(context).also { instance = it }
            }
        }
    }
}
