/*
 * Declares the Retrofit endpoints shared by the three services in ApiManager. cities and meteo
 * belong to the main API, the rest/2.7 calls belong to HAK and take its token, and the HEAD calls
 * check video files on the HRT video host.
 */
package calveno.sevenofnine.agency.calveno.api;

import calveno.sevenofnine.agency.calveno.model.Cities;
import calveno.sevenofnine.agency.calveno.model.MainForecast;
import calveno.sevenofnine.agency.calveno.model.hak.Traffic;
import calveno.sevenofnine.agency.calveno.model.hak.TrafficCategory;
import calveno.sevenofnine.agency.calveno.model.hak.WebCamsRoot;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Query;

/**
 * The REST services are defined here
 */
public interface ApiService {

    /**
     * A leading slash makes Retrofit resolve the path against the host root of the base URL.
     */
    @GET("/cities")
    Call<Cities> getCities();

    /**
     * ids is sent as a single string, and v selects the response version.
     */
    @GET("/meteo/")
    Call<HashMap<Integer, MainForecast>> getMeteo(@Query("ids") String ids, @Query("v") int v);

    @GET("/rest/2.7/TrafficReportCategories")
    Call<ArrayList<Traffic>> getTraffic(@Query("token") String token, @Query("lang") String lang);

    @GET("/rest/2.7/TrafficReportExt")
    Call<TrafficCategory> getTrafficCategory(@Query("token") String token, @Query("id") long id, @Query("returnHtmlOnly") boolean returnHtmlOnly);

    @GET("/rest/2.7/Webcams")
    Call<ArrayList<WebCamsRoot>> getCameras(@Query("token") String token, @Query("lang") String lang);

    /**
     * HEAD returns only headers, so the call is typed Void and has no body to convert.
     */
    @HEAD("/media/hrtprognoza/vrijeme19.mp4")
    Call<Void> getVideoLastModified();

    @HEAD("/media/hrtprognoza/vrijeme-de.mp4")
    Call<Void> getVideoLastModifiedDe();

    @HEAD("/media/hrtprognoza/vrijeme-en.mp4")
    Call<Void> getVideoLastModifiedEn();


}
