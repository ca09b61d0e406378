// Stand-in for the Facebook SDK's callback manager: hands activity results to the stand-in LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    /**
     * Void here, unlike the SDK's boolean.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                }
            };
        }
    }
}
