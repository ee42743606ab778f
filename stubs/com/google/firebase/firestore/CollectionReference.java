// Stand-in for the Cloud Firestore SDK class CollectionReference: names a collection of the in-memory
// store kept by the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path, documentPath);
    }
}
