package unnamed;

/**
 * Callbacks from camera list rows, each keyed by its Resolution.
 */
interface CameraItemCallback {
    void setItemChecked(Resolution resolution, boolean checked);

    void onItemSelected(Resolution resolution, ProductViewHolder holder);

    void bindItemView(Resolution resolution, ProductViewHolder holder);
}
