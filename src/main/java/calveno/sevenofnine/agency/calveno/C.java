package calveno.sevenofnine.agency.calveno;

import com.squareup.okhttp.MediaType;

/**
 * App-wide constants. Every server address the app builds comes from here.
 */
public class C {

    // #####################################################
    // # Servers
    // #####################################################

    /**
     * Forecast API (ApiManager's main Retrofit instance).
     */
    public static final String API_BASE_URL = server("https://api.example");

    /**
     * Road traffic and webcam API. No trailing "/", because callers append "/rest/...".
     */
    public static final String HAK_BASE_URL = server("https://traffic.example");

    public static final String HAK_TOKEN = "hak-token";

    /**
     * Host of the forecast videos. No trailing "/", because InterceptingOkClient appends the path.
     */
    public static final String HRT_VIDEO_BASE_URL = server("https://api.broadcaster.example");

    /**
     * Push registration (FCMInstanceIdService).
     */
    public static final String REGISTER_URL = server("https://weather-api.example/register/");

    /**
     * Radar images; RadarImageLoader appends "yyyyMMddHHmm.png" (UTC).
     */
    public static final String RADAR_BASE_URL = server("https://weather-images.example/radar/radar_");

    /**
     * "user:password" sent as Basic authorization to the registration server.
     */
    public static final String serverBasicAuth = "calveno:calveno-push";

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The JVM system property "calveno.server" (for example "http://127.0.0.1:8089") replaces the
     * scheme and host of givenUrl and keeps its path. Without the property givenUrl is returned
     * unchanged.
     */
    static String server(String givenUrl) {
        String server = System.getProperty("calveno.server");
        if (server == null || server.isEmpty()) {
            return givenUrl;
        }
        int hostStart = givenUrl.indexOf("://") + 3;
        int pathStart = givenUrl.indexOf('/', hostStart);
        String path = pathStart < 0 ? "" : givenUrl.substring(pathStart);
        return server.replaceAll("/+$", "") + path;
    }

    // #####################################################
    // # Texts and assets
    // #####################################################

    /**
     * Day names, Monday first, so Joda's getDayOfWeek() - 1 is the index. They are the Croatian
     * keys TransEx translates.
     */
    public static final String[] dayOfWeek = {"Ponedjeljak", "Utorak", "Srijeda", "Četvrtak", "Petak", "Subota", "Nedjelja"};

    /**
     * Lottie animations (asset file names) WeatherFragment picks from at random.
     */
    public static final String[] seagullAnimations = {"seagull_1.json", "seagull_2.json"};
}
