/*
 * Holds a contact's name and phone number as plain strings.
 */
package com.meltarel.milkmanapp.models

data class ContactInfo(val name: String, val phoneNo: String)
