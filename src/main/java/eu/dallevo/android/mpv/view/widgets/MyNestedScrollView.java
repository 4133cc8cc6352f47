/*
 * A NestedScrollView that can be switched so it does not scroll. When disabled, it never
 * intercepts touches meant for its children, and it refuses ACTION_DOWN, so the framework sends it
 * no further events of that gesture. All other actions go to NestedScrollView unchanged. The flag
 * starts as true and changes only through setScrollingEnabled.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView
{
    private boolean scrolling_enabled = true;

    public MyNestedScrollView(Context context)
    {
        super(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyNestedScrollView(Context context,
                                AttributeSet attrs,
                                int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!scrolling_enabled)
        {
            // Not intercepting leaves the whole gesture with the child that was touched.
            return false;
        } else
        {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (scrolling_enabled)
                {
                    return super.onTouchEvent(ev);
                }

                // only continue to handle the touch event if scrolling enabled
                return scrolling_enabled;

            default:
                // Events other than down go to NestedScrollView whatever the flag says. A change
                // of the flag in the middle of a gesture therefore affects only the next down.
                return super.onTouchEvent(ev);
        }
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrolling_enabled = enabled;
    }
}
