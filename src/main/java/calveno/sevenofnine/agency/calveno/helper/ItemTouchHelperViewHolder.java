/*
 * Row hooks for when a drag or swipe starts and ends.
 */
package calveno.sevenofnine.agency.calveno.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
