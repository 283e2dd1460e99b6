/*
 * Holds the one stored sea forecast: texts for the first and next 12 hours plus an hour value,
 * each in unsuffixed, _en and _de variants. updateSeaForecast first deletes every stored row. It
 * then stores the forecast of the first map entry whose sea forecast and day are both present,
 * after parsing its day into date. Which entry counts as first follows HashMap key order. The
 * delete and insert need a Realm write transaction.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SeaForecast extends RealmObject{

    private String day;
    private Date date;
    private String first12;
    private String first12_en;
    private String first12_de;
    private String next12;
    private String next12_en;
    private String next12_de;
    /**
     * For rows stored before the version 9 migration, that migration seeded hour_en and hour_de
     * from this value.
     */
    private int    hour;
    private int    hour_en;
    private int    hour_de;

    public SeaForecast() { }

    public static void updateSeaForecast(HashMap<Integer, MainForecast> forecastHashMap, Realm realm) {
        RealmResults<SeaForecast> seaForecasts = realm.where(SeaForecast.class).findAll();
        // The version 8 migration dropped the day primary key, so insertOrUpdate no longer
        // replaces a row with the same day. Clearing the table is what keeps a single row.
        seaForecasts.deleteAllFromRealm();

        // only the first valid sea forecast is stored
        for (int cityId : forecastHashMap.keySet()) {
            SeaForecast forecast = forecastHashMap.get(cityId).getForecast().getSeaForecasts();
            // If no entry qualifies, the table stays empty after the delete above.
            if (forecast != null && forecast.getDay() != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = format.parse(forecast.getDay());
                    forecast.setDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                realm.insertOrUpdate(forecast);
                break;
            }
        }
    }

    public void setDay(String day) {
        this.day = day;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public String getFirst12() {
        return first12;
    }

    public void setFirst12(String first12) {
        this.first12 = first12;
    }

    public String getNext12() {
        return next12;
    }

    public void setNext12(String next12) {
        this.next12 = next12;
    }

    public String getFirst12_en() {
        return first12_en;
    }

    public void setFirst12_en(String first12_en) {
        this.first12_en = first12_en;
    }

    public String getNext12_en() {
        return next12_en;
    }

    public void setNext12_en(String next12_en) {
        this.next12_en = next12_en;
    }

    public String getFirst12_de() {
        return first12_de;
    }

    public void setFirst12_de(String first12_de) {
        this.first12_de = first12_de;
    }

    public String getNext12_de() {
        return next12_de;
    }

    public void setNext12_de(String next12_de) {
        this.next12_de = next12_de;
    }

    public int getHour() {
        return hour;
    }

    public int getHour_de() {
        return hour_de;
    }

    public void setHour_de(int hour_de) {
        this.hour_de = hour_de;
    }

    public int getHour_en() {
        return hour_en;
    }

    public void setHour_en(int hour_en) {
        this.hour_en = hour_en;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }
}
