/*
 * Groups the forecast content for one location: text forecasts, region forecasts, per-city daily
 * forecasts, outlooks with an outlook type, a sea forecast and region names, all exposed through
 * read-only getters.
 */
package calveno.sevenofnine.agency.calveno.model;

import java.util.ArrayList;

public class Forecast {
    public SeaForecast getSeaForecasts() {
        return seaForecasts;
    }

    public String getOutlookType() {
        return outlookType;
    }

    public ArrayList<Outlook> getOutlooks() {
        return outlooks;
    }

    /**
     * CityForecastRealm.updateCityForecasts iterates this list for every MainForecast, so it must
     * be non-null there.
     */
    public ArrayList<CityForecast> getCityForecasts() {
        return cityForecasts;
    }

    public ArrayList<RegionForecast> getRegionForecasts() {
        return regionForecasts;
    }

    public ArrayList<TextForecast> getTextForecasts() {
        return textForecasts;
    }

    public String getRegion() {
        return region;
    }

    public String getTextRegion() {
        return textRegion;
    }

    /**
     * The _de and _en region variants have no getters; getRegion and getTextRegion return only the
     * unsuffixed fields.
     */
    private String textRegion_de;
    private String textRegion_en;
    private String region_de;
    private String region_en;

    private String region;
    private String textRegion;
    private ArrayList<TextForecast> textForecasts;
    private ArrayList<RegionForecast> regionForecasts;
    private ArrayList<CityForecast> cityForecasts;
    private ArrayList<Outlook> outlooks;
    private String outlookType;
    private SeaForecast seaForecasts;
}
