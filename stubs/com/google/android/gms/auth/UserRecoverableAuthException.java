// Stand-in for the Google Play services auth class UserRecoverableAuthException: an auth error the
// user can resolve through an intent. Only here because google-api-client-android's
// GoogleAccountCredential catches it and calls getIntent(); the stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
