package calveno.sevenofnine.agency.calveno.model;

import android.graphics.drawable.Drawable;

/**
 * One entry of the drawer menu: its title and icon.
 */
public class DrawerModel {

    private String text;
    private Drawable icon;

    public DrawerModel(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }
}
