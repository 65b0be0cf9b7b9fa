/*
 * Draws a circular progress ring: a full background circle, a progress arc that starts at twelve
 * o'clock and sweeps clockwise, and a white percentage label in the centre. Colours, stroke width,
 * progress and maximum come from XML attributes, with code defaults when an attribute is missing.
 * onMeasure records the width, and onDraw uses it for every coordinate, vertical ones included.
 * Only setCurrentProgress requests a redraw; the other setters change state that shows on the next
 * draw.
 */
package com.raltara.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.android.absbase.utils.DensityUtils
import com.raltara.R

class RingProgressView @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(mContext, attrs, defStyleAttr) {
    private var ringColor: Int = 0
    private var ringProgressColor: Int = 0
    private var ringWidth: Int = 0
    private var currentProgress: Int = 0
    private var maxProgress: Int = 0

    private val paint: Paint = Paint()
    /**
     * Both centre coordinates come from this value, so the ring fills a square of this width
     * anchored at the top-left corner.
     */
    private var measuredWidth: Int = 0


    init {
        // These are fallbacks for missing attributes; the stroke-width fallback is 10dp converted
        // to pixels, not the 10 set here.
        ringColor = Color.GREEN
        ringProgressColor = Color.RED
        ringWidth = 10
        maxProgress = 100
        val typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RingProgressView)
        ringColor = typedArray.getColor(R.styleable.RingProgressView_ringColor, ringColor)
        ringProgressColor = typedArray.getColor(R.styleable.RingProgressView_ringProgressColor, ringProgressColor)
        ringWidth = typedArray.getDimension(R.styleable.RingProgressView_ringWidth, DensityUtils.dpToPx(10f)).toInt()
        currentProgress = typedArray.getInt(R.styleable.RingProgressView_currentProgress, currentProgress)
        maxProgress = typedArray.getColor(R.styleable.RingProgressView_maxBarProgress, maxProgress)
        typedArray.recycle()
        paint.isAntiAlias = true
    }

    /**
     * Unlike setCurrentProgress, setting this does not request a redraw.
     */
    var mCurrentProgress: Int
        get() = currentProgress
        set(progress) {
            currentProgress = progress
        }

    fun getMaxProgress(): Int {
        return this.maxProgress
    }

    fun setMaxProgress(max: Int) {
        this.maxProgress = max
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = getMeasuredWidth()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = (measuredWidth / 2).toFloat()
        val centerY = (measuredWidth / 2).toFloat()
        // The radius is inset by half the stroke so the stroke stays inside the view: a width of
        // 200 and a ring width of 10 give radius 95, and the stroke covers 90 to 100 from the
        // centre.
        val radius = (measuredWidth / 2 - this.ringWidth / 2).toFloat()

        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = this.ringWidth.toFloat()
        paint.color = ringColor
        canvas.drawCircle(centerX, centerY, radius, paint)
        // Bounds of the same circle as the background, used by drawArc.
        val oval = RectF(
            (this.ringWidth / 2).toFloat(),
            (this.ringWidth / 2).toFloat(),
            (measuredWidth - this.ringWidth / 2).toFloat(),
            (measuredWidth - this.ringWidth / 2).toFloat()
        )
        paint.color = this.ringProgressColor
        // -90 degrees is twelve o'clock. The sweep uses integer maths: 25 of 100 gives 25*360/100
        // = 90 degrees, a quarter ring. maxProgress must not be zero, because this integer
        // division would throw.
        canvas.drawArc(oval, -90f, (this@RingProgressView.currentProgress * 360 / this@RingProgressView.maxProgress).toFloat(), false, paint)

        // The style is still STROKE, so the label is drawn as glyph outlines with hairline width.
        paint.strokeWidth = 0f
        paint.color = Color.parseColor("#ffffff")
        paint.textSize = DensityUtils.spToPx(8f)
        // Float division happens before truncation: 1 of 3 gives 33.33, which shows as "33%".
        val percent = (this.currentProgress.toFloat() / this.maxProgress * 100).toInt().toString() + "%"
        val bound = Rect()
        paint.getTextBounds(percent, 0, percent.length, bound)
        // x centres the text using its measured bounds; y is the baseline, placed half the text
        // height below the centre.
        canvas.drawText(
            percent,
            (measuredWidth / 2 - bound.width() / 2).toFloat(),
            (measuredWidth / 2 + bound.height() / 2).toFloat(),
            paint
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    fun getCurrentProgress(): Int {
        return this.currentProgress
    }

    fun setCurrentProgress(currentProgress: Int) {
        this.currentProgress = currentProgress
        // postInvalidate allows this to be called from a non-UI thread.
        postInvalidate()
    }

    /**
     * Has the same effect as setMaxProgress; neither one triggers a redraw.
     */
    fun setMax(max: Int) {
        this.maxProgress = max
    }
}
