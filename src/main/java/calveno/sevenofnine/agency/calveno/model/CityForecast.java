/*
 * Holds one day's forecast for a city: a day label, sign and UV sign codes, minimum and maximum
 * temperature, plus public feel and forecastCity strings.
 */
package calveno.sevenofnine.agency.calveno.model;

public class CityForecast {

    private String day;
    private int sign;
    private float tmin;
    private float tmax;
    private int uvSign;

    public String feel;
    public String forecastCity;

    public String getDay() {
        return day;
    }

    public int getSign() {
        return sign;
    }

    public float getTmax() {
        return tmax;
    }

    public float getTmin() {
        return tmin;
    }

    public int getUvSign() {
        return uvSign;
    }
}
