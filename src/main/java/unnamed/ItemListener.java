/*
 * Callback through which a tapped product row hands back its holder and item.
 */
package unnamed;

interface ItemListener {

    void onItemClicked(final ItemViewHolder holder, final ObjectifBase objectif);

}
