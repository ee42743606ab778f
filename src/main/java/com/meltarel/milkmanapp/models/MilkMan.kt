package com.meltarel.milkmanapp.models

/**
 * The signed-in milkman's profile. Firestore and Gson need the no-arg constructor; phoneNo is the
 * Firestore document id.
 */
class MilkMan {
    var name: String? = null
    var phoneNo: String? = null
    var cityOrVillage: String? = null
    var email: String? = null
}
