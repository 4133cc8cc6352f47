/*
 * Caches the views of one product row and a blank square bitmap, all looked up or created once
 * when the holder is built, so each bind only fills them in and reattaches listeners.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public View clickArea;
    public CircleImageView thumbnail;
    public TextView nameView;
    public TextView detailView;
    public RadioButton radioButton;
    public View lockOverlay;
    public Bitmap placeholderBitmap;

    public ItemViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        // The whole row is the click target, not one of its child views.
        clickArea = itemView;
        thumbnail = itemView.findViewById(R.id.product_image);
        nameView = itemView.findViewById(R.id.product_text);
        detailView = itemView.findViewById(R.id.product_details);
        radioButton = itemView.findViewById(R.id.product_radiobutton);
        lockOverlay = itemView.findViewById(R.id.product_lock);
        // Both sides use the same dimension, so the placeholder is square and matches the size the
        // adapter requests for thumbnails; ARGB_8888 takes four bytes per pixel, so a 48 px icon
        // costs 9216 bytes for each holder.
        placeholderBitmap = Bitmap.createBitmap(itemView.getResources().getDimensionPixelSize(R.dimen.icon_product_size),
                itemView.getResources().getDimensionPixelSize(R.dimen.icon_product_size), Bitmap.Config.ARGB_8888);
    }

}
