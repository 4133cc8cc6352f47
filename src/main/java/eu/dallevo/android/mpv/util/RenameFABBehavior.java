/*
 * CoordinatorLayout behavior for a floating action button that swaps it with the button_titlebox
 * button as the app bar collapses. layoutDependsOn ties the button to any AppBarLayout or Snackbar
 * layout sibling. onDependentViewChanged then routes each change through dispatchDependentChange,
 * which hands snackbar changes to the base behavior and app bar changes to updateFabVisibility.
 * That method compares the button's top edge with the app bar's minimum visible height, read by
 * reflection, and shows one of the two buttons while hiding the other.
 */
package eu.dallevo.android.mpv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;

import eu.dallevo.android.mpv.R;
import unnamed.AppUtils;

public class RenameFABBehavior extends CoordinatorLayout.Behavior {

    public RenameFABBehavior() {
        super();

    }

    public RenameFABBehavior(Context context, AttributeSet attrs) {
        super();


    }

    /**
     * Returns false on every path, which tells the coordinator that the child's position was not
     * changed; only visibility is affected.
     */
    private boolean updateFabVisibility(
            CoordinatorLayout parent,
            AppBarLayout appBarLayout,
            FloatingActionButton child) {

        AppUtils.logDebug("updateFabVisibility");

        // First, let's make sure that the visibility of the FAB actually depends on the
        // AppBarLayout's visibility
        final CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // Acts only when the button is anchored to this very app bar; otherwise neither button is
        // touched.
        if (lp.getAnchorId() != appBarLayout.getId()) {

            AppUtils.logDebug("updateFabVisibility  lp.getAnchorId() != appBarLayout.getId()");
            // The anchor ID doesn't match the dependency, so we won't automatically
            // show/hide the FAB

            return false;
        }

        // Now let's use some trickery to check how far the AppBarLayout has been panned
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // Top edge without its margin. For example, top 180 with topMargin 16 gives 164, and a
        // limit of 168 would then hide this button and show the other one.
        int point = child.getTop() - mlp.topMargin;
        int limit = 0;
        Method meth = null;
        try {
            // getMinimumHeightForVisibleOverlappingContent is not public, so it is looked up and
            // made accessible on each call. If the lookup or invocation fails, the catch logs and
            // returns false before either button is changed.
            meth = AppBarLayout.class.
                    getDeclaredMethod("getMinimumHeightForVisibleOverlappingContent");
            meth.setAccessible(true);
            limit = (int) meth.invoke(appBarLayout);
            AppUtils.logDebug("point " + point + "     <=     limit " + limit );

            FloatingActionButton fabNoTitlebox = parent.findViewById(R.id.button_titlebox);

            if (point <= limit) {
                // We're within the minimum height of the AppBarLayout, so swap to the other button
                AppUtils.logDebug("fab hide ");
                child.hide();
                fabNoTitlebox.show();
            } else {
                AppUtils.logDebug("fab show ");
                child.show();
                fabNoTitlebox.hide();
            }

        } catch (Exception e) {
            AppUtils.logVerbose("fab error ");
            return false;
        }

        return false;
    }

    public boolean dispatchDependentChange(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        AppUtils.logDebug("onDependentViewChanged  dependency " + dependency.getClass().getName() );
        if (dependency instanceof Snackbar.SnackbarLayout) {
            return super.onDependentViewChanged(parent, child, dependency);
        }else if (dependency instanceof AppBarLayout ) {

               return  updateFabVisibility(parent, (AppBarLayout) dependency, child);
        }
        return false;
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout || dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return dispatchDependentChange(parent, (FloatingActionButton) child, dependency);
    }



}
