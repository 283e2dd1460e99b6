package calveno.sevenofnine.agency.calveno.api;

import android.util.Log;

/**
 * Debug log of the API calls.
 */
public class ApiLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
