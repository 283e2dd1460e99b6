/*
 * Callback that receives the row whose drag should begin.
 */
package calveno.sevenofnine.agency.calveno.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
