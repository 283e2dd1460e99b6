package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Constraint constants (com.firebase:firebase-jobdispatcher).
 * Kept on the Job only; the AlarmManager-based GooglePlayDriver stand-in does not wait for them.
 */
public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
