// Stand-in for the Google Sign-In class GoogleSignInAccount: the account the user picked, known only
// by its e-mail address (no display name or photo; those read as null).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {

    /** Account type of Google accounts on a device. */
    private static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }
}
