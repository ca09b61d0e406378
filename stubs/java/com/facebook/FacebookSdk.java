// Stand-in for the Facebook SDK's setup: there is no SDK to set up, so it only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "sdkInitialize");
    }

    public static void setApplicationId(String applicationId) {
        Log.d("FacebookSdk", "setApplicationId " + applicationId);
    }
}
