/*
 * Parsed form of one webcam group inside a WebCamsRoot, with its key, icon URL, coordinates, title
 * and cams. saveIntoRealm copies it into a WebCamGroupRealm and stores its Cams directly.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import java.util.ArrayList;

public class WebcamGroup {
    private String Key;
    private String IconUrl;
    private double Lat;
    private double Lon;
    private String Title;
    private ArrayList<Cams> Cams;

    public String getIconUrl() {
        return IconUrl;
    }

    public String getKey() {
        return Key;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }

    public String getTitle() {
        return Title;
    }

    public ArrayList<Cams> getCams() {
        return Cams;
    }
}
