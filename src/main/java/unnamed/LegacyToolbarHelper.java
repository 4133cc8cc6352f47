/*
 * Keeps one helper per activity whose settings can be changed in any order. The status-bar strip
 * is a child added to the decor view and coloured from the theme's colorPrimary and the stored dim
 * amount. The ripple option registers a global layout listener that walks the whole view tree for
 * Toolbar instances and swaps button backgrounds, remembering the originals so they can be put
 * back.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the window gives toolbars from API 21 on, done by hand below it (MainActivity creates this
 * helper only there):
 * - enabled: on API 19 and 20 the status bar is made translucent and a strip of its height, in the
 *   toolbar colour (the theme's colorPrimary) darkened by the dim amount, is laid under it, like the
 *   darker status bar above a toolbar. Before API 19 the status bar cannot be coloured.
 * - dim amount: 0 keeps the toolbar colour, 1 gives black.
 * - ripple: the buttons of the window's toolbars get a pressed highlight that fades in and out, the
 *   stand-in for the ripple, on every layout pass (so toolbars of fragments shown later get it too).
 * From API 21 on every call does nothing.
 */
public class LegacyToolbarHelper {

    /**
     * ARGB white with alpha 0x40 out of 0xFF, drawn over the button while it is pressed.
     */
    private static final int PRESSED_HIGHLIGHT = 0x40FFFFFF;

    private final Activity activity;
    /**
     * Recorded only on API 19 and 20; on other versions setEnabled returns before this is set, so
     * setDimAmount never recolours.
     */
    private boolean enabled;
    private boolean rippleEnabled;
    private float dimAmount;
    /**
     * Null whenever the strip is not attached to the decor view.
     */
    private View statusBarStrip;

    /**
     * Original backgrounds of the toolbar buttons given a highlight, restored when ripple is turned
     * off.
     */
    private final Map<View, Drawable> highlightedButtons = new WeakHashMap<>();

    /**
     * Held in a field so that the same instance can later be removed from the observer.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on every layout; already handled buttons are skipped, but the whole tree is
            // still walked each time.
            if (rippleEnabled) highlightToolbarButtons(activity.getWindow().getDecorView());
        }
    };

    public LegacyToolbarHelper(Activity activity) {
        this.activity = activity;
    }

    private static boolean isLegacy() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public void setEnabled(boolean enabled) {
        if (!isLegacy() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        this.enabled = enabled;

        Window window = activity.getWindow();
        ViewGroup decor = (ViewGroup) window.getDecorView();
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The strip is created once and reused while enabled; repeated calls only recolour it.
            if (statusBarStrip == null) {
                statusBarStrip = new View(activity);
                // Added as the decor's last child, so it is drawn above the earlier children, at
                // full width and the height of the status bar.
                decor.addView(statusBarStrip, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight()));
            }
            applyStripColor();
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (statusBarStrip != null) {
                decor.removeView(statusBarStrip);
                statusBarStrip = null;
            }
        }
    }

    public void setRippleEnabled(boolean rippleEnabled) {
        // Returning when the value is unchanged keeps the listener from being registered twice.
        if (!isLegacy() || this.rippleEnabled == rippleEnabled) return;
        this.rippleEnabled = rippleEnabled;

        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        if (rippleEnabled) {
            observer.addOnGlobalLayoutListener(layoutListener);
            highlightToolbarButtons(activity.getWindow().getDecorView());
        } else {
            observer.removeGlobalOnLayoutListener(layoutListener);
            // Puts back each recorded background, including a null one; views already collected
            // have dropped out of the weak map.
            for (Map.Entry<View, Drawable> entry : highlightedButtons.entrySet()) {
                entry.getKey().setBackgroundDrawable(entry.getValue());
            }
            highlightedButtons.clear();
        }
    }

    public void setDimAmount(float dimAmount) {
        if (!isLegacy()) return;
        // Clamped to the range 0 to 1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        this.dimAmount = Math.max(0f, Math.min(1f, dimAmount));
        // While disabled, the value is only stored; setEnabled(true) applies it when it calls
        // applyStripColor.
        if (enabled) applyStripColor();
    }

    private void applyStripColor() {
        if (statusBarStrip == null) return;
        int color = toolbarColor();
        // Each channel is scaled and truncated, and any alpha is dropped. For example, (63, 81,
        // 181) with dimAmount 0.2 gives (50, 64, 144).
        float keep = 1f - dimAmount;
        statusBarStrip.setBackgroundColor(Color.rgb(
                (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep)));
    }

    private int toolbarColor() {
        TypedValue value = new TypedValue();
        // References are resolved, so a colour resource shows up as a nonzero resourceId;
        // otherwise data holds the literal colour.
        if (activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            if (value.resourceId != 0) return activity.getResources().getColor(value.resourceId);
            return value.data;
        }
        // Used when the theme does not define colorPrimary.
        return Color.DKGRAY;
    }

    private int statusBarHeight() {
        // Looks up the platform's own dimension; if it is not found, 24 dp is used.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : AppUtils.dpToPx(activity, 24);
    }

    /**
     * Gives every clickable child of each Toolbar under root (navigation button, action items, their
     * containers' children) the pressed highlight, once.
     */
    private void highlightToolbarButtons(View root) {
        if (root instanceof Toolbar) {
            highlightClickable((ViewGroup) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                highlightToolbarButtons(group.getChildAt(i));
            }
        }
    }

    private void highlightClickable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The containsKey check stops the later passes from recording this helper's own
            // highlight as the original background.
            if (child.isClickable() && !highlightedButtons.containsKey(child)) {
                highlightedButtons.put(child, child.getBackground());
                StateListDrawable highlight = new StateListDrawable();
                highlight.setEnterFadeDuration(150);
                highlight.setExitFadeDuration(250);
                highlight.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PRESSED_HIGHLIGHT));
                // The empty state set matches any state; it comes after the pressed entry because
                // the first matching entry wins.
                highlight.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                child.setBackgroundDrawable(highlight);
            }
            // Recursion continues into every child group, clickable or not, so nested action items
            // are reached.
            if (child instanceof ViewGroup) highlightClickable((ViewGroup) child);
        }
    }
}
