/*
 * Tests the main screen with cities saved directly in Realm. It checks the pages after the app
 * downloads from the server, a pull-to-refresh, every drawer entry, the result codes from
 * Locations and Settings, and a failed refresh. saveCities, find, page and text are
 * package-visible helpers that LegendTest also uses. The NATIVE graphics mode and the fixed 360 by
 * 740 dp mdpi screen let png draw real screenshots into target/; no test compares those images.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calveno.sevenofnine.agency.calveno.activity.LanguageSelectActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.customView.WarningBox;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.Measurement;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PLAN job 2: the main screen's pages, refresh, drawer, and the results of Locations and Settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
public class MainScreenTest extends AppTest {

    /** Saves these cities, in this order, once the app has imported its city list. */
    static void saveCities(int... ids) {
        // Polls until the last id given exists, then marks each city as saved with its index as
        // its position. For example, (1, 4) puts city 1 at position 0 and city 4 at position 1.
        waitUntil(() -> find(ids[ids.length - 1]) != null);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < ids.length; i++) {
            City city = realm.where(City.class).equalTo("id", ids[i]).findFirst();
            city.setTag(true);
            city.setPosition(i);
        }
        realm.commitTransaction();
        realm.close();
        // Clearing the first-time flag lets later starts go straight to the main screen.
        Preferences.setFirstTime(false);
    }

    /**
     * Opens and closes its own Realm, so waitUntil can call it repeatedly. It gives null while the
     * id is not stored yet.
     */
    static City find(int id) {
        Realm realm = Realm.getDefaultInstance();
        City city = realm.where(City.class).equalTo("id", id).findFirst();
        realm.close();
        return city;
    }

    /**
     * Finds a page by its fragment's position argument and throws when no fragment has that
     * position.
     */
    static View page(MainActivity main, int position) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == position) return f.getView();
        }
        throw new AssertionError("no page " + position);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Draws the whole window into an ARGB_8888 bitmap the size of the decor view and writes it as
     * a PNG. The quality value of 100 does not matter, because PNG is lossless.
     */
    static void png(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void twoSavedCitiesShowServerDataAndPullToRefreshDownloadsAgain() throws Exception {
        saveCities(1, 4);
        // Now that the first run is over, the language screen starts the main screen at once, and
        // main is built from that Intent.
        Robolectric.buildActivity(LanguageSelectActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // lastRefreshed becomes non-zero once a city's download lands. Both cities must have
        // landed before their pages are read.
        waitUntil(() -> find(1).lastRefreshed > 0 && find(4).lastRefreshed > 0);
        ShadowLooper.idleMainLooper();

        Realm realm = Realm.getDefaultInstance();
        String[] names = {"Zagreb", "Osijek"};
        for (int position = 0; position < 2; position++) {
            View page = page(main, position);
            int id = position == 0 ? 1 : 4;
            Measurement measured = realm.where(Measurement.class).equalTo("city_id", id).findFirst();
            assertEquals(names[position], text(page, R.id.city));
            // Rounds halves upward: 12.5 gives 13°C and -2.5 gives -2°C.
            assertEquals((int) Math.floor(measured.temperature + 0.5) + "°C", text(page, R.id.temperature));
            assertEquals(View.VISIBLE, page.findViewById(R.id.forecast_for_tomorrow_row).getVisibility());
            assertEquals(View.VISIBLE, page.findViewById(R.id.forecast_for_region_row_2).getVisibility());
            // The server sends a warning for today for ids 1 and 4.
            ViewGroup alerts = page.findViewById(R.id.alerts_container_today);
            AlertRealm alert = realm.where(AlertRealm.class).equalTo("city_id", id).findFirst();
            assertTrue(alerts.getChildAt(0) instanceof WarningBox);
            assertEquals(alert.text, text(alerts.getChildAt(0), R.id.content));
            // A coastal event gets its own title.
            ((WarningBox) alerts.getChildAt(0)).setData(2, "06:00", "coast event", alert);
            assertEquals("OBALNI DOGAĐAJ", text(alerts.getChildAt(0), R.id.title));
        }
        realm.close();
        png(main, "target/main-two-cities.png");
        View scroll = page(main, 0).findViewById(R.id.scrollview);
        // Scrolls so the block of today's forecast is at the top for the second screenshot. It
        // then scrolls back to 0, because a pull starts a refresh only while the child is scrolled
        // to its top.
        scroll.scrollTo(0, ((View) page(main, 0).findViewById(R.id.forecast_for_today_title).getParent()).getTop());
        png(main, "target/main-two-cities-forecasts.png");
        scroll.scrollTo(0, 0);

        // Pull down on the first page: the spinner shows; SwipeRefreshLayout calls its listener
        // when the spinner lands, which Robolectric (drawing no frames) never reaches: call it.
        SwipeRefreshLayout swipe = page(main, 0).findViewById(R.id.swipeRefreshLayout);
        long before = find(1).lastRefreshed;
        long t = SystemClock.uptimeMillis();
        // A down event, 20 moves of 40 px each (800 px in all) and an up event at y 900 drag far
        // enough to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 20; i++) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + i * 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(swipe.isRefreshing());
        // mListener is a private field of SwipeRefreshLayout, so it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A newer lastRefreshed together with a stopped spinner shows that the second download ran
        // to its end.
        waitUntil(() -> find(1).lastRefreshed > before && !swipe.isRefreshing());

        // Each drawer entry opens its screen.
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            ShadowLooper.idleMainLooper();
            drawer.getChildAt(i).findViewById(R.id.top_layer).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The video entry starts an Intent with no component, so its data path is recorded in
            // place of a class name.
            opened.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getData().getPath());
        }
        assertEquals(Arrays.asList("/media/hrtprognoza/vrijeme19.mp4", ".activity.WebcamsListActivity", ".activity.TrafficActivity",
                ".activity.RadarActivity", ".activity.NauticalActivity", ".activity.SettingsActivity"), opened);
    }

    @Test
    public void locationsResultMovesToTheCityAndSettingsResultReloadsLanguage() {
        saveCities(1, 4);
        // The widget's city id picks the first page shown: city 4 is saved at position 1.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("widgetCityId", "4")).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());

        // Locations returns the city to show in the bits above the lowest; the lowest bit says the list changed.
        pager.setCurrentItem(0, false);
        main.findViewById(R.id.locations).performClick();
        Intent locations = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // 4 << 8 is 1024, which names city 4 with the lowest bit clear, so the pager moves back to
        // page 1.
        shadowOf(main).receiveResult(locations, 4 << 8, null);
        assertEquals(1, pager.getCurrentItem());
        // City 2 is saved at position 2. (2 << 8) | RESULT_FIRST_USER is 513, which names city 2
        // and marks the change, so the pager has three pages and shows the third.
        saveCities(1, 4, 2);
        main.findViewById(R.id.locations).performClick();
        locations = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(main).receiveResult(locations, (2 << 8) | Activity.RESULT_FIRST_USER, null);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        // Settings answers RESULT_FIRST_USER when the language changed: the screen comes back in it.
        ((RecyclerView) main.findViewById(R.id.drawer_list)).getChildAt(5).findViewById(R.id.top_layer).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The language is stored here, as Settings would store it before answering.
        Preferences.setLanguage("en");
        shadowOf(main).receiveResult(settings, Activity.RESULT_FIRST_USER, null);
        ShadowLooper.idleMainLooper();
        // After idling, the drawer is read again through the controller's activity, and its first
        // entry now reads in English.
        RecyclerView drawer = controller.get().findViewById(R.id.drawer_list);
        assertEquals("Video forecast", text(drawer.getChildAt(0), R.id.title));
    }

    @Test
    public void refreshFailureStopsSpinnersAndSaysServerError() throws Exception {
        // A saved city the server does not know: it answers 404.
        waitUntil(() -> find(1) != null);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // City 999 is built with City.fromJsonArray and saved at position 0 as the only saved
        // city.
        City unknown = realm.copyToRealm(City.fromJsonArray(new JSONArray("[[999, 999, 45.0, 16.0, \"Nigdje\", \"nigdje\"]]")).get(0));
        unknown.setTag(true);
        unknown.setPosition(0);
        realm.commitTransaction();
        realm.close();
        Preferences.setFirstTime(false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The error is reported as a toast, and the test waits for that toast to know the failed
        // download has finished.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) page(main, 0).findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // Nothing is stored from the failed download, so lastRefreshed stays 0.
        assertEquals(0, find(999).lastRefreshed);
    }
}
