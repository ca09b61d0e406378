// Stand-in for a Facebook access token: keeps the extras of the stand-in login reply.
package com.facebook;

import android.os.Bundle;

public class AccessToken {
    final Bundle extras;

    /** Stand-in glue: built by LoginManager from the login reply. */
    public AccessToken(Bundle extras) {
        this.extras = new Bundle(extras);
    }
}
