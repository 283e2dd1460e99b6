package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Tasks (play-services-tasks): makes the finished Task the
 * stand-in location client returns.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
