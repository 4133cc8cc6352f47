/*
 * Behavior for an ImageView in a CoordinatorLayout that only observes scrolling, flings and
 * dependency changes. Each overridden callback casts the child to ImageView and forwards to a
 * public handler. The handler defers to the base Behavior and writes a debug log of the scroll
 * deltas, fling velocity or dependency result. None of the shown handlers moves or changes the
 * image itself.
 */
package eu.dallevo.android.mpv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import unnamed.AppUtils;

public class ScrollParallaxImageBehavior extends CoordinatorLayout.Behavior {

    public ScrollParallaxImageBehavior(Context context, AttributeSet attrs) { super(); }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Because of the cast, the behavior must be attached to an ImageView; on any other view
        // each callback throws ClassCastException.
        return acceptsNestedScroll(coordinatorLayout, (ImageView) child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        applyNestedScroll(coordinatorLayout, (ImageView) child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY, boolean consumed) {
        return handleNestedFling(coordinatorLayout, (ImageView) child, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return handleDependentChanged(parent, (ImageView)child, dependency);
    }

    public boolean handleDependentChanged(CoordinatorLayout parent, ImageView child, View dependency) {
        // The result comes straight from the base behavior and is logged together with the
        // dependency's class name, so this reports whatever the base returns for a changed
        // dependency.
        final boolean result = super.onDependentViewChanged(parent, child, dependency);
        AppUtils.logDebug("onDependentViewChanged   " + result + "     dependency=" + dependency.getClass().getSimpleName());
        return result;
    }

    public boolean handleNestedFling(CoordinatorLayout coordinatorLayout, ImageView child, View target, float velocityX, float velocityY, boolean consumed) {
        AppUtils.logDebug("onNestedFling velocityY = " + velocityY  +"    consumed = " + consumed);
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    public void applyNestedScroll(CoordinatorLayout coordinatorLayout, ImageView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Calls the base implementation before logging. Both consumed and unconsumed vertical
        // deltas are logged, so scrolling past the target's end can be seen.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        AppUtils.logDebug("onNestedScroll  dyConsumed = " + dyConsumed + "    dyUnconsumed = " + dyUnconsumed);
    }

    public boolean acceptsNestedScroll(CoordinatorLayout coordinatorLayout, ImageView child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting every nested scroll, whatever its axes, is what lets onNestedScroll and
        // onNestedFling reach this behavior.
        return true;
    }

}
