/*
 * Lets a camera list report a row's check state, a product tap and an info tap, each with that
 * row's holder.
 */
package unnamed;

interface CameraItemCallback {
    void setItemChecked(Resolution resolution, boolean checked);

    void onProductSelected(Resolution resolution, ProductViewHolder holder);

    void onInfoSelected(Resolution resolution, ProductViewHolder holder);
}
