/*
 * Top-level record for one location, combining the city, alerts as a list of lists, raw station
 * readings, sun data and the forecast; Measurement reads the city and readings, while
 * CityForecastRealm reads the forecast.
 */
package calveno.sevenofnine.agency.calveno.model;

import java.util.ArrayList;

public class MainForecast {

    private City city;

    private int id;

    private ArrayList<ArrayList<Alert>> alerts;

    private ArrayList<Data> data;

    public Sun sun;

    public Forecast forecast;

    public ArrayList<ArrayList<Alert>> getAlerts() {
        return alerts;
    }

    public City getCity() {
        return city;
    }

    public ArrayList<Data> getDataList() {
        return data;
    }

    public int getId() {
        return id;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public void setId(int id) {
        this.id = id;
    }
}
