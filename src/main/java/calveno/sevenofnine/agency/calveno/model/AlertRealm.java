/*
 * Stores weather alerts per city in Realm, rebuilt from forecast data. updateAlerts wipes every
 * stored alert, then walks each city's nested alert lists and hands each alert to createOrUpdate.
 * createOrUpdate matches on both alert id and city id. Both methods change Realm data, so the
 * caller must already have a write transaction open. compareTo orders alerts by descending
 * severity.
 */
package calveno.sevenofnine.agency.calveno.model;

import calveno.sevenofnine.agency.calveno.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AlertRealm extends RealmObject implements Comparable<AlertRealm>{
    public long id;
    public long city_id;
    public Date begin;
    public Date end;
    public String kind;
    public int severity;
    public String text;
    public String text_en, text_de;

    public boolean userNotified;


    public static void updateAlerts(HashMap<Integer, MainForecast> forecasts, Realm realm) {
        //first remove all previous alerts
        realm.where(AlertRealm.class).findAll().deleteAllFromRealm();

        // Because the table was just emptied, each alert is created anew with userNotified false.
        // A repeated id for the same city within one batch updates the earlier row instead.
        for (int city_id : forecasts.keySet()) {
            MainForecast f = forecasts.get(city_id);
            ArrayList<ArrayList<Alert>> alerts = f.getAlerts();
            for (ArrayList<Alert> alerts_al : alerts) {
                for (Alert a : alerts_al) {
                    createOrUpdate(a, city_id, realm);
                }
            }
        }

    }

    public static void createOrUpdate(Alert a, int city_id, Realm realm) {
        RealmQuery<AlertRealm> where = realm.where(AlertRealm.class);
        where.equalTo("id", a.getId());
        where.equalTo("city_id", city_id);
        AlertRealm first = where.findFirst();
        if (first == null) {
            first = new AlertRealm();
            first.id = a.getId();
            first = realm.copyToRealm(first);
            first.userNotified = false;
            first.city_id = city_id;
        }
        first.begin = new Date(Util.ISO8601toEpoch(a.getBegin()));
        first.end = new Date(Util.ISO8601toEpoch(a.getEnd()));
        first.kind = a.getKind();
        first.severity = a.getSeverity();
        // A non-empty title becomes its own first line, e.g. title "Wind" and text "Gusts" give
        // "Wind\nGusts".
        if (a.getTitle() != null && a.getTitle().length() > 0)
            first.text = a.getTitle() + "\n" + a.getText();
        else
            first.text = a.getText();
        first.text_en = a.getTextEn();
        first.text_de = a.getTextDe();
    }

    @Override
    public int compareTo(AlertRealm alert2) {
        // Higher severity sorts first, so 3 against 1 gives -1.
        return (severity > alert2.severity) ? -1 : (
                (severity < alert2.severity) ? 1 : 0);
    }
}
