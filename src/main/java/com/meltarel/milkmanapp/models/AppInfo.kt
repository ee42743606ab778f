/*
 * Describes an app to list: its name, description, package and icon resource.
 */
package com.meltarel.milkmanapp.models

import androidx.annotation.DrawableRes

data class AppInfo(
    val appName: String,
    val appDescription: String,
    val packageName: String,
    @DrawableRes val appIconResId: Int
)
