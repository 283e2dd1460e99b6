/*
 * Checks the data a fresh install sets up and the pruning of dated rows, both against the default
 * Realm. The first test runs the services the app queued at start, waits for the city and moon
 * imports, and then reads the default preferences. The second test writes forecasts and alerts for
 * three days and lets ClearOldAsyncTask remove the oldest. Each test opens its own Realm instance
 * and closes it at the end, and the base class deletes the store afterwards.
 */
package calveno.sevenofnine.agency.calveno;

import android.location.Location;

import org.junit.Test;

import java.util.Date;
import java.util.List;

import calveno.sevenofnine.agency.calveno.helper.ClearOldAsyncTask;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.CityForecastRealm;
import calveno.sevenofnine.agency.calveno.model.Moon;
import calveno.sevenofnine.agency.calveno.model.MoonKt;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PLAN job 13: what a fresh install imports and keeps, and the clean-up of old forecasts. */
public class DataUpkeepTest extends AppTest {

    @Test
    public void freshInstallHasCitiesMoonPhasesAndDefaultSettings() throws Exception {
        // The import happens in services the app queued when it started, so they must run before
        // any city can appear. waitUntil then polls while they work in the background.
        runStartedServices();
        Realm realm = Realm.getDefaultInstance();
        // One id is awaited from each id range used below. Waiting for all three keeps the test
        // from reading a list that is only partly imported.
        waitUntil(() -> realm.where(City.class).equalTo("id", 1).count() == 1
                && realm.where(City.class).equalTo("id", 2001).count() == 1
                && realm.where(City.class).equalTo("id", 100001).count() == 1);

        Location sesvete = new Location("test");
        sesvete.setLatitude(45.8306);
        sesvete.setLongitude(16.1164);
        // For these coordinates findClosestTo picks Sesvete. Its mapped id is 1, the same as the
        // first id awaited above.
        City closest = City.findClosestTo(realm, sesvete);
        assertEquals("Sesvete", closest.getName());
        assertEquals(1, closest.getMappedId());
        City vienna = realm.where(City.class).equalTo("id", 100001).findFirst();
        assertEquals("Beč", vienna.getName());
        assertTrue(vienna.isEuropeanCity());

        // Every phase in the bundled list must be stored. A phase from the middle of the list is
        // looked up by its timestamp, multiplied by 1000 to turn seconds into milliseconds, and
        // must give back the same phase.
        List<Moon> phases = MoonKt.readInitialMoon();
        assertEquals(phases.size(), realm.where(Moon.class).count());
        Moon phase = phases.get(phases.size() / 2);
        assertEquals(phase.getPhase(), MoonKt.getPhaseTime(realm, phase.getTimestamp() * 1000).getPhase());
        realm.close();

        assertTrue(Preferences.isFirstTime());
        assertEquals("hr", Preferences.language());
        assertTrue(Preferences.windKmh());
        assertTrue(Preferences.isNotificationsWarningEnabled());
        assertFalse(Preferences.showClosestCity());
    }

    @Test
    public void clearOldRemovesOldForecastsAndAlertsButKeepsCurrentOnes() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Days -4, -1 and 0 count from today. Each day gets a forecast at noon and an alert
        // running from that day's start to the next day's start, with alert ids 6, 9 and 10.
        for (int day : new int[]{-4, -1, 0}) {
            CityForecastRealm forecast = new CityForecastRealm();
            forecast.city_id = 1;
            forecast.forecastDay = new Date(Util.getDayStart(day).getTime() + 12 * 3600_000L);
            realm.copyToRealm(forecast);
            AlertRealm alert = new AlertRealm();
            alert.id = 10 + day;
            alert.city_id = 1;
            alert.begin = Util.getDayStart(day);
            alert.end = Util.getDayStart(day + 1);
            realm.copyToRealm(alert);
        }
        realm.commitTransaction();

        // The task runs off the main thread, and waitUntil idles the looper until two of the three
        // forecasts remain.
        new ClearOldAsyncTask().execute();
        waitUntil(() -> realm.where(CityForecastRealm.class).count() == 2);
        // Yesterday's stay; those of four days ago are gone.
        assertEquals(0, realm.where(CityForecastRealm.class).lessThan("forecastDay", Util.getDayStart(-3)).count());
        // Only the alert from day -4 ends before day -2, because it ends at day -3, so it is the
        // one removed.
        assertEquals(2, realm.where(AlertRealm.class).count());
        assertEquals(0, realm.where(AlertRealm.class).lessThan("end", Util.getDayStart(-2)).count());
        realm.close();
    }
}
