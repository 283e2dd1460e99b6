/*
 * Calls a radar presenter makes to update its screen: legend amount, radar image, timeline
 * entries, selected and loading times, play state, and slider position.
 */
package calveno.sevenofnine.agency.calveno.radar;

import java.util.List;

import org.joda.time.DateTime;

public interface RadarView {

    void setLegendAmount(float amount);

    void setRadarImage(RadarImage radarImage);

    void setTimeline(List<DateTime> timeline);

    void setSelectedTime(DateTime time);

    void playing(boolean playing);

    void setSliderPosition(int i);

    void setTimeLoading(DateTime time);
}
