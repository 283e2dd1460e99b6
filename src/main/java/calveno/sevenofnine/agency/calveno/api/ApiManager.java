/*
 * Process-wide singleton that builds three Retrofit services against the main API, HAK and HRT
 * video base URLs. All three share one OkHttp client and one Gson date format. Each public method
 * creates a Call from the matching service and hands it to a private overload. That overload
 * stores the call in a public field, except for the video check, and enqueues it through
 * ApiCallback. The result is unwrapped to a request-specific callback interface. getForecastWidget
 * is the only synchronous request and runs on the caller's thread.
 */
package calveno.sevenofnine.agency.calveno.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.Preferences;
import calveno.sevenofnine.agency.calveno.activity.MainActivity;
import calveno.sevenofnine.agency.calveno.helper.InterceptingOkClient;
import calveno.sevenofnine.agency.calveno.model.Cities;
import calveno.sevenofnine.agency.calveno.model.MainForecast;
import calveno.sevenofnine.agency.calveno.model.hak.Traffic;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficCategory;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamsRoot;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Api manager class
 */
public class ApiManager {
    // #####################################################
    // # Static's
    // #####################################################

    private static ApiManager ourInstance = new ApiManager();
    /**
     * The instance is created when the class is initialised, so all three services already exist
     * on first use.
     */
    public static ApiManager getInstance() {
        return ourInstance;
    }

    private WeakReference<MainActivity> owner;
    /**
     * Code passed to HrtVideoCallback.onFailure for any failed video check.
     */
    public static final int VIDEO_DATE_RESPONSE_FAILURE = -1;
    public static final int VIDEO_DATE_RESPONSE_SUCCESS = 100;

    /**
     * All three fields use the same ApiService interface, so only the endpoints meant for a
     * field's base URL give sensible results.
     */
    public ApiService service;
    public ApiService serviceHAK;
    public ApiService serviceHRTVideo;

    // #####################################################
    // # IMPLEMENTATION
    // #####################################################
    private ApiManager() {

        // The quoted separators make Gson read timestamps of the form year-month-day, T, then
        // hour:minute:second, with no zone or fraction.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss")
                .create();

        // BASIC logs only request and response lines; interceptors run in the order added, so
        // logging comes before InterceptingOkClient.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(interceptor);
        client.interceptors().add(new InterceptingOkClient());
        // The 5 second read timeout applies to all three services because they share this client.
        client.setReadTimeout(5000L, TimeUnit.MILLISECONDS);
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(C.API_BASE_URL)
                .client(client)
                .build();
        Retrofit retrofitHAK = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(C.HAK_BASE_URL)
                .client(client)
                .build();
        Retrofit retrofitHRTVideo = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(C.HRT_VIDEO_BASE_URL)
                .client(client)
                .build();
        service = retrofit.create(ApiService.class);
        serviceHAK = retrofitHAK.create(ApiService.class);
        serviceHRTVideo = retrofitHRTVideo.create(ApiService.class);
    }

    /**
     * Holds the most recent cities call; each new request replaces it.
     */
    public Call<Cities> citiesServerCall;

    /**
     * The ApiErrorType is dropped, so callers of CitiesCallback get only the message.
     */
    private void getCities(Call<Cities> citiesServerCall, final CitiesCallback citiesCallback) {
        this.citiesServerCall = citiesServerCall;
        citiesServerCall.enqueue(new ApiCallback<Cities>() {
            @Override
            public void onResponse(Cities response, Retrofit retrofit) {
                citiesCallback.onSuccess(response);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                citiesCallback.onFailure(message);
            }
        });
    }

    public Call<HashMap<Integer, MainForecast>> forecastCall;

    private void getForecast(Call<HashMap<Integer, MainForecast>> mainForecastCall, final ForecastCallback forecastCallback) {
        this.forecastCall = mainForecastCall;
        mainForecastCall.enqueue(new ApiCallback<HashMap<Integer, MainForecast>>() {
            @Override
            public void onResponse(HashMap<Integer, MainForecast> response, Retrofit retrofit) {
                forecastCallback.onSuccess(response);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                forecastCallback.onFailure(message);
            }
        });
    }

    public Call<ArrayList<Traffic>> trafficCall;

    /**
     * lang is passed through to onSuccess so the receiver knows which language the list was
     * requested in.
     */
    private void getTraffic(Call<ArrayList<Traffic>> trafficCall, final TrafficCallback trafficCallback, final String lang) {
        this.trafficCall = trafficCall;
        trafficCall.enqueue(new ApiCallback<ArrayList<Traffic>>() {
            @Override
            public void onResponse(ArrayList<Traffic> response, Retrofit retrofit) {
                trafficCallback.onSuccess(response, lang);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                trafficCallback.onFailure(message);
            }
        });
    }

    public Call<TrafficCategory> trafficCategoryCall;

    private void getTrafficCategory(Call<TrafficCategory> trafficCategoryCall, final TrafficCategoryCallback trafficCategoryCallback) {
        this.trafficCategoryCall = trafficCategoryCall;
        trafficCategoryCall.enqueue(new ApiCallback<TrafficCategory>() {
            @Override
            public void onResponse(TrafficCategory response, Retrofit retrofit) {
                trafficCategoryCallback.onSuccess(response);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                trafficCategoryCallback.onFailure(message);
            }
        });
    }

    /**
     * Holds the most recent webcams call; each getWebCams replaces it.
     */
    public Call<ArrayList<WebCamsRoot>> webcamsCall;

    private void getWebCams(Call<ArrayList<WebCamsRoot>> webcamsCall, final WebCamsCallback webCamsCallback, final String lang) {
        this.webcamsCall = webcamsCall;
        webcamsCall.enqueue(new ApiCallback<ArrayList<WebCamsRoot>>() {
            @Override
            public void onResponse(ArrayList<WebCamsRoot> response, Retrofit retrofit) {
                webCamsCallback.onSuccess(response, lang);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                webCamsCallback.onFailure(message);
            }
        });
    }

    /**
     * The HEAD response is not read here. Success reports the value stored under key (the asked
     * video's "VideoLastModified", "VideoLastModifiedEn" or "VideoLastModifiedDe"), or null if none is stored.
     */
    private void getHrtVideoLastModified(Call<Void> lastModifiedCall, final HrtVideoCallback hrtVideoCallback, final String key) {
        // Unlike the other requests, this call is not stored in a field.
        lastModifiedCall.enqueue(new ApiCallback<Void>() {
            @Override
            public void onResponse(Void response, Retrofit retrofit) {
                String lastModified = Preferences.getString(key, null);
                hrtVideoCallback.onSuccess(lastModified);
            }

            @Override
            public void onFailure(String message, ApiErrorType type) {
                // Every failure type, including an error status, becomes
                // VIDEO_DATE_RESPONSE_FAILURE (-1) with no message.
                hrtVideoCallback.onFailure(VIDEO_DATE_RESPONSE_FAILURE);
            }
        });
    }

    public interface CitiesCallback {
        void onSuccess(Cities cities);

        void onFailure(String message);
    }

    public interface ForecastCallback {
        void onSuccess(HashMap<Integer, MainForecast> forecasts);

        void onFailure(String message);
    }

    public interface TrafficCallback {
        void onSuccess(ArrayList<Traffic> traffic, String lang);

        void onFailure(String message);
    }

    public interface TrafficCategoryCallback {
        void onSuccess(TrafficCategory trafficCategory);

        void onFailure(String message);
    }

    public interface WebCamsCallback {
        void onSuccess(ArrayList<WebCamsRoot> webCamsRoots, String lang);

        void onFailure(String message);
    }

    /**
     * onFailure receives a numeric code rather than a message, unlike the other callbacks.
     */
    public interface HrtVideoCallback {
        void onSuccess(String lastModified);

        void onFailure(int type);
    }

    /**
     * Blocks until the response arrives and throws IOException on a network error; Retrofit's
     * body() is null for an error status, so callers can get null.
     */
    public HashMap<Integer, MainForecast> getForecastWidget(String ids) throws IOException {
        Call<HashMap<Integer, MainForecast>> mainForecastCall = service.getMeteo(ids, 2);
        return mainForecastCall.execute().body();
    }

    public void getCities(CitiesCallback citiesCallback) {
        getCities(service.getCities(), citiesCallback);
    }

    public void getForecast(ForecastCallback forecastCallback, String ids) {
        // Requests the same version 2 of meteo as getForecastWidget.
        getForecast(service.getMeteo(ids, 2), forecastCallback);
    }

    public void getTraffic(TrafficCallback trafficCallback, String lang) {
        getTraffic(serviceHAK.getTraffic(C.HAK_TOKEN, lang), trafficCallback, lang);
    }

    public void getTrafficCategory(TrafficCategoryCallback trafficCategoryCallback, long id) {
        // Always asks with returnHtmlOnly set to false.
        getTrafficCategory(serviceHAK.getTrafficCategory(C.HAK_TOKEN, id, false), trafficCategoryCallback);
    }

    public void getWebCams(WebCamsCallback webCamsCallback, String lang) {
        getWebCams(serviceHAK.getCameras(C.HAK_TOKEN, lang), webCamsCallback, lang);
    }

    /**
     * Each of the three variants pairs a HEAD endpoint with its own Preferences key, which
     * getHrtVideoLastModified reads on success.
     */
    public void getVideoLastModified(HrtVideoCallback hrtVideoCallback) {
        getHrtVideoLastModified(serviceHRTVideo.getVideoLastModified(), hrtVideoCallback, "VideoLastModified");
    }
    public void getVideoLastModifiedEn(HrtVideoCallback hrtVideoCallback) {
        getHrtVideoLastModified(serviceHRTVideo.getVideoLastModifiedEn(), hrtVideoCallback, "VideoLastModifiedEn");
    }
    public void getVideoLastModifiedDe(HrtVideoCallback hrtVideoCallback) {
        getHrtVideoLastModified(serviceHRTVideo.getVideoLastModifiedDe(), hrtVideoCallback, "VideoLastModifiedDe");
    }
}
