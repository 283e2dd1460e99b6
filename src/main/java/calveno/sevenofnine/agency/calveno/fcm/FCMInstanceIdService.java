/*
 * Keeps this device's push token, chosen alert cities and language registered with the server,
 * with all shared state held in Preferences. onTokenRefresh saves each new token under
 * "refreshTokenToSet" and, once an auth token exists, sends it straight away on a background
 * thread. registerOnServer sends only when the cities or the language differ from the last
 * successful registration, and AsyncRegister runs it off the main thread. registerToken builds the
 * JSON body and posts it to C.REGISTER_URL. On success it stores the returned auth token (first
 * registration only), the server language and the cities that were sent.
 */
package calveno.sevenofnine.agency.calveno.fcm;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.ServerAPI;
import calveno.sevenofnine.agency.calveno.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Preferences.setString("refreshTokenToSet", refreshedToken);
        // A registered device sends its new token at once; registerOnServer would skip it while
        // cities and language stay the same.
        if (Preferences.getString("authToken", null) != null) {
            AsyncTask.execute(() -> registerToken(refreshedToken, Preferences.language()));
        }
    }


    /**
     * Returns 0 both when nothing needs sending and when registration succeeds, otherwise the
     * server status code or 153. setCitiesToAlert runs first, so the new cities are saved even
     * when the send is skipped. The "hr" default means that a device which never registered a
     * language, but has another language selected, always sends.
     */
    public static int registerOnServer(List<Integer> cities){
        boolean citiesChanged = Preferences.setCitiesToAlert(cities);
        String lastServerLanguage = Preferences.getString("serverLanguage", "hr");
        String currentlySelectedLanguage = Preferences.language();
        if(!citiesChanged && lastServerLanguage.equals(currentlySelectedLanguage)){
            return 0;
        }else{
            String refreshedToken = Preferences.getString("refreshTokenToSet", null);
            String authToken = Preferences.getString("authToken", null);
            // With neither a push token nor an auth token there is nothing that identifies the
            // device, so no request is made.
            if(refreshedToken == null && authToken == null){
                return 0;
            }else{
                return registerToken(refreshedToken, currentlySelectedLanguage).statusCode;
            }
        }
    }

    /**
     * Copies the stored city ids into a JSON array in their stored order; an empty list gives an
     * empty array.
     */
    private static JSONArray getCityList(){
        List<Integer> cityIds = Preferences.getCitiesToAlert();
        JSONArray jsonArray = new JSONArray();
        for(Integer i: cityIds){
            jsonArray.put(i.intValue());
        }
        return jsonArray;
    }

    /**
     * An existing auth token identifies the device. Without one, OS version and device name are
     * sent instead, and the response must carry a new "authToken". A JSONException while building
     * the body is only printed, and the request still goes out with whatever fields were added.
     */
    private static ServerAPI.ServerResponse registerToken(String token, String currentlySelectedLanguage) {
        JSONObject jsonPostData = new JSONObject();
        JSONArray cities = getCityList();
        String authToken = Preferences.getString("authToken", null);
        try {
            jsonPostData.put("cities", cities);
            if(token != null) {
                jsonPostData.put("pushToken", token);
            }
            jsonPostData.put("iOS", false);
            if(authToken != null){
                jsonPostData.put("authToken", authToken);
            }else{
                jsonPostData.put("osVersion", Util.getOSVersion());
                jsonPostData.put("deviceName", Util.getDeviceName());
            }
            jsonPostData.put("language", currentlySelectedLanguage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerAPI.ServerResponse sr = ServerAPI.getServerResponse(jsonPostData, C.REGISTER_URL);

        // A nonzero status is returned unchanged and leaves Preferences untouched, so the next
        // registerOnServer call retries.
        if(sr.statusCode != 0) //error fetching data from server
            return sr;
        if(sr.response != null){
            try{
                if(authToken == null) {
                    // if the authToken is null it means we were connecting for the first time.
                    Preferences.setString("authToken", sr.response.getString("authToken"));
                }
                Preferences.setString("serverLanguage", Preferences.language());
                List<Integer> citiesList = new ArrayList<>();
                // The alerting list is rebuilt from the very array that was posted, so it matches
                // what the server received even if preferences changed during the request.
                for (int i = 0; i < cities.length(); i++) {
                    citiesList.add(cities.getInt(i));
                }
                Preferences.setCitiesAlerting(citiesList);
                return sr;
            }catch (JSONException je){je.printStackTrace();}
        }
        // put down the general error for this case as we are not sure what ended up where.
        sr.statusCode = 153;
        return sr;
    }

    /**
     * Runs registerOnServer with the first list argument on a background thread; the status code
     * it returns is discarded.
     */
    public static class AsyncRegister extends AsyncTask<List<Integer>, Void, Void> {

        @Override
        protected Void doInBackground(List<Integer>... list) {
            registerOnServer(list[0]);
            return null;
        }
    }
}
