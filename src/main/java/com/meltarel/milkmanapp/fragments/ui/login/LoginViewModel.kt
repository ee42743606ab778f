/*
 * A ViewModel with no state or methods of its own.
 */
package com.meltarel.milkmanapp.fragments.ui.login

import androidx.lifecycle.ViewModel

class LoginViewModel : ViewModel()
