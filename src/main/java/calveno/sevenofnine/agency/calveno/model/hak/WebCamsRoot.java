/*
 * Parsed form of one downloaded top-level webcam category, holding its key, icon URL, name and
 * groups, which saveIntoRealm converts into Realm rows.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import java.util.ArrayList;

public class WebCamsRoot {

    private String Key;
    private String IconUrl;
    private String Name;
    private ArrayList<WebcamGroup> WebcamGroups;

    public ArrayList<WebcamGroup> getWebcamGroups() {
        return WebcamGroups;
    }

    public String getKey() {
        return Key;
    }

    public String getName() {
        return Name;
    }

    public String getIconUrl() {
        return IconUrl;
    }

}
