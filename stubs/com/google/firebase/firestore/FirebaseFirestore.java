// Stand-in for the Cloud Firestore SDK class FirebaseFirestore (firebase-firestore is not available to
// this build): an in-memory store, with no server and no persistence. DOCUMENTS holds what
// DocumentReference.set wrote: collection path -> document id -> fields (a snapshot of the object's
// bean properties, or a copy of a Map). Tests may read or clear it.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    /** collection path -> document id -> fields, as last written by set(). */
    public static final Map<String, Map<String, Map<String, Object>>> DOCUMENTS = new ConcurrentHashMap<>();

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
