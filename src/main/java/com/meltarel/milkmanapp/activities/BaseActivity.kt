/*
 * Provides a shared base screen that applies the saved language, wires ads, Firebase and the
 * permission launcher at creation, and offers helpers that subclasses call for navigation,
 * sharing, contacts, files, sign-in, dialogs and toolbar state. Helpers that need an outside app's
 * answer store a ResponseListener in a field, start the app with one of the companion request
 * codes, and later complete that listener from onActivityResult, onRequestPermissionsResult or the
 * permission launcher. Each of these fields holds one pending caller, so a second request before
 * the first answer replaces the earlier listener. The locale must be in place before
 * super.onCreate so every later view inflates with the chosen language.
 */
package com.meltarel.milkmanapp.activities

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.ui.AppBarConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.ads.AdListener
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetail
import com.meltarel.milkmanapp.db.POJOs.CustomMilkDetailEntity
import com.meltarel.milkmanapp.dialogs.CashTransactionDialog
import com.meltarel.milkmanapp.dialogs.DatePickerDialogFragment
import com.meltarel.milkmanapp.dialogs.DeleteConfirmationDialog
import com.meltarel.milkmanapp.dialogs.DeletePersonConfirmationDialog
import com.meltarel.milkmanapp.dialogs.EditCashTransactionDialog
import com.meltarel.milkmanapp.dialogs.EditMilkEntryDialog
import com.meltarel.milkmanapp.dialogs.ExportBackUpDialog
import com.meltarel.milkmanapp.dialogs.ImportBackUpDialog
import com.meltarel.milkmanapp.dialogs.MilkDetailDialog
import com.meltarel.milkmanapp.dialogs.MilkEntryDialog
import com.meltarel.milkmanapp.dialogs.ReminderDialog
import com.meltarel.milkmanapp.dialogs.ReverseEntryInfoDialog
import com.meltarel.milkmanapp.helpers.notifyEventResponse
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ContactInfo
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.AdColonyAds
import com.meltarel.milkmanapp.util.AdMobAds
import com.meltarel.milkmanapp.util.AdsUtil
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.LogUtil
import com.meltarel.milkmanapp.util.Utils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.Locale

/**
 * Open so each screen activity inherits the locale setup, ad wrappers, toolbar helpers and result
 * routing; its lateinit view fields must be assigned before any show, hide or title helper runs,
 * or reading them throws UninitializedPropertyAccessException.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which pending helper an
     * answer belongs to, so each code must stay unique within its own callback.
     */
    companion object {
        const val REQUEST_SELECT_PHONE_NUMBER = 1
        const val REQUEST_SELECT_FILE = 2
        const val REQUEST_CREATE_FILE = 3
        const val REQUEST_OPEN_DOCUMENT_TREE = 4
        const val REQUEST_WRITE_STORAGE_PERMISSION = 1001
        const val REQUEST_READ_STORAGE_PERMISSION = 1002
        const val REQUEST_CODE_SIGN_IN = 2001

    }

    private val TAG = BaseActivity::class.java.simpleName
    lateinit var mNavController: NavController
    lateinit var tvTitle: TextView
    lateinit var imgMenu: ImageView
    lateinit var imgBack: ImageView
    lateinit var imgPreviousItemView: ImageView
    lateinit var imgNextItemView: ImageView
    lateinit var mImgCalendarView: ImageView
    lateinit var mRefreshImageView: ImageView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mNavView: NavigationView
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mCoordinatorLayout: CoordinatorLayout
    lateinit var mAppBarConfiguration: AppBarConfiguration
    lateinit var mToolbar: Toolbar
    lateinit var mAppBarLayout: AppBarLayout
    /**
     * Registered in initViews; its grant or denial callback completes mPermissionResponse with a
     * localized message.
     */
    var mActivityResultLauncher: ActivityResultLauncher<String>? = null
    /**
     * Both labels are copied from the shared Utils instance in initDataMembers, once per creation,
     * so a label changed later is seen only after the activity is recreated.
     */
    var mCustomerLabel: String = ""
    var mSupplierLabel: String = ""
    lateinit var mInterstitialAd: InterstitialAd
    lateinit var fbExitAdListener: AdListener
    lateinit var mInterstitialAdListener: com.google.android.gms.ads.AdListener
    lateinit var firestoreDb: FirebaseFirestore
    var adColonyAds: AdColonyAds? = null
    var admobAds: AdMobAds? = null
    lateinit var fbExitAdView: AdView
    lateinit var mExitDialog: Dialog
    /**
     * Set by requestGoogleDriveSignIn and completed by the sign-in branch of onActivityResult.
     */
    var googleDriveSignInResponse: ResponseListener<Intent>? = null
    var mRequestResponse: ResponseListener<Bundle>? = null

    var showInterstitalWhenLoaded = false

    var mToolbarHorizontalScrollView: HorizontalScrollView? = null

    /**
     * Runs before onCreate and wraps the incoming context in one built for the persisted language,
     * so resources looked up through this activity resolve in that language; a null base throws on
     * the non-null assertion.
     */
    override fun attachBaseContext(base: Context?) {
        Utils.d(TAG, ">>>>>> attachBaseContext")
        var lang = App.localeManager.getLanguage()
        Utils.d(TAG, ">>>>>> attachBaseContext -> lang = $lang")
        super.attachBaseContext(setLocale(base!!, null, lang))
    }

    /**
     * Applies the language again to the activity's own resources before super.onCreate, because
     * views inflated afterwards read those resources. For the "ur" language on API 17 and above
     * the whole window is laid out right to left. Ad helpers are created before initViews so the
     * ad wrappers below can use them, and the labels are read last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var lang = App.localeManager.getLanguage()
        Utils.d(TAG, ">>> onCreate -> lang = $lang")
        setLocale(baseContext, resources, lang)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            if (lang.equals("ur")) {
                window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        super.onCreate(savedInstanceState)
        Utils.resetActivityTitle(this)
        adColonyAds = AdColonyAds(this)
        admobAds = AdMobAds(this)
        initViews()
        initDataMembers()
        setClickListeners()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Utils.d(TAG, ">>>> onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Utils.d(TAG, ">>>>>>> onDestroy")
        super.onDestroy()
    }

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, or the Activity
     * Result API throws IllegalStateException, so it is done from onCreate. The Firestore
     * collection reference is stored in Utils for use outside this class.
     */
    private fun initViews() {
        firestoreDb = Firebase.firestore
        mActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                if (it) {
                    mPermissionResponse?.onSuccess(getString(R.string.msg_permission_granted))
                } else {
                    mPermissionResponse?.onError(ErrorInfo().apply { displayMessage = getString(R.string.msg_permission_is_not_granted_by_user) })
                }
            }
        Utils.fireStoreMilkManCollectionRef =
            firestoreDb.collection(Constants.DB_COLLECTION_MILK_MANS)
    }

    /**
     * Both non-null assertions throw if Utils.getInstance() returns null or a label is null, which
     * stops onCreate.
     */
    private fun initDataMembers() {
        mCustomerLabel = Utils.getInstance()?.customerLabel!!
        mSupplierLabel = Utils.getInstance()?.supplierLabel!!
    }

    /**
     * Banner, interstitial and rectangular ads are all passed to AdsUtil together with both ad
     * helpers; AdsUtil decides which one fills the given container.
     */
    open fun loadBannerAd(adMobAdId: String, adColonyAdId: String, view: LinearLayout) {
        LogUtil.debugLog(TAG, ">>>>> loadBannerAd -> loading...")
        AdsUtil.loadBannerAd(admobAds, adColonyAds, adMobAdId, adColonyAdId, this, view)
    }

    open fun loadInterstitialAd(adMobAdId: String, adColonyAdId: String) {
        LogUtil.debugLog(TAG, ">>>>> interstitialAd -> loading...")
        AdsUtil.loadInterstitialAd(admobAds, adColonyAds, adMobAdId, adColonyAdId, this, false)
    }

    /**
     * Returns true whatever AdsUtil does, so callers cannot learn from the result whether an ad
     * was shown.
     */
    open fun showInterstitialAd(
        adMobAdId: String,
        adColonyAdId: String,
        reloadOnDismiss: Boolean?
    ): Boolean? {
        LogUtil.debugLog(TAG, ">>>> showInterstitialAd() ")
        AdsUtil.showInterstitialAd(admobAds, adColonyAds, adMobAdId, adColonyAdId, this, reloadOnDismiss)
        return true
    }

    open fun destroyBannerAd() {
        AdsUtil.destroyBannerAd(admobAds, adColonyAds, baseContext)
    }

    open fun loadRectangularAd(adMobAdId: String, adColonyAdId: String, view: LinearLayout) {
        LogUtil.debugLog(TAG, ">>>>> loadRectangularAd -> loading...")
        AdsUtil.loadRectangularAd(admobAds, adColonyAds, adMobAdId, adColonyAdId, this, view)
    }

    open fun destroyRectangularAd() {
        AdsUtil.destroyRectangularAd(admobAds, adColonyAds, baseContext)

    }

    /**
     * Stores the language, sets it on the given Resources (or the context's own when resources is
     * null) and pushes it with updateConfiguration. On API 24 and above the returned context is a
     * new one built from that configuration; below that the same context comes back, already
     * updated. Example: attachBaseContext passes (base, null, "ur"), so base.resources gets the
     * "ur" locale and, on API 24+, a derived context is returned for super.attachBaseContext. With
     * restartActivity true this activity finishes and MainActivity is started fresh.
     */
    fun setLocale(
        context: Context,
        resources: Resources?,
        lang: String,
        restartActivity: Boolean = false
    ): Context {
        var ctx = context
        App.localeManager.persistLanguage(lang)
        val locale = Locale(lang)
        val res = resources ?: ctx.resources
        val displayMetrics = res.displayMetrics
        val configuration = res.configuration
        configuration.locale = locale
        res.updateConfiguration(configuration, displayMetrics)
        if (Utils.isAtLeastVersion(Build.VERSION_CODES.N))
            ctx = ctx.createConfigurationContext(configuration)
        if (restartActivity) {
            val intent = Intent(this, MainActivity::class.java)
            finish() // finish current activity
            startActivity(intent) // start main activity
        }
        return ctx
    }

    /**
     * Pops the back stack up to and including mainFragment before showing loginFragment, so
     * pressing back after logout does not return to signed-in screens.
     */
    fun logOut() {
        Utils.getInstance()?.logOut()
        val navOptions = NavOptions.Builder().setPopUpTo(R.id.mainFragment, true).build()
        mNavController.navigate(R.id.loginFragment, null, navOptions)
    }

    private var mContactInfoResponse: ResponseListener<ContactInfo>? = null
    /**
     * Opens a picker limited to phone entries; the chosen row is read in the
     * REQUEST_SELECT_PHONE_NUMBER branch of onActivityResult, which calls the stored listener with
     * the name and number.
     */
    fun selectContact(response: ResponseListener<ContactInfo>) {
        try {
            var intent: Intent = Intent(Intent.ACTION_PICK)
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
            mContactInfoResponse = response
            startActivityForResult(intent, REQUEST_SELECT_PHONE_NUMBER)
        } catch (e: Exception) {
            LogUtil.errorLog(TAG, e.message!!, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The smsto: URI fills in the recipient and the sms_body extra prefills the text; if no app
     * can take the intent, startActivity throws and the error is only logged.
     */
    fun sendSms(phoneNumber: String, message: String = "") {
        try {
            val smsIntent = Intent(Intent.ACTION_SENDTO)
            val smsUriStr = "smsto:$phoneNumber"
            smsIntent.data = Uri.parse(smsUriStr)
            smsIntent.putExtra("sms_body", message)
            startActivity(smsIntent)
        } catch (e: Exception) {
            LogUtil.errorLog(TAG, e.message!!, e)
        }
    }

    /**
     * Unlike sendSms, no recipient is set; the chooser is started only when some app resolves the
     * intent, otherwise nothing happens.
     */
    fun shareSms(message: String = "") {
        val smsIntent = Intent(Intent.ACTION_SEND)
        smsIntent.setType("text/plain")
        smsIntent.putExtra(Intent.EXTRA_TEXT, message)
        if ((smsIntent.resolveActivity(packageManager) != null)) {
            startActivity(smsIntent)
        }
    }

    /**
     * Builds the options on every call with email access plus the Drive per-file scope, so sign-in
     * and sign-out always use the same configuration.
     */
    fun getGoogleSignInClient(): GoogleSignInClient {
        var googleOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
            .build()
        return GoogleSignIn.getClient(this, googleOptions)
    }

    /**
     * onActivityResult calls the stored listener only when the result is OK and carries data; a
     * cancelled sign-in leaves it uncalled.
     */
    fun requestGoogleDriveSignIn(response: ResponseListener<Intent>?) {
        Utils.d(TAG, "Requesting sign-in")
        googleDriveSignInResponse = response
        val signInIntent: Intent = getGoogleSignInClient().signInIntent
        startActivityForResult(
            signInIntent, REQUEST_CODE_SIGN_IN
        )
    }

    /**
     * The listener gets "success" when the sign-out task succeeds and an empty ErrorInfo
     * otherwise; it runs when the task completes.
     */
    fun requestGoogleSignOut(response: ResponseListener<String>?) {
        Utils.d(TAG, "Requesting sign-out")
        var googleSignInClient: GoogleSignInClient = getGoogleSignInClient()
        googleSignInClient.signOut().addOnCompleteListener {
            if (!it.isSuccessful) {
                response?.onError(ErrorInfo())
            } else {
                response?.onSuccess("success")
            }
        }
    }

    fun showPrivacyPolicyPage() {
        var privacyPolicyUrl = "http://developer.example/apps/milkmanApp/privacy-policy.html"
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl))
        startActivity(webIntent)
    }

    fun showTermsAndConditionsPage() {
        var tncUrl = "http://developer.example/apps/milkmanApp/service-terms.html"
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tncUrl))
        startActivity(webIntent)
    }

    /**
     * Routes each returned result to the helper that started it by matching requestCode; any other
     * code is ignored after the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.debugLog(TAG, ">>>> requestCode, resutlCode = $requestCode , $resultCode")

        // Queries the picked contact URI for number and display name and reads the first row. A
        // missing URI, an empty cursor or a missing column throws inside the try, which shows a
        // toast and records the exception instead of calling the listener; the cursor is closed in
        // finally in every case.
        if (requestCode == REQUEST_SELECT_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            var cursor: Cursor? = null
            try {
                val uri: Uri = data?.data!!
                val projection: Array<out String> = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                )
                cursor = contentResolver.query(uri, projection, null, null, null)
                cursor?.moveToFirst()
                val numberColumnIndex: Int =
                    cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)!!
                val nameColumnIndex1: Int =
                    cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)!!
                val nameColumnIndex2: Int =
                    cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)!!
                val phoneNumber1: String = cursor?.getString(numberColumnIndex)!!
                val phoneName2: String = cursor?.getString(nameColumnIndex2)!!
                val phoneName: String = cursor?.getString(nameColumnIndex1)!!
                val info = ContactInfo(phoneName, phoneNumber1)
                mContactInfoResponse?.onSuccess(info)
            } catch (e: Exception) {
                e.printStackTrace()
                Utils.showToastLong(
                    baseContext,
                    getString(R.string.msg_error_while_getting_phone_no)
                )
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                cursor?.close()
            }
        } else if (requestCode == REQUEST_SELECT_FILE && resultCode == Activity.RESULT_OK) {
            // A null path from either helper below (the picked file could not be read or copied)
            // is reported to mSelectFileResponse as an error. A picker result without data throws
            // here.
            var uri: Uri = data?.data!!
            var filePath = uri.path!!
            var realPath: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                realPath = createCopyOfDatabaseFileAndReturnRealPath(baseContext, uri)
            } else {
                realPath = getRealPathFromURI(uri)
            }
            if (realPath == null) {
                mSelectFileResponse?.onError(ErrorInfo())
                return
            }
            // The existence check is only logged; the listener receives the File whether or not it
            // exists.
            var mBackupFile = File(realPath)
            val isFileExist = mBackupFile.exists()
            Utils.d(TAG, ">>>>> isFileExist = $isFileExist")
            mSelectFileResponse?.onSuccess(mBackupFile)
        } else if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                googleDriveSignInResponse?.onSuccess(data)
            }
        } else if (requestCode == REQUEST_CREATE_FILE) {
            if (data != null && data?.data != null) {
                var bundle = bundleOf()
                bundle.putParcelable(Constants.KEY_FILE_URI, data?.data)
                Handler().postDelayed(Runnable {
                    runOnUiThread(java.lang.Runnable {
                        notifyEventResponse(bundle)
                    })
                }, 500)
            }
        }
    }

    /**
     * The result depends only on the extension read from the URI string: ".../backup.db" gives
     * "db" and returns true, while a URI whose last segment carries no extension returns false.
     * Opening the descriptor first makes an unreadable or missing URI throw FileNotFoundException
     * to the caller.
     */
    @Throws(FileNotFoundException::class)
    open fun isDatabaseFile(fileUri: Uri): Boolean {
        Utils.d(TAG, ">>>>>>> isThisIsADatabaseFile")
        val fileDescriptor = contentResolver.openFileDescriptor(fileUri, "rw")
        val fileTypeMime = contentResolver.getType(fileUri)
        var fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
        Utils.d(TAG, ">>>>>>> isThisIsADatabaseFile -> fileExtension : ${fileExtension}")
        return fileExtension.equals("db")
    }

    /**
     * Reads the DATA column of the first row and closes the cursor before returning; a null query
     * result throws on the non-null assertion.
     */
    open fun getRealPathFromURI(contentUri: Uri?): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor = contentResolver.query(contentUri!!, proj, null, null, null)!!
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(columnIndex).also { cursor.close() }
    }

    /**
     * Returns null when there is no resolver, when the stream cannot be opened, or when copying
     * hits an IOException. The copy is named "<current millis>_<display name>", so picking
     * "milk.db" yields a path like dataDir/<millis>_milk.db; the timestamp keeps repeated imports
     * from overwriting each other, and the kept name lets the .db check succeed. When the provider
     * gives no display name, the URI's last path segment is used.
     */
    open fun createCopyOfDatabaseFileAndReturnRealPath(
        context: Context,
        uri: Uri?
    ): String? {
        val contentResolver = context.contentResolver ?: return null

        // Create file path inside app's data dir, ending in the picked file's own name so that the
        // .db check sees its extension
        val name = contentResolver.query(uri!!, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        val filePath =
            context.applicationInfo.dataDir + File.separator + System.currentTimeMillis() + "_" + name
        val file = File(filePath)
        try {
            val inputStream = contentResolver.openInputStream(uri!!) ?: return null
            val outputStream: OutputStream = FileOutputStream(file)
            val buf = ByteArray(1024)
            var len: Int
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((inputStream.read(buf).also { len = it }) > 0) outputStream.write(buf, 0, len)
            outputStream.close()
            inputStream.close()
        } catch (ignore: IOException) {
            return null
        }
        return file.absolutePath
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; nothing happens if no dialer resolves.
     */
    fun dialPhoneNumber(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Addresses and subject go in as extras on a mailto: intent, and the intent is started only
     * when an app resolves it.
     */
    fun composeEmail(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:") // only email apps should handle this
            putExtra(Intent.EXTRA_EMAIL, addresses)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The message is put under both sms_body and EXTRA_TEXT so SMS apps and general share targets
     * each find it; when nothing resolves, an error is logged instead.
     */
    fun shareAppLink(message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.data = Uri.parse("smsto:")
        intent.type = "text/plain"
        intent.putExtra("sms_body", message)
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if ((intent.resolveActivity(packageManager) != null)) {
            startActivity(intent)
        } else {
            Utils.e(TAG, "No Package Found for share link")
        }
    }


    /**
     * Each show helper builds its dialog fragment with the caller's bundle, entity and listener
     * and shows it on supportFragmentManager under a fixed tag; the listener is how the dialog
     * reports back to the caller.
     */
    fun showCashTransactionDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = CashTransactionDialog(b, baseActivity, person, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Cash Transaction Dialog")

    }

    fun showEditCashTransactionDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = EditCashTransactionDialog(b, baseActivity, person, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Edit Cash Transaction Dialog")

    }

    fun showMilkEntryDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = MilkEntryDialog.instance(b, baseActivity, person, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Milk Entry Dialog")

    }

    fun showReminderDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        response: ResponseListener<Int>? = null
    ) {
        var dialogFragment = ReminderDialog(b, baseActivity, person, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Milk Entry Dialog")

    }

    /**
     * Overloaded with the PersonEntity variant below: this one shows a plain message confirmation,
     * the other one a confirmation tied to a person.
     */
    fun showDeleteConfirmationDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        msg: String,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = DeleteConfirmationDialog(b, msg, response)
        dialogFragment.show(supportFragmentManager, "Delete Confirmation Dialog")
    }

    fun showMilkDetailDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        customMilkDetail: CustomMilkDetail,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = MilkDetailDialog(b, baseActivity, customMilkDetail, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Milk Detail Dialog")
    }

    fun showEditMilkEntryDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        customMilkDetail: CustomMilkDetailEntity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = EditMilkEntryDialog(b, baseActivity, person, customMilkDetail, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Edit Milk Detail Dialog")
    }

    fun showDeleteConfirmationDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        person: PersonEntity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = DeletePersonConfirmationDialog(b, baseActivity, person, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Milk Entry Dialog")
    }

    fun showReverseEntryInfoDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = ReverseEntryInfoDialog(b, baseActivity, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Reverse Entry Info. Dialog")
    }

    fun showExportBackUpDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = ExportBackUpDialog(b, baseActivity, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Export BackUp Dialog")
    }

    fun showImportBackUpDialog(
        b: Bundle,
        baseActivity: BaseActivity,
        response: ResponseListener<String>? = null
    ) {
        var dialogFragment = ImportBackUpDialog(b, baseActivity, response)
        dialogFragment.dialog?.setCanceledOnTouchOutside(true)
        dialogFragment.show(supportFragmentManager, "Import BackUp Dialog")
    }

    private var mSelectFileResponse: ResponseListener<File>? = null

    /**
     * Opens the system document picker for any MIME type; the chosen file is resolved to a local
     * path and delivered by the REQUEST_SELECT_FILE branch of onActivityResult.
     */
    fun selectFile(response: ResponseListener<File>) {
        mSelectFileResponse = response
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"

        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_SELECT_FILE)
    }

    private var mPermissionResponse: ResponseListener<String>? = null
    /**
     * Returns the current grant state at once. It also stores the listener, so a later answer from
     * the permission launcher or from onRequestPermissionsResult goes to this caller.
     */
    fun checkPermissionStatus(
        permissionStr: String,
        response: ResponseListener<String>? = null
    ): Boolean {
        mPermissionResponse = response
        return ContextCompat.checkSelfPermission(
            this,
            permissionStr
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An already granted permission completes the listener immediately. Otherwise, on API 23 and
     * above, the system dialog is shown, and the answer reaches the listener only if requestCode
     * is one of the two storage codes handled in onRequestPermissionsResult.
     */
    fun requestPermission(
        permissionStr: String,
        requestCode: Int,
        response: ResponseListener<String>?,
    ) {
        mPermissionResponse = response
        if (ContextCompat.checkSelfPermission(baseContext, permissionStr) == PackageManager.PERMISSION_GRANTED) {
            mPermissionResponse?.onSuccess(getString(R.string.msg_permission_granted))
        } else {
            if(Build.VERSION.SDK_INT >= 23){
                this@BaseActivity.requestPermissions(
                    arrayOf(permissionStr),
                    requestCode
                )
            }
        }
    }

    /**
     * Only the first grant result is read; an empty result array, as when the request is
     * interrupted, counts as a denial and calls onError.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Write and read storage answers share the same listener and the same error message.
            REQUEST_WRITE_STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionResponse?.onSuccess("Write to Storage Permission Granted!")
                } else {
                    var errorInfo = ErrorInfo()
                    errorInfo.setDisplayMessage("Permission is not granted by user")
                    mPermissionResponse?.onError(errorInfo)
                }
            }
            REQUEST_READ_STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPermissionResponse?.onSuccess("Write to Storage Permission Granted!")
                } else {
                    var errorInfo = ErrorInfo()
                    errorInfo.setDisplayMessage("Permission is not granted by user")
                    mPermissionResponse?.onError(errorInfo)
                }
            }
        }
    }

    /**
     * Tries the store app's market: link first and falls back to the store's web page in a browser
     * when no app handles it. The flags open the store in its own task without keeping it in
     * history, so returning lands back in this app.
     */
    fun rateThisApp() {
        val uri: Uri = Uri.parse("market://details?id=" + this@BaseActivity.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )

        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this@BaseActivity.packageName)
                )
            )
        }
    }

    /**
     * Must run before showExitDialog, which otherwise touches an unassigned mExitDialog; that
     * throws and is only printed there. The dialog is not cancelable, so it can be closed only
     * through its buttons. A rectangular ad is loaded into the dialog's container as the dialog is
     * built.
     */
    open fun prepareExitDialog() {
        Utils.d(TAG, ">>>>>>>> prepareExitDialog")
        mExitDialog = Dialog(this)
        mExitDialog.setContentView(R.layout.exit_dialog)

        //Setting dialog view
        mExitDialog.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent)
        mExitDialog.setCancelable(false)
        val btnExitApp: Button = mExitDialog.findViewById(R.id.btn_close)
        val btnRateUs: Button = mExitDialog.findViewById(R.id.btn_rate_us)
        val btnLoadMore: Button = mExitDialog.findViewById(R.id.btn_load_more)
        val progressBar: ProgressBar = mExitDialog.findViewById(R.id.progress)

        progressBar.visibility = View.VISIBLE
        var mAdMobAdId = AdsUtil.mAdMobAdIds.rectangularAd
        var mAdColonyAdId = AdsUtil.mAdColonyAdIds.rectangularAd
        // load ads
        loadRectangularAd(
            mAdMobAdId,
            mAdColonyAdId,
            mExitDialog.findViewById(R.id.rectangular_ad_container)
        )
        // Close Button Click Event
        btnExitApp.setOnClickListener(View.OnClickListener { this@BaseActivity.finishAffinity() })

        // Rate Us Button Click Event
        btnRateUs.setOnClickListener {
            this@BaseActivity.rateThisApp()
        }
        // Dismisses the dialog, destroys the current rectangular ad and loads a fresh one into the
        // same container, which stays available because mExitDialog itself is kept.
        btnLoadMore.setOnClickListener {
            mExitDialog.dismiss()
            destroyRectangularAd()
            val mAdMobAdId = AdsUtil.mAdMobAdIds.rectangularAd
            val mAdColonyAdId = AdsUtil.mAdColonyAdIds.rectangularAd
            loadRectangularAd(
                mAdMobAdId,
                mAdColonyAdId,
                mExitDialog.findViewById(R.id.rectangular_ad_container)
            )
        }
    }


    open fun showExitDialog() {
        try {
            mExitDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * The select value is not used; the activity is restarted so the language already persisted by
     * setLocale takes effect.
     */
    open fun selectLanguage(select: Int) {
        this.reStart(this)
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task, so each screen is recreated and
     * passes through attachBaseContext with the new language.
     */
    open fun reStart(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    private fun setClickListeners() {
    }


    /**
     * b may be null; the picked date reaches the caller through the listener.
     */
    fun showDatePickerDialog(b: Bundle? = null, response: ResponseListener<Date>) {
        var dialogFragment = DatePickerDialogFragment(b, response)
        dialogFragment.show(supportFragmentManager, "datePicker")
    }

    /**
     * Uses the SwipeRefreshLayout's refreshing spinner as the progress indicator; hideProgressBar
     * turns it off.
     */
    fun showProgressBar() {
        mSwipeRefreshLayout.isRefreshing = true
    }

    fun showToolbar() {
        mToolbar.visibility = View.VISIBLE
    }

    fun showMenuButton() {
        imgMenu.visibility = View.VISIBLE
    }

    fun showBackButton() {
        imgBack.visibility = View.VISIBLE
    }

    fun showPreviousItemButton() {
        imgPreviousItemView.visibility = View.VISIBLE
    }

    fun showNextItemButton() {
        imgNextItemView.visibility = View.VISIBLE
    }

    /**
     * GONE hides the arrows and frees their layout space; the invisible variants below keep that
     * space so nearby toolbar views stay in place.
     */
    fun hideNextItemButton() {
        imgNextItemView.visibility = View.GONE
    }

    fun hidePreviousItemButton() {
        imgPreviousItemView.visibility = View.GONE
    }

    fun invisibleNextItemButton() {
        imgNextItemView.visibility = View.INVISIBLE
    }

    fun invisiblePreviousItemButton() {
        imgPreviousItemView.visibility = View.INVISIBLE
    }

    /**
     * Kept in a field so the last snackbar stays reachable after it is shown; an indefinite
     * snackbar stays until its action is tapped or it is dismissed.
     */
    lateinit var mSnackBar: Snackbar
    fun showIndifiniteSnackBar(msg: String, btnId: Int, listener: View.OnClickListener) {

        mSnackBar = Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE)
            .setAction(btnId, listener)
        mSnackBar.show()
    }

    fun showCalendarView() {
        mImgCalendarView.visibility = View.VISIBLE
    }

    fun showRefreshImageView() {
        mRefreshImageView.visibility = View.VISIBLE
    }

    fun hideRefreshImageView() {
        mRefreshImageView.visibility = View.GONE
    }

    fun hideProgressBar() {
        mSwipeRefreshLayout.isRefreshing = false
    }

    fun hideToolbar() {
        mToolbar.visibility = View.GONE
    }

    fun hideMenuButton() {
        imgMenu.visibility = View.GONE
    }

    fun hideBackButton() {
        imgBack.visibility = View.GONE
    }

    fun hideCalendarView() {
        mImgCalendarView.visibility = View.GONE
    }

    /**
     * Two overloads take literal text or a string resource id; resetTitle puts back the app name.
     */
    fun updateTitle(str: String) {
        tvTitle.text = str
    }

    fun updateTitle(strId: Int) {
        tvTitle.text = getString(strId)
    }

    fun resetTitle() {
        tvTitle.text = getString(R.string.app_name)
    }
}
