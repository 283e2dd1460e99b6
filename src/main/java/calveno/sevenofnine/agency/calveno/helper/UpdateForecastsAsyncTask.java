/*
 * Stores one downloaded batch of forecasts, keyed by city id, in Realm on a background thread.
 * Seven model updaters write inside a single transaction. If any of them throws a
 * RuntimeException, the whole transaction is cancelled, and no preferences are set and no widgets
 * are refreshed. Otherwise each known city gets its sunrise and sunset as Zagreb-time hour and
 * minute, plus a refresh timestamp. After the commit, two last-updated preferences are written and
 * every widget update is started.
 */
package calveno.sevenofnine.agency.calveno.helper;

import android.os.AsyncTask;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.CityForecastRealm;
import calveno.sevenofnine.agency.calveno.model.MainForecast;
import calveno.sevenofnine.agency.calveno.model.Measurement;
import calveno.sevenofnine.agency.calveno.model.Outlook;
import calveno.sevenofnine.agency.calveno.model.RegionForecastRealm;
import calveno.sevenofnine.agency.calveno.model.SeaForecast;
import calveno.sevenofnine.agency.calveno.model.TextForecastRealm;
import calveno.sevenofnine.agency.calveno.widget.UpdateWidgetService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UpdateForecastsAsyncTask extends AsyncTask<HashMap<Integer, MainForecast>, Void, Void> {
    @Override protected Void doInBackground(HashMap<Integer, MainForecast>... params) {
        Realm realm = Realm.getDefaultInstance();
        // Read once, so every city refreshed in this run gets the same timestamp.
        long now = System.currentTimeMillis();

        realm.beginTransaction();
        // Only the first argument passed to execute is used.
        HashMap<Integer, MainForecast> forecasts = params[0];
        try {
            Measurement.updateMeasurements(forecasts, realm);
            CityForecastRealm.updateCityForecasts(forecasts, realm);
            RegionForecastRealm.updateRegionForecasts(forecasts, realm);
            SeaForecast.updateSeaForecast(forecasts, realm);
            TextForecastRealm.updateTextForecasts(forecasts, realm);
            AlertRealm.updateAlerts(forecasts, realm);
            Outlook.updateOutlook(forecasts, realm);
        } catch (RuntimeException e) {
            // Unexpected forecast data: nothing of this download is kept.
            realm.cancelTransaction();
            realm.close();
            return null;
        }

        // Reached only when all seven updaters succeeded, though the city loop and commit still
        // follow.
        Preferences.setLastUpdatedForecasts();

        RealmResults<City> cities = realm.where(City.class).findAll();
        DateTimeZone timeZone = DateTimeZone.forID("Europe/Zagreb");

        for (City city : cities) {
            try {
                // Cities missing from the map keep their previous sun times and lastRefreshed.
                MainForecast forecast = forecasts.get(city.getId());
                // Sun times are written only when both sunrise and sunset are present.
                if (forecast != null && forecast.sun != null && forecast.sun.sunrise != null && forecast.sun.sunset != null) {
                    DateTime sunrise = new DateTime(Util.ISO8601toEpoch(forecast.sun.sunrise));
                    DateTime sunset = new DateTime(Util.ISO8601toEpoch(forecast.sun.sunset));

                    // Example: a sunrise at 04:10 UTC in summer, Zagreb being two hours ahead,
                    // stores hourSunrise 6 and minuteSunrise 10.
                    DateTime sunrise2 = sunrise.toDateTime(timeZone);
                    DateTime sunset2 = sunset.toDateTime(timeZone);
                    city.hourSunrise = sunrise2.getHourOfDay();
                    city.hourSunset = sunset2.getHourOfDay();
                    city.minuteSunrise = sunrise2.getMinuteOfHour();
                    city.minuteSunset = sunset2.getMinuteOfHour();
                }

                if (forecast != null) {
                    city.lastRefreshed = now;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        realm.commitTransaction();
        realm.close();

        // A second, text form of the update time, written only after a successful commit.
        Preferences.setString("lastUpdatedForecasts", Util.getTimeTxt());
        updateWidgets();
        return null;
    }

    private void updateWidgets() {
        UpdateWidgetService.startWidgetsUpdate(MeteoApp.getInstance().getApplicationContext(), true, true, true, false);
    }
}
