/*
 * Sends JSON requests to a remote server over HTTP and turns every outcome into a small JSON
 * object with a numeric "status". getServerResponse then copies that object into a ServerResponse.
 * The call path runs getServerResponse, then postToServer, then _talkToServer, which uses the
 * app-wide OkHttp client and adds a Basic Authorization header. The class also has a geocoder
 * lookup bounded by a latitude/longitude box.
 */
package calveno.sevenofnine.agency.calveno;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI {

    /**
     * Result holder; statusCode 0 alone counts as success, and the no-argument constructor starts
     * at -1.
     */
    public static class ServerResponse {
        public int statusCode;
        public String errTxt;
        public JSONObject response;

        public ServerResponse(int statusCode) {
            this.statusCode = statusCode;
        }

        public ServerResponse() {
            this.statusCode = -1;
        }

        public boolean isSuccessful() {
            return (statusCode == 0);
        }

        /**
         * A failure yields the code and error text joined with no separator, e.g. 404 with errTxt
         * "x" gives "404x".
         */
        public String getStatusString() {
            String status = "OK";
            if (!isSuccessful()) {
                status = String.valueOf(statusCode) + ((errTxt != null) ? errTxt : "");
            }
            return status;
        }
    }
    
    public static ServerResponse getServerResponse(JSONObject request, String path) {
        // Starting at 153 means a null from postToServer, or a missing "status" below, leaves the
        // response at 153.
        ServerResponse response = new ServerResponse(153);

        JSONObject responseJson = ServerAPI.postToServer(request, path);
        if (responseJson == null) {
            return response;
        }

        // errTxt and data are read before status, so if getInt("status") throws they may already
        // be filled while statusCode stays 153.
        try {
            if (!responseJson.isNull("errTxt")) {
                response.errTxt = responseJson.getString("errTxt");
            }

            if (!responseJson.isNull("data")) {
                response.response = responseJson.getJSONObject("data");
            }
            response.statusCode = responseJson.getInt("status");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }
    
    public static JSONObject postToServer(JSONObject request, String urlString) {
        JSONObject responseJson = null;
        try {
            responseJson = _talkToServer(request, urlString);
        } catch (JSONException ex) {
            responseJson = null;
        }

        return responseJson;
    }

    /**
     * Every return carries "status": 150 when there is no network or the call fails with
     * IOException, the HTTP code for a non-2xx reply, 100 when the body can't be read or the
     * server's own status isn't "OK", 153 for a body that isn't JSON, and 0 for "OK".
     */
    private static JSONObject _talkToServer(JSONObject request,
                                                  String urlString) throws JSONException {

        JSONObject result = new JSONObject();

        if (!Util.isNetworkOn()) {
            result.put("status", 150); 
            return result;
        }

        final OkHttpClient httpClient = MeteoApp.getInstance().httpClient();
        Request.Builder httpBuilder = new Request.Builder().url(urlString);

        // NO_WRAP keeps the Base64 text on one line, since a header value can't hold a line break.
        httpBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(
                C.serverBasicAuth.getBytes(), 0, C.serverBasicAuth.length(),
                Base64.NO_WRAP));

        // A non-null request is sent as a JSON POST body; null makes the call a plain GET.
        httpBuilder = ((request != null)
                ? httpBuilder.post(RequestBody.create(
                C.MEDIA_TYPE_JSON, request.toString()))
                : httpBuilder.get());

        Response serverResponse = null; Request httpRequest = httpBuilder.build();

        try {
            serverResponse = httpClient.newCall(httpRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
            result.put("status", 150);
            return result;
        }

        // For a non-2xx reply, the raw body text becomes errTxt, and the body is closed in finally
        // whether or not reading worked.
        if (!serverResponse.isSuccessful()) {
            result.put("status", serverResponse.code());
            try {
                result.put("errTxt", serverResponse.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    serverResponse.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        String responseData = null;
        try {
            responseData = serverResponse.body().string();
        } catch (IOException ex) {
            ex.printStackTrace();
            result.put("status", 100);
            return result;
        } finally {
            try {
                serverResponse.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        JSONObject responseJson;

        try {
            responseJson = new JSONObject(responseData);
        } catch (JSONException e) {
            result.put("status", 153);
            return result;
        }
        
        try {
            result.put("data", responseJson);
            // If the server JSON has no "status", getString throws and is only logged, so result
            // keeps "data" but no "status" entry, and getServerResponse then stays at 153.
            String status = responseJson.getString("status");

            result.put("status", (status.equals("OK") ? 0 : 100));
            
            // The server's "error" value is exposed as "errTxt", with an empty string when it is
            // absent or null.
            if (!responseJson.isNull("error")) {
                result.put("errTxt", responseJson.getString("error"));
            } else {
                result.put("errTxt", "");
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
        
    }

    /**
     * Searches the Croatian-locale geocoder for one fixed place name, taking up to 10 matches
     * inside the given bounding box; returns null on IOException.
     */
    public static List<Address> getCities(final Context context) {
        Geocoder geocoder = new Geocoder(context, new Locale("hr", "HR"));
        List<Address> addresses;
        double croatianTopRightLat = 46.58, croatianTopRightLon = 19.5;
        double croatianBottomLeftLat = 42.382, croatianBottomLeftLon = 13.377;
        try {
            addresses = geocoder.getFromLocationName("grabovac", 10, croatianBottomLeftLat, croatianBottomLeftLon, croatianTopRightLat, croatianTopRightLon);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return addresses;
    }

    private static String safeStr(String s) {
        return (s == null) ? "N/A" : s;
    }
}
