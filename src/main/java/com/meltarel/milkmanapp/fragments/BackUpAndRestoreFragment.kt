/*
 * Backs up the app's six database tables to Google Drive and restores the newest backup from it.
 * onStart tries a silent sign-in. A result fills the profile header, enables the action rows and
 * builds mDriveServiceHelper; no result disables those rows. Uploading finds or creates the app
 * folder on Drive, then a worker thread turns each table into JSON and writes it both to a
 * timestamped folder under the public Downloads directory and to a same-named folder on Drive.
 * Restoring downloads the newest Drive folder into that local tree, then clears each table and
 * refills it from the downloaded files. Both flows run only after storage permission is granted
 * and once mDriveServiceHelper exists.
 */
package com.meltarel.milkmanapp.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntryTrackingEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.DriveServiceHelper
import com.meltarel.milkmanapp.util.NotificationUtil
import com.meltarel.milkmanapp.util.Utils

import java.util.Collections
import java.util.Date

import org.json.JSONObject

/**
 * Keys under which newInstance stores its two strings in the arguments Bundle and onCreate reads
 * them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class BackUpAndRestoreFragment : BaseFragment() {


    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set only by the silent sign-in in onStart; handleSignInResult updates the header and the
     * Drive helper from its own account without storing it here.
     */
    var mGoogleSignInAccount: GoogleSignInAccount? = null
    /**
     * Null until initDriveServiceHelper runs after a successful sign-in. The upload click handler
     * and downloadBackUpFromDrive skip all Drive work while it is null. The worker threads and
     * createMilkManAppFolder read it with !!.
     */
    var mDriveServiceHelper: DriveServiceHelper? = null

    // >>>> Drive folder of the app
    var mMilkManFolderOnDrive: File? = null
    // <<<<

    val TAG = "BackUpAndRestoreFragment"

    // >>>>> click listeners
    lateinit var mPopUpMenuItemClickListener: PopupMenu.OnMenuItemClickListener
    // <<<<

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        // BaseFragment.onCreate has already set this from activity. requireActivity() throws
        // IllegalStateException when detached rather than yielding null, and the cast throws if
        // the host is not a BaseActivity.
        baseActivity = requireActivity() as BaseActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_back_up_and_restore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view exists by now, which the view?.…!! lookups in all three calls need.
        // setClickListeners also assigns the lateinit mPopUpMenuItemClickListener, so no popup can
        // open before it has run.
        initViews()
        initDataMembers()
        setClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen re-reads the signed-in state. If
        // baseActivity or its client is null, client!! throws and the catch shows the signed-out
        // header instead.
        val client = baseActivity?.getGoogleSignInClient()
        try {
            val task = client!!.silentSignIn()
            // Play Services task listeners run on the main thread, so the view updates below need
            // no thread switch; task.result is read only after isSuccessful.
            task.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The header is updated even when the result is null, which shows the
                    // signed-out state, but the Drive helper is built only for a non-null account.
                    mGoogleSignInAccount = task.result
                    updateUIOfUserProfile(mGoogleSignInAccount)

                    val result = task.result
                    if (result != null)
                        initDriveServiceHelper(result)
                } else {
                    updateUIOfUserProfile(null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            updateUIOfUserProfile(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Puts the toolbar into back-navigation mode on each resume; MainFragment.onResume
        // switches it back to showing the menu button.
        baseActivity?.hideMenuButton()
        baseActivity?.showBackButton()
    }

    /**
     * The popup is anchored to the tapped view and uses the listener built in setClickListeners,
     * whose only handled item is item_sign_out.
     */
    fun showPopUpMenu(v: View) {
        val popupMenu = PopupMenu(requireContext(), v)
        popupMenu.setOnMenuItemClickListener(mPopUpMenuItemClickListener)
        popupMenu.inflate(R.menu.actions_menu)
        popupMenu.show()
    }

    /**
     * Fills both status labels from the values kept in the Utils instance, before any sign-in
     * result arrives.
     */
    fun initViews() {
        // Both values are read through Utils.getInstance() with !!, so the instance must exist before
        // this view is created.
        updateBackUpLastUploadedTimeLabel(Utils.getInstance()?.backUpUploadedTime!!)
        updateBackUpReminderLabel(Utils.getInstance()?.backUpReminderValue!!)
    }

    /**
     * Single switch between the two header states. A non-null account shows its name, email and
     * photo, shows the more icon and enables the backup, reminder and restore rows. Null puts back
     * the placeholder texts and default icon, hides the more icon and disables those rows. A null
     * name, email or photo leaves that view as it was.
     */
    fun updateUIOfUserProfile(signInAccount: GoogleSignInAccount?) {
        if (signInAccount != null) {
            val displayName = signInAccount.displayName
            val email = signInAccount.email
            val photoUrl = signInAccount.photoUrl

            if (displayName != null)
                view?.findViewById<TextView>(R.id.tv_name)!!.setText(displayName)

            if (email != null)
                view?.findViewById<TextView>(R.id.tv_email)!!.setText(email)

            if (photoUrl != null) {
                // Glide loads the photo asynchronously and sets it into the image view when ready.
                Glide.with(requireContext())
                        .load(photoUrl)
                    .into(view?.findViewById<ImageView>(R.id.img_profile_pic)!!)

            }

            showImgMore()
            enableBackUpDataView()
            enableBackUpReminderView()
            enableRestoreBackUpView()

        } else {
            view?.findViewById<TextView>(R.id.tv_name)!!.setText(getString(R.string.label_gmail_account))
            view?.findViewById<TextView>(R.id.tv_email)!!.setText(getString(R.string.label_tap_to_login))
            view?.findViewById<ImageView>(R.id.img_profile_pic)!!.setImageDrawable(requireActivity().resources.getDrawable(R.drawable.ic_baseline_account_circle_24))
            hideImgMore()
            disableBackUpDataView()
            disableBackUpReminderView()
            disableRestoreBackUpView()

        }
    }

    /**
     * 0 is treated as no backup yet; any other value is epoch milliseconds, as stored by
     * performMakeBackUpAndUploadOnDrive from Date().time. For example 0 gives "Last Synced On :
     * None", while a real time is formatted through Utils.convertDateToTimeStampStr.
     */
    fun updateBackUpLastUploadedTimeLabel (backUpTime : Long) {
        if (backUpTime != 0L) {
            var date = Date()
            date.time = backUpTime
            val label = "Last Synced On : " + Utils.convertDateToTimeStampStr(date)
            view?.findViewById<TextView>(R.id.tv_backup_last_uploaded_time)!!.setText(label)
        } else {
            val label = "Last Synced On : None"
            view?.findViewById<TextView>(R.id.tv_backup_last_uploaded_time)!!.setText(label)
        }
    }

    /**
     * value is an index into backup_reminder_array: 2 shows the third entry, and any negative
     * value shows the entry at index 1. A value at or past the array size throws
     * ArrayIndexOutOfBoundsException.
     */
    fun updateBackUpReminderLabel (value : Int) {
        val backUpReminderArray = requireContext().resources.getStringArray(R.array.backup_reminder_array)
        if (value >= 0) {
            var label = backUpReminderArray[value]
            view?.findViewById<TextView>(R.id.tv_backup_reminder_label)!!.setText(label)
        } else {
            var label = backUpReminderArray[1] // set default reminder
            view?.findViewById<TextView>(R.id.tv_backup_reminder_label)!!.setText(label)
        }
    }


    // >>>>>> Click Listeners
    fun setClickListeners() {
        // Returning true marks item_sign_out as consumed; every other item returns false. A
        // successful sign-out only resets the header; mGoogleSignInAccount, mDriveServiceHelper
        // and mMilkManFolderOnDrive keep their values.
        mPopUpMenuItemClickListener = PopupMenu.OnMenuItemClickListener {
            when (it.itemId) {
                R.id.item_sign_out -> {
                    Utils.d(TAG, ">>>>>> item_sign_out")
                    baseActivity?.requestGoogleSignOut(object : ResponseListener<String> {
                        override fun onSuccess(t: String) {
                            Utils.d(TAG, ">>>>>>> requestGoogleDriveSignOut : onSuccess")
                            updateUIOfUserProfile(null)
                        }

                        override fun onError(e: ErrorInfo) {
                            Utils.d(TAG, ">>>>>>> requestGoogleDriveSignOut : onError")
                        }
                    })
                    true
                }
                else -> false
            }
        }

        // img_more is visible only in the signed-in state, through showImgMore and hideImgMore.
        view?.findViewById<ImageView>(R.id.img_more)!!.setOnClickListener {
            showPopUpMenu(it)
        }

        // Opens the activity's reminder dialog with an empty Bundle and a blank PersonEntity. The
        // chosen value becomes the label index. A notification is scheduled with the interval read
        // back from the Utils instance, unless that interval is -1L.
        view?.findViewById<LinearLayout>(R.id.ll_backup_reminder)!!.setOnClickListener {
            Utils.d(TAG, ">>>>> ll_backup_reminder" )
            val bundle = Bundle()

            baseActivity?.let {
                baseActivity?.showReminderDialog(bundle, baseActivity!!, PersonEntity(), object : ResponseListener<Int> {
                    override fun onSuccess(value: Int) {
                        updateBackUpReminderLabel(value)

                        val reminderInterval = Utils.getInstance()?.reminderIntervalInMilliseconds!!
                        if (reminderInterval != -1L) {
                            NotificationUtil.scheduleNotification(requireActivity().applicationContext,reminderInterval)
                        }
                        // Set after every successful choice, whether or not a notification was
                        // scheduled.
                        Utils.getInstance()!!.backUpReminderNotificationScheduledFirstTime = true
                    }

                    override fun onError(e: ErrorInfo) {
                    }

                })
            }

        }
        // The activity runs the interactive sign-in and hands back the result Intent, from which
        // handleSignInResult takes the account; errors are ignored here.
        view?.findViewById<LinearLayout>(R.id.ll_tap_to_login_container)!!.setOnClickListener {
            // request google sign In
            baseActivity?.requestGoogleDriveSignIn(object : ResponseListener<Intent>{
                override fun onSuccess(intent: Intent) {
                    handleSignInResult(intent)
                }

                override fun onError(e: ErrorInfo) {
                }

            })
        }

        view?.findViewById<LinearLayout>(R.id.ll_make_and_upload_data_backup)!!.setOnClickListener {
            // Progress and the toast appear on every tap, before the helper and permission checks.
            baseActivity?.showProgressBar()
            Utils.showToastShort(requireContext(), getString(R.string.msg_uploading_backup))

            mDriveServiceHelper?.let {
                // Backups are also written under the public Downloads directory, so storage
                // permission is checked before any Drive work starts. Upload and restore use the
                // same request code, REQUEST_WRITE_STORAGE_PERMISSION.
                if (baseActivity!!.checkPermissionStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // A found folder is cached in mMilkManFolderOnDrive and the upload thread
                    // starts. A null result means the folder does not exist yet, so
                    // createMilkManAppFolder makes it and clicks this row again; that repeats this
                    // lookup, which now takes the found branch. Failures are only logged.
                    it.isMilkManAppFolderExist()
                            .addOnSuccessListener { folderOnDrive ->
                                Utils.d(TAG, ">>>>createMilkManAppFolder -> onSuccess: id = ${folderOnDrive?.id} ")
                                if (folderOnDrive != null) {
                                    mMilkManFolderOnDrive = folderOnDrive
                                    performMakeBackUpAndUploadOnDrive(folderOnDrive)
                                } else {
                                    createMilkManAppFolder()
                                }
                            }
                            .addOnFailureListener { exception ->
                                Utils.e(TAG, ">>>>createMilkManAppFolder -> onFailure: msg = ${exception.message} ")
                                exception.printStackTrace()
                            }
                } else {
                    // Without the permission, the activity asks for it. On grant the same folder
                    // lookup as above runs; on denial the empty onError is reached.
                    baseActivity!!.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION,
                            object : ResponseListener<String> {
                                override fun onSuccess(t: String) {
                                    mDriveServiceHelper!!.isMilkManAppFolderExist()
                                            .addOnSuccessListener { folderOnDrive ->
                                                Utils.d(TAG, ">>>>createMilkManAppFolder -> onSuccess: id = ${folderOnDrive?.id} ")
                                                if (folderOnDrive != null) {
                                                    mMilkManFolderOnDrive = folderOnDrive

                                                    performMakeBackUpAndUploadOnDrive(folderOnDrive)
                                                } else {
                                                    createMilkManAppFolder()
                                                }
                                            }
                                            .addOnFailureListener { exception ->
                                                Utils.e(TAG, ">>>>createMilkManAppFolder -> onFailure: msg = ${exception.message} ")
                                                exception.printStackTrace()
                                            }
                                }

                                override fun onError(e: ErrorInfo) {
                                }
                            })

                }

            }
        }

        // Same permission gate as the upload row, with the same request code; the helper null
        // check happens inside downloadBackUpFromDrive.
        view?.findViewById<LinearLayout>(R.id.ll_restore_backup)!!.setOnClickListener {
            if (baseActivity!!.checkPermissionStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadBackUpFromDrive()
            } else {
                baseActivity!!.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION,
                object :ResponseListener<String> {
                    override fun onSuccess(t: String) {
                        downloadBackUpFromDrive()
                    }

                    override fun onError(e: ErrorInfo) {
                    }
                })
            }
        }
    }
    // <<<<<

    fun createMilkManAppFolder() {
        // The id of the new folder is only logged. Instead, the success path clicks the upload row
        // programmatically, which shows the progress bar and toast again and redoes the folder
        // lookup so the new folder is found and cached. Requires a non-null mDriveServiceHelper.
        mDriveServiceHelper!!.createMilkManAppFolder()
                .addOnSuccessListener { folderIdOnDrive ->
                    Utils.d(TAG, ">>>>createMilkManAppFolder -> onSuccess: id = ${folderIdOnDrive} ")
                    view?.findViewById<LinearLayout>(R.id.ll_make_and_upload_data_backup)!!.performClick()
                }.addOnFailureListener { exception ->
                    Utils.e(TAG, ">>>>createMilkManAppFolder -> onFailure: msg = ${exception.message} ")
                    exception.printStackTrace()
                }

    }

    fun performMakeBackUpAndUploadOnDrive (milkManFolderOnDrive : File ) {

        // Runs on a new thread because it reads the database, writes files and makes blocking
        // Drive calls. Steps run in order: build all six JSON objects, write them locally, upload
        // them, store the backup time, then update the UI on the main thread.
        Thread(Runnable {
            // get json objects
            val personsObject = DbUtil.dbUtil?.makePersonJsonFile()!!
            val paymentsObject = DbUtil.dbUtil?.makePaymentJsonFile()!!
            val purchaseEntryTrackingEntityJsonObject = DbUtil.dbUtil?.makePurchaseEntryTrackingJsonFile()!!
            val saleEntryTrackingEntityJsonObject = DbUtil.dbUtil?.makeSaleEntryTrackingJsonFile()!!
            val salesJsonObject = DbUtil.dbUtil?.makeSalesJsonFile()!!
            val purchasesJsonObject = DbUtil.dbUtil?.makePurchasesJsonFile ()!!


            // >>>> store objects on device
            val newBackUpFolder : java.io.File
            val timeStamp : String

            // One timestamp names both the local folder and the Drive folder, so each backup has a
            // matching folder on each side. Restore later picks a Drive folder through
            // getRecentBackUpFolder and reuses its name locally.
            timeStamp = Utils.convertDateToTimeStampStr(Date())!!
            // Resolves to <external storage>/<Downloads
            // dir>/<DOWNLOADS_DIR_NAME>/backUps/<timestamp>; performDownloadAndRestoreBackUp
            // builds the same backUps path.
            newBackUpFolder =
                        java.io.File(Environment.getExternalStorageDirectory().absolutePath + "/"
                                + Environment.DIRECTORY_DOWNLOADS + "/"
                                + Constants.DOWNLOADS_DIR_NAME + "/" + "backUps" + "/" + timeStamp)

            newBackUpFolder.let {
                if (!it.exists()) {
                    // mkdirs also creates backUps and any missing parents on the first backup.
                    it.mkdirs()
                }
            }

            // persons
            val personsFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_PERSONS + ".txt")
            // Files are named <table name>.txt from Constants. Restore opens exactly these names,
            // so changing a table name constant changes which file restore looks for.
            Utils.writeToFile(personsFile, personsObject.toString(), requireContext())

            // payments
            val paymentsFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_PAYMENTS + ".txt")
            Utils.writeToFile (paymentsFile, paymentsObject.toString(), requireContext())

            // purchaseEntryTracking
            val purchaseEntryTrackingFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_PurchaseEntryTracking + ".txt")
            Utils.writeToFile(purchaseEntryTrackingFile, purchaseEntryTrackingEntityJsonObject.toString(), requireContext())

            // saleEntryTracking
            val saleEntryTrackingFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_SaleEntryTracking + ".txt")
            Utils.writeToFile(saleEntryTrackingFile, saleEntryTrackingEntityJsonObject.toString(), requireContext())

            // sales
            val salesFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_Sales + ".txt")
            Utils.writeToFile(salesFile, salesJsonObject.toString(), requireContext())

            // purchases
            val purchasesFile = java.io.File(newBackUpFolder, Constants.TABLE_NAME_Purchases + ".txt")
            Utils.writeToFile(purchasesFile , purchasesJsonObject.toString(), requireContext())

            // <<<<<

            // >>>>> upload json objects on google drive
            // create path directory on drive
            val backUpFolderOnDrive = mDriveServiceHelper!!.createFolderOnDrive(milkManFolderOnDrive, newBackUpFolder.name)
            // A null Drive folder skips all six uploads; the success log, stored time and UI
            // update after this block still run.
            if (backUpFolderOnDrive != null) {
                // create json file on drive
                val personFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, personsFile.name)
                // Each Drive file is first created, then its content saved; a null file skips only
                // that table.
                if (personFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(personFileOnDrive, personsObject.toString())
                }

                // create json file on drive
                val paymentFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, paymentsFile.name)
                if (paymentFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(paymentFileOnDrive, paymentsObject.toString())
                }

                // create json file on drive
                val purchaseEntryTrackingFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, purchaseEntryTrackingFile.name)
                if (purchaseEntryTrackingFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(purchaseEntryTrackingFileOnDrive, purchaseEntryTrackingEntityJsonObject.toString())
                }

                // create json file on drive
                val saleEntryTrackingFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, saleEntryTrackingFile.name)
                if (saleEntryTrackingFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(saleEntryTrackingFileOnDrive, saleEntryTrackingEntityJsonObject.toString())
                }

                // create json file on drive
                val salesFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, salesFile.name)
                if (salesFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(salesFileOnDrive, salesJsonObject.toString())
                }

                // create json file on drive
                val purchasesFileOnDrive = mDriveServiceHelper!!.createJsonFile(backUpFolderOnDrive, purchasesFile.name)
                if (purchasesFileOnDrive != null) {
                    mDriveServiceHelper!!.saveFile(purchasesFileOnDrive, purchasesJsonObject.toString())
                }
            }

            Utils.d(TAG, ">>>>> BackUp Successfully Uploaded .")
            // <<<<<<

            val backUpTime = Date().time
            // Stored so initViews shows it when the screen opens again; the same value is passed
            // to the label update below.
            Utils.getInstance()?.backUpUploadedTime = backUpTime

            // notify user
            baseActivity?.runOnUiThread(Runnable {
                // Posted to the main thread. The catch covers requireContext() and getString()
                // throwing IllegalStateException when the fragment has detached during the upload.
                try {
                    Utils.showToastShort(requireContext(), getString(R.string.msg_backup_successfully_uploaded))
                    updateBackUpLastUploadedTimeLabel(backUpTime)
                    baseActivity?.hideProgressBar()
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            })
        }).start()

    }

    /**
     * Progress is shown first. Then a null folder shows the no-backup toast, a found folder starts
     * performDownloadAndRestoreBackUp, and a failed lookup logs, shows the download error toast
     * and hides progress.
     */
    fun downloadBackUpFromDrive() {
        baseActivity?.showProgressBar()

        mDriveServiceHelper?.let { dsh ->
            val result = dsh.isMilkManAppFolderExist()
            result?.let {
                val task = result.addOnSuccessListener { folderOnDrive ->
                    if (folderOnDrive == null) {
                        Utils.showToastShort(requireContext(), getString(R.string.msg_no_backup_found_on_google_drive))
                        baseActivity?.hideProgressBar()
                    } else {
                        performDownloadAndRestoreBackUp(folderOnDrive)
                    }
                }
                task.addOnFailureListener {
                    it.printStackTrace()
                    Utils.e (TAG, "", it)
                    Utils.showToastShort(requireContext(), getString(R.string.msg_unable_to_download_backup))
                    baseActivity?.hideProgressBar()
                }
            }
        }
    }

    // the desired milkManAppFolderOnDrive should exist
    fun performDownloadAndRestoreBackUp(milkManAppFolderOnDrive : File) {
        // The toast is shown on the calling thread before the worker starts; the worker downloads
        // first and touches the database only afterwards.
        Utils.showToastShort(requireContext(), getString(R.string.msg_downloading_backup))
        Thread {
            // backUpDir in directory on device
            val backUpsDirOnDevice = java.io.File(Environment.getExternalStorageDirectory().absolutePath + "/"
                            + Environment.DIRECTORY_DOWNLOADS + "/"
                            + Constants.DOWNLOADS_DIR_NAME + "/" + "backUps")
            // >>>>>> Download recent directory

            val recentFolderOnDrive = mDriveServiceHelper?.getRecentBackUpFolder(milkManAppFolderOnDrive)!!
            // Named after the Drive folder, which upload named with its timestamp, so restoring a
            // backup made on this device reuses its existing local folder. getRecentBackUpFolder's
            // result is read with !!, so a null result throws on this thread.
            val recentDirOnDevice = java.io.File(backUpsDirOnDevice.absolutePath, recentFolderOnDrive.name)
            recentDirOnDevice?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

            // Every file in the Drive folder is downloaded to a same-named local file. Only the
            // second element of the pair returned by downloadFile, the content, is written. A null
            // entry in the list throws at i!!.
            val gFileList = mDriveServiceHelper?.getFilesList(recentFolderOnDrive)
            gFileList?.let {
                for (i in it) {
                    val gFile = i!!
                    val fileOnDevice = java.io.File(recentDirOnDevice.absolutePath, gFile.name)
                    if (!fileOnDevice.exists()) {
                        fileOnDevice.createNewFile()
                    }

                    gFile?.let {
                        // fill json object with drive file
                        // we need only string part not id
                        val result = mDriveServiceHelper?.downloadFile(gFile.id)
                        // write object in text file
                        Utils.writeToFile(fileOnDevice, result!!.second, requireContext())
                        Utils.d(TAG, ">>>>> file downloaded (name, id) : (${gFile.name}, ${gFile.id})")
                    }
                }
            }
            // <<<<<<<

            if (recentDirOnDevice.exists()) {
                // For each table the rows are deleted and the auto-increment key reset before its
                // file is checked, so a table whose file is missing ends up empty. The six tables
                // are restored in the order upload wrote them.
                val appDb = DbUtil.appDatabase!!

                // >>>>>>> entities - person
                // delete previous data in db
                appDb.personDao().deleteAll()
                appDb.personDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val personsFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_PERSONS + ".txt")
                if (personsFile.exists()) {
                    // reading from device and make json object
                    val personJson = Utils.readTextFile(personsFile)!!
                    // The file must hold a JSON object whose Constants.KEY_VALUES entry is an
                    // array. JSONObject throws on other text, and getJSONArray throws when the key
                    // is absent.
                    val personJsonObject = JSONObject(personJson)
                    // get list from key values
                    val listType = object : TypeToken<ArrayList<PersonEntity?>?>() {}.type
                    // The TypeToken keeps the element type that erasure would drop, so Gson builds
                    // PersonEntity objects from the array's text; these are then inserted in one
                    // insertAll call.
                    val personsEntityArray = Gson().fromJson<ArrayList<PersonEntity>>(personJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.personDao().insertAll(personsEntityArray!!)
                }
                // >>>>>

                // >>>>>>> entities - payment
                // delete previous data in db
                appDb.paymentDao().deleteAll()
                // Same delete, reset, parse and insert steps as persons, with only the entity
                // type, DAO and file name changed; the four tables below repeat them.
                appDb.paymentDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val paymentsFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_PAYMENTS + ".txt")
                if (paymentsFile.exists()) {
                    // reading from device and make json object
                    val paymentJson = Utils.readTextFile(paymentsFile)!!
                    val paymentJsonObject = JSONObject(paymentJson)
                    // get list from key values
                    val listType = object : TypeToken<List<PaymentEntity?>?>() {}.type
                    val paymentsEntityArray = Gson().fromJson<List<PaymentEntity>>(paymentJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.paymentDao().insertAll(paymentsEntityArray!!)
                }
                // >>>>>

                // >>>>>>> entities - purchaseEntryTracking
                // delete previous data in db
                appDb.purchaseEntryTrackingDao().deleteAll()
                appDb.purchaseEntryTrackingDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val purchaseEntryTrackingFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_PurchaseEntryTracking + ".txt")
                if (purchaseEntryTrackingFile.exists()) {
                    // reading from device and make json object
                    val purchaseEntryTrackingJson = Utils.readTextFile(purchaseEntryTrackingFile)!!
                    val purchaseEntryTrackingJsonObject = JSONObject(purchaseEntryTrackingJson)
                    // get list from key values
                    val listType = object : TypeToken<List<PurchaseEntryTrackingEntity?>?>() {}.type
                    val purchaseEntryTrackingEntityArray = Gson().fromJson<List<PurchaseEntryTrackingEntity>>(purchaseEntryTrackingJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.purchaseEntryTrackingDao().insertAll(purchaseEntryTrackingEntityArray!!)
                }
                // >>>>>

                // >>>>>>> entities - saleEntryTracking
                // delete previous data in db
                appDb.saleEntryTrackingDao().deleteAll()
                appDb.saleEntryTrackingDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val saleEntryTrackingFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_SaleEntryTracking + ".txt")
                if (saleEntryTrackingFile.exists()) {
                    // reading from device and make json object
                    val saleEntryTrackingJson = Utils.readTextFile(saleEntryTrackingFile)!!
                    val saleEntryTrackingJsonObject = JSONObject(saleEntryTrackingJson)
                    // get list from key values
                    val listType = object : TypeToken<List<SaleEntryTrackingEntity?>?>() {}.type
                    val saleEntryTrackingEntityArray = Gson().fromJson<List<SaleEntryTrackingEntity>>(saleEntryTrackingJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.saleEntryTrackingDao().insertAll(saleEntryTrackingEntityArray!!)
                }
                // >>>>>

                // >>>>>>> entities - sales
                // delete previous data in db
                appDb.saleDao().deleteAll()
                appDb.saleDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val salesFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_Sales + ".txt")
                if (salesFile.exists()) {
                    // reading from device and make json object
                    val saleJson = Utils.readTextFile(salesFile)!!
                    val saleJsonObject = JSONObject(saleJson)
                    // get list from key values
                    val listType = object : TypeToken<List<SaleEntity?>?>() {}.type
                    val saleEntityArray = Gson().fromJson<List<SaleEntity>>(saleJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.saleDao().insertAll(saleEntityArray!!)
                }
                // >>>>>

                // >>>>>>> entities - purchases
                // delete previous data in db
                appDb.purchaseDao().deleteAll()
                appDb.purchaseDao().resetAutoIncrementKey()

                // read from backupFolders and insert into database
                val purchasesFile = java.io.File(recentDirOnDevice.path, Constants.TABLE_NAME_Purchases + ".txt")
                if (purchasesFile.exists()) {
                    // reading from device and make json object
                    val purchaseJson = Utils.readTextFile(purchasesFile)!!
                    val purchaseJsonObject = JSONObject(purchaseJson)
                    // get list from key values
                    val listType = object : TypeToken<List<PurchaseEntity?>?>() {}.type
                    val purchaseEntityArray = Gson().fromJson<List<PurchaseEntity>>(purchaseJsonObject.getJSONArray(Constants.KEY_VALUES).toString(), listType)
                    // fill into database
                    appDb.purchaseDao().insertAll(purchaseEntityArray!!)
                }
                // >>>>>

                baseActivity?.runOnUiThread(Runnable {
                    Utils.showToastShort (requireContext(), getString(R.string.msg_backup_successfully_restored))
                    baseActivity?.hideProgressBar()
                })
                Utils.d(TAG, ">>>>>> check")
            }
        }.start()

    }
    
    
    /**
     * Builds a Drive client authorised through the account's OAuth2 credential with only the
     * DRIVE_FILE scope, under which the app reaches just the files it created or opened. The
     * client is wrapped in DriveServiceHelper, through which every Drive call in this class goes.
     * Each sign-in replaces the previous helper.
     */
    fun initDriveServiceHelper(googleAccount: GoogleSignInAccount) {
        // Use the authenticated account to sign in to the Drive service.
        val credential = GoogleAccountCredential.usingOAuth2(
                requireContext(), Collections.singleton(DriveScopes.DRIVE_FILE)
        )
        // Ties the credential to the signed-in account, so Drive requests are made as that user.
        credential.selectedAccount = googleAccount.account
        val googleDriveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
        )
                .setApplicationName("Drive API Migration")
                // drive.rootUrl (e.g. http://127.0.0.1:8099/) points the client at the Drive stand-in
                .apply { System.getProperty("drive.rootUrl")?.takeIf { it.isNotEmpty() }?.let { setRootUrl(it) } }
                .build()

        mDriveServiceHelper = DriveServiceHelper(googleDriveService)
    }

    /**
     * On success the header and Drive helper are set from the account, its email is saved into the
     * stored milkMan record, and that record is written to Firestore. On failure a long toast and
     * the signed-out header are shown.
     */
    internal fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener { googleAccount ->
                    Utils.d(TAG, "Signed in as " + googleAccount.email)

                    // >>>> update ui
                    updateUIOfUserProfile(googleAccount)
                    // <<<<<

                    initDriveServiceHelper(googleAccount)

                    // >>>>>>>>>>> adding sign in Details on FireStore -> Milkman Collection Document
                    val email = googleAccount.email!!
                    // Needs a stored milkMan record and an account email; either being null throws
                    // inside this listener.
                    var milkMan = Utils.getInstance()?.milkMan!!
                    milkMan.email = email
                    Utils.getInstance()!!.saveMilkMan(milkMan)

                    // The document id is the milkman's phone number, and set() replaces that
                    // document's contents with milkMan's fields. A later sign-in with another
                    // account therefore overwrites the email on the same document. Failure is only
                    // logged.
                    val fireStoreMilkmanDocRef = Utils.fireStoreMilkManCollectionRef.document(milkMan.phoneNo!!)

                    fireStoreMilkmanDocRef.set(milkMan)
                            .addOnSuccessListener {
                                Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> success: ${milkMan.email}")
                            }
                            .addOnFailureListener {
                                Utils.d(TAG, ">>>>>>> fireStoreMilkManCollectionRef.add -> failure : ${it.message}")
                                it.printStackTrace()
                            }


                    // <<<<<<
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Unable to sign in.", exception)
                    Utils.showToastLong(requireContext(), "Unable to Sign In.")
                    updateUIOfUserProfile(null)
                }
    }


    /**
     * VISIBLE here pairs with GONE in hideImgMore, so the icon takes no space while signed out.
     */
    fun showImgMore () {
        view?.findViewById<ImageView>(R.id.img_more)!!.setVisibility(View.VISIBLE)
    }

    /**
     * Enables only the row's direct children; the row itself and deeper descendants keep their
     * state, and its click listener stays attached. The other five enable and disable methods work
     * the same way on their rows.
     */
    fun enableBackUpDataView () {
        val ll_makeAndUploadDataBackUp = view?.findViewById<LinearLayout>(R.id.ll_make_and_upload_data_backup)!!
        for (i in 0 until ll_makeAndUploadDataBackUp.childCount) {
            ll_makeAndUploadDataBackUp.getChildAt(i).isEnabled = true
        }
    }

    fun enableBackUpReminderView() {
        val ll_backUpReminder = view?.findViewById<LinearLayout>(R.id.ll_backup_reminder)!!
        for (i in 0 until ll_backUpReminder.childCount) {
            ll_backUpReminder.getChildAt(i).isEnabled = true
        }
    }

    fun enableRestoreBackUpView() {
        val ll_restoreBackUp = view?.findViewById<LinearLayout>(R.id.ll_restore_backup)!!
        for (i in 0 until ll_restoreBackUp.childCount) {
            ll_restoreBackUp.getChildAt(i).isEnabled = true
        }
    }

    fun disableRestoreBackUpView() {
        val ll_restoreBackUp = view?.findViewById<LinearLayout>(R.id.ll_restore_backup)!!
        for (i in 0 until ll_restoreBackUp.childCount) {
            ll_restoreBackUp.getChildAt(i).isEnabled = false
        }

    }

    fun disableBackUpReminderView() {
        val ll_backUpReminder = view?.findViewById<LinearLayout>(R.id.ll_backup_reminder)!!

        for (i in 0 until ll_backUpReminder.childCount) {
            ll_backUpReminder.getChildAt(i).isEnabled = false
        }
    }

    fun disableBackUpDataView () {
        val ll_makeAndUploadDataBackUp = view?.findViewById<LinearLayout>(R.id.ll_make_and_upload_data_backup)!!

        for (i in 0 until ll_makeAndUploadDataBackUp.childCount) {
            ll_makeAndUploadDataBackUp.getChildAt(i).isEnabled = false
        }
    }

    fun hideImgMore() {
        view?.findViewById<ImageView>(R.id.img_more)!!.setVisibility(View.GONE)

    }

    fun initDataMembers() {

    }

    /**
     * The system keeps the arguments Bundle and restores it when it re-creates the fragment,
     * unlike constructor parameters; onCreate reads both keys back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                BackUpAndRestoreFragment ().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
