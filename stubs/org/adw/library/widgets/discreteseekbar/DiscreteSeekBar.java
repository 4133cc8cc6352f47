// Stand-in for DiscreteSeekBar (org.adw.library.widgets.discreteseekbar, the "discreteSeekBar" library,
// 1.0.x), which no package registry serves. A small working seek bar view with only the members the app
// calls: an integer range (min, max) and progress, a track with the part up to the thumb drawn in the
// accent colour, a thumb that follows touch drags, a bubble above the thumb showing the value while it
// is dragged (through the NumericTransformer), and the OnProgressChangeListener callbacks.
// In a layout it reads the framework attributes android:min, android:max and android:progress; it needs
// no custom attributes.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Arrays;

public class DiscreteSeekBar extends View {

    /**
     * Receives progress changes (with whether the user caused them) and the start and end of each
     * touch drag.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * Turns the progress into the value shown in the bubble: either a number (transform) or, when
     * useStringTransform() is true, a text (transformToString).
     */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        public boolean useStringTransform() {
            return false;
        }
    }

    private static final int DISABLED_COLOR = 0xFFBDBDBD;
    private static final int TRACK_COLOR = 0x66808080;

    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private boolean dragging;

    private OnProgressChangeListener listener;
    private NumericTransformer transformer = new NumericTransformer() {
        @Override
        public int transform(int value) {
            return value;
        }
    };

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private final int accentColor;
    private final float trackHeight;
    private final float thumbRadius;
    private final float thumbPressedRadius;
    private final float bubbleHeight;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackHeight = dp(2);
        thumbRadius = dp(6);
        thumbPressedRadius = dp(9);
        bubbleHeight = dp(26);

        TypedValue value = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : 0xFF009688;
        trackPaint.setColor(TRACK_COLOR);
        trackPaint.setStrokeWidth(trackHeight);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        accentPaint.setStrokeWidth(trackHeight);
        accentPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));

        if (attrs != null) {
            readRangeAttributes(context, attrs, defStyleAttr);
        }
        setFocusable(true);
    }

    /** Reads android:min, android:max and android:progress (obtainStyledAttributes wants sorted ids). */
    private void readRangeAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        int[] ids = {android.R.attr.min, android.R.attr.max, android.R.attr.progress};
        Arrays.sort(ids);
        TypedArray a = context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0);
        try {
            int newMin = a.getInt(Arrays.binarySearch(ids, android.R.attr.min), min);
            int newMax = a.getInt(Arrays.binarySearch(ids, android.R.attr.max), max);
            int newProgress = a.getInt(Arrays.binarySearch(ids, android.R.attr.progress), newMin);
            min = newMin;
            max = Math.max(newMin, newMax);
            progress = clamp(newProgress);
        } finally {
            a.recycle();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ----------------------------------------------------------------------------------------
    // Range and progress
    // ----------------------------------------------------------------------------------------

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    /** A min above the current max raises the max to it; the progress is kept inside the range. */
    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        updateProgress(progress, false);
        invalidate();
    }

    /** A max below the current min lowers the min to it; the progress is kept inside the range. */
    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        updateProgress(progress, false);
        invalidate();
    }

    /** Values outside min..max are clamped; the listener hears of a change with fromUser false. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        invalidate();
    }

    private int clamp(int value) {
        return Math.max(min, Math.min(max, value));
    }

    private void updateProgress(int value, boolean fromUser) {
        int clamped = clamp(value);
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /** The bubble text: the transformer's string, or its number. */
    private String displayedValue() {
        if (transformer == null) {
            return String.valueOf(progress);
        }
        return transformer.useStringTransform()
                ? transformer.transformToString(progress)
                : String.valueOf(transformer.transform(progress));
    }

    // ----------------------------------------------------------------------------------------
    // Layout and drawing
    // ----------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(bubbleHeight + thumbPressedRadius * 2 + dp(8)) + getPaddingTop() + getPaddingBottom();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbPressedRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbPressedRadius;
    }

    private float trackY() {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        // The track sits low enough to leave the bubble room above the thumb.
        return Math.max(top + bubbleHeight + thumbPressedRadius + dp(2), (top + bottom) / 2f);
    }

    private float fraction() {
        return max == min ? 0f : (progress - min) / (float) (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        if (right < left) {
            return;
        }
        float y = trackY();
        float thumbX = left + (right - left) * fraction();
        int color = isEnabled() ? accentColor : DISABLED_COLOR;
        accentPaint.setColor(color);

        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, thumbX, y, accentPaint);
        canvas.drawCircle(thumbX, y, dragging ? thumbPressedRadius : thumbRadius, accentPaint);

        if (dragging) {
            String text = displayedValue();
            float halfWidth = Math.max(bubbleHeight, textPaint.measureText(text) + dp(12)) / 2f;
            float centerX = Math.max(getPaddingLeft() + halfWidth, Math.min(getWidth() - getPaddingRight() - halfWidth, thumbX));
            float bottom = y - thumbPressedRadius - dp(2);
            bubble.set(centerX - halfWidth, bottom - bubbleHeight, centerX + halfWidth, bottom);
            canvas.drawRoundRect(bubble, bubbleHeight / 2f, bubbleHeight / 2f, accentPaint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(text, centerX, bubble.centerY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Touch
    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    trackTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTo(event.getX());
                    }
                    dragging = false;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the progress to the step nearest to x on the track. */
    private void trackTo(float x) {
        float left = trackLeft();
        float width = trackRight() - left;
        float position = width <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - left) / width));
        updateProgress(min + Math.round(position * (max - min)), true);
        invalidate();
    }
}
