package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Driver (com.firebase:firebase-jobdispatcher): the backend
 * FirebaseJobDispatcher hands jobs to.
 */
public interface Driver {
    int schedule(Job job);

    int cancel(String tag);
}
