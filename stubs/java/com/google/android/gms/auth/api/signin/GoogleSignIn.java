// Stand-in for Google sign-in: reads the account from the reply's extras "email", "displayName", "photoUrl"; nothing is fetched.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** A reply without an "email" extra (or no reply) is a cancelled or failed sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        if (email == null) {
            // Fails with a plain Exception, not the ApiException with a status code that Google's
            // Task holds.
            return new Task<>(null, new Exception("Google sign-in cancelled or failed"));
        }
        String photo = data.getStringExtra("photoUrl");
        return new Task<>(new GoogleSignInAccount(email, data.getStringExtra("displayName"),
                photo != null ? Uri.parse(photo) : null), null);
    }
}
