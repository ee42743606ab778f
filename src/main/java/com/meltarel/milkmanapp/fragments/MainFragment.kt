package com.meltarel.milkmanapp.fragments

/**
 * Keys for the Bundle arguments; private, so other files can reuse these names.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
