/*
 * Static helpers shared across the app. They parse and format timestamps in the Europe/Zagreb
 * zone, check connectivity for the server calls, read bundled assets and raw resources, and decode
 * the stored widget-to-city JSON. They also compute a moon phase index, describe the device, build
 * a location request, and map ids or file names to drawables for the navigation drawer and traffic
 * screens. The methods keep no state between calls; the language-dependent lookups read
 * Preferences.language() on each call.
 */
package calveno.sevenofnine.agency.calveno;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import calveno.sevenofnine.agency.calveno.activity.WidgetConfigurationActivity;
import calveno.sevenofnine.agency.calveno.model.DrawerModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    
    /**
     * Tries the format without milliseconds first, then the one with milliseconds; if both fail,
     * the second IllegalArgumentException reaches the caller. The offset in the string sets the
     * instant, and the result is epoch milliseconds.
     */
    public static long ISO8601toEpoch(String date) {

        DateTime dt = null;
        try {
            dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(date);
        } catch (IllegalArgumentException iae) {
            dt = ISODateTimeFormat.dateTime().parseDateTime(date);
        }

        return dt.getMillis();
    }

    /**
     * Reads a zoneless timestamp as Zagreb local time, trying the ".SSS" pattern first and then
     * the pattern without milliseconds. It prints the result as "dd.MM.yyyy HH:mm" and returns ""
     * if neither pattern fits.
     */
    public static String parseLocalTimeStamp(String date) {

        DateTime dt = null;
        DateTimeFormatter fmt = null;

        try {
            dt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        .withZone(DateTimeZone.forID("Europe/Zagreb"))
                        .parseDateTime(date);

            fmt = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
        } catch (Exception e) {
            try {
                dt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
                        .withZone(DateTimeZone.forID("Europe/Zagreb"))
                        .parseDateTime(date);

                fmt = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }

        return fmt.print(dt);
    }
    
    public static Date getTodayStart() {
        return getDayStart(0);
    }

    /**
     * Full Croatian weekday name plus an unpadded day and month, for the current Zagreb date.
     */
    public static String getTodayTxt() {
        DateTime dt = DateTime.now(DateTimeZone.forID("Europe/Zagreb"));

        DateTimeFormatter fmt = DateTimeFormat
                .forPattern("EEEE, d.M.yyyy").withLocale(new Locale("hr"));

        return fmt.print(dt);
    }

    /**
     * Current Zagreb time with an unpadded hour, e.g. 9:05.
     */
    public static String getTimeTxt() {
        DateTime dt = DateTime.now(DateTimeZone.forID("Europe/Zagreb"));

        DateTimeFormatter fmt = DateTimeFormat
                .forPattern("H:mm").withLocale(new Locale("hr"));

        return fmt.print(dt);
    }

    /**
     * @param dayOffset 0 = today, 1 = tomorrow, 2 = day after tomorrow ...
     */
    public static Date getDayStart(int dayOffset) {

        // Taking "now" in Zagreb before adding days makes the day boundary follow Zagreb midnight,
        // not the device zone; withTimeAtStartOfDay also copes with days whose midnight is skipped
        // by a clock change.
        DateTime dt = DateTime.now(DateTimeZone.forID("Europe/Zagreb"));

        return dt.plusDays(dayOffset).withTimeAtStartOfDay().toDate();
    }

    /**
     * Uses the application context from the MeteoApp singleton, so it needs no caller context;
     * false when there is no active network or it is not connected.
     */
    public static boolean isNetworkOn() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MeteoApp.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String readFileFromAssets(Context context, String fileName) {

        InputStream is;
        BufferedReader br;
        String line;
        StringBuilder sb = new StringBuilder();

        // readLine strips line endings and nothing re-adds them, so a multi-line asset comes back
        // as one joined line; any IOException yields "".
        try {
            //open the file from the assets folder
            is = context.getAssets().open(fileName);
            //BufferedReader to read efficiently
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            //write each line one by one to stringbuilder
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            //close the buffer reader

            br.close();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return sb.toString();
    }

    //this method reads a raw resource into a string
    public static String readFileFromResources(Context mContext, int resourceId) {

        // On IOException the result is "", and the stream is closed in finally on both paths; the
        // bytes are decoded with the platform default charset.
        InputStream resourceReader = mContext.getResources().openRawResource(resourceId);

        //create a buffer that has the same size as the InputStream
        byte[] buffer = null;
        try {
            buffer = new byte[resourceReader.available()];
            //read the text file as a stream, into the buffer
            resourceReader.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                resourceReader.close();
            } catch (IOException ignored) {
            }
        }

        //return the final string
        return new String(buffer);
    }

    /**
     * Expects {"widgetCity":[{"widgetId":n,"cityId":"s"},...]}. A repeated widgetId keeps the last
     * cityId. On a JSON error, the entries read before it are still returned, and null input gives
     * an empty map.
     */
    public static HashMap<Integer, String> jsonToHashMap(String jsonData) {
        HashMap<Integer, String> widgetsMap = new HashMap<>();
        if (jsonData == null)
            return widgetsMap;

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray jArray = jsonObj.getJSONArray("widgetCity");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject data = jArray.getJSONObject(i);
                int widgetId = data.getInt("widgetId");
                String cityId = data.getString("cityId");
                widgetsMap.put(widgetId, cityId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return widgetsMap;
    }

    /**
     * Looks for a widget whose city is the CURRENT_LOCATION value written as a decimal string,
     * comparing it with the stored city strings.
     */
    public static Boolean hasLocationWidget(String jsonData) {
        HashMap<Integer, String> widgetMap = Util.jsonToHashMap(jsonData);
        Collection<String> values = widgetMap.values();
        String locationWidgetVal = Integer.toString(WidgetConfigurationActivity.CURRENT_LOCATION);
        for (String val : values) {
            if (val.equals(locationWidgetVal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the last two digits of the year, reduced modulo 19 and shifted into -9..9, plus month
     * and day, with 2 added for January and February. It rounds f - 8.3 to the nearest whole
     * number and wraps the result into 0..29. With y reduced to 5, month 3 and day 15: f = 25 + 3
     * + 15 = 43, floor(43 - 8.3 + 0.5) = 35, and 35 % 30 = 5.
     */
    public static int getMoonPhase() {
        DateTime dt = DateTime.now(DateTimeZone.forID("Europe/Zagreb"));
        int y = dt.getYear();
        int m = dt.getMonthOfYear();
        int d = dt.getDayOfMonth();
        int f, jy;
        y %= 100;

        y %= 19;
        if (y > 9) {
            y -= 19;
        }

        f = ((y * 11) % 30) + m + d;
        if (m < 3) {
            f += 2;
        }

        // Java's % keeps the sign, so for a negative y the sum can be negative; the next step adds
        // 30 to bring it back into 0..29.
        jy = (int) Math.floor(f - 8.3f + 0.5);
        jy = jy % 30;

        jy = (jy < 0) ? jy += 30 : jy;

        return jy;
    }

    /**
     * Same arithmetic as getMoonPhase, applied to the given date instead of the current Zagreb
     * date.
     */
    public static int getMoonPhaseForDay(DateTime dt) {
        int y = dt.getYear();
        int m = dt.getMonthOfYear();
        int d = dt.getDayOfMonth();
        int f, jy;
        y %= 100;

        y %= 19;
        if (y > 9) {
            y -= 19;
        }

        f = ((y * 11) % 30) + m + d;
        if (m < 3) {
            f += 2;
        }

        jy = (int) Math.floor(f - 8.3f + 0.5);
        jy = jy % 30;

        jy = (jy < 0) ? jy += 30 : jy;

        return jy;
    }

    public static void event(String category, String action, String label) {
        event(category, action, label, null, null);
    }

    public static void event(String category, String action, String label, String value1, String value2) {
    }

    /**
     * Both ends are inclusive: min 3 and max 5 give range 3, Math.random()*3 lies in [0,3) and
     * truncates to 0..2, so the result is 3..5.
     */
    public static int randomWithRange(int min, int max) {
        int range = (max - min) + 1;
        return (int)(Math.random() * range) + min;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getOSVersion() {
        // Reports the API level number, not the release name, e.g. SDK_INT 30 gives "Android 30".
        return "Android " + String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Only the first character is upper-cased; the rest stay as they are, and empty or null input
     * gives "".
     */
    private static String capitalizeModel(String model) {

        if (model == null || model.length() == 0) {
            return "";
        }

        char first = model.charAt(0);

        if (Character.isUpperCase(first)) {
            return model;
        } else {
            return Character.toUpperCase(first) + model.substring(1);
        }
    }

    /**
     * Joins manufacturer, model and brand with underscores, in that order.
     */
    public static String getDeviceUniqueName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;

        String uniqueDevice = manufacturer + "_" + model + "_" + brand;

        return uniqueDevice;
    }

    /**
     * When the model already begins with the manufacturer, only the model is shown, e.g.
     * manufacturer "abc" and model "abc 1" give "Abc 1", while "xyz" gives "Abc xyz"; a null value
     * is shown as "NULL".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer == null) manufacturer = "NULL";
        if (model == null) model = "NULL";

        if (model.startsWith(manufacturer)) {
            return capitalizeModel(model);
        } else {
            return capitalizeModel(manufacturer) + " " + model;
        }
    }

    public static int getScreenWidthDP(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Balanced power priority with a 5000 ms interval; after two updates the request expires and
     * no more updates arrive.
     */
    public static LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create();

        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        long interval = 5000;
        int numUpdates = 2;

        mLocationRequest.setPriority(priority);
        mLocationRequest.setInterval(interval);
        mLocationRequest.setNumUpdates(numUpdates);

        return mLocationRequest;
    }

    public static String formatAlertTime(Date dt) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zagreb"));
        cal.setTime(dt);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // under 10 minutes round down to the full hour
        if (minute < 10) minute = 0;

        // 51+ minutes round up to the next hour; 23:51 and later give "0:00", as midnight does
        if (minute > 50 && hour < 24) {
            minute = 0;
            hour = (hour + 1) % 24;
        }

        String minuteText = minute < 10 ? ":0" : ":";
        minuteText += String.valueOf(minute);

        return String.valueOf(hour) + minuteText;
    }

    /**
     * Builds the six drawer entries, each a localized title with its icon, in the order the menu
     * lists them.
     */
    public static ArrayList<DrawerModel> getDrawerList(Context context) {

        ArrayList<DrawerModel> returnList = new ArrayList<>();
        Resources resources = context.getResources();

        returnList.add(new DrawerModel(resources.getString(R.string.menu_prognoza),
                ContextCompat.getDrawable(context, R.drawable.icon_nav_video)));

        returnList.add(new DrawerModel(resources.getString(R.string.menu_kamere),
                ContextCompat.getDrawable(context, R.drawable.icon_nav_kamera)));

        returnList.add(new DrawerModel(resources.getString(R.string.menu_stanje_na_cestama),
                ContextCompat.getDrawable(context, R.drawable.icon_nav_ceste)));

        returnList.add(new DrawerModel(resources.getString(R.string.menu_radarska_slika),
                ContextCompat.getDrawable(context, R.drawable.radar_ikona)));

        returnList.add(new DrawerModel(resources.getString(R.string.menu_nauticka_prognoza),
                ContextCompat.getDrawable(context, R.drawable.icon_nauticarska_nav)));

        returnList.add(new DrawerModel(resources.getString(R.string.menu_postavke),
                ContextCompat.getDrawable(context, R.drawable.icon_nav_settings)));

        return returnList;
    }

    /**
     * Maps numeric ids to icons, and the id set depends on the preferred language: "en" and "de"
     * each use their own ids for the same icons, while any other language uses a larger set with
     * extra entries.
     */
    public static HashMap<Long, Drawable> getTrafficSigns(Context context) {
        String preferredLanguage = Preferences.language();
        HashMap<Long, Drawable> newTrafficLogos = new HashMap<>();

        if (preferredLanguage.equals("en")) {
            newTrafficLogos.put(12L, ContextCompat.getDrawable(context, R.drawable.icon_prohodnost_cesta));
            newTrafficLogos.put(13L, ContextCompat.getDrawable(context, R.drawable.icon_granicni_prijelazi));
            newTrafficLogos.put(14L, ContextCompat.getDrawable(context, R.drawable.icon_pomorski_promet));
            newTrafficLogos.put(16L, ContextCompat.getDrawable(context, R.drawable.icon_zeljeznicki_promet));
            newTrafficLogos.put(17L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_cestama));
            newTrafficLogos.put(18L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_autocestama));
            newTrafficLogos.put(20L, ContextCompat.getDrawable(context, R.drawable.icon_ceste_zatvorene_zbog_radova));
            newTrafficLogos.put(21L, ContextCompat.getDrawable(context, R.drawable.icon_privremena_prometna_regulacija));
            newTrafficLogos.put(24L, ContextCompat.getDrawable(context, R.drawable.icon_prometna_prognoza_za_sutra));
        } else if (preferredLanguage.equals("de")) {
            newTrafficLogos.put(26L, ContextCompat.getDrawable(context, R.drawable.icon_prohodnost_cesta));
            newTrafficLogos.put(27L, ContextCompat.getDrawable(context, R.drawable.icon_granicni_prijelazi));
            newTrafficLogos.put(28L, ContextCompat.getDrawable(context, R.drawable.icon_pomorski_promet));
            newTrafficLogos.put(29L, ContextCompat.getDrawable(context, R.drawable.icon_zeljeznicki_promet));
            newTrafficLogos.put(30L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_cestama));
            newTrafficLogos.put(31L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_autocestama));
            newTrafficLogos.put(32L, ContextCompat.getDrawable(context, R.drawable.icon_ceste_zatvorene_zbog_radova));
            newTrafficLogos.put(33L, ContextCompat.getDrawable(context, R.drawable.icon_privremena_prometna_regulacija));
            newTrafficLogos.put(35L, ContextCompat.getDrawable(context, R.drawable.icon_prometna_prognoza_za_sutra));
        } else {
            newTrafficLogos.put(1L, ContextCompat.getDrawable(context, R.drawable.icon_prohodnost_cesta));
            newTrafficLogos.put(2L, ContextCompat.getDrawable(context, R.drawable.icon_granicni_prijelazi));
            newTrafficLogos.put(3L, ContextCompat.getDrawable(context, R.drawable.icon_pomorski_promet));
            newTrafficLogos.put(4L, ContextCompat.getDrawable(context, R.drawable.icon_zeljeznicki_promet));
            newTrafficLogos.put(5L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_cestama));
            newTrafficLogos.put(6L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_autocestama));
            newTrafficLogos.put(7L, ContextCompat.getDrawable(context, R.drawable.icon_ceste_zatvorene_zbog_radova));
            newTrafficLogos.put(9L, ContextCompat.getDrawable(context, R.drawable.icon_privremena_prometna_regulacija));
            newTrafficLogos.put(10L, ContextCompat.getDrawable(context, R.drawable.icon_ogranicenja_za_teretna_vozila));
            newTrafficLogos.put(11L, ContextCompat.getDrawable(context, R.drawable.icon_prometna_prognoza_za_sutra));
            newTrafficLogos.put(55L, ContextCompat.getDrawable(context, R.drawable.icon_savjeti_vozacima));
            newTrafficLogos.put(50L, ContextCompat.getDrawable(context, R.drawable.icon_obaveza_zimske_opreme));
            newTrafficLogos.put(57L, ContextCompat.getDrawable(context, R.drawable.icon_voznja_zimi_po_magli_ili_poledici));
            newTrafficLogos.put(58L, ContextCompat.getDrawable(context, R.drawable.icon_savjeti_za_sigurnu_voznju));
        }

        // Added after the branch, so this id is in the map for every language.
        newTrafficLogos.put(62L, ContextCompat.getDrawable(context, R.drawable.icon_radovi_na_cestama));

        return newTrafficLogos;
    }

    /**
     * Keys are image file names, so a caller can turn a file name into the bundled icon; several
     * names reuse icons from the traffic set.
     */
    public static HashMap<String, Drawable> getHighWayLogos(Context context) {
        HashMap<String, Drawable> possibleLogos = new HashMap<>();

        possibleLogos.put("hac.png", ContextCompat.getDrawable(context, R.drawable.icon_hac));
        possibleLogos.put("azm.png", ContextCompat.getDrawable(context, R.drawable.icon_azm));
        possibleLogos.put("cestarina.png", ContextCompat.getDrawable(context, R.drawable.icon_naplata));
        possibleLogos.put("carina.png", ContextCompat.getDrawable(context, R.drawable.icon_granicni_prijelazi));
        possibleLogos.put("cvor.png", ContextCompat.getDrawable(context, R.drawable.icon_cvor));
        possibleLogos.put("most.png", ContextCompat.getDrawable(context, R.drawable.icon_most));
        possibleLogos.put("odmoriste.png", ContextCompat.getDrawable(context, R.drawable.icon_odmoriste));
        possibleLogos.put("arz.png", ContextCompat.getDrawable(context, R.drawable.icon_arz));
        possibleLogos.put("tunel.png", ContextCompat.getDrawable(context, R.drawable.icon_tunel));
        possibleLogos.put("hc.png", ContextCompat.getDrawable(context, R.drawable.icon_drzavne_ceste));
        possibleLogos.put("bina-istra.png", ContextCompat.getDrawable(context, R.drawable.icon_bina));
        possibleLogos.put("trajekt.png", ContextCompat.getDrawable(context, R.drawable.icon_pomorski_promet));
        possibleLogos.put("mjesto.png", ContextCompat.getDrawable(context, R.drawable.icon_mjesta));

        return possibleLogos;
    }
}
