/*
 * Draws a ring whose arc fills clockwise from the top in proportion to value / maxValue, with a
 * handle at the arc's end and the whole part of the value and its units in the centre. The setters
 * clamp the value and call invalidate; onSizeChanged fixes ringBounds and the text sizes that
 * onDraw reads. A touch is turned into an angle by updateFromTouch, mapped to a value, then passed
 * through setValue. value, maxValue and ringBounds are the state shared by drawing and touch
 * handling, so ringBounds must be set by a layout pass before either gives sensible results.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Round value picker: a ring that fills clockwise from the top in proportion to the value, with a
 * handle the user drags around it, and the value with its unit written in the centre. A full turn
 * is the maximum value, like a dial (24 for hours per day). Dragging gives fractional values; the
 * centre shows the whole part. The value stays between 1 and the maximum, and the handle does not
 * jump across the top from the maximum to the minimum or back.
 */
public class CircledPicker extends View
{
    /**
     * Lower bound of every clamp; setMaxValue also casts it to int so the maximum can never drop
     * below 1.
     */
    private static final float MIN_VALUE = 1f;

    /**
     * Default maximum, used when setMaxValue is not called (recording days: one month).
     */
    private static final int DEFAULT_MAX_VALUE = 30;

    private int maxValue = DEFAULT_MAX_VALUE;
    /**
     * Starts at the minimum, so a fresh picker draws a one-unit arc rather than an empty ring.
     */
    private float value = MIN_VALUE;
    private String units = "";

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    /**
     * Both are set once in init from the screen density; handleRadius also insets the ring in
     * onSizeChanged so the handle is not clipped.
     */
    private float strokeWidth;
    private float handleRadius;

    public CircledPicker(Context context)
    {
        super(context);
        init(context);
    }

    public CircledPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CircledPicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // Sizes are given in dp: at density 2 the stroke is 16 px and the handle radius 28 px.
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 8 * density;
        handleRadius = 14 * density;

        // Colours are read from the theme once, at construction; a later theme change does not
        // repaint them.
        int accent = themeColor(context, android.R.attr.colorAccent, Color.rgb(0xF5, 0x7C, 0x00));
        int text = themeColor(context, android.R.attr.textColorPrimary, Color.DKGRAY);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.argb(0x33, 0x80, 0x80, 0x80));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        // Round caps make the arc's ends rounded, so even a small sweep shows as a short rounded
        // stroke.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(accent);

        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(accent);

        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(text);
        valuePaint.setFakeBoldText(true);

        unitsPaint.setTextAlign(Paint.Align.CENTER);
        unitsPaint.setColor(text);
    }

    /**
     * Resolves a theme attribute to a colour. A reference to a colour resource is loaded through
     * ContextCompat, an inline colour int is returned as is, and anything else, including a failed
     * load, gives the fallback.
     */
    private static int themeColor(Context context, int attr, int fallback)
    {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true))
        {
            if (typedValue.resourceId != 0)
            {
                try
                {
                    return ContextCompat.getColor(context, typedValue.resourceId);
                } catch (Exception ignored)
                {
                }
            } else if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
            {
                return typedValue.data;
            }
        }
        return fallback;
    }

    /**
     * Sets the value of a full turn. The current value is brought down to it if larger.
     */
    public void setMaxValue(int maxValue)
    {
        // Keeps maxValue at 1 or more, so the divisions by maxValue in onDraw and updateFromTouch
        // never divide by zero: setMaxValue(0) stores 1.
        this.maxValue = Math.max((int) MIN_VALUE, maxValue);
        // Re-clamps the current value against the new maximum: a value of 30 becomes 24 after
        // setMaxValue(24).
        value = clamp(value);
        invalidate();
    }

    /**
     * Unit written under the value, e.g. "heures".
     */
    public void setUnits(String units)
    {
        // Null becomes an empty string, so onDraw never passes null to drawText.
        this.units = units != null ? units : "";
        invalidate();
    }

    /**
     * Sets the value, kept between 1 and the maximum.
     */
    public void setValue(float value)
    {
        this.value = clamp(value);
        invalidate();
    }

    /**
     * The chosen value; may have a fraction after a drag.
     */
    public float getValue()
    {
        return value;
    }

    private float clamp(float v)
    {
        // Example with maxValue 30: 0.3 gives 1, 12.5 stays 12.5 and 40 gives 30.
        return Math.max(MIN_VALUE, Math.min(maxValue, v));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Square: the smaller of the two offered sizes, 200 dp when neither is bounded.
        int preferred = (int) (200 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the left and top padding count, and the larger of them applies to all four sides.
        float inset = handleRadius + Math.max(getPaddingLeft(), getPaddingTop());
        float size = Math.min(w, h);
        // Centres a square of the smaller side and shrinks it by inset on each side: for 400 x 300
        // px, a 28 px handle and no padding, the ring box runs from (78, 28) to (322, 272), a 244
        // px square.
        ringBounds.set((w - size) / 2f + inset, (h - size) / 2f + inset, (w + size) / 2f - inset, (h + size) / 2f - inset);
        // Text scales with the ring: a 244 px ring gives a 61 px value and 24.4 px units.
        valuePaint.setTextSize(ringBounds.height() / 4f);
        unitsPaint.setTextSize(ringBounds.height() / 10f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Skips drawing before the first layout or when the insets leave no room for a ring.
        if (ringBounds.width() <= 0) return;

        // Example: value 12 with maxValue 24 sweeps 180 degrees, half the ring.
        float sweep = 360f * value / maxValue;
        canvas.drawOval(ringBounds, trackPaint);
        // Canvas angles start at three o'clock and grow clockwise, so -90 puts the arc's start at
        // the top.
        canvas.drawArc(ringBounds, -90f, sweep, false, arcPaint);

        // The handle sits at the arc's end angle; because the canvas y axis points down, sweep 0
        // lands at the top (cx, cy - radius) and sweep 90 at the right.
        double angle = Math.toRadians(sweep - 90f);
        float radius = ringBounds.width() / 2f;
        float cx = ringBounds.centerX();
        float cy = ringBounds.centerY();
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), handleRadius, handlePaint);

        // The cast truncates, so 7.9 shows as 7; the text baseline is the centre, so the number
        // sits just above it and the units below.
        canvas.drawText(String.valueOf((int) value), cx, cy, valuePaint);
        // The units' baseline is 1.6 units text heights below the centre.
        canvas.drawText(units, cx, cy + unitsPaint.getTextSize() * 1.6f, unitsPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled picker does not consume the touch, so it passes on to the views behind.
        if (!isEnabled()) return false;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the drag away once it starts on the picker.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // A tap moves the handle straight to the touched point.
                updateFromTouch(event.getX(), event.getY(), false);
                // Returning true on ACTION_DOWN is what makes the view receive the following MOVE
                // and UP events.
                return true;

            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY(), true);
                return true;

            case MotionEvent.ACTION_UP:
                // Reports the gesture as a click for accessibility services, then shares the
                // release steps of ACTION_CANCEL.
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as a second finger, go to the default View handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick()
    {
        // Only delegates to View; onTouchEvent calls it when the finger lifts.
        return super.performClick();
    }

    /**
     * Turns the touch angle (0 at the top, clockwise) into a value. While dragging, a move that
     * would cross the top (from the last quarter to the first, or back) stops at the end it comes
     * from instead.
     */
    private void updateFromTouch(float x, float y, boolean dragging)
    {
        // atan2 of (dx, -dy) measures from the top, clockwise: a touch right of the centre gives
        // 90, below gives 180, and left gives -90, which the next line turns into 270.
        double degrees = Math.toDegrees(Math.atan2(x - ringBounds.centerX(), ringBounds.centerY() - y));
        if (degrees < 0) degrees += 360;
        // Maps the angle linearly onto the range: 270 degrees with maxValue 24 gives 18.
        float newValue = (float) (degrees / 360.0 * maxValue);

        float quarter = maxValue / 4f;
        // Example with maxValue 24 (quarter 6): at value 22, a drag across the top to 1.5 is held
        // at 24; at value 3 (below 7), a drag back across the top to 22 is held at 1.
        if (dragging && value > maxValue - quarter && newValue < quarter)
        {
            newValue = maxValue;
        } else if (dragging && value < MIN_VALUE + quarter && newValue > maxValue - quarter)
        {
            newValue = MIN_VALUE;
        }

        // setValue clamps and repaints, so a touch just right of the top, which maps to 0.2, gives
        // 1.
        setValue(newValue);
    }
}
