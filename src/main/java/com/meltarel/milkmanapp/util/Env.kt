package com.meltarel.milkmanapp.util

/**
 * App-wide switches. App.onCreate sets DEBUG_MODE; Utils.d runs before that assignment, so the
 * initial value decides the first log lines.
 */
object Env {
    var DEBUG_MODE = false
    var TEST_OPERATION = false
}
