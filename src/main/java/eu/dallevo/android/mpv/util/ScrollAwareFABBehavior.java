package eu.dallevo.android.mpv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hides the button on downward scroll and shows it again on upward scroll.
 */
public class ScrollAwareFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * This two-argument constructor lets a layout set the behavior by class name.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) { }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return true; // React to every nested scroll
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Hiding needs more than 10 px of consumed downward scroll, so small jitters leave the
        // button alone. Any upward scroll of 2 px or more shows it again. The hidden button is left
        // INVISIBLE, not GONE, because the coordinator sends no nested scroll to a GONE child.
        if (dyConsumed > 10 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < -1 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

}
