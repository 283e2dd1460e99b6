/*
 * Holds one named station reading (name, station, value and a timestamp string) and derives
 * display parts from that timestamp by parsing it with Joda DateTime on every call.
 */
package calveno.sevenofnine.agency.calveno.model;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Data {

    public int getPositon() {
        return positon;
    }

    public void setPositon(int positon) {
        this.positon = positon;
    }

    private int positon;

    private int id;

    private String name;

    private String station;

    private String value;

    private String when;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getStation() {
        return station;
    }

    public String getValue() {
        return value;
    }

    public String getWhen() {
        return when;
    }

    /**
     * The timestamp is parsed in the default zone, and the result is the hour from 0 to 23.
     */
    public int getTimeOfMesure() {
        DateTime dt = new DateTime(when);
        return dt.getHourOfDay();
    }

    public String getDayOfMeasure() {
        DateTime dt = new DateTime(when);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("d.M.yyyy");
        String str = fmt.print(dt);
        // Joda's getDayOfWeek runs from 1 (Monday) to 7 (Sunday), so subtracting one indexes
        // C.dayOfWeek from 0; for example, a Wednesday, 5 March 2020, uses dayOfWeek[2] and
        // appends ", 5.3.2020".
        return TransExKt.get(C.dayOfWeek[dt.getDayOfWeek() - 1]) + ", " + str;
    }
}
