/*
 * Holds one day's sunrise and sunset times as separate hour and minute integers, set once through
 * a constructor that only classes in this package can call.
 */
package calveno.sevenofnine.agency.calveno.model;

public class SunriseSunset {

    //////////////////////////////////////////////////////////////
    ///// Member fields
    //////////////////////////////////////////////////////////////

    // Data
    public int sunriseHour;
    public int sunriseMinute;
    public int sunsetHour;
    public int sunsetMinute;


    //////////////////////////////////////////////////////////////
    ///// Constructors
    //////////////////////////////////////////////////////////////

    SunriseSunset(int sunriseHours, int sunriseMinutes, int sunsetHours, int sunsetMinutes) {

        // Values are copied as given, with no range check on hours or minutes.
        this.sunriseHour = sunriseHours;
        this.sunriseMinute = sunriseMinutes;
        this.sunsetHour = sunsetHours;
        this.sunsetMinute = sunsetMinutes;
    }
}
