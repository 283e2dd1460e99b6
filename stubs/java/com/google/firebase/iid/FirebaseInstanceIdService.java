package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid, the older API). Starting the
 * service stands for Firebase announcing a new token: each start drops the current token, so
 * getToken makes a new one, calls onTokenRefresh on the main thread, then stops.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (FirebaseInstanceId.getInstance()) {
            FirebaseInstanceId.getInstance().token = null;
        }
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
