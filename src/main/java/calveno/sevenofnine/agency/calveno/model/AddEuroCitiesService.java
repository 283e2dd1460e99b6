/*
 * Loads a European city list from a raw JSON resource into Realm and, on request, renames a fixed
 * set of stored cities. startIt and startFixNames queue the same IntentService, and startFixNames
 * adds the "fixNames" extra. onHandleIntent picks the branch from that extra while a partial wake
 * lock keeps the device awake. The import is skipped once any city with an id above 100000 exists,
 * so calling startIt again adds no duplicates.
 */
package calveno.sevenofnine.agency.calveno.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEuroCitiesService extends IntentService {
	
	public static void startIt(Context context) {
		Intent intent = new Intent(context, AddEuroCitiesService.class);
		context.startService(intent);
	}
	
	public static void startFixNames(Context context) {
		Intent intent = new Intent(context, AddEuroCitiesService.class);
		intent.putExtra("fixNames", 1);
		context.startService(intent);
	}
	
	public AddEuroCitiesService() {
		super("AddEuroCitiesService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calveNoAddCitiesLock");
		wl.acquire();
		
		try {
			// A missing extra reads as 0, so a plain startIt intent takes the import path.
			if (intent.getIntExtra("fixNames", 0) == 1)
				processFixNames();
			else
				processIntent(intent);
		} finally {
			wl.release();
		}
		
		
	}
	
	private void processFixNames() {
		Realm realm = Realm.getDefaultInstance();
		try {
			fixName(realm, "Kiev", "Kijev");
			fixName(realm, "Nicozia", "Nikozija");
			fixName(realm, "Skopje", "Skoplje");
			fixName(realm, "Paris", "Pariz");
			fixName(realm, "Lisbon", "Lisabon");
		} finally {
			realm.close();
		}
	}
	
	/**
	 * Renames only the first city whose name matches exactly, in its own write transaction, and
	 * keeps nameLowercased in step with the new name. A city that is not found is skipped without
	 * opening a transaction, and nameNormalized is left unchanged.
	 */
	private void fixName(Realm realm, String oldName, String newName) {
		RealmQuery<City> cityQuery = realm.where(City.class);
		cityQuery.equalTo("name", oldName);
		City c = cityQuery.findFirst();
		if (c == null)
			return;
		
		realm.beginTransaction();
		
		c.setName(newName);
		c.nameLowercased = newName.toLowerCase();
		realm.commitTransaction();
	}
	
	private void processIntent(Intent intent) {
		
		Realm realm = Realm.getDefaultInstance();
		RealmQuery<City> query = realm.where(City.class);
		query.greaterThan("id", 100000);
		// Any city with an id above 100000 counts as the import having already run.
		if (query.count() > 0) {
			//already added, do not add again
			realm.close();
			return;
		}
		//this is the case for first install only - later this code will not be used
		String citiesJson = Util.readFileFromResources(MeteoApp.getInstance(), R.raw.listified_cities_euro);
		try {
			JSONObject obj = new JSONObject(citiesJson);
			List<City> cityList = City.fromJsonArray(obj.getJSONArray("city_list"));
			
			realm.beginTransaction();
			try {
				realm.insert(cityList);
				realm.commitTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
			realm.close();
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
