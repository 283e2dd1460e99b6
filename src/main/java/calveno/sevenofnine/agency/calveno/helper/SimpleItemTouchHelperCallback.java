/*
 * Configures RecyclerView's ItemTouchHelper so rows can be reordered by long press. It picks drag
 * directions from the layout manager. It forwards moves to an ItemTouchHelperAdapter, but only
 * between rows of the same view type. Rows that implement ItemTouchHelperViewHolder are told when
 * they become active and again when they are released. Releasing also restores the full opacity
 * that swipe drawing may have lowered.
 */
package calveno.sevenofnine.agency.calveno.helper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    /**
     * Receives every accepted move; it must keep its data order in step with the positions it is
     * given.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Grid cells can have neighbours to either side, so they drag in all four directions. List
     * rows drag only up and down, and report start/end as swipe directions.
     */
    @Override public int getMovementFlags(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder) {

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);

        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override public boolean onMove(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder source,
                                    RecyclerView.ViewHolder target) {

        // Returning false refuses the move, so rows of different view types never swap places.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // The adapter's boolean result is ignored, and the move is always reported as accepted.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Example: a row 1080 px wide swiped 270 px gets alpha 1 - 270/1080 = 0.75, and reaches 0
        // at a full width.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // This branch moves the row itself instead of calling super, so the translation must
            // be set here.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Rows that do not implement the interface can still be dragged, just without the
            // highlight callback.
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        // Called in every state so ItemTouchHelper keeps its own selection handling.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);

        // clearView runs when the interaction ends; resetting alpha keeps a swipe-faded row from
        // being shown or reused half transparent.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
