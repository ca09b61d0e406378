// Stand-in for the Facebook Graph API "me" request: answers from the login reply's "id", "name", "email" extras; nothing is fetched.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The answer holds whichever of id, name, email the reply had, whatever fields are asked. */
    public void setParameters(Bundle parameters) {
    }

    /** Posts onCompleted to the main looper. */
    public void executeAsync() {
        final JSONObject object = new JSONObject();
        try {
            for (String key : new String[]{"id", "name", "email"}) {
                String value = accessToken.extras.getString(key);
                if (value != null) object.put(key, value);
            }
        } catch (Exception e) {
            Log.e("GraphRequest", "reply not readable", e);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse()));
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
