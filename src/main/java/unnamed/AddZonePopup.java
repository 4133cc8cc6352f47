/*
 * Builds a three-item menu on top of AnimatedPopupWindow, whose content view already holds the
 * buttons. The constructor gives each button a click handler that closes the popup and then calls
 * the matching Listener method, if a listener is set. show hides or shows the "add zone" item,
 * measures the content, and places the popup so that its bottom-right corner meets the anchor's
 * top-right corner.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * The menu of the project's "+" button: add a zone, take a photo, import a photo. It opens with the
 * reveal and dim of AnimatedPopupWindow, just above and left-aligned on the right edge of the
 * anchor, and closes before the chosen action is passed to the listener.
 */
public class AddZonePopup extends AnimatedPopupWindow {

    /**
     * Receives the chosen action with the button that was tapped.
     */
    public interface Listener {
        void onAddZone(View view);

        void onTakePhoto(View view);

        void onImportPhoto(View view);
    }

    /**
     * Optional; while it is null a tap only closes the menu.
     */
    private Listener listener;
    /**
     * Kept so that each show can hide or reveal the item again.
     */
    private final View addZoneButton;

    public AddZonePopup(Context context) {
        super(context);

        View content = getContentView();
        addZoneButton = content.findViewById(R.id.popup_add_zone);

        addZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed before the listener runs, so the menu is already closed
                // when the chosen action starts.
                dismiss();
                if (listener != null) listener.onAddZone(view);
            }
        });
        content.findViewById(R.id.popup_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) listener.onTakePhoto(view);
            }
        });
        content.findViewById(R.id.popup_import_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) listener.onImportPhoto(view);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the menu above the anchor, its right edge on the anchor's right edge.
     *
     * @param projectHasImage whether the project already has a photo; a project without one starts
     *                        with a photo (which creates its first zone), so "add zone" is offered
     *                        only once it has one
     */
    public void show(View anchor, boolean projectHasImage) {
        // GONE removes the item from the layout, so the measure below gives the smaller height.
        addZoneButton.setVisibility(projectHasImage ? View.VISIBLE : View.GONE);

        View content = getContentView();
        // An unspecified measure gives the content's natural size before it is on screen, which
        // the placement below needs.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The popup's right edge meets the anchor's right edge: an anchor at x 900, 100 px wide,
        // with a 300 px menu gives x 700; a negative result is held at 0.
        int x = Math.max(0, location[0] + anchor.getWidth() - content.getMeasuredWidth());
        // The popup's bottom meets the anchor's top; if it is too tall to fit above, y is held at
        // 0, at the top of the screen.
        int y = Math.max(0, location[1] - content.getMeasuredHeight());

        // With NO_GRAVITY, x and y are screen offsets from the top-left corner.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
