/*
 * Realm-persisted record of one text forecast with day, title, forecast text and kind strings,
 * exposed only through getters and with no setters.
 */
package calveno.sevenofnine.agency.calveno.model;

import io.realm.RealmObject;

public class TextForecast extends RealmObject {
    private String day;
    private String title;
    private String forecast;
    private String kind;


    public String getDay() {
        return day;
    }

    public String getForecast() {
        return forecast;
    }

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }
}
