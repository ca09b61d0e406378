// Stand-in for a Google sign-in account: the values the sign-in reply carried.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Carries only the email, display name and photo, with no account id or tokens.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
