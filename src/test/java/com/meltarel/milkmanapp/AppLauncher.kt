package com.meltarel.milkmanapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.meltarel.milkmanapp.activities.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app under Robolectric as Android would (App, then the launcher MainActivity) and prints the screen:
 * the view tree of the activity and of any dialog on top, with ids and texts. With -Dapp.script=FILE it then plays
 * the user's actions in FILE, one a line, printing the screen after each:
 *   tap ID | longtap ID | type ID TEXT | select ID POSITION | tab ID POSITION | drawer MENU_ITEM_ID | back | show |
 *   result REQUEST_CODE [EXTRA_KEY=VALUE ...] [data=URI]   (answers the activity's last startActivityForResult)
 * IDs are resource names (btn_continue). Not a test: `mvn test` doesn't run it (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    lateinit var activity: Activity

    @Test
    fun run() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        show()
        val script = System.getProperty("app.script", "")
        if (script.isNotEmpty()) for (line in File(script).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("\n>>> $line")
            try {
                act(line.split(" ", limit = 3))
            } catch (e: Throwable) {
                println("!!! ${e.javaClass.simpleName}: ${e.message}")
            }
            idle()
            show()
        }
    }

    fun act(w: List<String>) {
        when (w[0]) {
            "tap" -> view(w[1]).performClick()
            "longtap" -> view(w[1]).performLongClick()
            "type" -> (view(w[1]) as TextView).text = w.getOrElse(2) { "" }
            "select" -> (view(w[1]) as AdapterView<*>).setSelection(w[2].toInt())
            "tab" -> (view(w[1]) as TabLayout).let { it.selectTab(it.getTabAt(w[2].toInt())) }
            "drawer" -> activity.findViewById<NavigationView>(R.id.nav_view).menu
                .performIdentifierAction(id(w[1]), 0)
            "back" -> (activity as AppCompatActivity).onBackPressedDispatcher.onBackPressed()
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
            "show" -> {}
            else -> println("unknown action ${w[0]}")
        }
    }

    fun id(name: String): Int = activity.resources.getIdentifier(name, "id", activity.packageName)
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

    fun idle() {
        repeat(12) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun show() {
        println("=== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        print(activity.window.decorView, "")
        for (d in dialogs()) {
            println("=== dialog")
            print(d.window!!.decorView, "")
        }
        ShadowToast.getLatestToast()?.let { println("=== toast: ${ShadowToast.getTextOfLatestToast()}") }
        ShadowToast.reset()
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            println("=== started: $next ${next.extras?.keySet()?.associateWith { next.extras?.get(it) } ?: ""}")
        }
    }

    fun print(v: View, indent: String) {
        if (!v.isShown) return
        val name = if (v.id > 0) try { "#" + activity.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = when (v) {
            is CompoundButton -> " \"${v.text}\" ${if (v.isChecked) "[x]" else "[ ]"}"
            is TextView -> (if (v.text.isNullOrEmpty()) "" else " \"${v.text}\"") + (v.error?.let { " error=\"$it\"" } ?: "")
            else -> ""
        }
        val enabled = if (v.isEnabled) "" else " (disabled)"
        if (name.isNotEmpty() || text.isNotEmpty() || v is AdapterView<*> || v is ViewGroup && v.javaClass.name.contains("Recycler"))
            println("$indent${v.javaClass.simpleName}$name$text$enabled")
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), "$indent  ")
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
