/*
 * Fills Realm with the city list bundled as a raw JSON resource. The file's "city_list" array is
 * parsed into City objects and inserted in one transaction. populateCities is static, so callers
 * can also run it directly on their own thread instead of through the task.
 */
package calveno.sevenofnine.agency.calveno.helper;

import android.os.AsyncTask;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialCitiesAsyncTask extends AsyncTask<Void, Void, Void> {
    @Override protected Void doInBackground(Void... params) {
        populateCities();
        return null;
    }

    public static void populateCities() {
        final String citiesJson = Util.readFileFromResources(MeteoApp.getInstance(), R.raw.listified_cities_main);
        JSONObject citiesList;
        List<City> cities;
        try {
            citiesList = new JSONObject(citiesJson);
            cities = City.fromJsonArray(citiesList.getJSONArray("city_list"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The whole list goes in one insert inside one transaction.
        realm.insert(cities);
        realm.commitTransaction();
        realm.close();
    }
}
