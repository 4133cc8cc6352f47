package eu.dallevo.android.mpv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Slides a bottom LinearLayout off screen when the content scrolls down and back up when it
 * scrolls up.
 */
public class ScrollAwareBottomPanelBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    private boolean panelShown; // Our instantaneous state

    public ScrollAwareBottomPanelBehavior(Context context, AttributeSet attrs) {
        // The panel is treated as visible when the behavior is created.
        panelShown = true;
    }

    /**
     * Because every axis is accepted, horizontal nested scrolls also reach onNestedScroll, where
     * only dyConsumed is checked.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // React to every nested scroll
        return true;
    }

    /**
     * Hiding moves the panel down by its full height over 400 ms, and showing returns it to 0 over
     * 250 ms.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed > 0 && panelShown) {
            // User scrolled down and the panel is currently shown, so slide it down
            child.animate().translationY(child.getHeight()).setDuration(400)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            panelShown = false;
        } else if (dyConsumed < 0 && !panelShown) {
            // User scrolled up and the panel is currently hidden, so slide it back up
            child.animate().translationY(0).setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            panelShown = true;
        }
    }

}
