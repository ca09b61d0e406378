/*
 * Handles Firebase instance-ID token refreshes by saving the new token through the Storage
 * singleton, using the application context, and logging it.
 */
package com.cynovo.mainPackage;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class SonarFirebaseInstanceIDService extends FirebaseInstanceIdService {
    Storage store;

    public SonarFirebaseInstanceIDService() {
        this.store = Storage.getInstance();
    }

    public void onTokenRefresh() {
        // String.valueOf makes the log line print "null" if no token is available yet.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Storage store = Storage.getInstance();
        store.setFirebaseID(refreshedToken, this.getApplicationContext());
        Log.d("FIREBASE", String.valueOf(refreshedToken));
    }
}
