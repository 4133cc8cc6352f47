/*
 * A ViewPager whose onTouchEvent passes each touch event through handleSwipe and hands it to
 * normal paging only when handleSwipe returns true. A horizontal drag of more than 100 px can be
 * blocked by direction (back_locked for rightward, next_locked for leftward) or in both directions
 * by locked. On the last page a leftward drag is kept from paging. On release, the parent view
 * either slides away by screen_width and then fires the final-swipe listener, or slides back to 0.
 * touchStartX and diffX carry a gesture from ACTION_DOWN through moves to ACTION_UP, so a gesture
 * needs its down event first.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import unnamed.AppUtils;

public class CustomViewPager extends ViewPager
{

    private boolean locked = false;

    private boolean next_locked = false;
    private boolean back_locked = false;
    private boolean end_locked = false;

    private int screen_width = 0;

    private int touchStartX = 0;

    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Signed horizontal distance of the current gesture from touchStartX. It is reset on
     * ACTION_DOWN and read again on ACTION_UP to choose the release animation.
     */
    float diffX = 0;

    /**
     * Returns whether onTouchEvent should let ViewPager see the event. A down, up or cancel
     * returns true. A move of 100 px or less, and any leftward move on the last page, returns
     * false.
     */
    public boolean handleSwipe(MotionEvent ev)
    {
        boolean result = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchStartX = (int) ev.getX();
            diffX = 0;
            result = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            try
            {
                // Example: a touch that starts at x=500 and is now at x=350 gives diffX = -150,
                // which is a leftward drag.
                diffX = ev.getX() - touchStartX;

                // The last page is index getCount() - 1. Here a leftward or zero drag goes to
                // neither paging nor ancestors. Only rightward drags go on to the checks below.
                if (getAdapter().getCount() - 1 == getCurrentItem())
                {
                    if (diffX <= 0)
                    {
                        AppUtils.logDebug("diffX=" + diffX + " : interception");
                        // Asks the ancestors not to intercept the rest of this gesture, so the
                        // release below still reaches this view.
                        requestDisallowInterceptTouchEvent(true);
                        return false;
                    } else
                    {
                        AppUtils.logDebug("diffX=" + diffX + " : je laisse");
                    }
                }

                // With the example diffX of -150, the size is over 100, so the result becomes
                // !next_locked. A drag of +150 would give !back_locked.
                if (Math.abs(diffX) > 100f)
                {
                    result = true;

                    if (diffX > 0)
                    {
                        result = !(back_locked);
                    } else
                    {
                        result = !(next_locked);
                    }

                    // locked overrides both direction flags and makes the result false.
                    if (locked)
                    {
                        result = !locked;
                    }
                }
            } catch (Exception e)
            {
                // The exception is printed, and result keeps whatever value it had reached.
                e.printStackTrace();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (getAdapter().getCount() - 1 == getCurrentItem())
            {
                // The threshold is 100 passed through AppUtils.dpToPx. Only a leftward drag past
                // its negative is treated as a final swipe.
                int minTranslationDp = 100;
                int minTranslationPx = AppUtils.dpToPx(getContext(), minTranslationDp);

                if (diffX < -minTranslationPx)
                {
                    ((View) getParent()).animate()
                            .setDuration(150)
                            .translationX(-screen_width)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (finalSwipeListener != null) {
                                        // The listener is called only after the slide animation
                                        // ends, and it may be null.
                                        finalSwipeListener.onFinalSwipe();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .start();
                } else
                {
                    ((View) getParent()).animate()
                            .setDuration(150)
                            .setListener(null)
                            .translationX(0)
                            .start();
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // When handleSwipe returns false, ViewPager never sees the event and this view reports it
        // as not handled.
        if (handleSwipe(ev))
        {
            return super.onTouchEvent(ev);
        } else
        {
            return false;
        }
    }

    public void setBack_locked(boolean back_locked)
    {
        this.back_locked = back_locked;
    }

    public void setEnd_lock(boolean end_lock)
    {
        this.end_locked = end_lock;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setNext_locked(boolean next_locked)
    {
        this.next_locked = next_locked;
    }

    public void setScreen_width(int screen_width)
    {
        this.screen_width = screen_width;
    }

    private OnFinalSwipeListener finalSwipeListener;

    public void setOnFinalSwipeListener(OnFinalSwipeListener listener) {
        finalSwipeListener = listener;
    }

    public interface OnFinalSwipeListener {
        void onFinalSwipe();
    }
}
