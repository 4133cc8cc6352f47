/*
 * Positions each pager page from its position value, where 0 is centred, -1 is one page to the
 * left and 1 is one page to the right. Pages beyond that range only get their alpha set, so they
 * keep whatever translation and scale they last had.
 */
package unnamed;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer for the tutorial pagers: the page leaving to the left slides out as usual, while
 * the page leaving to the right fades out and shrinks in place, as if it sank under the next one.
 * Used with reverse drawing order, so the page on the left is drawn on top.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // Far off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Moving to the left: the default slide, at full size.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // Moving to the right: fades out, and the translation cancels the slide so the page
            // stays in place while it scales down to MIN_SCALE.
            page.setAlpha(1 - position);
            // Negative offset equal to the shift the pager applied, e.g. -540 px at position 0.5
            // on a 1080 px page.
            page.setTranslationX(pageWidth * -position);
            // Scale falls linearly from 1 at position 0 to MIN_SCALE at 1, e.g. 0.75 + 0.25 × 0.5
            // = 0.875 at position 0.5.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // Far off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
