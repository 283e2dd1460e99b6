package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;


/**
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher).
 * Instead of Google Play's scheduler it uses android.app.AlarmManager: a job becomes an alarm at
 * the end of its execution window (repeating every windowEnd seconds when recurring) whose
 * PendingIntent starts the job's service with the tag. The service of each tag is noted in the
 * SharedPreferences file "firebase_jobdispatcher" so that cancel(tag) can find the alarm.
 * Constraints and lifetime are not enforced.
 */
public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        if (!job.replaceCurrent && pendingIntent(job.service.getName(), job.tag, PendingIntent.FLAG_NO_CREATE) != null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }
        cancel(job.tag);

        PendingIntent operation = pendingIntent(job.service.getName(), job.tag, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long windowEndMillis = job.trigger.windowEnd * 1000L;
        long triggerAt = SystemClock.elapsedRealtime() + windowEndMillis;
        if (job.recurring) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, windowEndMillis, operation);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, operation);
        }
        scheduled().edit().putString(job.tag, job.service.getName()).apply();
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public int cancel(String tag) {
        String service = scheduled().getString(tag, null);
        if (service != null) {
            scheduled().edit().remove(tag).apply();
            PendingIntent operation = pendingIntent(service, tag, PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
                operation.cancel();
            }
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    private SharedPreferences scheduled() {
        return context.getSharedPreferences("firebase_jobdispatcher", Context.MODE_PRIVATE);
    }

    private PendingIntent pendingIntent(String service, String tag, int flags) {
        Intent intent = new Intent().setClassName(context, service).putExtra(JobService.EXTRA_TAG, tag);
        return PendingIntent.getService(context, tag.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
