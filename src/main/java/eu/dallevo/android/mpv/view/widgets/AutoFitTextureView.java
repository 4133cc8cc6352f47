package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView (Context context) {
        this(context, null);
    }

    public AutoFitTextureView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio (int width, int height) {
        // Zero is accepted and turns the ratio off.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set (the default 0), the view takes the size offered by the parent.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Keeps the largest box of the ratio inside the offered size. For 1080x1920 at 4:3,
            // 1080 < 2560, so height = 1080 * 3 / 4 = 810. Integer division truncates.
            if (width < height * ratioWidth / ratioHeight) {
                height = width * ratioHeight / ratioWidth;
                setMeasuredDimension(width, height);
            } else {
                width = height * ratioWidth / ratioHeight;
                setMeasuredDimension(width, height);

            }
        }
    }

}
