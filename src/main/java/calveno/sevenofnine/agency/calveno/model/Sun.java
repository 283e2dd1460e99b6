/*
 * Plain holder of sunrise and sunset strings, not stored in Realm.
 */
package calveno.sevenofnine.agency.calveno.model;

public class Sun {

    public String sunrise;
    public String sunset;

    public Sun() { }
}
