// Stand-in for Firebase's instance id: one random token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // This is never null here; the real call can return null before a token exists.
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
