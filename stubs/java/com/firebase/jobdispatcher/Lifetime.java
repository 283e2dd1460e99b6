package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Lifetime constants (com.firebase:firebase-jobdispatcher).
 * The AlarmManager-based GooglePlayDriver stand-in keeps no job across a reboot.
 */
public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
