/*
 * Shared radar constants: a fixed DateTime that marks an invalid time, and a formatter that
 * renders that time as "2000_01_01_01_01".
 */
package calveno.sevenofnine.agency.calveno.radar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class RadarImageLoaderKt {
    final static org.joda.time.DateTime invalidTime = new DateTime(2000, 1, 1, 1, 1);
    final static DateTimeFormatter dtFormatter = DateTimeFormat.forPattern("yyyy_MM_dd_HH_mm");
}
