package unnamed;

/**
 * interface categorie clique et glisse recyclerview grid

 */
public interface DragStateListener {

    /**
     * debut du glisser
     */
    void onDragStart();

    /**
     * commencer le swipe
     */
    void onSwipeStart();

    /**
     * fin du clique
     */
    void onDragEnd();

}
