// Stand-in for the Facebook login result.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Carries only the token, with no permission sets.
 */
public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
