/*
 * Drives the saved-city editor from end to end. The main screen opens it; the test types searches,
 * taps results, drags and deletes rows, answers Dexter's permission request and feeds GPS fixes.
 * It then hands the editor's result back to the main screen and reads the cities its pages show.
 * The fields hold one main screen per test, created by the first openLocations call and reused
 * when the editor is opened again, together with the current editor and the Intent that started
 * it. openLocations and backToMain repeat the lifecycle calls Android makes around a started
 * activity, so they are used in pairs.
 */
package calveno.sevenofnine.agency.calveno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calveno.sevenofnine.agency.calveno.activity.LocationsActivity;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.adapter.ViewPagerAdapter;
import calveno.sevenofnine.agency.calveno.helper.ItemTouchHelperAdapter;
import calveno.sevenofnine.agency.calveno.helper.SimpleItemTouchHelperCallback;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the saved-city editor opened from the main screen's toolbar, and the rules it rests on.
 */
public class LocationsTest extends AppTest {

    /**
     * Null until the first openLocations call. JUnit creates a new instance for each test, so
     * every test gets its own main screen.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<LocationsActivity> locationsController;
    /**
     * Kept so that backToMain hands the result back under the same Intent that started the editor.
     */
    private Intent locationsIntent;

    @Test
    public void editCitiesAndShowClosest() throws Exception {
        LocationsActivity locations = openLocations();
        // The main screen starts the editor for a result, with request code 10.
        assertEquals(10, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
        // Typing "spl" lists a section header and Split. Index 1 taps Split, which is added after
        // Zagreb, the city the main screen saved by default.
        addFromSearch(locations, "spl", Arrays.asList("Hrvatski gradovi i mjesta", "Split"), 1);
        addFromSearch(locations, "osi", Arrays.asList("Hrvatski gradovi i mjesta", "Osijek"), 1);
        RecyclerView list = locations.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Zagreb", "Split", "Osijek"), rows(list));

        // Osijek dragged to the top, as ItemTouchHelper calls the callback while the row passes the others.
        SimpleItemTouchHelperCallback drag = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter());
        // Moving the row from position 2 to 1 and then to 0 repeats the two swaps a real drag
        // makes. clearView ends the drag, as ItemTouchHelper does when the row is released.
        RecyclerView.ViewHolder osijek = list.findViewHolderForAdapterPosition(2);
        drag.onMove(list, osijek, list.findViewHolderForAdapterPosition(1));
        drag.onMove(list, osijek, list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, osijek);
        ShadowLooper.idleMainLooper();
        // After the drag the order is Osijek, Zagreb, Split, so the trash icon on row 2 deletes
        // Split.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.trash_icon).performClick();
        assertEquals(Arrays.asList("Osijek", "Zagreb"), rows(list));

        // Closest city: the switch asks for the permission through Dexter, then follows the location.
        locations.findViewById(R.id.currentLocationSwitch).performClick();
        ShadowLooper.idleMainLooper();
        answerDexter(PackageManager.PERMISSION_GRANTED);
        // These coordinates make Rijeka the closest city.
        feedLocation(45.34, 14.41);
        assertEquals("Rijeka", text(locations, R.id.closestCityName));

        // Tapping saved row 0, Osijek, sends it back as the city to show. With Rijeka's page
        // placed in front of the saved cities, Osijek ends up on page 1.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.location).performClick();
        assertEquals(Arrays.asList("Rijeka", "Osijek", "Zagreb"), backToMain(locations));
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void searchSectionsAndResultWithoutCity() throws Exception {
        LocationsActivity locations = openLocations();
        EditText search = locations.findViewById(R.id.search);
        // A one-letter term leaves the search frame hidden.
        search.setText("r");
        assertEquals(View.INVISIBLE, locations.findViewById(R.id.search_frame).getVisibility());
        // Normalized and lower-cased names both match; European cities get their own section after the Croatian ones.
        addFromSearch(locations, "bec", Arrays.asList("Europski gradovi", "Beč"), -1);
        addFromSearch(locations, "beč", Arrays.asList("Europski gradovi", "Beč"), -1);
        // A term with no match shows the no-results view and an empty list.
        addFromSearch(locations, "zzz", new ArrayList<>(), -1);
        assertEquals(View.VISIBLE, locations.findViewById(R.id.no_results).getVisibility());
        // Index 3 taps Rim, which comes after the Croatian header, Rijeka and the European header.
        addFromSearch(locations, "ri", Arrays.asList("Hrvatski gradovi i mjesta", "Rijeka", "Europski gradovi", "Rim"), 3);
        assertEquals(Arrays.asList("Zagreb", "Rim"), rows(locations.findViewById(R.id.recycler_view)));

        // Up marks the change but names no city: the pages follow and the first stays shown.
        shadowOf(locations).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(locations).getResultCode());
        assertEquals(Arrays.asList("Zagreb", "Rim"), backToMain(locations));
        assertEquals(0, ((ViewPager) main.get().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void closestCityDeniedAndFarAway() throws Exception {
        LocationsActivity locations = openLocations();
        locations.findViewById(R.id.currentLocationSwitch).performClick();
        ShadowLooper.idleMainLooper();
        answerDexter(PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.showClosestCity());
        assertEquals(locations.getString(R.string.trenutna_lokacija), text(locations, R.id.closestCityName));
        // Going back without changes answers RESULT_CANCELED, and Zagreb is still the only page.
        locations.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locations).getResultCode());
        assertEquals(Arrays.asList("Zagreb"), backToMain(locations));

        // Granted earlier (for a widget): the screen follows the location from the start, and
        // names the closest city once the switch is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = openLocations();
        // This fix near Split arrives while the switch is still off, so the label keeps the
        // generic text until the switch is clicked.
        feedLocation(43.51, 16.45);
        assertEquals(locations.getString(R.string.trenutna_lokacija), text(locations, R.id.closestCityName));
        locations.findViewById(R.id.currentLocationSwitch).performClick();
        assertTrue(Preferences.showClosestCity());
        assertEquals("Split", text(locations, R.id.closestCityName));
        // Over 500 km from every Croatian city the closest city is Zagreb.
        feedLocation(51.51, -0.13);
        assertEquals("Zagreb", text(locations, R.id.closestCityName));
    }

    /** The main screen once the city lists are in, and Locations opened from its toolbar icon. */
    private LocationsActivity openLocations() throws Exception {
        // The main screen is built, and the city import awaited, only the first time; a second
        // call in the same test reuses that screen. The wait needs at least one city above id
        // 100000 and one between 2000 and 100000, so searches can list both sections.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            runStartedServices();
            Realm realm = Realm.getDefaultInstance();
            waitUntil(() -> realm.where(City.class).greaterThan("id", 100000).count() > 0
                    && realm.where(City.class).greaterThan("id", 2000).lessThan("id", 100000).count() > 0);
        }
        main.get().findViewById(R.id.locations).performClick();
        locationsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Pause, then setting up the new activity, then stop follows the order Android uses when
        // one activity covers another. The idle lets the queued work of both activities run.
        main.pause();
        locationsController = Robolectric.buildActivity(LocationsActivity.class, locationsIntent).setup();
        main.stop();
        ShadowLooper.idleMainLooper();
        return locationsController.get();
    }

    /** Hands the result to the main screen as Android does on return, and reads its pages' cities. */
    private List<String> backToMain(LocationsActivity locations) {
        // Valid only after the editor has called finish.
        assertTrue(locations.isFinishing());
        main.restart();
        // Handing over the result between restart and resume matches the point where
        // onActivityResult arrives on a device.
        shadowOf(main.get()).receiveResult(locationsIntent, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        main.resume();
        // The editor is torn down only after the main screen has its result.
        locationsController.stop().destroy();
        ShadowLooper.idleMainLooper();
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        List<String> cities = new ArrayList<>();
        // Reads the page of every position from 0 to count - 1 through the adapter's fragments.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            cities.add(text(((ViewPagerAdapter) pager.getAdapter()).getFragment(i).getView(), R.id.city));
        }
        return cities;
    }

    /** Types the term, checks the results shown and taps the row at the given place (none for -1). */
    private static void addFromSearch(LocationsActivity locations, String term, List<String> expected, int tap) {
        ((EditText) locations.findViewById(R.id.search)).setText(term);
        RecyclerView results = locations.findViewById(R.id.recycler_view_search);
        assertEquals(expected, rows(results));
        // An empty expected list must show the no-results view, and any result hides it.
        assertEquals(expected.isEmpty() ? View.VISIBLE : View.INVISIBLE, locations.findViewById(R.id.no_results).getVisibility());
        if (tap >= 0) {
            // Idling lets the tap's work finish before the next search or check.
            results.findViewHolderForAdapterPosition(tap).itemView.performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The text each row shows: a city name or a section header. */
    private static List<String> rows(RecyclerView list) {
        // Idling first lets the list lay out the rows it is about to report.
        ShadowLooper.idleMainLooper();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            View header = row.findViewById(R.id.search_location_separator);
            // Each row shows either a section header or a city. The header's visibility decides
            // which text is read.
            rows.add(text(row, header != null && header.getVisibility() == View.VISIBLE ? R.id.search_separator_text : R.id.location));
        }
        return rows;
    }

    /** Dexter's own screen asks the system; the user answers the system dialog. */
    private static void answerDexter(int answer) {
        // Dexter asks from its own activity, which the app starts. Building that activity from the
        // queued Intent and answering its last request takes the place of the system dialog.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        // A grant is also recorded with the shadow application, so the app's later permission
        // checks pass. A denial records nothing.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
        assertTrue(dexter.isFinishing());
    }

    private static void feedLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are enabled before the fix is delivered, so listeners on
        // that provider receive it.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Idling runs whatever the fix posted to the main looper before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the activity's whole window, not only its content view.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
