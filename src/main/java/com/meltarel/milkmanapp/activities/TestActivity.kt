/*
 * Shows a test screen whose three buttons each pass a language code ("en", "ur" or "ru") to the
 * inherited setLocale, together with the base context, the resources and true. On creation it also
 * reads the localized label_english string and logs it through Utils.d.
 */
package com.meltarel.milkmanapp.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.meltarel.milkmanapp.App
import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.util.Utils

class TestActivity : BaseActivity() {
    private val TAG = "TestActivity"
    /**
     * Set in onCreate from the current resources, so it holds whatever translation of
     * label_english the active locale supplies. It stays empty before onCreate runs.
     */
    var englishLabel = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        englishLabel = getString(R.string.label_english)
        Utils.d(TAG, ">>>>> englishLabel : $englishLabel")

        val btnEnglish: Button = findViewById(R.id.btn_english)
        // The three listeners differ only in the language code they hand to setLocale. Supporting
        // another language means adding another button id and another block like these.
        btnEnglish.setOnClickListener {
            Log.d(TAG, ">>>>> english")
            setLocale(baseContext, resources, "en", true)
        }
        val btnUrdu: Button = findViewById(R.id.btn_urdu)
        btnUrdu.setOnClickListener {
            Log.d(TAG, ">>>>> urdu")
            setLocale(baseContext, resources, "ur", true)
        }
        val btnRussian: Button = findViewById(R.id.btn_russian)
        btnRussian.setOnClickListener {
            Log.d(TAG, ">>>>> russian")
            setLocale(baseContext, resources, "ru", true)
        }

    }

    private fun setNewLocale(language: String, restartProcess: Boolean): Boolean {
        App.localeManager.setNewLocale(this, language)
        val intent = Intent(this, TestActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        if (restartProcess) {
            System.exit(0)
        } else {
            Toast.makeText(this, "Activity restarted", Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
