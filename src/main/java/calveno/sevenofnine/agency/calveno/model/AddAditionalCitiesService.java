/*
 * On first run, bulk-loads an extended city list from a raw JSON resource into Realm from a
 * background IntentService. startIt queues the service. onHandleIntent holds a partial wake lock
 * while processIntent runs, so the device does not sleep mid-import. processIntent skips the
 * import when the store already holds more than 2000 cities. Otherwise it parses the "city_list"
 * array through City.fromJsonArray and inserts every row in one write transaction.
 */
package calveno.sevenofnine.agency.calveno.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;

import io.realm.Realm;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAditionalCitiesService extends IntentService {

    public static void startIt(Context context) {
        Intent intent = new Intent(context, AddAditionalCitiesService.class);
        context.startService(intent);
    }

    public AddAditionalCitiesService() {
        super("AddAditionalCitiesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Released in the finally below, so a failing import never leaves the CPU held awake.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calveNoAddCitiesLock");
        wl.acquire();

        try {
            processIntent(intent);
        } finally {
            wl.release();
        }


    }

    private void processIntent(Intent intent) {

        Realm realm = Realm.getDefaultInstance();
        long count_cities = realm.where(City.class).count();
        // More than 2000 City rows means the extended list is already in, e.g. a count of 2001
        // returns here.
        if (count_cities>2000) {
            realm.close();
            return; //do not add cities after all cities already there
        }
        //this is the case for first install only - later this code will not be used
        String citiesJson = Util.readFileFromResources(MeteoApp.getInstance(), R.raw.listified_cities_extended);
        try {
            JSONObject obj = new JSONObject(citiesJson);
            List<City> cityList = City.fromJsonArray(obj.getJSONArray("city_list"));

            realm.beginTransaction();
            try {
                // insert writes the unmanaged City objects without handing back managed copies,
                // which is all a bulk load needs.
                realm.insert(cityList);
                realm.commitTransaction();
            } catch (Exception e) {
                Log.e("xxx", "Adding more cities failed");
                e.printStackTrace();
            }
            realm.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
