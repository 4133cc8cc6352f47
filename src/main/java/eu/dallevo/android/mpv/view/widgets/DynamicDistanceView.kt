/*
 * Draws a ladder scale image chosen by the height, with a right-angled triangle beside it. The
 * triangle's thick side runs from the top of a vertical line down to a target marker on the base
 * line. Setting distance, hauteur or angle, and each measure pass, calls recalculate. It picks the
 * image, sizes it, and animates the target's x position, which onDraw then reads. The four scale
 * bitmaps are recycled on detach and made again on the next attach.
 */
package eu.dallevo.android.mpv.view.widgets

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import eu.dallevo.android.mpv.R
import unnamed.AppUtils
import kotlin.math.abs

class DynamicDistanceView : View {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // échelles
    var distance: Double = 0.0
        set(value) {
            field = value
            recalculate()
        }

    var hauteur: Double = 0.0
        set(value) {
            field = value
            recalculate()
        }

    /**
     * Right edge x of the scale image, set by recalculate and read by onDraw for the image and the
     * triangle.
     */
    var width_calc = 0f
    var bitmap: Bitmap? = null

    // viseur
    var xViseur = 0f
    /**
     * Only the magnitude is used: -30 and 30 place the target identically.
     */
    var angle: Double = 45.0
        set(value) {
            field = value
            recalculate()
        }

    private var scale1Bitmap: Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_1)
    private var scale2Bitmap: Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_2)
    private var scale3Bitmap: Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_3)
    private var scale4Bitmap: Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_4)

    /**
     * Not recycled on detach, so it is never rebuilt.
     */
    private val targetBitmap = AppUtils.drawableToBitmap(context, R.drawable.ic_lb_petite_cible)

    private val scaleRect = RectF()
    private val targetRect = RectF()

    private val thinPaint: Paint
    private val thickPaint: Paint

    private var measuredViewWidth = 0f
    private var measuredViewHeight = 0f

    private val margin = AppUtils.dpToPx(context, 8).toFloat()
    private val largeMargin = AppUtils.dpToPx(context, 16).toFloat()

    init {
        thinPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        thinPaint.color = Color.WHITE
        thinPaint.textSize = AppUtils.spToPx(context, 12)
        thinPaint.textAlign = Paint.Align.LEFT
        thinPaint.style = Paint.Style.STROKE
        thinPaint.strokeWidth = AppUtils.dpToPx(context, 1).toFloat()

        thickPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        thickPaint.color = Color.WHITE
        thickPaint.strokeWidth = AppUtils.dpToPx(context, 3).toFloat()
        thickPaint.style = Paint.Style.STROKE
        thickPaint.isDither = true
        thickPaint.strokeJoin = Paint.Join.BEVEL
        thickPaint.strokeCap = Paint.Cap.ROUND
    }

    private var path = Path()

    /**
     * A copy: onDetachedFromWindow recycles the scale bitmaps, and a drawable's own bitmap is
     * shared by the resources with every later load of it.
     */
    private fun scaleBitmap(id: Int): Bitmap = AppUtils.drawableToBitmap(context, id).copy(Bitmap.Config.ARGB_8888, false)

    /**
     * The scale bitmaps recycled at a former detach are made again, so that the view draws when
     * it is attached anew.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // All four are recycled together, so checking the first one stands for all.
        if (scale1Bitmap.isRecycled) {
            scale1Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_1)
            scale2Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_2)
            scale3Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_3)
            scale4Bitmap = scaleBitmap(R.drawable.ic_lb_echelle_4)
            recalculate()
        }
    }

    /**
     * The bitmap field may still point to a recycled image until onAttachedToWindow runs
     * recalculate again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scale1Bitmap.recycle()
        scale2Bitmap.recycle()
        scale3Bitmap.recycle()
        scale4Bitmap.recycle()
    }

    fun recalculate() {
        AppUtils.logDebug("recalculer")
        val width = width.toFloat()
        val height = height.toFloat()

        // Branches are tested in order, so exactly 3.0 gives scale2, 3.5 gives scale3, and
        // anything above 4 or NaN gives scale4.
        bitmap = when {
            hauteur < 2 -> scale1Bitmap
            hauteur in 2.0..3.0 -> scale2Bitmap
            hauteur in 3.0..4.0 -> scale3Bitmap
            else -> scale4Bitmap
        }

        // taille de l'échelle
        val ratio: Float = bitmap!!.width.toFloat() / bitmap!!.height.toFloat()
        // The image fills the height less one margin and keeps its aspect ratio. With height 200,
        // margin 16 and ratio 0.5, finalWidth is 92 and width_calc is 108.
        val finalHeight = height - margin
        val finalWidth = finalHeight * ratio

        width_calc = finalWidth + margin

        scaleRect.set(margin, 0f, width_calc, height - margin)

        // animation du viseur
        val degre = abs(angle)
        // Maps |angle| linearly from width_calc at 0° to width minus two margins at 90°. With
        // width 400, width_calc 108, margin 16 and 45°, the target is 108 + 45·260/90 = 238. The
        // animation starts from the current xViseur, so the target slides rather than jumps.
        val anim = ObjectAnimator.ofFloat(xViseur, width_calc + (degre * (width - width_calc - margin - margin) / 90).toFloat())
        anim.duration = 200
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener { valueAnimator ->
            xViseur = valueAnimator.animatedValue as Float
            // Centres the target bitmap on (xViseur, height - margin), the right end of the base
            // line.
            targetRect.set(
                    xViseur - targetBitmap.width / 2f,
                    height - margin - targetBitmap.height / 2f,
                    xViseur - targetBitmap.width / 2f + targetBitmap.width,
                    height - margin - targetBitmap.height / 2f + targetBitmap.height
            )
            invalidate()
        }
        anim.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        val degre = abs(angle)
        // dessiner seulement si l'angle n'est pas droit
        if (degre < 90) {

            // Rebuilt from the latest width_calc so the image matches the last recalculation.
            scaleRect.set(margin, 0f, width_calc, height - margin)
            canvas.drawBitmap(bitmap!!, null, scaleRect, null)
            // Vertical side, one margin right of the image, from y = margin down to the base line.
            canvas.drawLine(width_calc + margin, margin, width_calc + margin, height - margin, thinPaint)
            canvas.drawLine(width_calc + margin, height - margin, xViseur, height - margin, thinPaint)
            // Hypotenuse from the target up to the top of the vertical side.
            canvas.drawLine(xViseur, height - margin, width_calc + margin, margin, thickPaint)

            // viseur
            canvas.drawBitmap(targetBitmap, null, targetRect, null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Kept from the measure pass, after which recalculate repositions everything.
        measuredViewWidth = measuredWidth.toFloat()
        measuredViewHeight = measuredHeight.toFloat()
        recalculate()
    }
}
