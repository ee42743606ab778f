// Stand-in for the Google Play services auth class GooglePlayServicesAvailabilityException: an auth
// error caused by missing or outdated Play services. Only here because google-api-client-android's
// GoogleAccountCredential catches it and calls getConnectionStatusCode(); the stand-in GoogleAuthUtil
// never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
