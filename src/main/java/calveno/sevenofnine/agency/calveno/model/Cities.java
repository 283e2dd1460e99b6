/*
 * Wrapper holding a list of City objects under the key cities.
 */
package calveno.sevenofnine.agency.calveno.model;

import java.util.ArrayList;

public class Cities {
    private ArrayList<City> cities;

    public ArrayList<City> getCities() {
        return cities;
    }
}
