/*
 * An image view that sets its measured height to its width divided by ratio. The ratio starts at
 * 1, which makes a square, and can be set from the XML attribute ratio_image through
 * AspectRatio.forIndex. Example: a width of 1080 with ratio 1.777 gives 1080 / 1.777 = 607.76,
 * which is cut down to a height of 607.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import eu.dallevo.android.mpv.R;


public class MyRatioImageView extends AppCompatImageView
{
    private float ratio = 1.0F;

    public MyRatioImageView(Context context)
    {
        super(context);
    }

    public MyRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only this constructor reads attrs. The other two keep a ratio of 1.
        readAttributes(attrs);
    }

    public MyRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray arr = this.getContext().obtainStyledAttributes(attrs, R.styleable.MyRatioImageView);

            try
            {
                if(arr.hasValue(R.styleable.MyRatioImageView_ratio_image))
                {
                    // The attribute index is matched against enum ordinals: 0 gives 1.333, 1 gives
                    // 1.777, and any other value gives 1.
                    ratio = AspectRatio.forIndex(arr.getInt(R.styleable.MyRatioImageView_ratio_image, 0));
                }
            }catch(Exception ignored){}finally
            {
                arr.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width comes from the spec size, not from super's measured width. An UNSPECIFIED spec
        // with size 0 therefore gives 0 x 0.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, (int) (width/ratio));
    }

    public enum AspectRatio
    {
        QUATRE_TIER(1.333F),
        SEIZE_NEUVIEME(1.777F);

        float ratio;

        AspectRatio(float f)
        {
            ratio = f;
        }

        /**
         * Returns the ratio whose ordinal equals index, or 1 when none matches.
         */
        public static float forIndex(int index)
        {
            for(AspectRatio ratio : AspectRatio.values())
            {
                if(ratio.ordinal() == index)
                {
                    return ratio.ratio;
                }
            }

            return 1f;
        }
    }
}
