package com.meltarel.milkmanapp

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.meltarel.milkmanapp.activities.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.management.ManagementFactory
import java.time.Duration

/**
 * Starts the app under Robolectric as Android would (App, then the launcher MainActivity) and prints the screen:
 * the view tree of the activity and of any dialog on top, with ids and texts. With -Dapp.script=FILE it then plays
 * the user's actions in FILE, one a line, printing the screen after each:
 *   tap ID | longtap ID | type ID TEXT | select ID POSITION | tab ID POSITION | drawer MENU_ITEM_ID | back | show |
 *   date YYYY-MM-DD (sets the date picker on top) |
 *   result REQUEST_CODE [EXTRA_KEY=VALUE ...] [data=URI]   (answers the activity's last startActivityForResult) |
 *   row ID POSITION (taps that row of the RecyclerView ID) | drag ID FROM TO (long-press drags row FROM to TO) |
 *   start .ACTIVITY_CLASS (an intent to one of the app's activities, e.g. start .activities.TestActivity) |
 *   contact NAME NUMBER (the device's contacts gain this one, as content://com.android.contacts/data/N, N = 1, 2, ...) |
 *   allow (answers the last permission request: Allow) | pick TEXT (taps the list item TEXT in the top dialog or
 *   popup menu) | alarm (the device's clock reaches the next scheduled alarm) | notification (taps the latest one) |
 *   rotate (the device turns: the activity is created anew from its saved state)
 * IDs are resource names (btn_continue), the app's or else Android's (button1: an alert's positive button). Not a test: `mvn test` doesn't run it (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    lateinit var activity: Activity
    lateinit var controller: ActivityController<out Activity>

    @Test
    fun run() {
        start()
        print(screen())
        val script = System.getProperty("app.script", "")
        if (script.isNotEmpty()) for (line in File(script).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("\n>>> $line")
            try {
                act(line)
            } catch (e: Throwable) {
                println("!!! ${e.javaClass.simpleName}: ${e.message}")
            }
            print(screen())
        }
    }

    /** Creates App and MainActivity as Android does; tests share this with the launcher. */
    fun start(): AppLauncher {
        deviceApps()
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        return this
    }

    /** A device has a dialer, a mail app and a share target: the app asks for them (resolveActivity) before starting them. */
    fun deviceApps() {
        val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        fun app(pkg: String, action: String, filter: IntentFilter.() -> Unit) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); filter() })
        }
        app("com.android.dialer", Intent.ACTION_DIAL) { addDataScheme("tel") }
        app("com.android.email", Intent.ACTION_SENDTO) { addDataScheme("mailto") }
        app("com.android.messaging", Intent.ACTION_SEND) { addDataType("text/plain") }
    }

    /** Logs in through the login screen, as a user would. */
    fun login(name: String = "Ali") = acts("type et_name $name", "type et_phone_no 03001234567",
        "type et_city_or_village Lahore", "tap btn_continue")

    fun acts(vararg lines: String) = lines.forEach { act(it) }

    /** Plays one action, then lets the app's worker threads and the main looper run. */
    fun act(line: String) {
        val w = line.split(" ", limit = 3)
        when (w[0]) {
            "tap" -> view(w[1]).performClick()
            "longtap" -> view(w[1]).performLongClick()
            "type" -> (view(w[1]) as TextView).text = w.getOrElse(2) { "" }
            "select" -> (view(w[1]) as AdapterView<*>).setSelection(w[2].toInt())
            "tab" -> (view(w[1]) as TabLayout).let { it.selectTab(it.getTabAt(w[2].toInt())) }
            "drawer" -> activity.findViewById<NavigationView>(R.id.nav_view).menu
                .performIdentifierAction(id(w[1]), 0)
            "back" -> activity.onBackPressed()
            "date" -> w[1].split("-").map { it.toInt() }.let { (y, m, d) ->
                dialogs().filterIsInstance<DatePickerDialog>().last().updateDate(y, m - 1, d)
            }
            "result" -> {
                val intent = Intent()
                w.getOrNull(2)?.split(" ")?.forEach {
                    val (k, v) = it.split("=", limit = 2)
                    if (k == "data") intent.data = android.net.Uri.parse(v) else intent.putExtra(k, v)
                }
                shadowOf(activity).receiveResult(
                    shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, intent
                )
            }
            "row" -> (view(w[1]) as RecyclerView).findViewHolderForAdapterPosition(w[2].toInt())!!.itemView.performClick()
            "drag" -> w[2].split(" ").map { it.toInt() }.let { drag(view(w[1]) as RecyclerView, it[0], it[1]) }
            "contact" -> line.substringAfter(" ").let { contact(it.substringBeforeLast(" "), it.substringAfterLast(" ")) }
            "start" -> activity.startActivity(Intent().setClassName(activity, activity.packageName + w[1]))
            "allow" -> shadowOf(activity).lastRequestedPermission.let {
                shadowOf(activity.application).grantPermissions(*it.requestedPermissions)
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
            }
            "pick" -> WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.reversed().firstNotNullOfOrNull { item(it, w.drop(1).joinToString(" ")) }
                ?.let { (list, v) -> list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v))) }
                ?: error("no list item ${w.drop(1).joinToString(" ")} on screen")
            "alarm" -> shadowOf(activity.applicationContext.getSystemService(AlarmManager::class.java)).let { alarms ->
                alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: error("no alarm scheduled"))
            }
            "notification" -> (notifications().lastOrNull() ?: error("no notification")).contentIntent.send()
            "rotate" -> {
                RuntimeEnvironment.setQualifiers(if (RuntimeEnvironment.getQualifiers().contains("-land")) "+port" else "+land")
                activity = controller.configurationChange().visible().get()
            }
            "show" -> {}
            else -> error("unknown action ${w[0]}")
        }
        idle()
        // An activity of the app that the current one starts comes up, as on a device; others are only listed.
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            if (next.component?.packageName == activity.packageName) {
                controller = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
                activity = controller.get()
                idle()
            } else started.add(next)
        }
    }

    val started = ArrayList<Intent>()

    /** A drag as ItemTouchHelper plays it: its callback's onMove one row at a time, then clearView on release. */
    fun drag(rv: RecyclerView, from: Int, to: Int) {
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val dragged = rv.findViewHolderForAdapterPosition(from)!!
        var at = from
        while (at != to) {
            val next = if (to > at) at + 1 else at - 1
            callback.onMove(rv, dragged, rv.findViewHolderForAdapterPosition(next)!!)
            at = next
        }
        callback.clearView(rv, dragged)
    }

    /** The device's contacts, as its contacts app answers a picked phone-number URI. */
    val contacts = ArrayList<Pair<String, String>>()

    fun contact(name: String, number: String) {
        contacts.add(name to number)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
                MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply {
                    contacts.getOrNull(ContentUris.parseId(uri).toInt() - 1)?.let { addRow(arrayOf(it.second, it.first)) }
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        })
    }

    /** A list item showing text, with its list, in the window v. */
    fun item(v: View, text: String): Pair<AdapterView<*>, View>? {
        if (v is AdapterView<*>) for (i in 0 until v.childCount)
            if (texts(v.getChildAt(i)).contains(text)) return v to v.getChildAt(i)
        if (v is ViewGroup) for (i in 0 until v.childCount) item(v.getChildAt(i), text)?.let { return it }
        return null
    }

    fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    fun notifications(): List<Notification> =
        shadowOf(activity.applicationContext.getSystemService(NotificationManager::class.java)).allNotifications

    var notificationsShown = 0

    fun id(name: String): Int = activity.resources.getIdentifier(name, "id", activity.packageName)
        .let { if (it != 0) it else activity.resources.getIdentifier(name, "id", "android") }
        .also { require(it != 0) { "no id $name" } }

    /** The view with that id in the top dialog if one shows it, else in the activity. */
    fun view(name: String): View =
        dialogs().reversed().firstNotNullOfOrNull { it.findViewById<View>(id(name)) }
            ?: activity.findViewById(id(name)) ?: error("no view $name on screen")

    fun dialogs(): List<Dialog> {
        val shown = ArrayList<Dialog>()
        fun collect(fm: FragmentManager) {
            for (f: Fragment in fm.fragments) {
                if (f is DialogFragment) f.dialog?.takeIf { it.isShowing }?.let { shown.add(it) }
                if (f.isAdded) collect(f.childFragmentManager)
            }
        }
        collect((activity as AppCompatActivity).supportFragmentManager)
        ShadowDialog.getShownDialogs().filter { it.isShowing && it !in shown }.forEach { shown.add(it) }
        return shown
    }

    /**
     * Runs the main looper (600 ms of app time at least) until the app's own worker threads are done and it has run
     * what they posted. Only a thread stuck for 60000 rounds (over 10 minutes) ends the wait before that.
     */
    fun idle() {
        var rounds = 0
        while (rounds++ < 6 || rounds < 60000 && (workerRunning() || !shadowOf(Looper.getMainLooper()).isIdle)) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Robolectric doesn't draw; drawing is what moves the drawer's slide animation on
            (activity.findViewById<View>(R.id.drawer_layout) as? DrawerLayout)?.computeScroll()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Whether one of the app's worker threads ("Thread-N") runs. The JVM lists its threads at one instant, so a worker
     * that starts the next one and ends is always seen (Thread.getAllStackTraces can miss both, and end the wait early).
     */
    fun workerRunning() = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false, 0).any { it.threadName.startsWith("Thread-") }

    /** The screen as text: view trees with ids and texts, then the toast and the activities started since. */
    fun screen(): String {
        val rtl = activity.window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val out = StringBuilder("=== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}${if (rtl) " (right to left)" else ""}\n")
        tree(activity.window.decorView, "", out)
        for (d in dialogs()) {
            out.append("=== dialog\n")
            tree(d.window!!.decorView, "", out)
        }
        // windows without a decor (activities and dialogs have one), e.g. a popup menu
        for (v in WindowManagerGlobal.getInstance().windowViews) if (v.isShown && v.javaClass.simpleName != "DecorView") {
            out.append("=== window\n")
            tree(v, "", out)
        }
        for (n in notifications().drop(notificationsShown)) out.append("=== notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\n")
        notificationsShown = notifications().size
        ShadowToast.getLatestToast()?.let { out.append("=== toast: ${ShadowToast.getTextOfLatestToast()}\n") }
        ShadowToast.reset()
        for (next in started) out.append("=== started: $next ${next.dataString ?: ""} ${next.extras?.keySet()?.associateWith { next.extras?.get(it).let { v -> if (v is Array<*>) v.toList() else v } } ?: ""}\n")
        started.clear()
        return out.toString()
    }

    fun tree(v: View, indent: String, out: StringBuilder) {
        if (!v.isShown) return
        val name = if (v.id > 0) try { "#" + activity.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = when (v) {
            is CompoundButton -> " \"${v.text}\" ${if (v.isChecked) "[x]" else "[ ]"}"
            is TextView -> (if (v.text.isNullOrEmpty()) "" else " \"${v.text}\"") + (v.error?.let { " error=\"$it\"" } ?: "")
            else -> ""
        }
        val enabled = if (v.isEnabled) "" else " (disabled)"
        if (name.isNotEmpty() || text.isNotEmpty() || v is AdapterView<*> || v is ViewGroup && v.javaClass.name.contains("Recycler"))
            out.append("$indent${v.javaClass.simpleName}$name$text$enabled\n")
        if (v is NavigationView) for (i in 0 until v.menu.size()) {
            if (!(v.parent as DrawerLayout).isDrawerOpen(v)) break
            val item = v.menu.getItem(i)
            if (item.isVisible) out.append("$indent  MenuItem#${activity.resources.getResourceEntryName(item.itemId)} \"${item.title}\"\n")
        } else if (v is ViewGroup) for (i in 0 until v.childCount) tree(v.getChildAt(i), "$indent  ", out)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
