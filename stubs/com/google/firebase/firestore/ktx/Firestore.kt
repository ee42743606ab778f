// Stand-in for the Cloud Firestore KTX extension `Firebase.firestore` (firebase-firestore-ktx is not
// available to this build): returns the in-memory FirebaseFirestore stand-in. Firebase itself is the
// real object from firebase-common 21.0.0.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
