package com.meltarel.milkmanapp.models

/**
 * dialCode includes the leading "+", e.g. "+92".
 */
data class Country(val name: String, val dialCode: String?)
