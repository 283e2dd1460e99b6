/*
 * Persists a city's daily weather outlooks in Realm, one row per day, linked to a city by city_id
 * rather than by a primary key. updateOutlook works through each MainForecast in the map. For that
 * forecast's city it replaces all stored rows with the forecast's outlooks. It stamps each outlook
 * with the forecast's outlook type, the city id and a Date parsed from its day string. Because it
 * deletes and inserts, it must run inside a Realm write transaction.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Outlook extends RealmObject {
    /**
     * Taken from the MainForecast's city id, not from the map key. The version 4 migration turned
     * it from a primary key into an index, so several days can share one city.
     */
    private long    city_id;

    private String  day;
    private Date    date;
    private int     sign;
    private float   tmax;
    private float   tmin;
    private String  wind;
    private String  outlookType;           /* outlook type, compared against "land" */

    public Outlook() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public static void updateOutlook(HashMap<Integer, MainForecast> forecastMap, Realm realm) {
        for (int cityId : forecastMap.keySet()) {
            RealmQuery<Outlook> query = realm.where(Outlook.class);
            query.equalTo("city_id", forecastMap.get(cityId).getCity().getId());
            RealmResults<Outlook> results = query.findAll();
            // Outlook declares no primary key, so insertOrUpdate below only adds rows. Clearing
            // the city's old rows first keeps each refresh from piling up duplicates.
            results.deleteAllFromRealm();

            Forecast forecast = forecastMap.get(cityId).getForecast();

            for (Outlook outlook : forecast.getOutlooks()) {

                outlook.setOutlookType(forecast.getOutlookType());
                outlook.setCity_id(forecastMap.get(cityId).getCity().getId());

                // If the day string does not parse, the outlook keeps its previous date and is
                // still stored.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = format.parse(outlook.getDay());
                    outlook.setDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                realm.insertOrUpdate(outlook);
            }
        }
    }

    public long getCity_id() {
        return city_id;
    }

    public void setCity_id(long city_id) {
        this.city_id = city_id;
    }

    /**
     * Is this outlook for land
     * @return true if the outlook type is "land", ignoring case
     */
    public boolean isOutlookTypeLand() {
        return outlookType.equalsIgnoreCase("land");
    }

    public void setOutlookType(String type){
        this.outlookType = type;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public float getTmax() {
        return tmax;
    }

    public void setTmax(float tmax) {
        this.tmax = tmax;
    }

    public float getTmin() {
        return tmin;
    }

    public void setTmin(float tmin) {
        this.tmin = tmin;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }
}
