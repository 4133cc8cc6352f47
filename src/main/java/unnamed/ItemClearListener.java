package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * listener d'element recyclerview
 */
public interface ItemClearListener {

    /**
     * evenement de clearviews
     * @param viewHolder viewholder normal
     */
    void onItemCleared(RecyclerView.ViewHolder viewHolder);

}
