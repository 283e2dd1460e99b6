/*
 * Keeps one region forecast row per city and day. updateRegionForecasts sends each day of each
 * MainForecast to createOrUpdate. That method finds the row by city id and noon-of-day instant,
 * creates it if absent, then overwrites its weather values. All of this must run in a Realm write
 * transaction.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RegionForecastRealm extends RealmObject {

    /**
     * Set from the map key, unlike Outlook, which uses the city's own id.
     */
    public int  city_id;
    public Date forecastDay;
    public int  sign;
    public int  bio;
    public float tMin;
    public float tMax;
    public String regionName;
    public String wind;


    public RegionForecastRealm() { }

    public static void updateRegionForecasts(HashMap<Integer, MainForecast> forecastHashMap, Realm realm) {
        for(int cityId : forecastHashMap.keySet()) {
            MainForecast model = forecastHashMap.get(cityId);
            for (RegionForecast forecast : model.getForecast().getRegionForecasts()) {
                //forecast points at one day here
                createOrUpdate(forecast, cityId, model.getForecast().getRegion(), realm);
            }
        }
    }

    public static void createOrUpdate(RegionForecast forecast, int cityId, String region, Realm realm) {
        // day is "yyyy-MM-dd"; stored as noon of that day
        String[] parse = forecast.getDay().split("-");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Croatia/Zagreb"));
        // Calendar months start at 0, so a day string with month 03 sets month index 2.
        cal.set(Integer.valueOf(parse[0]), Integer.valueOf(parse[1])-1, Integer.valueOf(parse[2]), 12, 0, 0);
        // Without this, the current time's milliseconds would stay in the instant. The lookup
        // below would then miss the existing row and a duplicate would be created.
        cal.set(Calendar.MILLISECOND, 0);
        Date day = cal.getTime();

        RealmQuery<RegionForecastRealm> query = realm.where(RegionForecastRealm.class);
        query.equalTo("city_id", cityId);
        query.equalTo("forecastDay", day);
        RegionForecastRealm forecastRealm = query.findFirst();
        if (forecastRealm == null) {
            forecastRealm = new RegionForecastRealm();
            forecastRealm.city_id = cityId;
            forecastRealm.forecastDay = day;
            forecastRealm = realm.copyToRealm(forecastRealm);
            // Only set when the row is created, so an existing row keeps its first region name.
            forecastRealm.regionName = region;
        }
        forecastRealm.sign = forecast.getSign();
        forecastRealm.tMin = forecast.getTmin();
        forecastRealm.tMax = forecast.getTmax();
        forecastRealm.bio = forecast.getBio();
        forecastRealm.wind = forecast.wind;
    }
}
