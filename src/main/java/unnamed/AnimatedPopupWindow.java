/*
 * Shows a focusable popup with the my_button_popup_full_size layout. On Lollipop and later it
 * opens with a circular reveal from its center and closes with the reverse reveal. showAtLocation
 * measures the content, shows the window and puts a 0.3 dim overlay over the activity's root view.
 * Every close, including a touch outside, goes through the overridden dismiss(), which removes
 * that overlay after the window is gone. The activity is reached by casting the content's context,
 * so the popup must be built with an AppCompatActivity context.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

/**
 * classe zoom fenetre populaire animee
 */
public class AnimatedPopupWindow extends PopupWindow {

    /**
     * contenu linear layout
     */
    private final ContentLayout content;

    // ////////////////////////////////////////
    // CONSTRUCTEURS
    // ////////////////////////////////////////

    /**
     * constructeur de la fenetre populaire
     *
     * @param context context
     */
    public AnimatedPopupWindow(Context context) {
        super(context);

        content = new ContentLayout(context);
        setContentView(content);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        setAnimationStyle(android.R.style.Animation);
        setOutsideTouchable(true);
        setFocusable(true);

        // Outside touches are sent to the overridden dismiss(), so they get the closing animation
        // and the overlay removal. Returning true consumes them, and every other event returns
        // false and reaches the content.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    // ////////////////////////////////////////
    // IMPLEMENTATION
    // ////////////////////////////////////////

    @Override
    public void dismiss() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.logDebug("getMeasuredWidth() " + content.getMeasuredWidth());
            AppUtils.logDebug("getMeasuredHeight() " + content.getMeasuredHeight());

            // For content measured 200 by 100 pixels, centerX is 100, centerY is 50 and the radius
            // is hypot(100, 50), about 111.8. That is the distance to a corner, so the circle
            // shrinks from covering all the content to nothing.
            int centerX = content.getMeasuredWidth() / 2;
            int centerY = content.getMeasuredHeight() / 2;
            float radius = (float) Math.hypot(centerX, centerY);

            Animator anim = ViewAnimationUtils.createCircularReveal(content,
                    centerX,
                    centerY,
                    radius,
                    0f);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    content.setVisibility(View.INVISIBLE);
                    // This calls PopupWindow's own dismiss through the outer class, because
                    // calling dismiss() here would reach this override again and start another
                    // animation. The overlay is cleared only after the window is gone.
                    AnimatedPopupWindow.super.dismiss();
                    AppUtils.clearOverlay((ViewGroup) ((AppCompatActivity) getContentView()
                            .getContext())
                            .getWindow()
                            .getDecorView()
                            .getRootView());
                }
            });
            anim.start();

        } else {
            super.dismiss();
            AppUtils.clearOverlay((ViewGroup) ((AppCompatActivity) getContentView().getContext()).getWindow()
                    .getDecorView()
                    .getRootView());
        }
    }

    @Override
    public void showAtLocation(View parent,
                               int gravity,
                               int x,
                               int y) {
        // The content is measured before showing so the widths and heights read by
        // ContentLayout.onAttachedToWindow and dismiss() are set when they compute center and
        // radius. The two arguments are passed as raw measure specs.
        content.measure(250, 250);
        super.showAtLocation(parent,
                gravity,
                x,
                y);
        AppUtils.addDimOverlay((ViewGroup) ((AppCompatActivity) getContentView().getContext()).getWindow()
                .getDecorView()
                .getRootView(), 0.3f);
    }

    /**
     * Main content linear layout
     */
    class ContentLayout extends LinearLayout {

        public ContentLayout(Context context) {
            super(context);
            inflateContent();
        }

        /**
         * mettre contenu
         */
        private void inflateContent() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.my_button_popup_full_size, this, true);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int centerX = getMeasuredWidth() / 2;
                int centerY = getMeasuredHeight() / 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(this,
                        centerX,
                        centerY,
                        0f,
                        (float) Math.hypot(centerX, centerY));

                anim.setDuration(200);
                // dismiss() leaves the content INVISIBLE, so this call is what makes a popup shown
                // again visible. Its reveal grows from 0 to the corner distance over 200 ms.
                setVisibility(View.VISIBLE);
                anim.start();
            }
        }
    }


}
