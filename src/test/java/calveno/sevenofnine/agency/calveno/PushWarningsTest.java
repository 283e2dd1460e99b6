/*
 * Checks that push messages become notifications and that this device's registration on the test
 * server follows the saved cities, the language and the push token. receive builds a
 * MESSAGING_EVENT intent and runs FCMMessagingService directly, and notifications are then read
 * from the shadow NotificationManager. The server's side is read through GET /register/devices,
 * matched by the authToken the app saved in Preferences. registered turns array fields into lists
 * so they can be compared with savedCityIds. An interceptor on the app's HTTP client counts
 * /register requests, so the test can show that a start with nothing changed sends none.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import calveno.sevenofnine.agency.calveno.activity.LocationsActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.SettingsActivity;
import calveno.sevenofnine.agency.calveno.fcm.FCMInstanceIdService;
import calveno.sevenofnine.agency.calveno.fcm.FCMMessagingService;
import calveno.sevenofnine.agency.calveno.model.City;
import io.realm.Realm;
import io.realm.Sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: push warnings as notifications, and the registration of the alert cities and language. */
public class PushWarningsTest extends AppTest {

    @Test
    public void warningsBecomeNotificationsThatOpenTheMainScreen() throws Exception {
        // Index 1 is used twice, so the third message replaces the first: two notifications
        // remain, and the one posted under id 1 carries the latest text.
        receive("1", "Upozorenje: vjetar", "Olujni vjetar");
        receive("2", "Upozorenje: kiša", "Jaka kiša");
        receive("1", "Upozorenje: vjetar", "Orkanski vjetar");

        ShadowNotificationManager notifications = shadowOf(notificationManager());
        assertEquals(2, notifications.size());
        Notification wind = notifications.getNotification(1);
        assertEquals("Orkanski vjetar", wind.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default_channel_id_meteo", wind.getChannelId());
        assertNotNull(notificationManager().getNotificationChannel("default_channel_id_meteo"));

        // Sending the content intent starts an activity through the application, whose shadow
        // records the intent.
        wind.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // Building MainActivity from the tap intent checks that the screen starts with the
        // fromNotification extra.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
    }

    @Test
    public void noNotificationWhenWarningsAreSwitchedOff() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking notification1 turns warnings off; SettingsTest shows this click makes
        // isNotificationsWarningEnabled false.
        settings.findViewById(R.id.notification1).performClick();
        receive("3", "Upozorenje: magla", "Gusta magla");
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void savedCitiesAndLanguageAreRegistered() throws Exception {
        // The system starts the instance-id service when Firebase hands out the first token.
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        AtomicInteger registrations = new AtomicInteger();
        // The interceptor is added before any service runs or the main screen starts, so every
        // request whose path begins with /register is counted.
        MeteoApp.getInstance().httpClient().interceptors().add(chain -> {
            if (chain.request().url().getPath().startsWith("/register")) registrations.incrementAndGet();
            return chain.proceed(chain.request());
        });
        runStartedServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The non-empty check makes the test wait for the first saved city; an empty saved list
        // could otherwise match an empty registered list.
        waitUntil(() -> !savedCityIds().isEmpty() && savedCityIds().equals(registered("cities")));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device().getString("pushToken"));
        assertEquals("hr", registered("language"));

        // Locations: search "split", add the first city found, back to the main screen.
        MainActivity main = controller.get();
        main.findViewById(R.id.locations).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        LocationsActivity locations = Robolectric.buildActivity(LocationsActivity.class, opened.intent).setup().get();
        ((EditText) locations.findViewById(R.id.search)).setText("split");
        MainScreen.row((RecyclerView) locations.findViewById(R.id.recycler_view_search), 1).performClick();
        locations.onBackPressed();
        // Handing the locations result to the main screen lets it save and register the added
        // city, so the test waits for two cities on both sides.
        shadowOf(main).receiveResult(opened.intent, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        waitUntil(() -> savedCityIds().size() == 2 && savedCityIds().equals(registered("cities")));

        // The next start has the same cities and language: nothing is sent.
        int sent = registrations.get();
        Robolectric.buildActivity(MainActivity.class).setup();
        AtomicBoolean queueDone = new AtomicBoolean();
        // Tasks on AsyncTask's serial executor run in order, so this marker finishes only after
        // any task queued before it; waiting for it lets such queued work finish before the counts
        // are compared.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queueDone.set(true));
        waitUntil(queueDone::get);
        assertEquals(sent, registrations.get());

        // The test expects language position 2 to register as "de".
        MainScreen.chooseLanguage(main, 2);
        waitUntil(() -> "de".equals(registered("language")));

        // Firebase hands out a new token: the server gets it, though cities and language stay.
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        // The token is read after the new service start and compared with the pushToken field the
        // server stores.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> token.equals(registered("pushToken")));
    }

    /**
     * Severity and kind are fixed, and only the warning index, title and text vary between calls.
     */
    private static void receive(String warningIdx, String title, String text) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("severity", "3").putExtra("kind", "wind").putExtra("warning_idx", warningIdx)
                .putExtra("title", title).putExtra("text", text);
        // Starting the service with the message intent delivers the push directly, with no
        // Firebase delivery involved.
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Opens and closes its own Realm and returns the ids of cities tagged true, sorted by
     * position, in the same order the server list is compared in.
     */
    private static List<Object> savedCityIds() {
        List<Object> ids = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (City city : realm.where(City.class).equalTo("tag", true).findAll().sort("position", Sort.ASCENDING)) {
                ids.add(city.getId());
            }
        }
        return ids;
    }

    /** A field of this device's registration on the server stand-in, cities as a list of ids; null while there is none. */
    private static Object registered(String field) {
        JSONObject device = device();
        if (device == null) return null;
        // optJSONArray returns null for a field that is not an array, so scalar fields such as
        // language and pushToken come back through opt; an array such as [3, 7] becomes the list
        // [3, 7] of ints.
        JSONArray cities = device.optJSONArray(field);
        if (cities == null) return device.opt(field);
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < cities.length(); i++) ids.add(cities.optInt(i));
        return ids;
    }

    /** This device's registration, read back on the server's side (GET /register/devices). */
    private static JSONObject device() {
        // With no saved authToken the device has not registered yet, so null is returned without
        // querying the server.
        String authToken = Preferences.getString("authToken", null);
        if (authToken == null) return null;
        // The base URL comes from the calveno.server property that ServerProcess.start sets.
        try (InputStream in = new URL(System.getProperty("calveno.server") + "/register/devices").openStream()) {
            JSONArray devices = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (authToken.equals(devices.getJSONObject(i).getString("authToken"))) return devices.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are wrapped so that lambdas passed to waitUntil can call this
            // method.
            throw new RuntimeException(e);
        }
    }
}
