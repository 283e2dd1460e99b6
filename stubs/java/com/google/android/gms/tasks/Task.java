package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (play-services-tasks), only as the app reads it: the
 * stand-in location client answers at once, so every Task here is complete and successful.
 */
public class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }
}
