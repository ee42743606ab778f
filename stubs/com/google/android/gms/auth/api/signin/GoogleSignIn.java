// Stand-in for the Google Sign-In class GoogleSignIn (play-services-auth is not used by this build).
// getSignedInAccountFromIntent reads the account the user picked from the sign-in result intent
// (its e-mail in the extra AccountManager.KEY_ACCOUNT_NAME, "authAccount", and its owner's name in the
// extra "displayName"), remembers it as the
// signed-in account (SharedPreferences of the context last given to getClient) and answers with it
// through a Task; an intent without that extra gives a failed Task (ApiException CANCELED).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String PREFS_NAME = "google_sign_in_stand_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "displayName";

    /** Application context of the last client, where the signed-in account is kept. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new GoogleSignInClient(appContext, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String name = data.getStringExtra(KEY_NAME);
        if (appContext != null) {
            prefs(appContext).edit().putString(KEY_EMAIL, email).putString(KEY_NAME, name).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(email, name));
    }

    static GoogleSignInAccount readSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, prefs(context).getString(KEY_NAME, null));
    }

    static void forgetAccount(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).remove(KEY_NAME).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
