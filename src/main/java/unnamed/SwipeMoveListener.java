package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * listener pour cliquer et glisser avec recyclerview du touch helper
 *
 */
public interface SwipeMoveListener {

    /**
     * evenement element
     * @param fromPosition position
     * @param viewHolder view
     */
    void onItemSwiped(int fromPosition, RecyclerView.ViewHolder viewHolder);

    /**
     * evenement element
     * @param fromPosition position
     * @param toPosition position
     * @param orig view
     * @param target  view
     * @return react l'evenement
     */
    boolean onItemMoved(int fromPosition, int toPosition,
                        RecyclerView.ViewHolder orig,
                        RecyclerView.ViewHolder target);

    /**
     * evenement terminer
     */
    void onDragFinished();

}
