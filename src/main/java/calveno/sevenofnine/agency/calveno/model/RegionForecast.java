/*
 * One day of a region's forecast as read from the feed. RegionForecastRealm.createOrUpdate reads
 * its values through the getters, and reads wind directly as a public field.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.RealmObject;

public class RegionForecast extends RealmObject{

    private String day;
    private float  tmin;
    private float  tmax;
    private int    sign;
    private int    bio;
    public  String wind;

    public RegionForecast() { }

    public float getTmin() {
        return tmin;
    }

    public String getDay() {
        return day;
    }

    public int getSign() {
        return sign;
    }

    public int getBio() {
        return bio;
    }

    public float getTmax() {
        return tmax;
    }
}
