/*
 * A ConstraintLayout that reads the platform's status_bar_height dimension in each constructor.
 * When attached inside a FrameLayout, it moves itself up by that many pixels through a negative
 * top margin. Each attach sets the margin to the same value, so attaching again does not add to
 * the offset.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ImageParallaxCollapsedLayout extends ConstraintLayout
{
    private final int status_bar_height;

    public final int getStatus_bar_height()
    {
        return status_bar_height;
    }

    public ImageParallaxCollapsedLayout(Context context)
    {
        super(context);
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An identifier of 0 means the resource was not found. The height is then 0 and the margin
        // change has no effect.
        status_bar_height = identifier > 0 ? getResources().getDimensionPixelSize(identifier) : 0;
    }

    public ImageParallaxCollapsedLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        status_bar_height = identifier > 0 ? getResources().getDimensionPixelSize(identifier) : 0;
    }

    public ImageParallaxCollapsedLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        status_bar_height = identifier > 0 ? getResources().getDimensionPixelSize(identifier) : 0;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        // Other types of layout params are left unchanged.
        if(layoutParams instanceof FrameLayout.LayoutParams)
        {
            ((FrameLayout.LayoutParams) layoutParams).topMargin = -status_bar_height;
        }

        // Setting the params again makes the view use the changed margin and request a new layout.
        this.setLayoutParams(layoutParams);
    }
}
