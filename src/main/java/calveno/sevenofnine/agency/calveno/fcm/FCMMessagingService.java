/*
 * Turns incoming push data messages into notifications that open MainActivity with a
 * "fromNotification" extra. Nothing is shown when warnings are disabled in Preferences or the
 * message has no "severity". Severity 1 or 2 lowers the priority, and on Android O and later a
 * low-importance channel without vibration is created once and reused. A numeric "warning_idx"
 * becomes the notification id, so repeats replace the earlier notification. Otherwise a counter
 * kept in Preferences gives each notification a new id. getIconResID maps an event kind and
 * severity to a drawable by building its resource name.
 */
package calveno.sevenofnine.agency.calveno.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();
        if(!Preferences.isNotificationsWarningEnabled())
            return;
        Intent notificationIntent = new Intent(context,MainActivity.class);
        notificationIntent.putExtra("fromNotification",true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are overwritten.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Map<String, String> data = remoteMessage.getData();
        if(!data.containsKey("severity"))
            return;
        // A non-numeric severity throws NumberFormatException here, which this method does not
        // catch.
        int severity = Integer.valueOf(data.get("severity"));
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // For example, severity 1 gives PRIORITY_LOW, while severity 3 keeps PRIORITY_DEFAULT.
        if(severity == 1 || severity == 2)
            priority = NotificationCompat.PRIORITY_LOW;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(data.get("title"));
        mBuilder.setContentText(data.get("text"));
        mBuilder.setPriority(priority);
        mBuilder.setColor(0xff000000);
        mBuilder.setSmallIcon(R.drawable.notification);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(data.get("text"));

        mBuilder.setStyle(bigTextStyle);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only if missing. On O and later its LOW importance, not the
            // builder priority, decides how the notification behaves.
            if(mNotificationManager.getNotificationChannel("default_channel_id_meteo") == null) {
                String description = "Default Channel";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("default_channel_id_meteo", description, importance);
                mChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        mBuilder.setChannelId("default_channel_id_meteo");
        try {
            // For example, warning_idx "42" posts with id 42 and replaces any earlier notification
            // with id 42.
            if (data.containsKey("warning_idx")) {
                int id = Integer.valueOf(data.get("warning_idx"));
                mNotificationManager.notify(id, mBuilder.build());
                return;
            }

        }catch (Exception e){
            Log.e("xxx", "onMessageReceived: " + e);
        }
        // For example, a stored 5 posts with id 6 and saves 6; the counter starts from 0 when
        // nothing is stored.
        int lastId = Preferences.getInt("lastNotificationId", 0);
        lastId++;
        mNotificationManager.notify(lastId, mBuilder.build());
        Preferences.setInt("lastNotificationId", lastId);
    }

    /**
     * Appends the severity to a per-kind name prefix and looks it up among drawables.
     * getIdentifier returns 0 when no such drawable exists, and any kind not listed also returns
     * 0.
     */
    private int getIconResID(String kindOfEvent, int severity, Context context) {
        switch (kindOfEvent) {
            case "wind":
                return context.getResources().getIdentifier("ikona_upozorenje_vjetar_" + severity, "drawable", context.getPackageName());
            case "rain":
                return context.getResources().getIdentifier("ikona_upozorenje_kisa_" + severity, "drawable", context.getPackageName());
            case "snow/ice":
                return context.getResources().getIdentifier("ikona_upozorenje_snijegled_" + severity, "drawable", context.getPackageName());
            case "fog":
                return context.getResources().getIdentifier("ikona_upozorenje_magla_" + severity, "drawable", context.getPackageName());
            case "high temperature":
                return context.getResources().getIdentifier("ikona_upozorenje_temphigh_" + severity, "drawable", context.getPackageName());
            case "low_temperature":
                return context.getResources().getIdentifier("ikona_upozorenje_templow_" + severity, "drawable", context.getPackageName());
            case "thunder storm":
                return context.getResources().getIdentifier("ikona_upozorenje_grmljavina_" + severity, "drawable", context.getPackageName());
            case "coast event":
                return context.getResources().getIdentifier("ikona_upozorenje_obalnidog_" + severity, "drawable", context.getPackageName());
        }
        return 0;
    }

}
