/*
 * Stores daily city forecasts as Realm rows keyed by city id plus forecast day.
 * updateCityForecasts walks every MainForecast in the map and passes each of its city forecasts to
 * createOrUpdate. createOrUpdate turns the day string into a noon Date, finds or inserts the
 * matching row, then overwrites its values. Callers need an open write transaction, as Realm
 * requires for copyToRealm and for changing managed objects.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class CityForecastRealm extends RealmObject {

    public int city_id;

    public Date forecastDay;
    public String forecastCity;

    public int sign;

    public float tMin;

    public float tMax;

    public int uvSign;

    public static void updateCityForecasts(HashMap<Integer, MainForecast> allData, Realm realm) {
        for (int key : allData.keySet()) {
            for (CityForecast cityForecast : allData.get(key).getForecast().getCityForecasts()) {
                createOrUpdate(cityForecast, key, realm);
            }
        }
    }

    public static void createOrUpdate(CityForecast cityForecast, int cityKey, Realm realm) {

        //convert date
        String tmp[] = cityForecast.getDay().split("-");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Croatia/Zagreb"));
        // The day is split on '-' as year, month, day, and Calendar months are zero-based; for
        // example, "2020-03-05" becomes year 2020, month index 2, day 5, at 12:00:00.
        c.set(Integer.valueOf(tmp[0]), Integer.valueOf(tmp[1])-1, Integer.valueOf(tmp[2]), 12, 0, 0);
        // Calendar.getInstance keeps the current millisecond, so it is zeroed here; otherwise the
        // Date would differ between calls and the forecastDay lookup below would miss existing
        // rows.
        c.set(Calendar.MILLISECOND, 0);
        Date day = c.getTime();

        RealmQuery<CityForecastRealm> query = realm.where(CityForecastRealm.class);
        query.equalTo("city_id", cityKey);
        query.equalTo("forecastDay", day);
        CityForecastRealm cityForecastRealm = query.findFirst();
        // When no row exists for this city and day, an unmanaged object with the key fields is
        // copied in, and the managed copy receives the writes below.
        if (cityForecastRealm == null) {
            CityForecastRealm cfr = new CityForecastRealm();
            cfr.city_id = cityKey;
            cfr.forecastDay = day;
            cityForecastRealm = realm.copyToRealm(cfr);
        }

        cityForecastRealm.sign = cityForecast.getSign();
        cityForecastRealm.tMin = cityForecast.getTmin();
        cityForecastRealm.tMax = cityForecast.getTmax();
        cityForecastRealm.uvSign = cityForecast.getUvSign();
        cityForecastRealm.forecastCity = cityForecast.forecastCity;
    }
}
