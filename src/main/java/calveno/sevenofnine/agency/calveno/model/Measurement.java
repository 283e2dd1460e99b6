/*
 * Keeps the latest station readings for each city as one Realm row, with each value paired with
 * the epoch time it was taken. updateMeasurements goes through every MainForecast and finds or
 * creates the row whose city_id matches the forecast's city. It then looks up each named reading
 * with findMeasurement and parses it with getFloatMeasurement or getIntMeasurement. The time is
 * recorded through getWhen only when the value parsed. Missing or unparsable numbers become
 * NO_DATA, and missing text readings become null; the static formatters turn a stored time back
 * into an hour or a labelled day.
 */
package calveno.sevenofnine.agency.calveno.model;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.Util;
import calveno.sevenofnine.agency.calveno.helper.TransExKt;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Measurement extends RealmObject {

    // Stored when a value is missing or cannot be parsed
    public final static int NO_DATA = -99;

    /**
     * Lookup key: there is one row per city, matched against MainForecast.getCity().getId().
     */
    public long city_id;

    public float temperature;

    /**
     * Each *_when field is left unchanged when its paired value ends up NO_DATA or null, so it can
     * still hold the time of an earlier reading.
     */
    public long temperature_when;

    public float temperature_sea;

    public long temperature_sea_when;

    public float temperature_max;

    public long temperature_max_when;

    public float temperature_min;

    public long temperature_min_when;

    public float humidity;

    public long humidity_when;

    /**
     * feel and wind_direction keep the raw text value, and null means the reading was absent.
     */
    public String feel;

    public long feel_when;

    public float pressure;

    public long pressure_when;

    public float rain12h;

    public long rain12h_when;

    public float rain24h;

    public long rain24h_when;

    public float wind_speed;

    public long wind_speed_when;

    public String wind_direction;

    public long wind_direction_when;

    public float snow;

    public long snow_when;

    public int sign;

    public long sign_when;

    /**
     * Set only from the temperature reading, even when that value fails to parse; when the
     * temperature reading is absent, the previous name stays.
     */
    public String stationName;

    public float dPressure;

    public long dPressure_when;

    public static void updateMeasurements(HashMap<Integer, MainForecast> allData, Realm realm) {

        // The row is keyed on the forecast's city id, not on the map key.
        for (Integer key : allData.keySet()) {
            MainForecast mg = allData.get(key);
            ArrayList<Data> dL = mg.getDataList();
            Measurement measurement;
            // Finds the row for this city; if there is none, an unmanaged object with only city_id
            // is copied in, and all later writes go to the managed copy. This requires an open
            // write transaction.
            RealmQuery<Measurement> query = realm.where(Measurement.class);
            query.equalTo("city_id", mg.getCity().getId());
            measurement = query.findFirst();

            if (measurement == null) {
                Measurement m = new Measurement();
                m.city_id = mg.getCity().getId();
                measurement = realm.copyToRealm(m);
            }

            Data d = findMeasurement(dL, "temperature");
            // Pattern used for every numeric reading: an absent name stores NO_DATA; otherwise the
            // parsed value is stored, and its time is stored only on success. For example, a value
            // of "abc" stores NO_DATA and keeps the old temperature_when.
            if (d == null) {
                measurement.temperature = NO_DATA;
            } else {
                measurement.temperature = getFloatMeasurement(d);
                if (measurement.temperature != NO_DATA) {
                    measurement.temperature_when = getWhen(d);
                }
                measurement.stationName = d.getStation();
            }

            d = findMeasurement(dL, "humidity");
            if (d == null) {
                measurement.humidity = NO_DATA;
            } else {
                measurement.humidity = getFloatMeasurement(d);
                if (measurement.humidity != NO_DATA) {
                    measurement.humidity_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "feel");
            if (d == null) {
                measurement.feel = null;
            } else {
                // Text readings are stored without parsing; a present reading whose value is null
                // leaves feel_when unchanged.
                measurement.feel = d.getValue();
                if (measurement.feel != null) {
                    measurement.feel_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "temperatureMax");
            if (d == null) {
                measurement.temperature_max = NO_DATA;
            } else {
                measurement.temperature_max = getFloatMeasurement(d);
                if (measurement.temperature_max != NO_DATA) {
                    measurement.temperature_max_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "temperatureMin");
            if (d == null) {
                measurement.temperature_min = NO_DATA;
            } else {
                measurement.temperature_min = getFloatMeasurement(d);
                if (measurement.temperature_min != NO_DATA) {
                    measurement.temperature_min_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "pressure");
            if (d == null) {
                measurement.pressure = NO_DATA;
            } else {
                measurement.pressure = getFloatMeasurement(d);
                if (measurement.pressure != NO_DATA) {
                    measurement.pressure_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "dPressure");
            if (d == null) {
                measurement.dPressure = NO_DATA;
            } else {
                measurement.dPressure = getFloatMeasurement(d);
                if (measurement.dPressure != NO_DATA) {
                    measurement.dPressure_when = getWhen(d);
                }
            }


            d = findMeasurement(dL, "last12hRain");
            if (d == null) {
                measurement.rain12h = NO_DATA;
            } else {
                measurement.rain12h = getFloatMeasurement(d);
                if (measurement.rain12h != NO_DATA) {
                    measurement.rain12h_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "last24hRain");
            if (d == null) {
                measurement.rain24h = NO_DATA;
            } else {
                measurement.rain24h = getFloatMeasurement(d);
                if (measurement.rain24h != NO_DATA) {
                    measurement.rain24h_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "windSpeed");
            if (d == null) {
                measurement.wind_speed = NO_DATA;
            } else {
                measurement.wind_speed = getFloatMeasurement(d);
                if (measurement.wind_speed != NO_DATA) {
                    measurement.wind_speed_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "windDirection");
            if (d == null) {
                measurement.wind_direction = null;
            } else {
                measurement.wind_direction = d.getValue();
                if (measurement.wind_direction != null) {
                    measurement.wind_direction_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "heightSnow");
            if (d == null) {
                measurement.snow = NO_DATA;
            } else {
                measurement.snow = getFloatMeasurement(d);
                if (measurement.snow != NO_DATA) {
                    measurement.snow_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "temperatureSea");
            if (d == null) {
                measurement.temperature_sea = NO_DATA;
            } else {
                measurement.temperature_sea = getFloatMeasurement(d);
                if (measurement.temperature_sea != NO_DATA) {
                    measurement.temperature_sea_when = getWhen(d);
                }
            }

            d = findMeasurement(dL, "sign");
            if (d == null) {
                measurement.sign = NO_DATA;
            } else {
                // sign is parsed as an integer, so a value such as "2.5" fails Integer.valueOf and
                // is stored as NO_DATA.
                measurement.sign = getIntMeasurement(d);
                if (measurement.sign != NO_DATA) {
                    measurement.sign_when = getWhen(d);
                }
            }
        }
    }

    private static long getWhen(Data d) {
        return Util.ISO8601toEpoch(d.getWhen());
    }

    private static float getFloatMeasurement(Data d) {
        float f;
        try {
            // A null value throws NullPointerException and non-numeric text throws
            // NumberFormatException; both are caught and mapped to NO_DATA.
            f = Float.valueOf(d.getValue());
        } catch (Exception e) {
            return NO_DATA;
        }
        // A reading that really is -99 cannot be told apart from missing data, so callers treat it
        // as absent and skip its timestamp.
        if (f == NO_DATA) {
            return NO_DATA;
        } else {
            return f;
        }
    }

    private static int getIntMeasurement(Data d) {
        int f;
        try {
            f = Integer.valueOf(d.getValue());
        } catch (Exception e) {
            return NO_DATA;
        }
        if (f == NO_DATA) {
            return NO_DATA;
        } else {
            return f;
        }
    }

    /**
     * Linear scan that returns the first reading whose name matches exactly, so later duplicates
     * are ignored; it returns null when nothing matches. Every entry needs a non-null name because
     * equals is called on it.
     */
    private static Data findMeasurement(ArrayList<Data> dL, String dataName) {
        for (Data d : dL) {
            if (d.getName().equals(dataName)) {
                return d;
            }
        }
        return null;
    }

    public static int getTimeOfMesure(long when) {
        // DateTime(long) reads the value as epoch milliseconds in the default zone and returns the
        // hour from 0 to 23.
        DateTime dt = new DateTime(when);
        return dt.getHourOfDay();
    }

    public static String getDayOfMeasure(long when) {
        DateTime dt = new DateTime(when);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("d.M.yyyy");
        String str = fmt.print(dt);
        // Uses the same weekday lookup as Data.getDayOfMeasure, but wraps the date in <b> tags for
        // HTML display; for example, a Wednesday, 5 March 2020, gives the translated dayOfWeek[2]
        // followed by " <b>5.3.2020</b>".
        return TransExKt.get(C.dayOfWeek[dt.getDayOfWeek() - 1]) + " <b>" + str + "</b>";
    }
}
