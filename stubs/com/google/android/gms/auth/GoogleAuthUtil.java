// Stand-in for the Google Play services auth class GoogleAuthUtil, as called by
// google-api-client-android's GoogleAccountCredential: getToken hands out a local opaque token
// ("local-" + account name) instead of asking the device's Play services for an OAuth token; the
// Drive stand-in server accepts any bearer token. clearToken has nothing to revoke.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected");
        }
        return "local-" + accountName;
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
