/*
 * Home-screen widget provider that hands each refresh to UpdateWidgetService and keeps a
 * preference-stored JSON list linking widget ids to city ids. onUpdate queues one job covering all
 * widgets of the concrete provider class, tagged with the number getType returns, so subclasses
 * change only that number. onDeleted prunes the same list. getWidgetCityUpdateIds reads it back to
 * collect the mapped ids of the cities the widgets show, resolving current-location entries to the
 * nearest city.
 */
package calveno.sevenofnine.agency.calveno.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.activity.TutorialActivity;
import calveno.sevenofnine.agency.calveno.activity.WidgetConfigurationActivity;
import calveno.sevenofnine.agency.calveno.model.City;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallWidgetProvider extends AppWidgetProvider {

    private static final String onClickTag = "CalveNoWidgetCLickTag";

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // getClass() resolves to the concrete subclass, so each provider fetches only its own
        // widget ids rather than just the ids passed in.
        ComponentName componentName = new ComponentName(context, getClass());
        int widgetType = getType();

        int[] createdWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, createdWidgetIds);
        intent.putExtra("type", widgetType);
        // All widgets of this class go into a single job with job id 1001.
        JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
    }

    /**
     * Scans the stored list and, for every entry whose widgetId equals the given id, opens
     * TutorialActivity with that entry's cityId string.
     */
    private void launchApplication(Context context, int widgetId) throws JSONException {
        // The default is an empty array, so a missing preference simply matches no widget.
        String jsonWidgetCity = Preferences.getString("widgetCity", "{\"widgetCity\": []}");

        JSONObject obj = new JSONObject(jsonWidgetCity);
        JSONArray dataArray = obj.getJSONArray("widgetCity");

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jObj = (JSONObject) dataArray.get(i);
            // widgetId must be stored as a JSON integer for this cast to succeed.
            if ((int)jObj.get("widgetId") == widgetId) {
                String clickedCity = jObj.getString("cityId");

                Intent i2 = new Intent(context.getApplicationContext(), TutorialActivity.class);
                i2.putExtra("widgetCityId", clickedCity);
                context.startActivity(i2);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Rebuilds the array without the removed widgets: with stored ids 5 and 7 and deleted ids
        // {7}, only the entry for 5 is written back.
        String jsonWidgetCity = Preferences.getString("widgetCity", "{\"widgetCity\": []}");

        try {
            JSONObject obj = new JSONObject(jsonWidgetCity);
            JSONArray dataArray = obj.getJSONArray("widgetCity");

            JSONArray kept = new JSONArray();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jObj = (JSONObject) dataArray.get(i);
                int widgetId = (int)jObj.get("widgetId");
                boolean deleted = false;
                for (int deletedId : appWidgetIds) {
                    // The OR keeps a match once found, so an entry is dropped if it equals any of
                    // the deleted ids.
                    deleted |= widgetId == deletedId;
                }
                if (!deleted) {
                    kept.put(jObj);
                }
            }

            JSONObject vratiObjekt = new JSONObject();
            vratiObjekt.put("widgetCity", kept);

            Preferences.setString("widgetCity", vratiObjekt.toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A set is used because several widgets can show the same city, and their mapped id is then
     * returned once.
     */
    public static Set<Integer> getWidgetCityUpdateIds(Realm realm, City newCity) {
        Set<Integer> mappedIds = new HashSet<>();

        String jsonWidgetCity = Preferences.getString("widgetCity", "{\"widgetCity\": []}");

        try {
            JSONObject obj = new JSONObject(jsonWidgetCity);
            JSONArray dataArray = obj.getJSONArray("widgetCity");

            for (int i = 0; i < dataArray.length(); i++) {

                JSONObject jObj = (JSONObject) dataArray.get(i);
                String storedCityId = jObj.getString("cityId");
                // cityId is stored as a string and must hold a decimal number.
                int cityId = Integer.valueOf(storedCityId);

                City selectedCity;

                if (cityId == WidgetConfigurationActivity.CURRENT_LOCATION) {
                    // The caller's new city takes precedence; otherwise the city nearest to the
                    // last stored location is used.
                    if (newCity != null) {
                        selectedCity = newCity;
                    } else {
                        selectedCity = City.findClosestTo(realm, Preferences.getLastLocation());
                    }
                } else {
                    RealmQuery<City> cityQuery = realm.where(City.class);
                    cityQuery.equalTo("id", cityId);
                    selectedCity = cityQuery.findFirst();
                }

                // Entries whose city is not found in Realm add nothing.
                if (selectedCity != null) {
                    mappedIds.add(selectedCity.getMappedId());
                }
            }
        } catch (JSONException ex) {
            // The ids collected before the parse error are still returned.
            ex.printStackTrace();
        }

        return mappedIds;
    }

    /**
     * Base type 0; each subclass overrides this, and the value travels to UpdateWidgetService as
     * the "type" extra.
     */
    int getType() {
        return 0;
    }
}
