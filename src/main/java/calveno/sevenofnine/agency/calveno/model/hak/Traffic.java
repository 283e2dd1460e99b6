/*
 * Tree node for a traffic category list: each node has an id, an icon URL, labels and an optional
 * list of child nodes of the same type, all read through getters only.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import java.util.ArrayList;

public class Traffic {

    private long CategoryID;
    private ArrayList<Traffic> Children;
    private String IconUrl;
    private String Label;
    private String ShortLabel;

    public long getCategoryID() {
        return CategoryID;
    }

    public ArrayList<Traffic> getChildren() {
        return Children;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public String getLabel() {
        return Label;
    }

    public String getShortLabel() {
        return ShortLabel;
    }
}
