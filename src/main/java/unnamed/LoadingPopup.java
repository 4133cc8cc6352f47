/*
 * Builds a loading window entirely in code: a vertical layout holds a spinner above the loading
 * label, drawn on a white rounded card over a transparent window. All sizes are given in dp and
 * converted with AppUtils.dpToPx, so the card keeps its proportions on every screen density. The
 * window cannot be focused and touches outside it do not close it, so the code that shows it must
 * also dismiss it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small "loading" window: a spinner with the loading text on a rounded white card. It ignores
 * touches outside it and stays until dismiss() is called.
 */
public class LoadingPopup extends PopupWindow {

    public LoadingPopup(Context context) {
        super(context);

        // One 24 dp value pads the card on all four sides, and half of it (12 dp) separates the
        // label from the spinner.
        int padding = AppUtils.dpToPx(context, 24);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(AppUtils.dpToPx(context, 8));
        content.setBackground(card);

        content.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText(R.string.loading);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, padding / 2, 0, 0);
        content.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Transparent window background: only the card shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // PopupWindow.setElevation exists only from API 21, so older devices show the card without
        // a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(AppUtils.dpToPx(context, 8));
        }
        // Because the window is not focusable it takes no key input, and with outside touches off
        // a tap beside the card does not dismiss it.
        setFocusable(false);
        setOutsideTouchable(false);
    }
}
