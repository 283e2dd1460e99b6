/*
 * Drives the home-screen widget providers end to end. addWidget reads a provider's configuration
 * activity from its XML metadata, installs and binds a widget id on the shadow AppWidgetManager,
 * and builds that screen. Each test then picks a city or the current location and taps done. Work
 * the app enqueues through JobScheduler is captured by the WorkQueue shadow and replayed by
 * runWork through UpdateWidgetService, after which widget views are read back by id. Before each
 * test, startApp empties the queue and waits until Realm holds cities.
 */
package calveno.sevenofnine.agency.calveno.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import calveno.sevenofnine.agency.calveno.AppTest;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.activity.TutorialActivity;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.Measurement;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home-screen widgets added, configured and redrawn the way a launcher and the system do it.
 */
@Config(shadows = {WidgetsTest.WorkQueue.class, WidgetsTest.NoWallpaper.class})
public class WidgetsTest extends AppTest {

    /** The system's JobScheduler keeps the work JobIntentService enqueues; Robolectric's drops it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static so the shadow instances and the test share one queue. startApp clears
         * it before each test.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The item is recorded before the normal shadow behavior so runWork can replay its
            // intent later.
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    /** Robolectric's own WallpaperManager shadow names a class android-all 35 lacks. */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
    }

    // JUnit builds a new instance for each test, so nextId restarts at 1 and each test's first
    // widget is id 1.
    private final Application app = RuntimeEnvironment.getApplication();
    private int nextId = 1;

    @Before
    public void startApp() throws Exception {
        WorkQueue.work.clear();
        // The configuration screens search the City table, so setup waits until that table is
        // non-empty.
        waitUntil(() -> Realm.getDefaultInstance().where(City.class).count() > 0);
        runStartedServices();
    }

    /** Hands each enqueued work item's intent to UpdateWidgetService, one after another, as the job does. */
    private static void runWork() {
        // Idling first lets work posted to the main looper be enqueued before the queue is
        // drained.
        ShadowLooper.idleMainLooper();
        while (!WorkQueue.work.isEmpty()) {
            // Items are taken in order, and any work enqueued while one is handled is picked up by
            // the same loop.
            Intent intent = WorkQueue.work.remove(0).getIntent();
            // A fresh service instance handles each item.
            Robolectric.buildService(UpdateWidgetService.class).create().get().onHandleWork(intent);
        }
    }

    private Activity addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        return addWidget(provider, null);
    }

    /**
     * The launcher binds a new widget of the provider and starts the configuration its XML names;
     * with a saved state, the screen is the one Android recreates from it.
     */
    private Activity addWidget(Class<? extends AppWidgetProvider> provider, Bundle saved) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        PackageManager pm = app.getPackageManager();
        // The provider's appwidget metadata XML is parsed only up to its first start tag, the root
        // element that carries the configure attribute.
        XmlResourceParser xml = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA).loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlPullParser.START_TAG) ;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        // The configure value is read from the android namespace and becomes the configuration
        // activity's component.
        info.configure = new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
        // Ids run 1, 2, 3 in the order widgets are added, and the checks in
        // eachWidgetKindShowsItsCityAndOpensTheApp rely on that order.
        int id = nextId++;
        // The intent carries the widget id as a launcher's would, so the screen knows which widget
        // it configures.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class), configure);
        // One system service on a device; under Robolectric each context has its own manager.
        for (Context context : new Context[]{app, screen.get()}) {
            shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
            // The id is bound on every manager before setup, since the screen's lifecycle calls
            // run inside setup below.
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, cn);
        }
        // With a saved Bundle, setup hands it to onCreate and onRestoreInstanceState, as after a
        // recreation.
        return (saved == null ? screen.setup() : screen.setup(saved)).get();
    }

    private static void pickCity(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.search)).setText(name.substring(0, 3));
        RecyclerView results = screen.findViewById(R.id.recycler_view_search);
        // Laying the results out at 1000 by 2000 px creates their child views without a window
        // pass. Only rows that fit in that area are searched.
        results.layout(0, 0, 1000, 2000);
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView row = results.getChildAt(i).findViewById(R.id.location);
            if (row != null && name.contentEquals(row.getText())) {
                results.getChildAt(i).performClick();
                return;
            }
        }
        // Reaching this line means no laid-out row held the name.
        throw new AssertionError("no result " + name);
    }

    private static void menu(Activity screen, int item) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The item must be enabled, so a done action the screen has not yet allowed fails the test
        // instead of being called anyway.
        assertTrue(toolbar.getMenu().findItem(item).isEnabled());
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(item));
    }

    private View widget(int id) {
        // Returns the view Robolectric built from the RemoteViews this widget id last received.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static String temperature(int cityId) {
        float t = Realm.getDefaultInstance().where(Measurement.class).equalTo("city_id", cityId).findFirst().temperature;
        // Rounds half up to a whole degree and adds the degree sign and C. For example, 21.5 gives
        // 22, -0.5 gives 0 and -0.6 gives -1.
        return (int) Math.floor(t + 0.5) + "\u00B0C";
    }

    private static Location at(double lat, double lng, long age) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix time is age milliseconds in the past, which lets tests make a fix stale or
        // fresh.
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }

    @Test
    public void eachWidgetKindShowsItsCityAndOpensTheApp() throws Exception {
        Class<?>[] providers = {SmallWidgetProvider.class, SmallWidgetProvider2x1.class, BigWidgetProvider.class,
                SmallWidgetProvider5x1.class, WidgetProvider5x2.class};
        String[] cities = {"Split", "Osijek"};
        int[] backgrounds = {R.id.button2, R.id.button3, R.id.button1};
        for (int i = 0; i < providers.length; i++) {
            Activity screen = addWidget(providers[i].asSubclass(AppWidgetProvider.class));
            // For example, i = 2 gives widget id 3, Split and button1.
            pickCity(screen, cities[i % 2]);
            screen.findViewById(backgrounds[i % 3]).performClick();
            menu(screen, R.id.done);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
        // Nothing is drawn until the queued work is replayed.
        runWork();

        for (int id = 1; id <= providers.length; id++) {
            View v = widget(id);
            assertEquals(cities[(id - 1) % 2], text(v, R.id.city));
            // Odd ids show Split, whose measurement is stored under city_id 2. Even ids show
            // Osijek, stored under 4.
            assertEquals(temperature(id % 2 == 1 ? 2 : 4), text(v, R.id.temperature));
            assertEquals(View.VISIBLE, v.findViewById(R.id.weather_sign).getVisibility());
            // Ids 3 and 5 are BigWidgetProvider and WidgetProvider5x2, the kinds whose layout has
            // tempMax_cell_4.
            if (id == 3 || id == 5) {
                assertTrue(text(v, R.id.tempMax_cell_4).matches("-?\\d+"));
            }
        }
        // White, black and transparent backgrounds: the black one has the black layout's white text.
        assertNotEquals(Color.WHITE, ((TextView) widget(1).findViewById(R.id.city)).getCurrentTextColor());
        // Widget 1 was configured with button2 and widget 2 with button3, and only widget 2's
        // layout has white text.
        assertEquals(Color.WHITE, ((TextView) widget(2).findViewById(R.id.city)).getCurrentTextColor());

        // A tap opens the app at the widget's city.
        Preferences.setFirstTime(false);
        widget(2).findViewById(R.id.container).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(TutorialActivity.class, tap).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Widget 2 shows Osijek, so the extra is city id 4, passed as a string.
        assertEquals("4", main.getStringExtra("widgetCityId"));
    }

    @Test
    public void locationWidgetFollowsTheDevice() throws Exception {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // The last known fix is in Rijeka and 48 hours old, that is 48 × 3,600,000 ms.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.3271, 14.4422, 48 * 3600_000L));

        Activity screen = addWidget(SmallWidgetProvider.class);
        menu(screen, R.id.current_location);
        Intent ask = shadowOf(app).getNextStartedActivity();
        // Choosing the current location starts Dexter's permission activity, which the test builds
        // from that intent.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED for each requested
        // permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Idling runs the callbacks that follow the grant, after which the screen reads the last
        // known fix.
        ShadowLooper.idleMainLooper();
        // On the first grant the screen names the city nearest the fix.
        View shown = screen.getWindow().getDecorView();
        assertEquals("Rijeka", text(shown, R.id.closestCityName));
        assertEquals("Rijeka", text(shown, R.id.selected_city));
        menu(screen, R.id.done);
        runWork();
        assertEquals("Rijeka", text(widget(1), R.id.city));
        assertEquals(View.VISIBLE, widget(1).findViewById(R.id.widgetLocation).getVisibility());
        assertEquals(View.GONE, widget(1).findViewById(R.id.warningsLayout).getVisibility());

        // Ten minutes ago fixes in Split (the request asks for two) reached LocationUpdateReceiver.
        locations.simulateLocation(at(43.5081, 16.4402, 600_000L));
        locations.simulateLocation(at(43.5081, 16.4402, 600_000L));
        runWork();
        assertEquals("Split", text(widget(1), R.id.city));
        assertEquals(View.VISIBLE, widget(1).findViewById(R.id.warningsLayout).getVisibility());

        // Now the dispatcher's alarm fires: it redraws the widgets and starts LocationChangeService,
        // which asks for a fix as the last one is old; the next one comes from Zagreb.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The earliest alarm the app scheduled is fired, which runs its PendingIntent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm starts services and those enqueue widget work, so the two are run in
        // this order.
        runStartedServices();
        runWork();
        // Until a fresh fix arrives, the widget keeps the last city.
        assertEquals("Split", text(widget(1), R.id.city));
        // An age of 0 makes this fix current, and the widget moves to Zagreb once its work runs.
        locations.simulateLocation(at(45.8150, 15.9819, 0));
        runWork();
        assertEquals("Zagreb", text(widget(1), R.id.city));
    }

    @Test
    public void cityWithoutDataAndScreenBackFromSettings() throws Exception {
        // A city the server does not know (it answers 404): the widget still names it.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A city missing from the server's data is inserted in its own transaction, and the Realm
        // is closed before the screen searches for it.
        realm.copyToRealm(City.fromJsonArray(new JSONArray("[[999, 999, 45.0, 16.0, \"Nigdje\", \"nigdje\"]]")).get(0));
        realm.commitTransaction();
        realm.close();
        Activity screen = addWidget(SmallWidgetProvider.class);
        pickCity(screen, "Nigdje");
        menu(screen, R.id.done);
        runWork();
        assertEquals("Nigdje", text(widget(1), R.id.city));

        // Sent to the system settings for the location permission, the user grants it there and
        // Android recreates the screen, which switches to the current location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Bundle saved = new Bundle();
        // This is the key and value the recreated screen reads back to know it had sent the user
        // away for the permission.
        saved.putBoolean("waiting_permission", true);
        // This builds a new configuration screen for widget id 2, not the first screen again.
        screen = addWidget(SmallWidgetProvider.class, saved);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.current_location_text).getVisibility());
        menu(screen, R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void measuredTimeTextPerLanguage() throws Exception {
        Activity screen = addWidget(SmallWidgetProvider.class);
        pickCity(screen, "Zadar");
        menu(screen, R.id.done);
        runWork();
        // Croatian: only "u <hour>" is bold, not the word for hours after it.
        Spanned hr = (Spanned) ((TextView) widget(1).findViewById(R.id.timeOfMeasure)).getText();
        int boldEnd = 0;
        // The latest end among the bold spans marks where bold text stops.
        for (StyleSpan bold : hr.getSpans(0, hr.length(), StyleSpan.class)) boldEnd = Math.max(boldEnd, hr.getSpanEnd(bold));
        // For example, in "Izmjereno u 9 sati" with bold ending after "9", the rest is " sati",
        // which matches.
        assertTrue(hr.toString(), hr.toString().matches("Izmjereno u \\d+ sat[ai]?") && hr.toString().substring(boldEnd).matches(" sat[ai]?"));

        for (String[] language : new String[][]{{"en", "Measured at \\d+:00"}, {"de", "Gemessen um \\d+:00"}}) {
            Preferences.setLanguage(language[0]);
            // The update is sent explicitly to SmallWidgetProvider for widget id 1, as the system
            // sends it, and runWork replays the resulting work.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SmallWidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
            runWork();
            // For English and German only the text is checked, not its spans.
            assertTrue(text(widget(1), R.id.timeOfMeasure).matches(language[1]));
        }
    }
}
