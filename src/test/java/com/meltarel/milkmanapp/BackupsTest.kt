/*
 * Drives the app through AppLauncher under Robolectric to check four things: exporting the
 * database file to Downloads, importing a picked file back, uploading to Drive and restoring from
 * it, and the backup reminder alarm. JUnit builds a new instance for each test, so each test gets
 * its own launcher and its own Drive server over a temporary folder. The server's root URL is set
 * as the drive.rootUrl system property and cleared after the test. Screens are checked as text
 * from app.screen(), and stored data is read through db(). Drive tests sign in first, then call
 * upload() and restore(), which poll the screen until their success toast appears.
 */
package com.meltarel.milkmanapp

import android.Manifest
import android.app.AlarmManager
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import com.google.firebase.firestore.FirebaseFirestore
import com.meltarel.milkmanapp.activities.BaseActivity
import com.meltarel.milkmanapp.activities.MainActivity
import com.meltarel.milkmanapp.db.AppDatabase
import com.meltarel.milkmanapp.db.DbUtil
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.drive.DriveStandInServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Export and import of the database file, Drive backup and restore, and the backup reminder. */
@RunWith(RobolectricTestRunner::class)
class BackupsTest {

    /**
     * Every act, screen read and dialog check in these tests goes through this one launcher.
     */
    private val app = AppLauncher()
    /**
     * Folder the Drive server keeps its files in; the Drive test reads the .json files here to see
     * what reached Drive.
     */
    private val driveFolder = Files.createTempDirectory("drive").toFile()
    /**
     * Started while the test object is built, so the property holds the server's root URL before
     * any step of the test runs.
     */
    private val drive = DriveStandInServer.start(driveFolder, 0).also { System.setProperty("drive.rootUrl", it.rootUrl()) }
    /**
     * Where an export writes its copy; as a getter it builds the path on each read rather than
     * once at construction.
     */
    private val exports get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MilkManApp/backUps")
    /**
     * After an upload this holds exactly one subfolder of per-table .txt files, which the Drive
     * test lists.
     */
    private val backUps get() = File(Environment.getExternalStorageDirectory(), "Download/MilkManApp/backUps")

    /**
     * Runs after every test, even a failed one.
     */
    @After
    fun stopDrive() {
        // Stopping the server and clearing the property keep one test's server and URL from
        // reaching the next test.
        drive.stop()
        System.clearProperty("drive.rootUrl")
    }

    /**
     * Runs the query on a new thread and joins it, so the caller gets the value back
     * synchronously. If the query throws on that thread, or returns null, result stays null and
     * the !! fails with NullPointerException.
     */
    private fun <T> db(query: (AppDatabase) -> T): T {
        var result: T? = null
        Thread { result = query(DbUtil.appDatabase!!) }.apply { start(); join() }
        return result!!
    }

    /**
     * The tests compare these names as ordered lists, so the order getAll returns matters.
     */
    private fun names() = db { it.personDao().getAll().map { p -> p.name } }

    /**
     * Inserts straight through DbUtil without a listener, skipping the screens, then performs one
     * show step.
     */
    private fun addPerson(name: String) = DbUtil.dbUtil!!.insertPerson(PersonEntity(name = name), null).also { app.act("show") }

    /** Logged in, a customer Bilal with his morning sale and a payment of 500, entered through the screens. */
    private fun startWithData() {
        // Storage permissions are granted only after login, before the screens that export, import
        // or upload are used.
        app.start().login()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Adds a customer with a morning quantity of 2 at a rate of 120 and opens the morning sale
        // sheet once. It then records a cash payment of 500 and backs out to the home screen.
        app.acts("tap btn_add_customer", "type et_name Bilal", "type et_phone_no 03011111111", "type et_morning_milk_qty 2",
            "type et_milk_rate_per_kg 120", "tap btn_save", "back", "tap btn_morning_sale", "show", "back",
            "tap btn_customer_management", "tap btn_payment_detail", "tap btn_cash_transaction", "type et_cash_amount 500",
            "tap btn_confirm", "tap img_close", "back", "back")
    }

    /** Screens until one shows text (the Drive work runs on other threads). */
    private fun waitFor(text: String): String {
        // Makes at most 40 tries, each reading the screen and then performing a show step. It
        // returns the first screen that holds the text, or fails with the last screen in the
        // message.
        repeat(40) { app.screen().let { if (it.contains(text)) return it }; app.act("show") }
        throw AssertionError("never shown: $text\n" + app.screen())
    }

    /**
     * Opens the backup screen from the drawer and feeds back a sign-in result carrying an account
     * email and display name.
     */
    private fun signedInBackupScreen() = app.acts("tap img_menu", "drawer item_backup_and_restore",
        "tap ll_tap_to_login_container", "result 2001 authAccount=ali@example.com displayName=Ali")

    /**
     * Waiting for the toast keeps the next step from running before the upload, done on other
     * threads, has finished.
     */
    private fun upload() = app.act("tap ll_make_and_upload_data_backup").also { waitFor("toast: Backup uploaded to Google Drive") }

    /**
     * Same waiting as upload(), here on the restore toast.
     */
    private fun restore() = app.act("tap ll_restore_backup").also { waitFor("toast: Backup restored successfully") }

    @Test
    fun exportWritesATimestampedCopyOfTheDatabaseToDownloads() {
        startWithData()
        // Rotating with the confirm dialog open must leave no dialog behind.
        app.acts("tap img_menu", "drawer item_export_backup", "rotate") // the dialog closes
        assertTrue(app.dialogs().isEmpty())
        app.acts("tap img_menu", "drawer item_export_backup", "tap btn_yes")
        val screen = app.screen()
        assertTrue(screen.contains("#tv_msg_detail \"Backup file saved at ${exports.path}\""))
        assertTrue(screen.contains("toast: Backup completed successfully"))
        // single() also asserts that the export wrote exactly one file.
        val copy = exports.listFiles()!!.single()
        // Year-month-day, then hour, minute and second joined by underscores instead of colons.
        assertTrue(copy.name.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.db")))
        // Opening the copy read-only and reading the first person row proves the file is a SQLite
        // database that holds the data entered.
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT name FROM person", null).use { c -> assertTrue(c.moveToFirst()); assertEquals("Bilal", c.getString(0)) }
        }
        // Adding a second customer after the export shows the live database is still open and
        // usable.
        app.acts("tap img_close", "tap btn_add_customer", "type et_name Chand", "type et_phone_no 03022222222",
            "type et_morning_milk_qty 1", "type et_milk_rate_per_kg 100", "tap btn_save")
        assertEquals(listOf("Bilal", "Chand"), names()) // the app goes on after the export
    }

    @Test
    fun importReplacesTheDatabaseWithThePickedExport() {
        startWithData()
        // Export first, then a direct insert, so a working import must drop that later person.
        app.acts("tap img_menu", "drawer item_export_backup", "tap btn_yes", "tap img_close")
        addPerson("Chand")
        app.acts("tap img_menu", "drawer item_import_backup", "tap btn_select_file",
            "result 2 data=content://media/external_primary/file/1")
        // The shown file name is the export's name with a numeric prefix and an underscore in
        // front.
        assertTrue(app.screen().contains(Regex("#tv_file_name \"\\d+_\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.db\"")))
        app.act("tap btn_continue")
        assertTrue(app.screen().contains("toast: Backup imported successfully"))
        // Both the customer list and the recorded payment of 500 must come from the imported file.
        app.acts("tap btn_customer_management")
        assertTrue(app.screen().contains("#tv_name \"Bilal\"") && !app.screen().contains("Chand"))
        app.act("tap btn_payment_detail")
        assertTrue(app.screen().contains("#tv_cash \"500\""))
    }

    @Test
    fun importRefusesAFileThatIsNotADatabase() {
        startWithData()
        val resolver = app.activity.contentResolver
        // A plain-text file placed in Downloads through MediaStore.
        val notes = resolver.insert(MediaStore.Files.getContentUri("external_primary"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "notes.txt")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        })!!
        resolver.openOutputStream(notes)!!.use { it.write("not a database".toByteArray()) }
        app.acts("tap img_menu", "drawer item_import_backup", "tap btn_continue") // nothing picked yet
        assertTrue(app.screen().contains("toast: Please select a database (.db) file"))
        // A MediaStore row for a .db name with no bytes ever written, so there is nothing to read
        // behind it.
        val gone = resolver.insert(MediaStore.Files.getContentUri("external_primary"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "gone.db") // its file is not there to read
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        })!!
        app.acts("tap btn_select_file", "result 2 data=$gone", "tap btn_continue")
        assertTrue(app.screen().contains("toast: Please select a database (.db) file"))
        app.acts("tap btn_select_file", "result 2 data=$notes", "tap btn_continue")
        assertTrue(app.screen().contains("toast: Please select a database (.db) file"))
        // None of the three refusals changed the database.
        assertEquals(listOf("Bilal"), names())
    }

    @Test
    fun driveBackupAndRestoreAfterSigningIn() {
        startWithData()
        app.acts("tap img_menu", "drawer item_backup_and_restore")
        // Before sign-in the backup button is shown disabled.
        assertTrue(app.screen().contains("\"Backup data to Google Drive\" (disabled)"))
        app.acts("tap ll_tap_to_login_container", "result 2001 authAccount=ali@example.com displayName=Ali")
        var screen = app.screen()
        assertTrue(screen.contains("#tv_name \"Ali\"") && screen.contains("#tv_email \"ali@example.com\"") && !screen.contains("\"Backup data to Google Drive\" (disabled)"))
        // Sign-in stores the account email both on the local milk-man record and in the milk-man
        // document held in FirebaseFirestore.DOCUMENTS.
        assertEquals("ali@example.com", Utils.getInstance()!!.milkMan!!.email)
        assertEquals("ali@example.com", FirebaseFirestore.DOCUMENTS[Constants.DB_COLLECTION_MILK_MANS]!!["+923001234567"]!!["email"])

        upload()
        assertTrue(app.screen().contains("#tv_backup_last_uploaded_time \"Last Synced On : 20"))
        // The six table files an upload writes into its single subfolder of backUps.
        val tables = listOf("persons.txt", "Payments.txt", "PurchaseEntryTracking.txt", "SaleEntryTracking.txt", "Sales.txt", "purchases.txt")
        assertEquals(tables.sorted(), backUps.listFiles()!!.single().list()!!.sorted())
        // Each .json file in the Drive folder is read for its name field. The names must be the
        // six table files plus MilkManApp and the backup subfolder's own name.
        val onDrive = driveFolder.listFiles { f -> f.name.endsWith(".json") }!!.map { JSONObject(it.readText()).getString("name") }
        assertEquals((tables + "MilkManApp" + backUps.listFiles()!!.single().name).sorted(), onDrive.sorted())

        // Added after the upload, so the restore must remove it.
        addPerson("Chand")
        restore()
        assertEquals(listOf("Bilal"), names())
        app.acts("back", "tap btn_customer_management")
        assertTrue(app.screen().contains("#tv_name \"Bilal\"") && !app.screen().contains("Chand"))

        // Signing out returns the screen to its logged-out state, with restore disabled.
        app.acts("back", "tap img_menu", "drawer item_backup_and_restore", "tap img_more", "pick Sign Out")
        screen = app.screen()
        assertTrue(screen.contains("#tv_email \"Tap to login\"") && screen.contains("\"Restore backup\" (disabled)"))
    }

    @Test
    fun restoreBringsBackEveryTableAsBackedUp() {
        startWithData()
        // A supplier and an opened morning purchase sheet give the purchase and purchase-tracking
        // tables rows as well.
        app.acts("tap btn_add_supplier", "type et_name Dara", "type et_phone_no 03022222222", "type et_morning_milk_qty 9",
            "type et_milk_rate_per_kg 90", "tap btn_save", "back", "tap btn_morning_purchase", "back")
        // A lambda, so each call reads all six tables afresh.
        val tables = {
            db { listOf(it.personDao().getAll(), it.paymentDao().getAll(), it.saleDao().getAll(), it.purchaseDao().getAll(),
                it.saleEntryTrackingDao().getAll(), it.purchaseEntryTrackingDao().getAll()) }
        }
        val before = tables()
        // Every table must hold rows before the upload, or the round trip would prove nothing for
        // that table.
        assertTrue(before.all { it.isNotEmpty() })
        signedInBackupScreen()
        upload()
        // Emptying all six tables leaves the restore as the only source of rows.
        db {
            it.personDao().deleteAll(); it.paymentDao().deleteAll(); it.saleDao().deleteAll(); it.purchaseDao().deleteAll()
            it.saleEntryTrackingDao().deleteAll(); it.purchaseEntryTrackingDao().deleteAll()
        }
        assertTrue(tables().all { it.isEmpty() })
        restore()
        // assertEquals compares the two lists element by element with equals, in order.
        assertEquals(before, tables())
    }

    @Test
    fun restoreTakesTheNewestBackup() {
        startWithData()
        signedInBackupScreen()
        upload()
        // The second upload holds two persons; the person added after it must vanish on restore.
        addPerson("Chand")
        upload()
        addPerson("Dara")
        restore()
        assertEquals(listOf("Bilal", "Chand"), names())
    }

    @Test
    fun reminderIntervalIsStoredScheduledAndItsNotificationOpensTheBackupScreen() {
        app.start().login()
        signedInBackupScreen()
        // Rotating with the reminder dialog open must close it.
        app.acts("tap ll_backup_reminder", "rotate") // the dialog closes
        assertTrue(app.dialogs().isEmpty())
        app.acts("tap ll_backup_reminder", "pick Weekly")
        // Picking Weekly stores 2 as the reminder value.
        assertEquals(2, Utils.getInstance()!!.backUpReminderValue)
        assertTrue(app.screen().contains("#tv_backup_reminder_label \"Weekly\""))
        // single() also asserts that exactly one alarm is scheduled.
        val alarm = shadowOf(app.activity.applicationContext.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(TimeUnit.DAYS.toMillis(7), alarm.interval)
        // The first reminder is due a full interval later, not at once.
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime()) // first one a week on, not at once
        assertEquals(MyNotificationPublisher::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Leaving the screen and then firing the alarm must post the reminder notification.
        app.acts("back", "alarm")
        assertTrue(app.screen().contains("notification: BackUp Reminder: You Haven't make BackUp for Your Data."))
        val home = app.activity
        app.act("notification")
        // Tapping the notification starts a new MainActivity whose navigation sits on the backup
        // screen.
        assertTrue(app.activity !== home && app.activity is MainActivity)
        assertEquals(R.id.backUpAndRestoreFragment, (app.activity as BaseActivity).mNavController.currentDestination!!.id)
    }

    @Test
    fun aLoggedInUsersFirstStartSchedulesTheStoredIntervalOnce() {
        app.start()
        val alarms = shadowOf(app.activity.applicationContext.getSystemService(AlarmManager::class.java))
        app.login()
        // Set after this start's startup, which ran while logged out, so nothing is scheduled yet.
        Utils.getInstance()!!.backUpReminderValue = 3
        assertTrue(alarms.scheduledAlarms.isEmpty()) // logged out at this start
        // Calling the application's onCreate again acts as a later start, now logged in; it
        // schedules value 3 as a 30-day interval.
        app.activity.application.onCreate() // the next start
        assertEquals(TimeUnit.DAYS.toMillis(30), alarms.scheduledAlarms.single().interval)
        // A further start must not add a second alarm.
        app.activity.application.onCreate()
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
