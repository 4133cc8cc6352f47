/*
 * Holds a row's thumbnail image, name and detail texts and an overlay view. It also allocates one
 * ARGB_8888 bitmap per holder, thumb_width pixels wide and 23 dp high after AppUtils.dpToPx. Its
 * DragStateListener methods are empty, so ItemTouchHelperCallback's start and end calls change
 * nothing on these rows.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * thumbnail image view
 */
public class PhotoViewHolder extends RecyclerView.ViewHolder implements DragStateListener {

    public ImageView thumbnailView;
    public TextView nameView;
    public TextView detailView;
    public Bitmap thumbnail;
    public View overlay;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        nameView = (TextView) itemView.findViewById(R.id.name);
        detailView = (TextView) itemView.findViewById(R.id.path);
        // This allocation runs once per created holder, not once per bound item.
        thumbnail = Bitmap.createBitmap(itemView.getResources()
                        .getDimensionPixelSize(R.dimen.thumb_width),
                AppUtils.dpToPx(itemView.getContext(),
                        23),
                Bitmap.Config.ARGB_8888);

        overlay = itemView.findViewById(R.id.overlay);
    }

    /**
     * ajouter nom miniature
     * @param name nom
     */
    public void setName(String name) {
        nameView.setText(name);
    }

    /**
     * ajouter detail miniature
     * @param detail detail
     */
    public void setDetail(String detail) {
        detailView.setText(detail);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onDragEnd() {
    }

}
