package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid, the older API). getToken() gives the
 * current push token, made from a random UUID and kept in memory until FirebaseInstanceIdService
 * announces a new one (a new process gets a new token too).
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
