/*
 * Copies the app's SQLite database file into a backup file from inside a confirmation dialog. The
 * Yes button checks the storage permission through baseActivity and asks for it if it is missing.
 * Once it is granted, exportBackUp reopens the database singleton and copies the file in 1024-byte
 * chunks. On Android Q and later the copy goes through a MediaStore entry under Downloads; on
 * older versions it goes to a plain file. A second path,
 * performExportBackUpAfterCreatingFileUsingSAF, receives a document Uri through EventBus and
 * copies into it. It only receives events between onStart and onStop. Every UI helper reads mView,
 * so onCreateDialog must run before any of them.
 */
package com.meltarel.milkmanapp.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.db.AppDatabase
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.models.Events
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.LogUtil
import com.meltarel.milkmanapp.util.Utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * baseActivity and listener are kept in fields. The permission check and request go through
 * baseActivity.
 */
class ExportBackUpDialog(b: Bundle, bActivity: BaseActivity?,
                         listener: ResponseListener<String>? = null) : DialogFragment() {
    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null)

    val TAG = ExportBackUpDialog::class.java.simpleName
    /**
     * Assigned in onCreateDialog. Reading it earlier throws UninitializedPropertyAccessException,
     * and updateLabel, showProgressBar and hideProgressBar all read it.
     */
    lateinit var mView: View
    var baseActivity: BaseActivity? = bActivity
    /**
     * Assigned only inside exportBackUp's try block, before the copy. Both copy methods use its
     * path in the "saved at" message.
     */
    lateinit var mMilkManAppDir: File
    var response: ResponseListener<String>? = listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    /**
     * The layout is inflated before initDataMembers, initViews and setClickListener run, because
     * they work on mView. If no activity is attached, dialog stays null and an
     * IllegalStateException is thrown instead.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: AlertDialog? = null
        activity?.let {
            val builder = AlertDialog.Builder(it)
            mView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_export_backup, null)
            initDataMembers()
            initViews()
            setClickListener()
            builder.setView(mView)
            dialog = builder.create()
        }
        return dialog ?: throw  IllegalStateException("Activity cannot be null")
    }

    fun initViews() {

    }

    fun initDataMembers() {
    }

    override fun onStart() {
        super.onStart()
        LogUtil.debugLog(TAG, ">>>>> onStart")
        // Registering here and unregistering in onStop means
        // performExportBackUpAfterCreatingFileUsingSAF receives events only while the dialog is
        // started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        LogUtil.debugLog(TAG, ">>>>> onStop")
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun setClickListener() {
        mView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_yes")
            // The bar is shown before the permission step. On the export path, the finally block
            // in exportBackUp hides it.
            showProgressBar()
            // The request code and the permission come from the same version test. For example,
            // SDK 29 gets READ_EXTERNAL_STORAGE with REQUEST_READ_STORAGE_PERMISSION, and SDK 28
            // gets WRITE_EXTERNAL_STORAGE with REQUEST_WRITE_STORAGE_PERMISSION.
            val requestCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) BaseActivity.REQUEST_READ_STORAGE_PERMISSION
                else BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION
            val permission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.READ_EXTERNAL_STORAGE
                else Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (baseActivity?.checkPermissionStatus(permission, null) !!) {
                exportBackUp()
            } else {
                Utils.d(
                    TAG,
                    ">>>>>> requestPermission(WRITE_EXTERNAL_STORAGE) "
                )
                // When permission is missing, the export runs from onSuccess once baseActivity
                // reports the grant. onError only logs.
                baseActivity?.requestPermission(permission, requestCode,
                    object : ResponseListener<String> {
                        override fun onSuccess(t: String) {
                            Utils.d(
                                TAG,
                                ">>>>>> requestPermission(WRITE_EXTERNAL_STORAGE) -> onSuccess : $t "
                            )
                            exportBackUp()
                        }

                        override fun onError(e: ErrorInfo) {
                            Utils.d(
                                TAG,
                                ">>>>>> requestPermission(WRITE_EXTERNAL_STORAGE) -> onError: ${e.displayMessage} "
                            )

                        }
                    })
            }
        }

        mView.findViewById<Button>(R.id.btn_no).setOnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            dialog?.dismiss()
        }

        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            dialog?.dismiss()
        }
    }

    /**
     * Opens the system picker to create an openable SQLite document. It passes the suggested
     * fileName as the title and pickerInitialUri as the starting location.
     */
    private fun createFile(pickerInitialUri: Uri?, fileName: String?) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/x-sqlite3"
            putExtra(Intent.EXTRA_TITLE, fileName)
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
        }
        // Started from the activity, so the result with REQUEST_CREATE_FILE goes to the activity's
        // onActivityResult, not to this fragment.
        requireActivity().startActivityForResult(intent, BaseActivity.REQUEST_CREATE_FILE)
    }

    fun requestOpenDocumentTreeOnDirectory(pickerInitialUri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
        }
        // As with createFile, the result with REQUEST_OPEN_DOCUMENT_TREE goes to the hosting
        // activity.
        requireActivity().startActivityForResult(intent, BaseActivity.REQUEST_OPEN_DOCUMENT_TREE)
    }

    /**
     * Writes the progress label, swaps the database singleton for a fresh one, then copies the
     * database file byte for byte to the backup target. Failures are logged and sent to
     * Crashlytics rather than thrown.
     */
    fun exportBackUp() {
        updateLabel(getString(R.string.msg_in_progress))
        var outStream: OutputStream? = null
        // The open database object is closed before its file is read for copying.
        AppDatabase.getInstance(requireContext())?.close()
        // A closed database object can't be used again: the app goes on with a new one, which opens
        // the file on first use.
        AppDatabase.destroyInstance()
        DbUtil.appDatabase = AppDatabase.getInstance(requireContext())
        // The timestamp string becomes the backup's file name, as dateStr plus ".db". Each export
        // made at a different time therefore gets its own name.
        val dateStr = Utils.convertDateToTimeStampStr(Date())!!
        var input: InputStream?
        val databaseFile = File(context?.getDatabasePath(AppDatabase.DB_NAME)!!.path)
        LogUtil.debugLog(TAG, ">>>>> databaseFile Path = ${databaseFile.absolutePath}")
        LogUtil.debugLog(TAG, ">>>>> databaseFile.exists() = ${databaseFile.exists()}")
        // If the database file does not exist, nothing is written and no completion message is
        // shown.
        if (databaseFile.exists()) {
            input = null
            try {
                // On Q and later this path is used only for the file name and the saved message; the
                // MediaStore RELATIVE_PATH below decides where the file is actually stored.
                mMilkManAppDir =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + Constants.DOWNLOADS_DIR_NAME + "/backUps")
                    else File(Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + Constants.DOWNLOADS_DIR_NAME + "/BackUps")
                // mkdirs is called only when the directory is missing, and its result is only
                // logged.
                if (!mMilkManAppDir.exists()) LogUtil.debugLog(TAG,
                    ">>>> milkManAppDir.mkdirs() = ${mMilkManAppDir.mkdirs()}")
                LogUtil.debugLog(TAG, ">>>>> milkManAppDir->path = ${mMilkManAppDir.absolutePath}")
                val backUpDBFile = File("${mMilkManAppDir.absolutePath}/" + dateStr + ".db")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the backup is written through MediaStore into Downloads
                    val contentResolver = requireContext().contentResolver
                    val values = ContentValues().apply {
                        // The display name is the name of backUpDBFile, so the MediaStore entry
                        // gets the same timestamped name as the pre-Q file.
                        put(MediaStore.Images.Media.DISPLAY_NAME, backUpDBFile.name)
                        put(MediaStore.Images.Media.MIME_TYPE, "application/x-sqlite3")
                        put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/" + Constants.DOWNLOADS_DIR_NAME + "/backUps")
                    }
                    // The insert into the "external_primary" files collection creates the entry
                    // whose stream receives the copy. A null uri makes the !! throw, and the catch
                    // below records that.
                    val uri = contentResolver.insert(MediaStore.Files.getContentUri("external_primary"),
                        values)
                    outStream = contentResolver.openOutputStream(uri!!)
                    LogUtil.debugLog(TAG, ">>> uri = $uri")
                } else {
                    // Before Q, the file is created at the computed path and written directly with
                    // a FileOutputStream.
                    backUpDBFile.createNewFile()
                    LogUtil.debugLog(TAG, ">>>> backUpDBFile = ${backUpDBFile.absolutePath}")
                    outStream = FileOutputStream(backUpDBFile)
                }
                // Each read fills up to 1024 bytes and returns the count, or -1 at the end. For a
                // 2500-byte file the loop writes 1024, 1024 and 452 bytes, then stops on -1.
                val buff = ByteArray(1024)
                var length: Int
	            val fileInputStream = FileInputStream(databaseFile.path)
                input = fileInputStream
                fileInputStream.read(buff).also {
                    length = it
                    while (length > 0) {
                        outStream?.write(buff, 0, length)
                        fileInputStream.read(buff).also {
                            length = it
                        }
                    }
                }
	            // The output is flushed before the success toast and the label showing the
	            // directory path.
	            outStream?.flush()
	            hideProgressBar()
                Utils.showToastLong(getString(R.string.msg_back_up_successfully_completed))
                updateLabel(getString(R.string.msg_back_file_saved_at, mMilkManAppDir.absolutePath))
            } catch (exception: Exception) {
                LogUtil.errorLog(TAG, exception.message, exception)
                FirebaseCrashlytics.getInstance().recordException(exception)
            } finally {
	            outStream?.close()
	            input?.close()
	            hideProgressBar()
            }
        }
    }

    /**
     * EventBus calls this for each EventResponse posted while the dialog is registered. The
     * event's bundle must hold a Uri under KEY_FILE_URI, or the !! throws.
     */
    @Subscribe
    @Throws(IOException::class)
    fun performExportBackUpAfterCreatingFileUsingSAF(event: Events.EventResponse) {
        LogUtil.debugLog(TAG, ">>>>>> performExportBackUpAfterCreatingFileUsingSAF")
        updateLabel(getString(R.string.msg_in_progress))
        val backUpFileUri: Uri = event.bundle.getParcelable<Uri>(Constants.KEY_FILE_URI)!!
        var outStream: FileOutputStream? = null
        // Unlike exportBackUp, this path closes the database but does not destroy or replace the
        // singleton.
        AppDatabase.getInstance(requireContext())?.close()
        var input: InputStream?
        val databaseFile = File(context?.getDatabasePath(AppDatabase.DB_NAME)!!.path)
        // The descriptor is opened in "w" mode before the existence check. It is closed at the end
        // in both cases, after the streams are closed in finally.
        val parcelFileDescriptor: ParcelFileDescriptor = requireContext().contentResolver.openFileDescriptor(backUpFileUri, "w")!!
        LogUtil.debugLog(TAG, ">>>>> databaseFile Path = ${databaseFile.absolutePath}")
        LogUtil.debugLog(TAG, ">>>>> databaseFile.exists() = ${databaseFile.exists()}")
        if (databaseFile.exists()) {
            input = null
            try {
                // The output stream writes straight to the picked document through the
                // descriptor's FileDescriptor.
                outStream = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                val buff = ByteArray(1024)
                var length: Int
                val fileInputStream = FileInputStream(databaseFile.path)
                input = fileInputStream
                // Same chunked copy as in exportBackUp: it loops until read returns -1, or 0.
                fileInputStream.read(buff).also {
                    length = it
                    while (length > 0) {
                        outStream?.write(buff, 0, length)
                        fileInputStream.read(buff).also {
                            length = it
                        }
                    }
                }
                outStream?.flush()
                hideProgressBar()
                Utils.showToastLong(getString(R.string.msg_back_up_successfully_completed))
                updateLabel(getString(R.string.msg_back_file_saved_at, mMilkManAppDir.absolutePath))
            } catch (exception: Exception) {
                LogUtil.errorLog(TAG, exception.message, exception)
                FirebaseCrashlytics.getInstance().recordException(exception)
            } finally {
                outStream?.close()
                input?.close()
                hideProgressBar()
            }
        }
        parcelFileDescriptor.close()
    }

    /**
     * Replaces the text of tv_msg_detail. Both copy methods use it for the in-progress and
     * saved-at messages.
     */
    fun updateLabel(str: String) {
        mView.findViewById<TextView>(R.id.tv_msg_detail).text = str
    }

    fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    /**
     * GONE removes the bar from the layout as well as hiding it. On success it is called twice,
     * once after the flush and again in finally.
     */
    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }

}
