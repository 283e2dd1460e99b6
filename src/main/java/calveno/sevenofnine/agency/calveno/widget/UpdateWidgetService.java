/*
 * Refreshes the app's home-screen weather widgets. startWidgetsUpdate queues one job per widget
 * provider, carrying that provider's widget ids and a layout type. onHandleWork holds a wake lock
 * while processIntent loads the saved widget-to-city map and, unless only a redraw is asked for,
 * downloads forecasts for all configured cities into Realm. It then draws each widget from the
 * stored rows into RemoteViews. Widgets that follow the current location use the last stored fix;
 * when that fix is old or unknown, background location updates are requested and
 * LocationUpdateReceiver stores each new fix and queues a full refresh.
 */
package calveno.sevenofnine.agency.calveno.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.MeteoApp;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.R;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.activity.TutorialActivity;
import calveno.sevenofnine.agency.calveno.activity.WidgetConfigurationActivity;
import calveno.sevenofnine.agency.calveno.api.ApiManager;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;
import calveno.sevenofnine.agency.calveno.model.AlertRealm;
import calveno.sevenofnine.agency.calveno.model.City;
import calveno.sevenofnine.agency.calveno.model.CityForecastRealm;
import calveno.sevenofnine.agency.calveno.model.MainForecast;
import calveno.sevenofnine.agency.calveno.model.Measurement;
import calveno.sevenofnine.agency.calveno.model.RegionForecastRealm;
import calveno.sevenofnine.agency.calveno.model.TextForecastRealm;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Work runs on JobIntentService's background thread, one queued intent at a time. The fields below
 * are only valid during one processIntent call.
 */
public class UpdateWidgetService extends JobIntentService {

    /**
     * Widget id to selected city, as a string: either a city id or the string form of
     * WidgetConfigurationActivity.CURRENT_LOCATION. processIntent reloads it from preferences on
     * every run.
     */
    private HashMap<Integer, String> map = new HashMap<>();
    /**
     * Opened at the start of processIntent and closed at its end; getFetchIds, updateWidgetUi and
     * updateGui all read through it.
     */
    private Realm realm;

    /**
     * Rebuilt per widget in updateWidgetUi, then filled by onClickOpenApp and updateGui before
     * being pushed. Each of them writes to whatever instance is current.
     */
    private RemoteViews remoteViews;

    /**
     * Set by updateGui for the city being drawn. hasCityForecastToday and hasCityForecastTomorrow
     * read them, so those checks are only valid after updateGui has run its queries.
     */
    private RealmResults<CityForecastRealm> cityForecasts;
    private RealmResults<RegionForecastRealm> regionForecasts;
    private RealmResults<Measurement> cityMeasurement;
    /**
     * True when the run was queued by LocationUpdateReceiver; processIntent then skips requesting
     * location updates, so a new fix cannot start another request.
     */
    boolean fromLocationService;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A null intent returns before the wake lock is taken, so there is nothing to release.
        if (intent == null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while data is fetched and
        // widgets are drawn.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calveNo:Lock");
        // The 6000 ms timeout lets the lock go by itself even if processIntent runs longer or
        // hangs.
        wakeLock.acquire(6000);
        try {
            processIntent(intent);
        } finally {
            // Checking isHeld avoids releasing a lock that the timeout already let go.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Returns the age of the fused provider's last known fix in whole minutes, or
     * Integer.MAX_VALUE when it cannot tell. It does not wait: a task that has not completed at
     * the moment of the check counts as unknown. Example: a fix taken 2,700,000 ms ago gives
     * 2,700,000 / 60,000 = 45.
     */
    long getLastKnownLocationAge() {
        final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (fusedLocationClient == null) {
            return Integer.MAX_VALUE;
        }

        Task<Location> lastLocationTask;
        try {
            // Without location permission this call throws SecurityException, which is treated
            // like a missing fix.
            lastLocationTask = fusedLocationClient.getLastLocation();
        } catch (SecurityException e) {
            return Integer.MAX_VALUE;
        }

        if (!lastLocationTask.isComplete() || !lastLocationTask.isSuccessful()) {
            return Integer.MAX_VALUE;
        }

        final Location l = lastLocationTask.getResult();
        if (l == null) {
            return Integer.MAX_VALUE;
        }

        // Stores the fix as a side effect, so the following getFetchIds and updateWidgetUi calls
        // find the closest city from the freshest location.
        Preferences.setLastLocation(l);
        return (System.currentTimeMillis() - l.getTime()) / (1000L * 60);
    }

    /**
     * Asks the fused provider to deliver fixes to LocationUpdateReceiver through a broadcast
     * PendingIntent. Without background location permission it does nothing at all.
     */
    void startLocationUpdate() {
        if (ContextCompat.checkSelfPermission(MeteoApp.getInstance(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final Intent intent = new Intent(getApplicationContext(), LocationUpdateReceiver.class);
        // Request code 606 with flags 0 means repeated calls return the same PendingIntent, so the
        // provider sees the same target each time.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 606, intent, 0);

        final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        try {
            fusedLocationClient.requestLocationUpdates(Util.createLocationRequest(), pendingIntent);
        } catch (SecurityException e) {
            Log.e("XXX", "failed to start updates:" + e);
        }
    }

    /**
     * Drives one job. It loads the map and opens Realm, and unless onlyGUI is set it checks the
     * fix age and fetches forecasts. It then redraws every widget id in the intent and finally may
     * request location updates. Data must be fetched before the loop so that the widgets draw from
     * the new rows.
     */
    void processIntent(Intent intent) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Layout family from startWidgetsUpdate: 0 small, 1 2x1, 2 big, 3 small 5x1, 4 big 5x2.
        // The default of -1 matches no case in updateWidgetUi.
        final int type = intent.getIntExtra("type", -1);

        fromLocationService = intent.getBooleanExtra("fromLocationService", false);

        map = Util.jsonToHashMap(Preferences.getString("widgetCity", null));

        realm = Realm.getDefaultInstance();

        final boolean onlyUI = intent.getBooleanExtra("onlyGUI", false);

        // Stays at MAX_VALUE when no widget follows the current location or when onlyGUI is set.
        // Both cases also fail the later location check.
        long lastKnownAge = Integer.MAX_VALUE;
        if (!onlyUI) {
            // The age is only read when some widget uses the current location, because
            // getLastKnownLocationAge also stores the fix.
            if (hasCurrentLocation()) {
                lastKnownAge = getLastKnownLocationAge();
            }

            fetchData(map);
        }

        for (int widgetId : appWidgetIds) {
            // Each widget is drawn inside its own try, so an exception for one widget id does not
            // stop the others from being updated.
            try {
                updateWidgetUi(widgetId, type, appWidgetManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // lastKnownAge is in minutes, so this compares against 30 * 60 = 1800 minutes. An unknown
        // fix (Integer.MAX_VALUE) always passes. Example: a fix that is 2000 minutes old triggers
        // updates; one that is 45 minutes old does not.
        if (!onlyUI && hasCurrentLocation() && !fromLocationService && lastKnownAge > 30 * 60)
        {
            startLocationUpdate();
        }

        realm.close();
    }

    /**
     * Sends one request for every city in the map and stores the answer. An empty id list, an
     * IOException or a null response each return without touching Realm, so the widgets are drawn
     * from earlier data.
     */
    private void fetchData(HashMap<Integer, String> map) {
        final List<String> ids = getFetchIds();
        if (ids == null) {
            return;
        }

        // Example: ids ["12", "40"] become "12,40". Duplicates are kept, so two widgets on the
        // same city send its id twice.
        final String join = TextUtils.join(",", ids);
        if (join.length() == 0) {
            return;
        }

        final HashMap<Integer, MainForecast> widgetForecastList;
        try {
            widgetForecastList = ApiManager.getInstance().getForecastWidget(join);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (widgetForecastList == null) {
            return;
        }

        updateForecast(widgetForecastList);
    }

    /**
     * True when any widget in the map follows the current location, compared against the string
     * form of the CURRENT_LOCATION constant.
     */
    private boolean hasCurrentLocation() {
        for (final String value : map.values()) {
            if (value.equals(Integer.toString(WidgetConfigurationActivity.CURRENT_LOCATION))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves each map entry to a City. Current-location entries use the city closest to the
     * stored fix; the rest are looked up by id. It returns the mapped ids, which are also the
     * city_id values updateGui filters stored rows by.
     */
    private List<String> getFetchIds() {
        final List<String> ret = new ArrayList<>();

        for (final String value : map.values()) {
            City city;

            if (value.equals(Integer.toString(WidgetConfigurationActivity.CURRENT_LOCATION))) {
                city = City.findClosestTo(realm, Preferences.getLastLocation());
            } else {
                RealmQuery<City> realmQuery = realm.where(City.class);
                // Long.parseLong throws NumberFormatException for a value that is not a number.
                realmQuery.equalTo("id", Long.parseLong(value));
                city = realmQuery.findFirst();
            }

            // Entries whose city is not in Realm, or that have no close city, are skipped, so the
            // list can be shorter than the map or empty.
            if (city == null) {
                continue;
            }

            ret.add(Integer.toString(city.getMappedId()));
        }

        return ret;
    }

    /**
     * Makes a tap on the widget container open TutorialActivity with the selected city id as an
     * extra. It writes to the current remoteViews, so it must run after updateWidgetUi has built
     * them.
     */
    private void onClickOpenApp(String selectedCityId) {
        Intent openAppIntent = new Intent(getApplicationContext(), TutorialActivity.class);
        openAppIntent.putExtra("widgetCityId", selectedCityId);
        // The request code is the city id itself. With flags 0, PendingIntents that differ only in
        // their extras are matched and reused, so a distinct code per city keeps each widget's
        // extra its own.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(selectedCityId), openAppIntent, 0);

        this.remoteViews.setOnClickPendingIntent(R.id.container, openAppPendingIntent);
    }

    /**
     * Draws one widget. It resolves its city, picks a layout from the type and the saved
     * background setting, wires the tap, fills the views and pushes them to the AppWidgetManager.
     * Widget ids missing from the map and cities that cannot be found are left as they were.
     */
    private void updateWidgetUi(int widgetId, int type, AppWidgetManager appWidgetManager) {
        boolean isCurrentLocation = false;

        if (!map.containsKey(widgetId)) {
            return;
        }

        String selectedCityId = map.get(widgetId);

        City city;

        if (selectedCityId.equals(Integer.toString(WidgetConfigurationActivity.CURRENT_LOCATION))) {
            isCurrentLocation = true;
            city = City.findClosestTo(realm, Preferences.getLastLocation());
        } else {
            RealmQuery<City> realmQuery = realm.where(City.class);
            realmQuery.equalTo("id", Long.parseLong(selectedCityId));
            city = realmQuery.findFirst();
        }

        if (city == null) {
            Log.e("XXX", "Invalid id");
            return;
        }

        // Per-widget background choice, stored under "widget_background_" plus the widget id. 1
        // selects the transparent layouts, 2 the black ones, and anything else, including the
        // default 0, the plain ones.
        int widgetBackgroundColorId = Preferences.getInt("widget_background_" + widgetId, 0);

        // Types 0 and 3 share the small layouts, and 2 and 4 share the big ones. Any other type
        // leaves remoteViews as the previous widget set it, or null on the first widget.
        switch (type) {
            case 0:
                if (widgetBackgroundColorId == 1) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout_transparent);
                } else if (widgetBackgroundColorId == 2) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout_black);
                } else {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout);
                }
                break;
            case 1:
                if (widgetBackgroundColorId == 1) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_2x1_transparent);
                } else if (widgetBackgroundColorId == 2) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_2x1_black);
                } else {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_2x1);
                }
                break;
            case 2:
            case 4:
                if (widgetBackgroundColorId == 1) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_big_layout_transparent);
                } else if (widgetBackgroundColorId == 2) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_big_layout_black);
                } else {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_big_layout);
                }
                break;
            case 3:
                if (widgetBackgroundColorId == 1) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout_transparent);
                } else if (widgetBackgroundColorId == 2) {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout_black);
                } else {
                    remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small_layout);
                }
                break;
        }

        onClickOpenApp(selectedCityId);

        // updateGui fills the views and may return early. Whatever it has set by then is pushed on
        // the next line.
        updateGui(city, type, isCurrentLocation, widgetBackgroundColorId);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Looks up a drawable named "img_" plus the sign, with "_moon" for night and "_white" for
     * light icons. Example: sign 3 at night with white icons tries "img_3_moon_white", then falls
     * back to "img_3_white". getIdentifier returns 0 when neither exists.
     */
    private int getDrawableIdByName(int sign, boolean useDayIcon, boolean whiteIcon) {
        int drawableId;

        if (useDayIcon) {
            drawableId = getResources().getIdentifier("img_" + sign + (whiteIcon ? "_white" : ""), "drawable", getApplicationContext().getPackageName());
        } else {
            // first try by using moon sign
            try {
                drawableId = getResources().getIdentifier("img_" + sign + "_moon" + (whiteIcon ? ("_white") : ""), "drawable", getApplicationContext().getPackageName());

                if (drawableId != 0) {
                    return drawableId;
                }
            } catch (Exception ignore) {
            }

            // fallback
            drawableId = getResources().getIdentifier("img_" + sign + (whiteIcon ? "_white" : ""), "drawable", getApplicationContext().getPackageName());
        }

        return drawableId;
    }

    /**
     * Keeps one alert per kind and severity pair. The key is the two concatenated, e.g. "wind" and
     * 2 give "wind2". A later alert in query order replaces an earlier one with the same key. The
     * result is then ordered by AlertRealm's own compareTo.
     */
    private ArrayList<AlertRealm> getAlertsArray(RealmResults<AlertRealm> cityAllAlerts) {
        Map<String, AlertRealm> alertsMap = new HashMap<>();

        for (AlertRealm cityAlert : cityAllAlerts) {
            alertsMap.put(cityAlert.kind + cityAlert.severity, cityAlert);
        }

        ArrayList<AlertRealm> alerts = new ArrayList<>(alertsMap.values());
        Collections.sort(alerts);

        return alerts;
    }

    /**
     * Fills remoteViews for one city in stages: warnings, name and update time, current
     * conditions, then the forecast cells. It stops at stages that a layout lacks: type 1 after
     * the temperatures, types 0 and 3 after the measurement time. Values of -99 mean missing
     * throughout.
     */
    private void updateGui(City city, int type, boolean isCurrentLocation, int widgetBackgroundColorId) {
        int widthDP = Util.getScreenWidthDP(this);

        // Screens narrower than 360 dp hide the third warning icon.
        boolean useSmallLayout = widthDP < 360;

        final RealmQuery<Measurement> allCityMeasurements = realm.where(Measurement.class);
        allCityMeasurements.equalTo("city_id", city.getMappedId());
        cityMeasurement = allCityMeasurements.findAll();

        Date todayDate = Util.getTodayStart();
        Date now = new Date(System.currentTimeMillis());
        // Start of the day after tomorrow; alerts ending after it are not shown.
        Date dayAfterTomorrowDate = Util.getDayStart(2);

        final RealmQuery<CityForecastRealm> cityForecastQuery = realm.where(CityForecastRealm.class);
        cityForecastQuery.equalTo("city_id", city.getMappedId());
        // Rows are ordered by day, so index 0 is the first day after today's start, 1 the next,
        // and so on. The cell code below relies on this.
        cityForecastQuery.greaterThan("forecastDay", todayDate);
        cityForecastQuery.sort("forecastDay", Sort.ASCENDING);
        cityForecasts = cityForecastQuery.findAll();

        final RealmQuery<RegionForecastRealm> regionForecastQuery = realm.where(RegionForecastRealm.class);
        regionForecastQuery.equalTo("city_id", city.getMappedId());
        regionForecastQuery.greaterThan("forecastDay", todayDate);
        regionForecastQuery.sort("forecastDay", Sort.ASCENDING);
        regionForecasts = regionForecastQuery.findAll();

        final RealmQuery<AlertRealm> cityAlertQuery = realm.where(AlertRealm.class);
        cityAlertQuery.equalTo("city_id", city.getMappedId());
        // Alerts must begin no earlier than today's start, must not have ended yet, and must end
        // by the start of the day after tomorrow.
        cityAlertQuery.greaterThanOrEqualTo("begin", todayDate);
        cityAlertQuery.greaterThanOrEqualTo("end", now);
        cityAlertQuery.lessThanOrEqualTo("end", dayAfterTomorrowDate);
        cityAlertQuery.sort("severity", Sort.DESCENDING);
        RealmResults<AlertRealm> cityAllAlerts = cityAlertQuery.findAll();

        Context context = getApplicationContext();

        final ArrayList<AlertRealm> alerts = getAlertsArray(cityAllAlerts);

        if (alerts != null && alerts.size() > 0) {
            remoteViews.setViewVisibility(R.id.warningsLayout, View.VISIBLE);

            String kind;

            // The plural label is chosen for more than one alert, translated through TransExKt and
            // upper-cased, with a colon added.
            if (alerts.size() > 1) {
                kind = "UPOZORENJA";
            } else {
                kind = "UPOZORENJE";
            }

            kind = TransExKt.get(kind);
            String txt = kind.toUpperCase();

            remoteViews.setTextViewText(R.id.warningsText, txt + ':');

            // Up to three alert icons are shown, in the order getAlertsArray returns them; any
            // alerts beyond three are not shown.
            remoteViews.setViewVisibility(R.id.widget_warning_1, (alerts.size() > 0) ? View.VISIBLE : View.GONE);
            remoteViews.setImageViewResource(R.id.widget_warning_1, getAlertIcon(context, alerts.get(0).severity, alerts.get(0).kind));

            remoteViews.setViewVisibility(R.id.widget_warning_2, (alerts.size() > 1) ? View.VISIBLE : View.GONE);

            remoteViews.setViewVisibility(R.id.widget_warning_3, (alerts.size() > 2 && !useSmallLayout) ? View.VISIBLE : View.GONE);

            if (alerts.size() > 1) {
                remoteViews.setImageViewResource(R.id.widget_warning_2, getAlertIcon(context, alerts.get(1).severity, alerts.get(1).kind));
            }

            if (alerts.size() > 2) {
                remoteViews.setImageViewResource(R.id.widget_warning_3, getAlertIcon(context, alerts.get(2).severity, alerts.get(2).kind));
            }
        } else {
            remoteViews.setViewVisibility(R.id.warningsLayout, View.GONE);
        }

        String cityName = city.getName();
        remoteViews.setTextViewText(R.id.city, cityName);

        // The time of the last committed update, stored by updateForecast; "-" before any update
        // has succeeded.
        String lastUpdated = Preferences.getString("lastUpdatedForecasts", "-");
        remoteViews.setTextViewText(R.id.dateToday, lastUpdated);
        remoteViews.setViewVisibility(R.id.widgetLocation, isCurrentLocation ? View.VISIBLE : View.GONE);

        Measurement measurement = cityMeasurement.size() > 0 ? cityMeasurement.first() : null;
        // Without a measurement row nothing further is set, and the sign, temperatures and
        // forecast cells keep what the layout inflated with.
        if (measurement == null) {
            return;
        }

        // Null while no forecast row for today or later is stored.
        final CityForecastRealm cityForecastToday = cityForecasts.size() > 0 ? cityForecasts.get(0) : null;
        remoteViews.setViewVisibility(R.id.weather_sign, (measurement.sign != -99 || cityForecastToday != null && cityForecastToday.sign != -99) ? View.VISIBLE : View.GONE);

        boolean whiteIcon = false;

        // transparent and black backgrounds use white icons
        if (widgetBackgroundColorId == 1 || widgetBackgroundColorId == 2) {
            whiteIcon = true;
        }

        // The measured sign wins; today's forecast sign is used only when no sign was measured.
        // city.isDay() picks the day or moon icon.
        if (measurement.sign != -99) {
            remoteViews.setImageViewResource(R.id.weather_sign, getDrawableIdByName(measurement.sign, city.isDay(), whiteIcon));
        } else if (cityForecastToday != null && cityForecastToday.sign != -99) {
            remoteViews.setImageViewResource(R.id.weather_sign, getDrawableIdByName(cityForecastToday.sign, city.isDay(), whiteIcon));
        }

        if (measurement.temperature != -99) {
            // floor(x + 0.5) rounds halves up: 12.5 gives 13, -2.5 gives -2 and -2.6 gives -3.
            int temp = (int) Math.floor(measurement.temperature + 0.5);
            remoteViews.setTextViewText(R.id.temperature, temp + "\u00B0C");
        } else {
            remoteViews.setTextViewText(R.id.temperature, "N/A");
        }

        // The same rounding applies to min and max, each taken from the measurement first and from
        // today's forecast row otherwise; "-" is shown when neither has it.
        int temperature_min = -99;
        if (measurement.temperature_min != -99) {
            temperature_min = (int) Math.floor(measurement.temperature_min + 0.5f);
        } else if (cityForecastToday != null && cityForecastToday.tMin != -99) {
            temperature_min = (int) Math.floor(cityForecastToday.tMin + 0.5f);
        }
        String tempMinString = temperature_min == -99 ? "-" : temperature_min + "";

        int temperature_max = -99;
        if (measurement.temperature_max != -99) {
            temperature_max = (int) Math.floor(measurement.temperature_max + 0.5f);
        } else if (cityForecastToday != null && cityForecastToday.tMax != -99) {
            temperature_max = (int) Math.floor(cityForecastToday.tMax + 0.5f);
        }
        String tempMaxString = temperature_max == -99 ? "-" : temperature_max + "";

        // The 2x1 layout (type 1) gets no " / " between min and max.
        String separator = type != 1 ? " / " : "";

        remoteViews.setTextViewText(R.id.tempMin, tempMinString + separator);
        remoteViews.setTextViewText(R.id.tempMax, tempMaxString);

        if (type == 1) {
            return;
        }

        // The hour comes from Measurement.getTimeOfMesure; getTimeString wraps it in <b> tags,
        // which Html.fromHtml renders as bold.
        int hour = Measurement.getTimeOfMesure(measurement.temperature_when);
        String txt1 = getTimeString(measurement.temperature_when, hour);

        remoteViews.setTextViewText(R.id.timeOfMeasure, Html.fromHtml(txt1));

        if (type == 0 || type == 3) {
            return;
        }

        // Only the big layouts (types 2 and 4) reach this point. From 18:00 local time the today
        // cell is dropped and every later day moves one cell to the left.
        int currentHour = DateTime.now().getHourOfDay();

        boolean show_next_day_only = currentHour >= 18;

        if (show_next_day_only == false) {
            // When this is true, both temperature_min and temperature_max came from the
            // measurement or from forecast row 0, so neither prints as -99.
            if (hasCityForecastToday(measurement)) {
                remoteViews.setTextViewText(R.id.tempMin_cell_1, (temperature_min + " / "));
                remoteViews.setTextViewText(R.id.tempMax_cell_1, temperature_max + "");
                remoteViews.setImageViewResource(R.id.sign_cell_1, getDrawableIdByName(cityForecastToday.sign, true, whiteIcon));
                remoteViews.setTextViewText(R.id.day_text_1, TransExKt.get("DANAS").toUpperCase());
            } else {
                if (!hasCityForecastToday(measurement)) {
                    // With no city data for today and no region rows, this return also leaves the
                    // tomorrow and later cells untouched.
                    if (regionForecasts.size() <= 0) {
                        return;
                    }

                    // Region values here are printed as stored, unlike the later cells, which cast
                    // with (int) and so truncate toward zero: -2.7 shows as -2.
                    remoteViews.setTextViewText(R.id.tempMin_cell_1, (regionForecasts.get(0).tMin + " / "));
                    remoteViews.setTextViewText(R.id.tempMax_cell_1, regionForecasts.get(0).tMax + "");
                    remoteViews.setImageViewResource(R.id.sign_cell_1, getDrawableIdByName(regionForecasts.get(0).sign, true, whiteIcon));
                    remoteViews.setTextViewText(R.id.day_text_1, TransExKt.get("DANAS").toUpperCase());
                }
            }
        }

        // Tomorrow counts as a city forecast only when both temperatures are known. Otherwise
        // region forecast 1 is used, when there is one.
        if (hasCityForecastTomorrow()) {
            remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMin_cell_2 : R.id.tempMin_cell_1, (int) cityForecasts.get(1).tMin + " / ");
            remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMax_cell_2 : R.id.tempMax_cell_1, ((int) cityForecasts.get(1).tMax + ""));
            remoteViews.setImageViewResource(!show_next_day_only ? R.id.sign_cell_2 : R.id.sign_cell_1, getDrawableIdByName(cityForecasts.get(1).sign, true, whiteIcon));
            // Joda's getDayOfWeek runs from Monday = 1 to Sunday = 7, so subtracting 1 indexes
            // C.dayOfWeek from Monday at 0.
            remoteViews.setTextViewText(!show_next_day_only ? R.id.day_text_2 : R.id.day_text_1, TransExKt.get(C.dayOfWeek[new DateTime(cityForecasts.get(1).forecastDay).getDayOfWeek() - 1]).toUpperCase());
        } else if (regionForecasts.size() > 1) {
            remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMin_cell_2 : R.id.tempMin_cell_1, (int) regionForecasts.get(1).tMin + " / ");
            remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMax_cell_2 : R.id.tempMax_cell_1, ((int) regionForecasts.get(1).tMax + ""));
            remoteViews.setImageViewResource(!show_next_day_only ? R.id.sign_cell_2 : R.id.sign_cell_1, getDrawableIdByName(regionForecasts.get(1).sign, true, whiteIcon));
            remoteViews.setTextViewText(!show_next_day_only ? R.id.day_text_2 : R.id.day_text_1, TransExKt.get(C.dayOfWeek[new DateTime(regionForecasts.get(1).forecastDay).getDayOfWeek() - 1]).toUpperCase());
        }

        // The days after tomorrow come only from region forecasts, at index 2 and later; each cell
        // needs enough rows, or the rest stay as they were.
        if (regionForecasts.size() < 3)
            return;

        remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMin_cell_3 : R.id.tempMin_cell_2, (int) regionForecasts.get(2).tMin + " / ");
        remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMax_cell_3 : R.id.tempMax_cell_2, ((int) regionForecasts.get(2).tMax + ""));
        remoteViews.setImageViewResource(!show_next_day_only ? R.id.sign_cell_3 : R.id.sign_cell_2, getDrawableIdByName(regionForecasts.get(2).sign, true, whiteIcon));
        remoteViews.setTextViewText(!show_next_day_only ? R.id.day_text_3 : R.id.day_text_2, TransExKt.get(C.dayOfWeek[new DateTime(regionForecasts.get(2).forecastDay).getDayOfWeek() - 1]).toUpperCase());

        if (regionForecasts.size() < 4)
            return;

        remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMin_cell_4 : R.id.tempMin_cell_3, (int) regionForecasts.get(3).tMin + " / ");
        remoteViews.setTextViewText(!show_next_day_only ? R.id.tempMax_cell_4 : R.id.tempMax_cell_3, ((int) regionForecasts.get(3).tMax + ""));
        remoteViews.setImageViewResource(!show_next_day_only ? R.id.sign_cell_4 : R.id.sign_cell_3, getDrawableIdByName(regionForecasts.get(3).sign, true, whiteIcon));
        remoteViews.setTextViewText(!show_next_day_only ? R.id.day_text_4 : R.id.day_text_3, TransExKt.get(C.dayOfWeek[new DateTime(regionForecasts.get(3).forecastDay).getDayOfWeek() - 1]).toUpperCase());

        if (regionForecasts.size() < 5)
            return;

        // After 18:00 the cells show days 1 to 4, so region row 4 fills the last cell; before
        // 18:00 that cell already holds row 3.
        if (show_next_day_only) {
            remoteViews.setTextViewText(R.id.tempMin_cell_4, (int) regionForecasts.get(4).tMin + " / ");
            remoteViews.setTextViewText(R.id.tempMax_cell_4, ((int) regionForecasts.get(4).tMax + ""));
            remoteViews.setImageViewResource(R.id.sign_cell_4, getDrawableIdByName(regionForecasts.get(4).sign, true, whiteIcon));
            remoteViews.setTextViewText(R.id.day_text_4, TransExKt.get(C.dayOfWeek[new DateTime(regionForecasts.get(4).forecastDay).getDayOfWeek() - 1]).toUpperCase());
        }
    }

    /**
     * Maps an alert kind to a drawable named for that kind plus the severity, e.g. "rain" with
     * severity 3 gives "widget_ikona_upozorenje_kisa_3". Kinds must match these strings exactly. A
     * name with no drawable gives resource id 0.
     */
    private int getAlertIcon(Context context, int severity, String kind) {
        String alertType = null;

        switch (kind) {
            case "wind":
                alertType = "widget_ikona_upozorenje_vjetar_" + severity;
                break;
            case "rain":
                alertType = "widget_ikona_upozorenje_kisa_" + severity;
                break;
            case "snow/ice":
                alertType = "widget_ikona_upozorenje_snijegled_" + severity;
                break;
            case "high temperature":
                alertType = "widget_ikona_upozorenje_temphigh_" + severity;
                break;
            case "low_temperature":
                alertType = "widget_ikona_upozorenje_templow_" + severity;
                break;
            case "thunder storm":
                alertType = "widget_ikona_upozorenje_grmljavina_" + severity;
                break;
            case "coast event":
                alertType = "widget_ikona_upozorenje_obalnidog_" + severity;
                break;
            case "fog":
                alertType = "widget_ikona_upozorenje_magla_" + severity;
                break;
        }

        // fallback icon for unknown alert kinds
        if (alertType == null) {
            alertType = "notification";
        }

        return context.getResources().getIdentifier(alertType, "drawable", context.getPackageName());
    }

    /**
     * Tomorrow counts only when city row 1 exists and has both tMin and tMax; otherwise updateGui
     * falls back to region row 1.
     */
    private boolean hasCityForecastTomorrow() {
        return cityForecasts.size() > 1 && cityForecasts.get(1).tMin != -99 && cityForecasts.get(1).tMax != -99;
    }

    /**
     * Today counts when city row 0 exists and each of min and max is known from that row or from
     * the measurement. Example: row tMin -99 with a measured minimum of 4 still counts as having a
     * minimum.
     */
    private boolean hasCityForecastToday(Measurement measurement) {
        if (cityForecasts.size() == 0) {
            return false;
        }
        boolean hasMinTemp = cityForecasts.get(0).tMin != -99;
        if (!hasMinTemp && measurement != null) {
            hasMinTemp = measurement.temperature_min != -99;
        }
        boolean hasMaxTemp = cityForecasts.get(0).tMax != -99;
        if (!hasMaxTemp && measurement != null) {
            hasMaxTemp = measurement.temperature_max != -99;
        }
        return hasMaxTemp && hasMinTemp;
    }

    /**
     * True when the epoch-millisecond time falls on today's date in the default time zone.
     */
    private boolean measuredToday(long time) {
        return new DateTime(time).toLocalDate().equals(new DateTime().toLocalDate());
    }

    /**
     * Writes every part of the response in one transaction, so measurements, city, region and text
     * forecasts and alerts are stored together or not at all. It uses its own Realm instance,
     * separate from the realm field that processIntent holds open.
     */
    private void updateForecast(HashMap<Integer, MainForecast> forecastHashMap) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        try {
            Measurement.updateMeasurements(forecastHashMap, realm);
            CityForecastRealm.updateCityForecasts(forecastHashMap, realm);
            RegionForecastRealm.updateRegionForecasts(forecastHashMap, realm);
            TextForecastRealm.updateTextForecasts(forecastHashMap, realm);
            AlertRealm.updateAlerts(forecastHashMap, realm);
        } catch (RuntimeException e) {
            // Unexpected forecast data: the widgets are drawn from what was stored before.
            realm.cancelTransaction();
            realm.close();
            return;
        }
        // Only a committed write updates lastUpdatedForecasts, which updateGui shows as the
        // widget's update time.
        realm.commitTransaction();
        realm.close();

        Preferences.setString("lastUpdatedForecasts", Util.getTimeTxt());
    }

    /**
     * Queues one job per provider that has placed widgets, each carrying its ids and type. Each
     * queued job with onlyRedraw false runs its own fetch for every city in the saved map, not
     * only for its own provider's widgets.
     */
    public static void startWidgetsUpdate(final Context context, final boolean onlyGUI, final boolean reset, final boolean onlyRedraw, final boolean fromLocationService) {
        // Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Build the intent to call the service
        int[] small_widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallWidgetProvider.class));

        if (small_widget_ids != null && small_widget_ids.length > 0) {
            Intent intent = new Intent(context, UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, small_widget_ids);
            intent.putExtra("type", 0);
            intent.putExtra("onlyGUI", onlyRedraw);
            intent.putExtra("fromLocationService", fromLocationService);
            // All five kinds share job id 1001, so their intents are queued to this one service
            // and handled one after another. Only onlyRedraw and fromLocationService reach the
            // intent.
            JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
        }

        // Build the intent to call the service
        int[] full_widget_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BigWidgetProvider.class));

        if (full_widget_ids != null && full_widget_ids.length > 0) {
            Intent intent = new Intent(context, UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, full_widget_ids);
            intent.putExtra("type", 2);
            intent.putExtra("onlyGUI", onlyRedraw);
            intent.putExtra("fromLocationService", fromLocationService);
            JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
        }

        // Build the intent to call the service
        int[] widget2x1_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallWidgetProvider2x1.class));

        if (widget2x1_ids != null && widget2x1_ids.length > 0) {
            Intent intent = new Intent(context, UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widget2x1_ids);
            intent.putExtra("type", 1);
            intent.putExtra("onlyGUI", onlyRedraw);
            intent.putExtra("fromLocationService", fromLocationService);
            JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
        }

        // Build the intent to call the service
        int[] widget_small_5x1_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallWidgetProvider5x1.class));

        if (widget_small_5x1_ids != null && widget_small_5x1_ids.length > 0) {
            Intent intent = new Intent(context, UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widget_small_5x1_ids);
            intent.putExtra("type", 3);
            intent.putExtra("onlyGUI", onlyRedraw);
            intent.putExtra("fromLocationService", fromLocationService);
            JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
        }

        int[] widget_big_5x2_ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider5x2.class));

        if (widget_big_5x2_ids != null && widget_big_5x2_ids.length > 0) {
            Intent intent = new Intent(context, UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widget_big_5x2_ids);
            intent.putExtra("type", 4);
            intent.putExtra("onlyGUI", onlyRedraw);
            intent.putExtra("fromLocationService", fromLocationService);
            JobIntentService.enqueueWork(context, UpdateWidgetService.class, 1001, intent);
        }

    }

    /**
     * Builds the measurement-time text by language. Example: hour 14 gives "Measured <b>at
     * 14:00</b>" for en and "Gemessen <b>um 14:00</b>" for de; any other language puts the bare
     * hour in bold followed by the word chosen by satiText.
     */
    private String getTimeString(long temperature_when, int time) {
        String txt;
        if (Preferences.language().equals("en")) {
            txt = "Measured ";
            txt = txt + "<b>at " + time + ":00</b>";
        } else if (Preferences.language().equals("de")) {
            txt = "Gemessen ";
            txt = txt + "<b>um " + time + ":00</b>";
        } else {
            txt = "Izmjereno ";
            txt = txt + "<b>u " + time + "</b> " + satiText(time);
        }

        return txt;
    }

    /**
     * Picks the word after the hour: 1 and 21 take "sat", 2 to 4 and 22 to 24 take "sata", and
     * every other value takes "sati". Example: 14 gives "sati", 21 gives "sat".
     */
    public String satiText(int time) {
        String sati;

        if (time == 1 || time == 21) {
            sati = "sat";
        } else if (time == 2 || time == 3 || time == 4 || time == 22 || time == 23 || time == 24) {
            sati = "sata";
        } else {
            sati = "sati";
        }

        return sati;
    }

    /**
     * Receives the fused provider broadcasts that startLocationUpdate registers. It stores each
     * new fix and queues a refresh of all widgets.
     */
    public static class LocationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts without a location result, and results with no last location, are
            // ignored, leaving the stored fix and the widgets as they were.
            if (!LocationResult.hasResult(intent)) {
                return;
            }

            final Location l = LocationResult.extractResult(intent).getLastLocation();
            if (l == null) {
                return;
            }

            Preferences.setLastLocation(l);

            // onlyRedraw is false, so the new fix triggers a full fetch. fromLocationService is
            // true, so the run does not request location updates again.
            UpdateWidgetService.startWidgetsUpdate(context.getApplicationContext(), true, true, false, true);
        }
    }

}
