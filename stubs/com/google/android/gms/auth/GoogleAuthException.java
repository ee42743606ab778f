// Stand-in for the Google Play services auth class GoogleAuthException (play-services-auth is not
// used by this build): the checked error of GoogleAuthUtil (stand-in), which google-api-client-android's
// GoogleAccountCredential catches.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
