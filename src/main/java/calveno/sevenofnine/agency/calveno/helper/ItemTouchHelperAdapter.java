/*
 * Adapter hook that SimpleItemTouchHelperCallback calls with source and target positions.
 */
package calveno.sevenofnine.agency.calveno.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);
}
