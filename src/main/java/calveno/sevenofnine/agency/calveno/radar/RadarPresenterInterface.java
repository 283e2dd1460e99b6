/*
 * Actions a radar screen passes to its presenter: start, stop and destroy, playback, time and
 * slider selection, seeking, and map movement.
 */
package calveno.sevenofnine.agency.calveno.radar;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;

public interface RadarPresenterInterface {
    void destroy();
    void start();
    void playPressed();
    void stop();
    void timeSelected(DateTime adjustedDateTime);
    void seekbarSelected();
    void seekTo(int i);
    void mapMovedTo(LatLng latLng);
}
