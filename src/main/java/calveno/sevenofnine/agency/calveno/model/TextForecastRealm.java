/*
 * Stores each city's daily text forecasts in Realm, keyed by city id and forecast date.
 * updateTextForecasts walks every city's MainForecast and hands each TextForecast to
 * createOrUpdate, which turns the day string into a noon Date, finds or creates the matching row
 * and overwrites its text. Neither method opens a transaction, so the caller must already be
 * inside a Realm write transaction.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class TextForecastRealm extends RealmObject {

    public Date forecastDay; // Date from local TextForecast.java "day" field
    public int city_id;
    public String regionName;
    public String text;

    public static void updateTextForecasts(HashMap<Integer, MainForecast> listWeatherData, Realm realm) {

        for (int city_id : listWeatherData.keySet()) {
            MainForecast data = listWeatherData.get(city_id);
            ArrayList<TextForecast> localTextForecasts = data.getForecast().getTextForecasts();
            // Cities whose forecast has no text forecast list are skipped instead of failing.
            if (localTextForecasts == null) continue;
            for (TextForecast textForecast : localTextForecasts)
                createOrUpdate(textForecast, city_id, data.getForecast().getRegion(), realm);
        }
    }

    public static void createOrUpdate(TextForecast textForecast, int city_id, String regionName, Realm realm) {

        // Create or update forecast text
        String[] dayTokens = textForecast.getDay().split("-");
        Calendar tmpCalendar = Calendar.getInstance(TimeZone.getTimeZone("Croatia/Zagreb"));
        // The day string is split on dashes into year, month and day, and the month is decremented
        // because Calendar months start at zero. The time is pinned to 12:00:00.000, so the same
        // day always yields an equal Date, which the forecastDay equality query relies on.
        tmpCalendar.set(Integer.valueOf(dayTokens[0]), Integer.valueOf(dayTokens[1]) - 1, Integer.valueOf(dayTokens[2]), 12, 0, 0);
        tmpCalendar.set(Calendar.MILLISECOND, 0);
        Date forecastDate = tmpCalendar.getTime();

        RealmQuery<TextForecastRealm> existingItemQuery = realm.where(TextForecastRealm.class);
        existingItemQuery.equalTo("city_id", city_id);
        existingItemQuery.equalTo("forecastDay", forecastDate);
        RealmResults< TextForecastRealm > existingItems = existingItemQuery.findAll();

        TextForecastRealm r = null;
        if (existingItems.size() == 0) {
            r = new TextForecastRealm();
            r.city_id = city_id;
            r.forecastDay = forecastDate;
            r = realm.copyToRealm(r);
            // regionName is set only on newly created rows; an existing row keeps the region it
            // already stored.
            r.regionName = regionName;
        } else {
            r = existingItems.first();
        }

        // Simple cleanup for text returned by the backend (tabs, whitespace after linebreaks, etc.)
        r.text = textForecast.getForecast().replace("\n       ", " ").replace("\t", "");
    }
}
