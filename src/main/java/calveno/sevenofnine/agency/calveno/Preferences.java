package calveno.sevenofnine.agency.calveno;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and small stored values, all in one SharedPreferences file of MeteoApp.
 */
public class Preferences {

    private static final String PREFS_NAME = "calveno";

    /**
     * Zagreb centre, used while no location has been stored.
     */
    private static final double DEFAULT_LAT = 45.8150;
    private static final double DEFAULT_LNG = 15.9819;

    /**
     * The file every getter and setter here uses, so listeners registered on it see their changes.
     */
    public static SharedPreferences getPrefs() {
        return MeteoApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // #####################################################
    // # Plain values
    // #####################################################

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    // #####################################################
    // # Settings
    // #####################################################

    /**
     * "hr", "en" or "de"; "hr" until one is chosen.
     */
    public static String language() {
        return getPrefs().getString("language", "hr");
    }

    public static void setLanguage(String language) {
        getPrefs().edit().putString("language", language).apply();
    }

    /**
     * True until the first run (language choice and tutorial) is completed.
     */
    public static boolean isFirstTime() {
        return getPrefs().getBoolean("firstTime", true);
    }

    public static void setFirstTime(boolean firstTime) {
        getPrefs().edit().putBoolean("firstTime", firstTime).apply();
    }

    /**
     * Wind in km/h (true) or m/s. The key "windKmh" is the one WeatherFragment listens for.
     */
    public static boolean windKmh() {
        return getPrefs().getBoolean("windKmh", true);
    }

    public static void setWindKmh(boolean windKmh) {
        getPrefs().edit().putBoolean("windKmh", windKmh).apply();
    }

    public static boolean isNotificationsWarningEnabled() {
        return getPrefs().getBoolean("notificationsWarning", true);
    }

    public static void setNotificationsWarning(boolean enabled) {
        getPrefs().edit().putBoolean("notificationsWarning", enabled).apply();
    }

    /**
     * Whether the main screen shows a page for the city closest to the last location.
     */
    public static boolean showClosestCity() {
        return getPrefs().getBoolean("showClosestCity", false);
    }

    public static void setShowClosestCity(boolean show) {
        getPrefs().edit().putBoolean("showClosestCity", show).apply();
    }

    // #####################################################
    // # Location
    // #####################################################

    /**
     * Never null: without a stored location it returns Zagreb centre.
     */
    public static Location getLastLocation() {
        Location location = new Location("preferences");
        location.setLatitude(Double.parseDouble(getPrefs().getString("lastLocationLat", String.valueOf(DEFAULT_LAT))));
        location.setLongitude(Double.parseDouble(getPrefs().getString("lastLocationLng", String.valueOf(DEFAULT_LNG))));
        return location;
    }

    /**
     * Only latitude and longitude are kept.
     */
    public static void setLastLocation(Location location) {
        getPrefs().edit()
                .putString("lastLocationLat", String.valueOf(location.getLatitude()))
                .putString("lastLocationLng", String.valueOf(location.getLongitude()))
                .apply();
    }

    // #####################################################
    // # Video forecast
    // #####################################################

    /**
     * Per language: set when that video's Last-Modified changes, shown as the drawer's "new" badge.
     */
    public static boolean isVideoNew(String lang) {
        return getPrefs().getBoolean("isVideoNew_" + lang, false);
    }

    public static void setIsVideoNew(boolean isNew, String lang) {
        getPrefs().edit().putBoolean("isVideoNew_" + lang, isNew).apply();
    }

    /**
     * Stores now (epoch milliseconds) as the moment a video stamp was last written.
     */
    public static void setLastModifiedVideo() {
        getPrefs().edit().putLong("lastModifiedVideo", System.currentTimeMillis()).apply();
    }

    // #####################################################
    // # Cache time stamps
    // #####################################################

    /**
     * Epoch milliseconds. "lastUpdatedForecasts" itself holds UpdateForecastsAsyncTask's text, so
     * the time goes under its own key.
     */
    public static void setLastUpdatedForecasts() {
        getPrefs().edit().putLong("lastUpdatedForecastsTime", System.currentTimeMillis()).apply();
    }

    public static void setLastUpdatedTraffic() {
        getPrefs().edit().putLong("lastUpdatedTrafficTime", System.currentTimeMillis()).apply();
    }

    public static void setLastUpdatedWebcams() {
        getPrefs().edit().putLong("lastUpdatedWebcamsTime", System.currentTimeMillis()).apply();
    }

    /**
     * Forgets the three cache time stamps (called after a Realm migration).
     */
    public static void resetLastUpdated() {
        getPrefs().edit()
                .remove("lastUpdatedForecastsTime")
                .remove("lastUpdatedTrafficTime")
                .remove("lastUpdatedWebcamsTime")
                .apply();
    }

    // #####################################################
    // # Push warnings
    // #####################################################

    /**
     * Stores the cities to alert for. Returns true when they differ from the list last registered
     * on the server (setCitiesAlerting), so a failed registration is tried again.
     */
    public static boolean setCitiesToAlert(List<Integer> cities) {
        String joined = TextUtils.join(",", cities);
        getPrefs().edit().putString("citiesToAlert", joined).apply();
        return !joined.equals(getPrefs().getString("citiesAlerting", ""));
    }

    public static List<Integer> getCitiesToAlert() {
        return split(getPrefs().getString("citiesToAlert", ""));
    }

    /**
     * The list the server accepted.
     */
    public static void setCitiesAlerting(List<Integer> cities) {
        getPrefs().edit().putString("citiesAlerting", TextUtils.join(",", cities)).apply();
    }

    private static List<Integer> split(String joined) {
        List<Integer> list = new ArrayList<>();
        if (!joined.isEmpty()) {
            for (String id : joined.split(",")) {
                list.add(Integer.parseInt(id));
            }
        }
        return list;
    }

    // #####################################################
    // # Other
    // #####################################################

    /**
     * True only the first time it is called.
     */
    public static boolean xiaomiFirstTime() {
        boolean first = getPrefs().getBoolean("xiaomiFirstTime", true);
        if (first) {
            getPrefs().edit().putBoolean("xiaomiFirstTime", false).apply();
        }
        return first;
    }
}
