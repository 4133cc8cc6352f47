/*
 * Holds the views of a profile row plus two values, visible and count, which this class only ever
 * sets to true and 0. showTitle and showMessage switch the row between its container and a message
 * text. The DragStateListener callbacks lift the row while ItemTouchHelperCallback drags it and
 * lower it on release.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * holds profile layout views
 */
public class ProfileViewHolder extends RecyclerView.ViewHolder implements DragStateListener {

    /**
     * container
     */
    public LinearLayout container;

    /**
     * circleview avatar
     */
    public CircleImageView avatar;

    /**
     * circleview secondary avatar
     */
    public CircleImageView secondAvatar;

    /**
     * title text
     */
    public TextView title;

    /**
     * subtitle text
     */
    public TextView subtitle;

    /**
     * counter picture
     */
    public ImageView icon;

    /**
     * message text
     */
    public TextView message;

    /**
     * visible
     */
    public Boolean visible;

    /**
     * count
     */
    public Integer count;

    // ////////////////////////////////////////
    // CONSTRUCTEURS
    // ////////////////////////////////////////

    /**
     * constructeur
     *
     * @param view view
     */
    public ProfileViewHolder(View view) {
        super(view);
        bindViews();
    }

    /**
     * initialiser les vues associées
     */
    private void bindViews() {
        container = (LinearLayout) itemView.findViewById(R.id.container);
        avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
        secondAvatar = (CircleImageView) itemView.findViewById(R.id.second_avatar);
        title = (TextView) itemView.findViewById(R.id.title);
        subtitle = (TextView) itemView.findViewById(R.id.detail);
        message = (TextView) itemView.findViewById(R.id.message);
        icon = (ImageView) itemView.findViewById(R.id.count);
        // These starting values match the ones reset() writes back.
        visible = true;
        count = 0;
    }

    /**
     * reset values
     */
    public void reset() {
        // reset() fills placeholder images and the no-internet and click-refresh strings but
        // leaves visibility alone. Whichever of showTitle or showMessage ran last still decides
        // whether the container or the message shows.
        avatar.setImageResource(R.drawable.gen_person_black);
        secondAvatar.setImageResource(R.drawable.gen_person_black);
        title.setText(R.string.no_internet);
        subtitle.setText(R.string.click_refresh);
        message.setText("");
        visible = true;
        count = 0;
    }

    // ////////////////////////////////////////
    // IMPLEMENTATION
    // ////////////////////////////////////////

    @Override
    public void onDragStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the row rises 5 dp in translationZ and grows to 105 percent; older
            // versions get a framed dialog background instead.
            itemView.animate().translationZ(AppUtils.dpToPx(itemView.getContext(), 5)).scaleX(1.05f).scaleY(
                    1.05f).start();
        } else {
            itemView.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        }
    }

    @Override
    public void onSwipeStart() {
        // nothing to do here
    }

    @Override
    public void onDragEnd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This undoes onDragStart with absolute values, translationZ 0 and scale 1, so
            // repeated drags never add up. Older versions go back to the Background color.
            itemView.animate().translationZ(0f).scaleX(1f).scaleY(1f).start();
        } else {
            itemView.setBackgroundResource(R.color.Background);
        }
    }

    // ////////////////////////////////////////
    // METHODES PUBLIQUES
    // ////////////////////////////////////////


    /**
     * montrer titre et cacher message
     *
     * @param title non chaine
     */
    public void showTitle(String title) {
        this.title.setText(title);
        // Each of these two methods shows one view and sets the other to GONE, so only one of them
        // takes space.
        container.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
    }

    /**
     * montrer message et cacher titre
     *
     * @param str msg
     */
    public void showMessage(String str) {
        message.setText(str);
        container.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
    }


}
