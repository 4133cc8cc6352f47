/*
 * Connects ItemTouchHelper to a SwipeMoveListener and to holders that implement DragStateListener.
 * Grids allow drag in four directions and no swipe, and other layouts allow vertical drag and
 * start/end swipe. onSelectedChanged stores the last non-idle action in dragState. clearView reads
 * it on release to decide on onDragFinished, and it also restores the alpha that onChildDraw fades
 * during a swipe.
 */
package unnamed;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * callback de glisser-deposer et de swipe pour recyclerview (liste ou grille)
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * etat drag
     */
    private int dragState = ItemTouchHelper.ACTION_STATE_IDLE;

    /**
     * listener
     */
    private final SwipeMoveListener listener;


    // ////////////////////////////////////////
    // Constructeurs
    // ////////////////////////////////////////

    /**
     * constructeur
     * @param listener          listener
     */
    public ItemTouchHelperCallback(SwipeMoveListener listener) {
        this.listener = listener;
    }

    // ////////////////////////////////////////
    // IMPLEMENTATION
    // ////////////////////////////////////////

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder) {

        int dragFlags;
        int swipeFlags;

        // The values are sums of ItemTouchHelper direction bits. 15 is UP, DOWN, LEFT and RIGHT
        // (1+2+4+8), 3 is UP and DOWN, and 48 is START and END (16+32).
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // haut, bas, gauche et droite
            dragFlags = 15;
            swipeFlags = 0;
        } else {
            // haut et bas
            dragFlags = 3;
            // debut et fin
            swipeFlags = 48;
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder srcHolder,
                          RecyclerView.ViewHolder destHolder) {

        // A move is refused, and not reported, unless both holders have the same getItemViewType() value.
        if (srcHolder.getItemViewType() != destHolder.getItemViewType()) {
            return false;
        }

        // Positions are read from the holders at this moment, and onMove returns true whatever
        // onItemMoved returns.
        listener.onItemMoved(srcHolder.getAdapterPosition(), destHolder.getAdapterPosition(), srcHolder, destHolder);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is not passed on; the listener gets only the adapter position and
        // the holder.
        listener.onItemSwiped(viewHolder.getAdapterPosition(), viewHolder);
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                           RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha goes back to full because onChildDraw lowers it while swiping. A cancelled swipe
        // would otherwise leave the item faded.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof DragStateListener) {
            DragStateListener itemViewHolder = (DragStateListener) viewHolder;
            itemViewHolder.onDragEnd();
        }

        // 2 : glisser
        if (dragState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Only the last non-idle action counts here, so after a swipe dragState is SWIPE and
            // no onDragFinished is sent.
            listener.onDragFinished();
        }
    }

    /**
     * evenement deplacer le fragment
     * @param viewHolder viewholder
     * @param actionState etat (0 : repos, 1 : swipe, 2 : glisser)
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                            int actionState) {
        // Idle transitions leave dragState untouched so clearView can still see what the released
        // item was doing.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            dragState = actionState;

            if (viewHolder instanceof DragStateListener) {
                DragStateListener itemViewHolder = (DragStateListener) viewHolder;

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    itemViewHolder.onDragStart();
                } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    itemViewHolder.onSwipeStart();
                }
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c,
                               RecyclerView recyclerView,
                               RecyclerView.ViewHolder viewHolder,
                               float dX,
                               float dY,
                               int actionState,
                               boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // si on swipe, alpha change
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            // With an item 400 pixels wide, dX of -100 gives alpha 0.75 and dX of 400 or -400
            // gives 0. translationX makes the item follow the finger.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive);
        }
    }

    /**
     * Swiping is on for every layout, but grids still cannot swipe because getMovementFlags gives
     * them swipe flags 0. Drags start from a long press.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
}
