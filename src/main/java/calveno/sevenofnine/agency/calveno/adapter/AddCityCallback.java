/*
 * A search result row hands the City the user tapped to the receiver through this.
 */
package calveno.sevenofnine.agency.calveno.adapter;

import calveno.sevenofnine.agency.calveno.model.City;

public interface AddCityCallback {
    void addCity(City city);
}
