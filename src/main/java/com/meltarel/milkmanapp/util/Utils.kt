package com.meltarel.milkmanapp.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.firestore.CollectionReference
import com.google.gson.Gson
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.models.AppInfo
import com.meltarel.milkmanapp.models.MilkMan
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Instance members are the saved settings (through SharePrefs); the companion holds logging,
 * toast, keyboard, date and file helpers. Date helpers make a new SimpleDateFormat per call with
 * Locale.US, so they are safe on worker threads and the stored strings never depend on the app's
 * language.
 */
class Utils private constructor(context: Context) {

    private val appContext: Context = context.applicationContext ?: context
    private val prefs: SharePrefs = SharePrefs.getInstance(appContext)

    var customerLabel: String
        get() = prefs.getString(KEY_CUSTOMER_LABEL, DEFAULT_CUSTOMER_LABEL) ?: DEFAULT_CUSTOMER_LABEL
        set(value) = prefs.putString(KEY_CUSTOMER_LABEL, value)

    var supplierLabel: String
        get() = prefs.getString(KEY_SUPPLIER_LABEL, DEFAULT_SUPPLIER_LABEL) ?: DEFAULT_SUPPLIER_LABEL
        set(value) = prefs.putString(KEY_SUPPLIER_LABEL, value)

    /**
     * The saved profile, or null when none is saved.
     */
    val milkMan: MilkMan?
        get() {
            val json = prefs.getString(KEY_MILK_MAN, null) ?: return null
            return Gson().fromJson(json, MilkMan::class.java)
        }

    /**
     * "" when no profile or no name is saved.
     */
    val milkManName: String
        get() = milkMan?.name ?: ""

    fun saveMilkMan(milkMan: MilkMan) {
        prefs.putString(KEY_MILK_MAN, Gson().toJson(milkMan))
    }

    /**
     * Logged in means a profile with a phone number is saved.
     */
    fun isUserLoggedIn(): Boolean = !milkMan?.phoneNo.isNullOrEmpty()

    fun logOut() {
        prefs.remove(KEY_MILK_MAN)
    }

    /**
     * Index into R.array.backup_reminder_array ("Never", "Daily (default)", "Weekly", "Monthly");
     * -1 means never chosen.
     */
    var backUpReminderValue: Int
        get() = prefs.getInt(KEY_BACKUP_REMINDER_VALUE, -1)
        set(value) = prefs.putInt(KEY_BACKUP_REMINDER_VALUE, value)

    /**
     * Interval for the backup reminder derived from backUpReminderValue; -1L means no reminder. A
     * value never chosen counts as entry 1, the daily default.
     */
    val reminderIntervalInMilliseconds: Long
        get() {
            val value = if (backUpReminderValue < 0) 1 else backUpReminderValue
            return when (value) {
                0 -> -1L
                2 -> TimeUnit.DAYS.toMillis(7)
                3 -> TimeUnit.DAYS.toMillis(30)
                else -> TimeUnit.DAYS.toMillis(1)
            }
        }

    /**
     * Epoch ms of the last upload to Drive; 0 = never.
     */
    var backUpUploadedTime: Long
        get() = prefs.getLong(KEY_BACKUP_UPLOADED_TIME, 0L)
        set(value) = prefs.putLong(KEY_BACKUP_UPLOADED_TIME, value)

    var backUpReminderNotificationScheduledFirstTime: Boolean
        get() = prefs.getBoolean(KEY_BACKUP_REMINDER_SCHEDULED_FIRST_TIME, false)
        set(value) = prefs.putBoolean(KEY_BACKUP_REMINDER_SCHEDULED_FIRST_TIME, value)

    /**
     * Whether ads are shown; on until setShowAdsStatus(false).
     */
    val showAdsStatus: Boolean
        get() = prefs.getBoolean(KEY_SHOW_ADS, true)

    fun setShowAdsStatus(show: Boolean) {
        prefs.putBoolean(KEY_SHOW_ADS, show)
    }

    companion object {
        private const val TAG = "Utils"

        private const val KEY_CUSTOMER_LABEL = "customer_label"
        private const val KEY_SUPPLIER_LABEL = "supplier_label"
        private const val KEY_MILK_MAN = "milk_man"
        private const val KEY_BACKUP_REMINDER_VALUE = "backup_reminder_value"
        private const val KEY_BACKUP_UPLOADED_TIME = "backup_uploaded_time"
        private const val KEY_BACKUP_REMINDER_SCHEDULED_FIRST_TIME = "backup_reminder_scheduled_first_time"
        private const val KEY_SHOW_ADS = "show_ads"

        private const val DEFAULT_CUSTOMER_LABEL = "Customer"
        private const val DEFAULT_SUPPLIER_LABEL = "Supplier"

        private const val TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val DATE_ONLY_FORMAT = "yyyy-MM-dd"
        private const val DD_MM_YYYY_FORMAT = "dd-MM-yyyy"
        private const val USER_VIEW_FORMAT = "dd-MM-yyyy"

        /**
         * R.array.years_array runs from BASE_YEAR to BASE_YEAR + YEARS_COUNT - 1 (2020..2035).
         */
        private const val BASE_YEAR = 2020
        private const val YEARS_COUNT = 16

        /**
         * AdMob test-device ids; none registered.
         */
        private val ADMOB_TEST_DEVICE_IDS = listOf<String>()

        @Volatile
        private var sInstance: Utils? = null

        lateinit var fireStoreMilkManCollectionRef: CollectionReference

        fun createInstance(context: Context): Utils {
            return sInstance ?: synchronized(this) {
                sInstance ?: Utils(context).also { sInstance = it }
            }
        }

        fun getInstance(): Utils? = sInstance

        // >>>>> logging: static, so they work before createInstance
        fun d(tag: String, msg: String) {
            if (Env.DEBUG_MODE) {
                Log.d(tag, msg)
            }
        }

        fun e(tag: String, msg: String, tr: Throwable? = null) {
            Log.e(tag, msg, tr)
        }
        // <<<<<

        /**
         * Nothing in the app calls hidden platform APIs, so nothing is exempted here.
         */
        fun bypassHiddenApiRestrictions() {
        }

        fun getAdRequestConfiguration(): RequestConfiguration {
            return RequestConfiguration.Builder().setTestDeviceIds(ADMOB_TEST_DEVICE_IDS).build()
        }

        /**
         * Re-applies the activity's manifest label so the title resolves in the current locale.
         */
        fun resetActivityTitle(activity: Activity) {
            try {
                val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
                if (info.labelRes != 0) {
                    activity.setTitle(info.labelRes)
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                e(TAG, "resetActivityTitle: activity not found", ex)
            }
        }

        fun isAtLeastVersion(sdk: Int): Boolean = Build.VERSION.SDK_INT >= sdk

        // >>>>> toasts
        fun showToastLong(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }

        /**
         * Uses the context given to createInstance; shows nothing before that.
         */
        fun showToastLong(msg: String) {
            sInstance?.let { showToastLong(it.appContext, msg) }
        }

        fun showToastShort(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
        // <<<<<

        // >>>>> soft keyboard
        fun hideSoftKeyboard(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun showSoftKeyboard(context: Context, view: View) {
            view.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
        // <<<<<

        /**
         * Lists this app only; empty before createInstance.
         */
        fun getAppsInfoArrayList(): ArrayList<AppInfo> {
            val appsInfo = ArrayList<AppInfo>()
            sInstance?.let {
                appsInfo.add(
                    AppInfo(
                        it.appContext.getString(R.string.app_name),
                        "Keep daily milk sales, purchases and payments.",
                        "com.meltarel.milkmanapp",
                        R.drawable.ic_launcher
                    )
                )
            }
            return appsInfo
        }

        // >>>>> dates
        /**
         * Stored form "yyyy-MM-dd HH:mm:ss"; sorts chronologically as text.
         */
        fun convertDateToTimeStampStr(date: Date): String {
            return SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).format(date)
        }

        fun convertTimeStamStrToDateObj(str: String): Date? {
            return try {
                SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).parse(str)
            } catch (ex: ParseException) {
                e(TAG, "convertTimeStamStrToDateObj: unparsable $str", ex)
                null
            }
        }

        fun convertDateToDateOnlyStr(date: Date): String {
            return SimpleDateFormat(DATE_ONLY_FORMAT, Locale.US).format(date)
        }

        fun convertDateToTimeStampStrWithStartTimeOfTheDay(date: Date): String {
            return convertDateToDateOnlyStr(date) + " " + Constants.START_TIME_OF_DAY
        }

        /**
         * dateStr is a date-only "yyyy-MM-dd" string.
         */
        fun convertDateToTimeStampStrWithStartTimeOfTheDay(dateStr: String): String {
            return dateStr + " " + Constants.START_TIME_OF_DAY
        }

        fun convertDateToTimeStampStrWithEndTimeOfTheDay(date: Date): String {
            return convertDateToDateOnlyStr(date) + " " + Constants.END_TIME_OF_DAY
        }

        /**
         * dateStr is a date-only "yyyy-MM-dd" string.
         */
        fun convertDateToTimeStampStrWithEndTimeOfTheDay(dateStr: String): String {
            return dateStr + " " + Constants.END_TIME_OF_DAY
        }

        fun convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy(date: Date): String {
            return SimpleDateFormat(DD_MM_YYYY_FORMAT, Locale.US).format(date)
        }

        /**
         * The user-facing date; convertUserViewDateStrToDateObj is its inverse.
         */
        fun convertDateToUserViewStr(date: Date?): String? {
            if (date == null) return null
            return SimpleDateFormat(USER_VIEW_FORMAT, Locale.US).format(date)
        }

        fun convertUserViewDateStrToDateObj(str: String): Date? {
            return try {
                SimpleDateFormat(USER_VIEW_FORMAT, Locale.US).parse(str)
            } catch (ex: ParseException) {
                e(TAG, "convertUserViewDateStrToDateObj: unparsable $str", ex)
                null
            }
        }

        // The month helpers only read cal; they never change it.
        private fun lastDayOfMonth(cal: Calendar): Int = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

        /**
         * "yyyy-MM-01" of cal's month.
         */
        fun getStartDateStrFor1stDayOfTheMonth(cal: Calendar): String {
            return String.format(Locale.US, "%04d-%02d-01", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }

        /**
         * "yyyy-MM-<last day>" of cal's month.
         */
        fun getEndDateStrForLastDayOfMonth(cal: Calendar): String {
            return String.format(
                Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, lastDayOfMonth(cal)
            )
        }

        fun getStartDateStrFor1stDayOfTheMonthWithTime(cal: Calendar): String {
            return getStartDateStrFor1stDayOfTheMonth(cal) + " " + Constants.START_TIME_OF_DAY
        }

        fun getEndDateStrForLastDayOfMonthWithTime(cal: Calendar): String {
            return getEndDateStrForLastDayOfMonth(cal) + " " + Constants.END_TIME_OF_DAY
        }

        /**
         * "01-MM-yyyy", the same format as convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy.
         */
        fun getStartDateStrFor1stDayOfTheMonth_dd_mm_yyy(cal: Calendar): String {
            return String.format(Locale.US, "01-%02d-%04d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
        }

        /**
         * "<last day>-MM-yyyy", the same format as convertDateToTimeStampStrDatePartOnly_dd_mm_yyyy.
         */
        fun getEndDateStrForLastDayOfMonth_dd_mm_yyyy(cal: Calendar): String {
            return String.format(
                Locale.US, "%02d-%02d-%04d",
                lastDayOfMonth(cal), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)
            )
        }

        /**
         * Position of year in R.array.years_array, clamped to the array.
         */
        fun getYearIndexForSpinner(year: Int): Int {
            return (year - BASE_YEAR).coerceIn(0, YEARS_COUNT - 1)
        }

        fun getYearValueFromIndexOfSpinner(index: Int): Int {
            return BASE_YEAR + index
        }

        fun isBothDatesAreSameDatePartOnly(date1: Date, date2: Date): Boolean {
            val cal1 = Calendar.getInstance().apply { time = date1 }
            val cal2 = Calendar.getInstance().apply { time = date2 }
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
        }
        // <<<<<

        // >>>>> files
        /**
         * Replaces the file's content with data (UTF-8).
         */
        fun writeToFile(file: File, data: String, context: Context) {
            try {
                file.writeText(data, Charsets.UTF_8)
            } catch (ex: IOException) {
                e(TAG, "writeToFile: ${file.absolutePath}", ex)
            }
        }

        /**
         * The whole file as UTF-8 text, or null when it cannot be read.
         */
        fun readTextFile(file: File): String? {
            return try {
                file.readText(Charsets.UTF_8)
            } catch (ex: IOException) {
                e(TAG, "readTextFile: ${file.absolutePath}", ex)
                null
            }
        }
        // <<<<<
    }
}
