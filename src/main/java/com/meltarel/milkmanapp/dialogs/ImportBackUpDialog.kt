/*
 * Runs a dialog that lets the user pick a backup file and write it over the app's database file.
 * onCreateDialog inflates the layout into mView, which every helper reads, and then wires the
 * buttons. The select button asks the host activity for a file and keeps it in mFile. The continue
 * button checks or requests a storage permission before calling importBackUp, which validates the
 * file, replaces the shared AppDatabase instance held in DbUtil and then copies the picked file's
 * bytes over the database file.
 */
package com.meltarel.milkmanapp.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.fragments.closeIfRecreated
import com.meltarel.milkmanapp.db.AppDatabase
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.listeners.ResponseListener
import com.meltarel.milkmanapp.models.ErrorInfo
import com.meltarel.milkmanapp.util.LogUtil
import com.meltarel.milkmanapp.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class ImportBackUpDialog(
    b: Bundle,
    bActivity: BaseActivity?,
    listener: ResponseListener<String>? = null
) : DialogFragment() {
    // For the system's re-creation only (see closeIfRecreated).
    constructor() : this(Bundle(), null)

    /**
     * Tag for every debug and error log written by this dialog.
     */
    val TAG = "ImportBackUpDialog"
    /**
     * Host activity that does the permission, file-picking and database-file checks; it is null
     * when the no-argument constructor is used.
     */
    var baseActivity: BaseActivity? = bActivity
    var response: ResponseListener<String>? = listener
    /**
     * Set in onCreateDialog; every findViewById in this class goes through it, so the helpers
     * below must not run before the dialog is created.
     */
    lateinit var mView: View
    /**
     * Assigned only when the activity's file picker reports success, so it stays uninitialized
     * until the user picks a file.
     */
    lateinit var mFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeIfRecreated(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: AlertDialog? = null
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater: LayoutInflater = LayoutInflater.from(context)
            // The inflated view must exist before the three calls below, because setClickListener
            // looks up its buttons in mView.
            mView = inflater.inflate(R.layout.dialog_import_backup, null)

            initDataMembers()
            initViews()
            setClickListener()
            builder.setView(mView)
            dialog = builder.create()
        }
        // The dialog is only built when the fragment is attached to an activity; otherwise
        // creation fails here instead of returning null.
        return dialog ?: throw IllegalStateException(
            "Activity cannot be null"
        )
    }

    /**
     * Method to initialize data members
     * */
    fun initDataMembers() {}

    /**
     * Method to initialize views
     * */
    fun initViews() {

    }

    /**
     * Method to set click listener on views
     *
     * */
    fun setClickListener() {
        // Continue shows the progress bar first, then imports at once if the permission is already
        // held, or after the activity reports the request as granted.
        mView.findViewById<Button>(R.id.btn_continue).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_continue")
            showProgressBar()
            var permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            var requestCode = BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION
            // From Android Q on, read access is requested with REQUEST_READ_STORAGE_PERMISSION;
            // below it, write access with REQUEST_WRITE_STORAGE_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE
                requestCode = BaseActivity.REQUEST_READ_STORAGE_PERMISSION
            }

            var isGranted = baseActivity?.checkPermissionStatus(permission, null)!!
            if (isGranted) {
                importBackUp()
            } else {
                Utils.d(TAG, ">>>>>> requestPermission(WRITE_EXTERNAL_STORAGE) ")
                // Only onSuccess goes on to the import; onError just logs, and the dialog stays as
                // it is.
                baseActivity?.requestPermission(permission, requestCode, object :
                    ResponseListener<String> {
                    override fun onSuccess(t: String) {
                        Utils.d(TAG, ">>>>>> requestPermission($permission) -> onSuccess : $t ")
                        importBackUp()
                    }

                    override fun onError(e: ErrorInfo) {
                        Utils.d(
                            TAG, ">>>>>> requestPermission($permission) -> onError: ${e.displayMessage} "
                        )
                    }
                })
            }
        })

        // Picking a file only records it and shows its name; nothing is read or checked until
        // Continue is pressed.
        mView.findViewById<Button>(R.id.btn_select_file).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>> btn_select_file")
            Utils.d(TAG, ">>>>>>> selectFile")
            baseActivity?.selectFile(object : ResponseListener<File> {
                override fun onSuccess(t: File) {
                    Utils.d(TAG, ">>>>>>> selectFile -> onSuccess")
                    mFile = t

                    // The same TextView later shows the in-progress text from updateLabel,
                    // replacing this file name.
                    mView.findViewById<TextView>(R.id.tv_file_name).text = mFile.name;
                }

                override fun onError(e: ErrorInfo) {
                    Utils.d(TAG, ">>>>>>> selectFile -> onError")
                }
            })

        })


        mView.findViewById<Button>(R.id.btn_cancel).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>>>> btn_cancel")
            // dialog is the fragment's own dialog, which can be null, so dismiss is skipped in
            // that case.
            dialog?.dismiss()
        })

        mView.findViewById<ImageView>(R.id.img_close).setOnClickListener(View.OnClickListener {
            Utils.d(TAG, ">>>>>>>> img_close")
            dialog?.dismiss()
        })
    }

    /**
     * Validates the picked file, hands the app a new database instance and then overwrites the
     * database file with the picked file's bytes; each failure ends with a long toast.
     */
    fun importBackUp() {
        try {
            // The picked file is accepted only if the activity reports that it is a database file
            // (.db). If no file has been picked, reading mFile throws and the catch below shows the
            // same message.
            if (!baseActivity?.isDatabaseFile(Uri.fromFile(mFile))!!) {
                hideProgressBar()
                Utils.showToastLong(
                    requireContext(), getString(R.string.msg_please_select_database_file)
                )
                return
            }
        } catch (e: Exception) {
            LogUtil.errorLog(TAG, e.message!!, e)
            hideProgressBar()
            Utils.showToastLong(requireContext(), getString(R.string.msg_please_select_database_file))
            return
        }

        // Shown before the database is closed, so the user sees progress during the swap and copy.
        updateLabel(getString(R.string.msg_in_progress))

        AppDatabase.getInstance(requireContext())?.close()
        // A closed database object can't be used again: the app goes on with a new one, which opens
        // the file on first use.
        AppDatabase.destroyInstance()
        DbUtil.appDatabase = AppDatabase.getInstance(requireContext())

        // Resolves the on-disk path of the database named AppDatabase.DB_NAME; this is the file
        // that is overwritten.
        val currentDB = context?.getDatabasePath(AppDatabase.DB_NAME)
        val databaseFile = File(currentDB!!.path)

        // A missing target file is created empty, so the copy below runs whenever the file exists
        // after this step.
        if (!databaseFile.exists()) {
            databaseFile.createNewFile()
        }
        if (databaseFile.exists()) {
            var output: OutputStream? = null
            var input: InputStream? = null
            try {
                // The picked file is opened first, so one that can't be read leaves the live
                // database as it is.
                input = FileInputStream(mFile.absolutePath);
                // FileOutputStream opened this way truncates the existing file, so the old
                // database contents are replaced rather than appended to.
                output = FileOutputStream(databaseFile.absolutePath);
                // Copies in chunks of up to 1024 bytes: a 2500-byte backup is written as 1024,
                // 1024 and 452 bytes, then read returns -1 and the loop stops.
                val buffer = ByteArray(1024)
                var length = input.read(buffer)
                while (length > 0) {
                    output.write(buffer, 0, length)
                    length = input.read(buffer);
                }
                output.flush();

                hideProgressBar()
                // On success the dialog closes before the confirmation toast is shown.
                dialog?.dismiss()

                Utils.showToastLong(getString(R.string.msg_back_up_import_successfully_completed))
            } catch (ex: Exception) {
                // On a copy failure the user is told so, and the dialog stays open.
                ex.printStackTrace();
                Utils.showToastLong(getString(R.string.msg_back_up_import_failed))
            } finally {
                output?.close();
                input?.close();
                hideProgressBar()
            }
        }
    }

    /**
     * Method to update label
     * */
    fun updateLabel(str: String) {
        // Writes into the file-name field, so any text shown here replaces the name of the picked
        // file.
        mView.findViewById<TextView>(R.id.tv_file_name).text = str
    }

    /*
    * Method to show the Progress Bar
    * */
    fun showProgressBar() {
        // Shown when Continue is pressed and hidden again by importBackUp once its check or copy
        // ends.
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.VISIBLE
    }

    /*
    * Method to hide the Progress Bar
    * */
    fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.pb_loading_indicator).visibility = View.GONE
    }
}
