/*
 * Realm-backed city record with lookups for the nearest city, daylight and sunrise times. Cities
 * with ids from 2000 up to 99999 take that data from another city through mapped_id. getMappedId
 * resolves that target, and isDay and getSunrise open their own Realm instance to read the mapped
 * city. findClosestTo scans cities below id 100000 with an equirectangular distance, biases a few
 * low ids, falls back to Zagreb beyond 500 km, and caches the answer in Preferences keyed by the
 * rounded location. fromJsonArray builds unmanaged cities from the compact JSON rows used by the
 * import services.
 */
package calveno.sevenofnine.agency.calveno.model;

import android.location.Location;

import calveno.sevenofnine.agency.calveno.Preferences;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

public class City extends RealmObject {

    /**
     * Primary key. equals and hashCode use only this field, so two objects with the same id are
     * equal whatever their other fields hold.
     */
    @PrimaryKey
    private int id;
    public int mapped_id;
    private double lat;
    private double lng;
    private String name;
    public String nameNormalized;
    public String nameLowercased;
    public String closest_name;
    /**
     * Stays -1 until setPosition is called.
     */
    private int position = -1;
    private boolean tag;
    public int hourSunrise;
    public int minuteSunrise;
    public int hourSunset;
    public int minuteSunset;
    public long lastRefreshed;

    public City() {
    }

    public boolean isTag() {
        return tag;
    }

    public void setTag(boolean tag) {
        this.tag = tag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public int getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        City city = (City) o;

        return id == city.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Equirectangular approximation in metres on a 6371000 m sphere. city1 must already be in
     * radians, while city2 is given in degrees and converted here. E.g. (0,0) rad to (0°,1°) gives
     * 6371000 × 0.017453 ≈ 111195 m.
     */
    public static float calculateDistApproximate(double city1_lat, double city1_long, double city2_lat, double city2_long) {

        city2_lat = Math.toRadians(city2_lat);
        city2_long = Math.toRadians(city2_long);
        double delta_lat = city2_lat - city1_lat;
        double delta_long = city2_long - city1_long;
        double ave_lat = (city1_lat + city2_lat) / 2;
        double actual_dx = 6371000 * delta_long * Math.cos(ave_lat);
        double actual_dy = 6371000 * delta_lat;
        double dist = Math.sqrt(actual_dx * actual_dx + actual_dy * actual_dy);
        return (float) (dist);
    }

    public static City findClosestTo(Realm realm, Location p1) {

        // The cache key rounds both coordinates to four decimals, so latitude moves of under about
        // 11 m usually reuse the cached id.
        String key = "closestCacheId" + String.format("%.4f", p1.getLatitude()) + String.format("%.4f", p1.getLongitude());
        if (Preferences.getString("cachedCityPosition", "").equals(key)) {
            int cached = Preferences.getInt("cachedCityId",0);
            if (cached > 0) {
                RealmQuery<City> queryFirst = realm.where(City.class);
                queryFirst.equalTo("id", cached);
                City first = queryFirst.findFirst();
                if (first != null)
                    return first;
            }
        }
        float closestDist = 10000000000f; //infinity
        City winner = null;
        double lat1 = Math.toRadians(p1.getLatitude());
        double lon1 = Math.toRadians(p1.getLongitude());
        RealmQuery<City> query = realm.where(City.class);
        // Only ids below 100000 compete, so European cities never win here.
        query.lessThan("id", 100000);

        RealmResults<City> all = query.findAll();

        float tempDist;
        for (City c : all) {
            tempDist = calculateDistApproximate(lat1, lon1, c.getLat(), c.getLng());

            // Ids below 100 get their distance shrunk by hackDistance, e.g. 300 km for id 2
            // becomes 120 km.
            if (c.getId() < 100)
                tempDist = hackDistance(tempDist, c.getId());

            if (tempDist < closestDist) {
                closestDist = tempDist;
                winner = c;
            }
        }

        // A nearest candidate farther than 500 km is replaced by the city named Zagreb. If no such
        // city is stored, winner becomes null and nothing is cached.
        if (closestDist / 1000f > 500f) {
            RealmQuery<City> query_zg = realm.where(City.class);
            query_zg.equalTo("name", "Zagreb");
            winner = query_zg.findFirst();
        }

        if (winner != null) {
            Preferences.setString("cachedCityPosition", key);
            Preferences.setInt("cachedCityId", winner.id);
        }
        return winner;
    }

    public boolean isActualCity() {
        // True for ids below 2000 and from 100000 up; for other ids, true only when mapped_id
        // equals the city's own id.
        return getMappedId() == id;
    }

    public boolean isDay() {
        if (!isActualCity()) {
            Realm realm = Realm.getDefaultInstance();
            boolean result = true;
            RealmQuery<City> query = realm.where(City.class);
            query.equalTo("id", getMappedId());
            City city = query.findFirst();

            if (city != null) {
                result = city.isDay();
            }
            realm.close();
            return result;
        }
        // A zero sunrise or sunset hour counts as missing data, and such cities are always
        // reported as day.
        int h1 = hourSunrise, min1 = minuteSunrise, h2 = hourSunset, min2 = minuteSunset;
        if (h1==0) h1 = 6;
        if (h2==0) h2 = 19;

        if (hourSunrise == 0 || hourSunset == 0) return true;

        // The current time is taken in the Europe/Zagreb zone whatever the device zone is. Both
        // bounds are exclusive, so with sunrise at 6:00 (360), 6:00 itself is not day but 6:01 is.
        DateTime dt = new DateTime().withZone(DateTimeZone.forID("Europe/Zagreb"));
        int hour = dt.getHourOfDay();
        int min = dt.getMinuteOfHour();
        int nowSinceMidnight = hour * 60 + min;
        int sunrise = h1*60+min1;
        int sunset = h2*60+min2;
        if (nowSinceMidnight > sunrise && nowSinceMidnight < sunset)
            return true;

        return false;
    }

    public SunriseSunset getSunrise() {
        if (isActualCity()) {
            return new SunriseSunset(hourSunrise, minuteSunrise, hourSunset, minuteSunset);
        }
        //get sunrise info for mapped city
        Realm realm = Realm.getDefaultInstance();
        // All-zero times are returned if the mapped city is missing.
        SunriseSunset result = new SunriseSunset(0,0,0,0);
        RealmQuery<City> query = realm.where(City.class);
        query.equalTo("id", getMappedId());
        City city = query.findFirst();

        if (city != null) {
           result = city.getSunrise();
        }

        realm.close();
        return result;
    }

    /**
     * Each element is an array [id, mapped_id, lat, lng, name, nameLowercased] with an optional
     * nameNormalized at index 6. A missing or wrongly typed field throws JSONException and aborts
     * the whole list.
     */
    public static List<City> fromJsonArray(JSONArray cities) throws JSONException {

        List<City> ret = new LinkedList<>();
        for (int i = 0; i < cities.length(); i++) {
            JSONArray city = cities.getJSONArray(i);
            City c = new City();
            c.id = city.getInt(0);
            c.mapped_id = city.getInt(1);
            c.lat = city.getDouble(2);
            c.lng = city.getDouble(3);
            c.name = city.getString(4);
            c.nameLowercased = city.getString(5);
            if (city.length() > 6) {
                c.nameNormalized = city.getString(6);
            }
            ret.add(c);
        }
        return ret;
    }

    // shrinks the distance for a few preferred cities so they are picked more readily
    private static float hackDistance(float tempDist, int id) {
        if (id == 2) {
            tempDist /= 2.5f;
        } else if (id == 39) {
            tempDist /= 2f;
        } else if (id == 13) {
            tempDist /= 1.5f;
        } else if (id == 21) {
            tempDist /= 2f;
        } else if (id == 8) {
            tempDist /= 1.5f;
        } else if (id == 38) {
            tempDist /= 1.5f;
        } else if (id == 5) {
            tempDist /= 1.5f;
        } else if (id == 12) {
            tempDist /= 1.5f;
        } else if (id == 6) {
            tempDist /= 1.5f;
        } else if (id == 3) {
            tempDist /= 1.5f;
        } else if (id == 32) {
            tempDist /= 2f;
        }
        return tempDist;
    }

    public int getMappedId() {
        // E.g. id 2500 with mapped_id 12 resolves to 12, while id 150 or 100500 resolves to
        // itself.
        return id < 2000 || isEuropeanCity() ? id : mapped_id;
    }

    public boolean isEuropeanCity() {
        return id >= 100000;
    }
}
