/*
 * Holds the views of one product row in a RecyclerView: a round photo, three status icons, the
 * name and subtitle, a selection radio button and an overlay. Each icon is tinted blue when
 * enabled and grey when disabled, so the adapter only needs to toggle setEnabled. The constructor
 * first builds a blank placeholder bitmap sized to cameras_item_size, then binds the views. The
 * fields are public so the adapter can set them directly, and the row position is stored through
 * setPosition and read back through getBoundPosition.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView photo;
    public LinearLayout container;
    public ImageView iconFirst, iconSecond, iconThird;
    public TextView nameText;
    public TextView subtitleText;
    /**
     * Each holder owns its own placeholder. At ARGB_8888, 4 bytes per pixel, a size of 100 px
     * costs 40,000 bytes.
     */
    public Bitmap placeholderBitmap;
    public RadioButton selectRadio;
    /**
     * Holds only what setPosition last stored, and is 0 before the first call.
     */
    private int position;
    public View overlay;

    public ProductViewHolder(View itemView) {
        super(itemView);
        Resources resources = itemView.getResources();
        int size = resources.getDimensionPixelSize(R.dimen.cameras_item_size);
        // A newly created bitmap has all pixels zero, so the placeholder is fully transparent.
        placeholderBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bindViews(itemView);
    }

    private void bindViews(View v) {
        photo = (CircleImageView) v.findViewById(R.id.row_item_photo);

        container = (LinearLayout) v.findViewById(R.id.row_item_icons_container);



        // The first matching state set wins and the empty set matches everything, so the disabled
        // row must come first: a disabled icon turns grey and any other icon turns blue.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] {}                                // default
        };


// disabled color first, default color second
        int[] colors = new int[] {
                ContextCompat.getColor(v.getContext(), R.color.grey_hidable),
                ContextCompat.getColor(v.getContext(), R.color.blue_icon_enabled)

        };
        ColorStateList myList = new ColorStateList(states, colors);

        iconFirst = (ImageView) v.findViewById(R.id.row_item_icon_first);
        iconSecond = (ImageView) v.findViewById(R.id.row_item_icon_second);
        iconThird = (ImageView) v.findViewById(R.id.row_item_icon_third);

        // setImageTintList exists only from Lollipop on; older versions tint each drawable through
        // DrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconFirst.setImageTintList(myList);
            iconSecond.setImageTintList(myList);
            iconThird.setImageTintList(myList);
        } else {


            // The same wrap, tint, unwrap and set steps are repeated for the third, second and
            // first icon.
            final Drawable wrappedDrawable_S = DrawableCompat.wrap(iconThird.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_S, myList);
            Drawable drawable = DrawableCompat.unwrap(wrappedDrawable_S);
            iconThird.setImageDrawable(drawable);

            final Drawable wrappedDrawable_T = DrawableCompat.wrap(iconSecond.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_T, myList);
            drawable = DrawableCompat.unwrap(wrappedDrawable_T);
            iconSecond.setImageDrawable(drawable);

            final Drawable wrappedDrawable_R = DrawableCompat.wrap(iconFirst.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable_R, myList);
            drawable = DrawableCompat.unwrap(wrappedDrawable_R);
            iconFirst.setImageDrawable(drawable);

        }

        nameText = (TextView) v.findViewById(R.id.row_item_name_text);
        subtitleText = (TextView) v.findViewById(R.id.row_item_subtitle_text);
        selectRadio = (RadioButton) v.findViewById(R.id.row_item_select_radio);

        overlay = v.findViewById(R.id.row_item_overlay);

    }

    /**
     * Returns the value last given to setPosition, not RecyclerView's own adapter position.
     */
    public int getBoundPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
