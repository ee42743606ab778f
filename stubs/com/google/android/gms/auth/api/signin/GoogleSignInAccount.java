// Stand-in for the Google Sign-In class GoogleSignInAccount: the account the user picked, known by
// its e-mail address and its owner's name (no photo; that reads as null).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {

    /** Account type of Google accounts on a device. */
    private static final String ACCOUNT_TYPE = "com.google";

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }
}
