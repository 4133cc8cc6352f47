/*
 * Shows a drawable through one Matrix in MATRIX scale mode, which the other methods rebuild or
 * adjust in place. fitImage rebuilds it from scratch whenever the picture or view size changes;
 * zoomBy and panBy post a scale or translation on top of it, then keepInBounds posts a corrective
 * translation before the matrix is applied. onTouchEvent feeds every event to a pinch detector and
 * a double-tap detector, then tracks one pointer by id for panning. The zoom field mirrors the
 * matrix's scale relative to the fitted size and decides whether panning and double-tap zoom in or
 * reset.
 */
package eu.dallevo.android.mpv.view.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its picture fitted and centred, and lets the user zoom it with two fingers
 * (up to MAX_ZOOM times the fitted size), pan it with one finger while zoomed, and double-tap to
 * zoom in on a point or back out. The picture never leaves a gap on a side it covers.
 */
public class TouchImageView extends AppCompatImageView
{
    /**
     * Upper bound of zoom; the lower bound of 1 is the fitted size.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Double-tap from the fitted size goes to 2.5 times it, as long as that stays under MAX_ZOOM.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Zoom relative to the fitted size: 1 shows the whole picture.
     */
    private float zoom = 1f;

    /**
     * Changed in place and handed to setImageMatrix after each change; zoom must stay in step with
     * its scale.
     */
    private final Matrix imageMatrix = new Matrix();
    private final PointF lastTouch = new PointF();
    /**
     * Pointer ids stay the same while pointer indices shift as fingers go down and up, so the
     * tracked finger is kept by id.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context)
    {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // MATRIX mode is needed for setImageMatrix to take effect; the other scale types lay the
        // picture out themselves.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The detector's factor is relative to its previous event, so it is multiplied
                // into the current zoom on each call.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Any zoom above the fitted size is undone in one double-tap; at the fitted size
                // the tap zooms in around the tapped point.
                if (zoom > 1f)
                {
                    resetZoom();
                } else
                {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /**
     * Shows the whole picture again, fitted and centred.
     */
    public void resetZoom()
    {
        // The zoom goes back to 1 because fitImage rebuilds the matrix without any earlier zoom or
        // pan.
        zoom = 1f;
        fitImage();
    }

    /**
     * Every new picture (setImageBitmap, setImageResource, XML src) is shown fitted.
     */
    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size, for example after rotation, refits the picture and drops any zoom.
        resetZoom();
    }

    /**
     * Sets the matrix that fits the picture in the view, keeping its aspect ratio, centred.
     */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        // Sizes exclude padding; fitImage and keepInBounds both work on this content area.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // imageMatrix is null while the super constructor sets an image from XML.
        if (imageMatrix == null) return;
        // Starting from identity clears any zoom or pan left in the matrix.
        imageMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            // Example: a 2000 x 1000 picture in a 1000 x 800 area takes the smaller scale, 0.5,
            // giving 1000 x 500 px, which the next lines shift down by 150 px to centre it.
            float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        }
        // Applied even with no drawable or no size yet, in which case it is the identity matrix.
        setImageMatrix(imageMatrix);
    }

    /**
     * Multiplies the zoom by factor around (focusX, focusY), keeping it between 1 and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY)
    {
        if (getDrawable() == null) return;
        // The zoom is clamped first and the factor recomputed from it: at zoom 3 a factor of 2 is
        // capped at 4, so only 4/3 is applied and the matrix stays in step with zoom.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        // Scaling around the focus keeps the point under the fingers or the tap fixed on screen.
        imageMatrix.postScale(factor, factor, focusX, focusY);
        // Zooming out near an edge can open a gap, so the translation is corrected before the
        // matrix is shown.
        keepInBounds();
        setImageMatrix(imageMatrix);
    }

    private void panBy(float dx, float dy)
    {
        imageMatrix.postTranslate(dx, dy);
        keepInBounds();
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the picture along a side it does not fill, and otherwise moves it back so its edges
     * stay at or beyond the view's edges.
     */
    private void keepInBounds()
    {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // Maps the drawable's own rectangle through the matrix to get where the picture lies on
        // screen now.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        imageMatrix.postTranslate(correction(bounds.left, bounds.right, viewWidth),
                correction(bounds.top, bounds.bottom, viewHeight));
    }

    private static float correction(float start, float end, float viewSize)
    {
        float size = end - start;
        // A side no larger than the view is centred: a 500 px side starting at 100 in an 800 px
        // view moves by 50, to start at 150.
        if (size <= viewSize) return (viewSize - size) / 2f - start;
        // A larger side starting after the view's start is moved back to 0; the next line does the
        // same for a gap at the end.
        if (start > 0) return -start;
        if (end < viewSize) return viewSize - end;
        return 0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both detectors see every event, including those also used for panning below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // The first finger down becomes the one that pans.
                activePointerId = event.getPointerId(0);
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
            {
                int index = event.findPointerIndex(activePointerId);
                // If the tracked pointer is absent from this event, the move is ignored.
                if (index < 0) break;
                float x = event.getX(index);
                float y = event.getY(index);
                // No panning during a pinch or at the fitted size; lastTouch is still updated so
                // the next pan starts without a jump.
                if (!scaleDetector.isInProgress() && zoom > 1f)
                {
                    panBy(x - lastTouch.x, y - lastTouch.y);
                }
                lastTouch.set(x, y);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the tracked finger lifts, panning continues with another one.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId)
                {
                    // Hands tracking to the other of the first two pointers: if pointer 0 lifts,
                    // pointer 1 takes over, and otherwise pointer 0.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouch.set(event.getX(newIndex), event.getY(newIndex));
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        // While zoomed in, the parent must not take the gesture (e.g. to scroll).
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        // Always consumed, so the view keeps receiving the rest of each gesture, including
        // double-tap events.
        return true;
    }
}
