// Stand-in for the Facebook login manager: its login screen is an Intent the test answers, acting as the service.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    /** No component answers this action; the reply's extras ("id", "name", "email") make the token. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** The login's own request code (ActivityLogin uses 11 for Google). */
    public static final int REQUEST_CODE = 7001;

    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * Permissions are ignored here; the SDK requests them at login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** Stand-in glue: CallbackManager hands every activity result here; other request codes are ignored. */
    public void onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Facebook login failed, result " + resultCode));
        }
    }
}
