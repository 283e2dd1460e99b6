/*
 * Deletes stored alerts and forecasts that are older than a two-day cutoff, on a background
 * thread, in one Realm transaction.
 */
package calveno.sevenofnine.agency.calveno.helper;

import android.os.AsyncTask;

import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.CityForecastRealm;
import calveno.sevenofnine.agency.calveno.model.RegionForecastRealm;
import calveno.sevenofnine.agency.calveno.model.TextForecastRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Date;

public class ClearOldAsyncTask extends AsyncTask<Void, Void, Void> {
    @Override protected Void doInBackground(Void... params) {
        Realm realm = Realm.getDefaultInstance();
        // Only records strictly earlier than this cutoff are removed, so a record exactly on it
        // stays.
        Date twoDaysAgo = Util.getDayStart(-2);
        // All four deletions commit together or not at all.
        realm.beginTransaction();
        // Alerts are aged by their end time, and the three forecast types by forecastDay.
        realm.where(AlertRealm.class).lessThan("end", twoDaysAgo).findAll().deleteAllFromRealm();
        realm.where(CityForecastRealm.class).lessThan("forecastDay", twoDaysAgo).findAll().deleteAllFromRealm();
        realm.where(RegionForecastRealm.class).lessThan("forecastDay", twoDaysAgo).findAll().deleteAllFromRealm();
        realm.where(TextForecastRealm.class).lessThan("forecastDay", twoDaysAgo).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // Closes the instance opened at the start of this method, on the same background thread.
        realm.close();
        return null;
    }
}
