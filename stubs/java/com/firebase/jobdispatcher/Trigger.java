package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Trigger (com.firebase:firebase-jobdispatcher).
 */
public final class Trigger {
    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("invalid execution window: " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
