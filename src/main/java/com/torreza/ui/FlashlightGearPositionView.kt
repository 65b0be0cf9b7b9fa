/*
 * Draws a horizontal strip of gear labels (0 to 3 and SOS) over a tiled background and lets the
 * user drag it sideways to pick a gear. The strip's position is the single offset field. Dragging
 * sets it directly, while a release or selectGear starts a short AlphaAnimation that onDraw
 * samples to slide offset toward the chosen gear. Dragging reports gear changes through
 * OnGearChangeListener and plays a feedback sound whenever the strip crosses into another slot.
 * Touches are refused while a slide is running, and a premium badge appears beside gears 3 and SOS
 * until billing is set.
 */
package com.torreza.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Transformation

import com.android.absbase.utils.DisplayUtils
import com.torreza.AppApplication
import com.torreza.R
import com.torreza.utils.SoundPlayer

class FlashlightGearPositionView : View, View.OnTouchListener, Animation.AnimationListener {

    /**
     * Gear ids equal label indices, so this value also decides which label gets the selected
     * colour.
     */
    var selectedGear: Int = gearIds[0]
        private set
    var onGearChangeListener: OnGearChangeListener? = null

    /**
     * Horizontal shift of the label strip in pixels; an offset equal to gearPosition(g) puts gear
     * g's label at the screen centre.
     */
    private var offset: Float = 0f
    private var targetOffset: Float = 0f
    private var touchStartX: Float = 0f
    private var dragStartOffset: Float = 0f

    private var maxOffset: Float = 0f
    private var minOffset: Float = 0f

    private var isBilling: Boolean = false

    private var backgroundBitmap: Bitmap? = null
    private var edgeBitmap: Bitmap? = null
    private var shadowBitmap: Bitmap? = null

    private var bgSrcRect: Rect= Rect()
    private var bgDstRect: Rect = Rect()
    private var shadowSrcRect: Rect = Rect()
    private var shadowDstRect: Rect = Rect()

    private val bitmapPaint: Paint = Paint()
    private val textPaint: Paint = Paint()

    private var gearSpacing: Float = 0f
    private val labelWidths: FloatArray = FloatArray(tabLabels.size)
    private var textHeight: Int = 0
    private var bottomPadding: Float = 0f
    private var normalTextColor: Int = 0
    private var selectedTextColor: Int = 0
    private var sosTextColor: Int = 0

    private var screenWidth: Float = 0f

    /**
     * Rounded slot index from the last updateGearIndex call, compared against to decide whether to
     * play feedback.
     */
    private var lastGearIndex: Int = 0
    /**
     * Non-null while a slide is in progress; its alpha runs from 0 to 1 and serves as the progress
     * fraction, and onAnimationEnd clears it.
     */
    private var fadeAnimation: AlphaAnimation? = null
    private var animStartOffset: Float = 0f

    private val transformation: Transformation = Transformation()

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context) : this(context, null)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    private fun init(context: Context) {
        setOnTouchListener(this)
        screenWidth = DisplayUtils.getScreenWidth()
        val bg = BitmapFactory.decodeResource(resources, R.drawable.flashlight_slide_bg)
        backgroundBitmap = bg
        edgeBitmap = backgroundBitmap
        val shadow = BitmapFactory.decodeResource(resources, R.drawable.flashlight_slide_shadow)
        shadowBitmap = shadow
        shadowSrcRect = Rect(0, 0, shadow.width, shadow.height)
        bgSrcRect = Rect(0, 0, bg.width, bg.height)
        bgDstRect = Rect(0, 0, screenWidth.toInt(), bg.height)
        gearSpacing = DisplayUtils.dpToPx(AppApplication.ActivityTracker.appContext(), 96F)
        bottomPadding = DisplayUtils.dpToPx(AppApplication.ActivityTracker.appContext(), 42F)
        // With spacing s, gear 3 sits at 3s and SOS at -s, so these limits allow 0.8s of overdrag
        // past either outer gear.
        maxOffset = gearSpacing * 3.8f
        minOffset = gearSpacing * 1.8f
        bitmapPaint.isAntiAlias = true
        textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textPaint.isAntiAlias = true
        textPaint.textSize = DisplayUtils.spToPx(this.context, 16f)
        // Widths are cached so each label can be centred on its slot without measuring at draw
        // time.
        labelWidths[0] = textPaint.measureText(tabLabels[0])
        labelWidths[1] = textPaint.measureText(tabLabels[1])
        labelWidths[2] = textPaint.measureText(tabLabels[2])
        labelWidths[3] = textPaint.measureText(tabLabels[3])
        labelWidths[4] = textPaint.measureText(tabLabels[4])
        val bounds = Rect()
        // The height of the SOS label's bounds is used to centre every label vertically.
        textPaint.getTextBounds(tabLabels[4], 0, tabLabels[4].length, bounds)
        textHeight = bounds.height()
        normalTextColor = resources.getColor(R.color.flashlight_slide_normal_text)
        selectedTextColor = resources.getColor(R.color.flashlight_slide_select_text)
        sosTextColor = resources.getColor(R.color.flashlight_slide_sos_text)
    }

    fun selectGear(gearIndex: Int, fromUser: Boolean) {
        // Selecting the current gear does nothing; otherwise the strip slides to the gear without
        // notifying the listener. gearIndex must be 0..4 or the array lookup throws.
        if (selectedGear == gearIds[gearIndex]) return
        selectedGear = gearIds[gearIndex]
        animateToGear(gearIds[gearIndex])
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            heightMeasureSpec
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The shadow is stretched across the full screen width and the view's new height.
        shadowDstRect = Rect(0, 0, screenWidth.toInt(), h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawContent(canvas)
    }

    /**
     * Tiles the background three times, one view width apart, starting one width left of the
     * offset, so the strip stays covered as it shifts either way; with mask true nothing is drawn.
     */
    private fun drawSlideBackground(canvas: Canvas, mask: Boolean) {
        val wholeOffset = offset.toInt()
        canvas.save()
        canvas.translate((wholeOffset - width).toFloat(), 0F)
        val edge = edgeBitmap
        if (!mask && edge != null) {
            canvas.drawBitmap(edge, bgSrcRect, bgDstRect, bitmapPaint)
        }
        canvas.translate(width.toFloat(), 0F)
        val bg = backgroundBitmap
        if (!mask && bg != null) {
            canvas.drawBitmap(bg, bgSrcRect, bgDstRect, bitmapPaint)
        }
        canvas.translate(width.toFloat(), 0F)
        if (!mask && edge != null) {
            canvas.drawBitmap(edge, bgSrcRect, bgDstRect, bitmapPaint)
        }
        canvas.restore()
    }

    private fun drawContent(canvas: Canvas) {
        var animateInvalidate = false
        // The running animation is sampled at the current time, and its alpha is the fraction of
        // the way from animStartOffset to targetOffset. Example: start 0, target 192 and alpha 0.5
        // give offset 96.
        val currentAnim = fadeAnimation
        if (currentAnim != null) {
            animateInvalidate = true
            val time = System.currentTimeMillis()
            if (!currentAnim.isInitialized) {
                currentAnim.initialize(width, height, width, height)
            }
            currentAnim.getTransformation(time, transformation)
            val alpha: Float = transformation.alpha
            // At alpha 0 the result would equal animStartOffset anyway, so offset is left as is.
            if (alpha != 0F) {
                val step = alpha * (targetOffset - animStartOffset)
                offset = animStartOffset + step.toInt()
            }
        }
        drawSlideBackground(canvas, false)
        shadowBitmap?.let { canvas.drawBitmap(it, shadowSrcRect, shadowDstRect, bitmapPaint) }
        // Label i is centred at screenWidth/2 + offset - gearPosition(i), so when offset equals
        // gearPosition(g), label g lands on the screen centre.
        val startX: Float = screenWidth / 2 + offset
        for (i in tabLabels.indices) {
            // SOS keeps its own colour even when it is the selected gear.
            if (i == 4) {
                textPaint.color = sosTextColor
            } else if (i == selectedGear) {
                textPaint.color = selectedTextColor
            } else {
                textPaint.color = normalTextColor
            }
            val bx: Float = startX - gearPosition(i) - labelWidths[i] / 2F
            // The baseline sits half of bottomPadding above the bottom edge and is pushed down by
            // half the text height (integer division), so the text is roughly centred there.
            val by: Float = height - bottomPadding / 2F + textHeight / 2
            textPaint.setShadowLayer(4F, 2F, 3F, Color.parseColor("#59101010"))
            canvas.drawText(tabLabels[i], bx, by, textPaint)
            // Without billing, gears 3 and SOS get the premium icon scaled to 60%, placed 2dp
            // right of the label and lifted by the font's full line height above the baseline.
            if (!isBilling && (i == 3 || i == 4)) {
                val badgePaint = Paint()
                val bitmap = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.icon_setting_premium
                )
                badgePaint.isDither = true
                badgePaint.isFilterBitmap = true
                val matrix = Matrix()
                val labelWidth = textPaint.measureText(tabLabels[i])
                val metric = textPaint.fontMetrics
                matrix.postScale(0.6f, 0.6f)
                matrix.postTranslate(
                    bx + labelWidth + DisplayUtils.dp2px(2F),
                    by - (metric.bottom - metric.top)
                )
                canvas.drawBitmap(bitmap, matrix, badgePaint)
            }
        }
        // Frames keep being requested while an animation exists; onAnimationEnd ends this loop by
        // clearing fadeAnimation.
        if (animateInvalidate) invalidate()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Touches are refused while a slide runs, so a drag cannot fight the animation over
        // offset.
        if (fadeAnimation != null) {
            return false
        }
        val ex = event.x
        val ey = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStartOffset = offset
                touchStartX = ex
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // On release the strip snaps to whichever gear is selected, including one chosen
                // during this drag.
                animateToGear(selectedGear)
            }
            MotionEvent.ACTION_MOVE -> {
                // The offset follows the finger relative to its value at ACTION_DOWN, then is
                // clamped to -minOffset..maxOffset.
                var newOffset = ex - touchStartX + dragStartOffset
                if (newOffset < 0 && -newOffset > minOffset) {
                    newOffset = -minOffset
                } else if (newOffset > 0 && newOffset > maxOffset) {
                    newOffset = maxOffset
                }
                offset = newOffset

                updateGearIndex(offset)
                val newGear: Int = computeNearestGear()
                // selectedGear changes only while a listener is set; with none, the release snaps
                // back to the previous gear.
                if (selectedGear != newGear && onGearChangeListener != null) {
                    selectedGear = newGear
                    onGearChangeListener?.onGearChanged(newGear, true)
                }
            }
            else -> {}
        }

        invalidate()
        return true
    }

    // Plays feedback whenever the offset moves into another gear slot.
    private fun updateGearIndex(newOffset: Float) {
        // Rounds offset/gearSpacing half away from zero. Example with spacing 192: offset 300
        // gives 1.56+0.5 → 2, and offset -150 gives -0.78-0.5 → -1.
        val newGearIndex: Int = when {
            newOffset == 0F -> 0
            newOffset > 0 -> (newOffset / gearSpacing + 0.5).toInt()
            else -> (newOffset / gearSpacing - 0.5).toInt()
        }
        // Only slots -1 (the SOS side) through 3 are tracked; any other slot leaves lastGearIndex
        // unchanged and plays nothing.
        val invalidGear = newGearIndex >= 4 || newGearIndex <= -2
        if (invalidGear) {
            return
        }
        if (newGearIndex != lastGearIndex) {
            SoundPlayer.playFeedbackNow()
        }
        lastGearIndex = newGearIndex
    }

    /**
     * Picks the gear whose slot centre lies within half a spacing. With spacing s, up to s/2 is
     * gear 0, (s/2, 1.5s] is gear 1, (1.5s, 2.5s] is gear 2 and anything above is gear 3; below
     * -s/2 is SOS. Example: s=192 and offset 300 give gear 2.
     */
    private fun computeNearestGear(): Int {
        return when {
            offset == 0F -> gearIds[0]
            offset < 0 -> {
                if (-offset <= gearSpacing/2) gearIds[0] else gearIds[4]
            }
            else -> {
                if (offset <= gearSpacing/2) gearIds[0] else if (offset > gearSpacing/2 && offset <= gearSpacing/2+gearSpacing) gearIds[1] else if(offset>gearSpacing/2+gearSpacing && offset<=gearSpacing/2+gearSpacing*2) gearIds[2] else gearIds[3]
            }
        }
    }

    /**
     * Takes the current offset as the start, targets the gear's slot and replaces any earlier
     * animation; onDraw then drives the 80ms slide. updateGearIndex runs on the target, so
     * feedback plays as the slide begins if the slot changes.
     */
    private fun animateToGear(gear: Int) {
        animStartOffset = offset
        targetOffset = gearPosition(gear).toFloat()
        fadeAnimation = AlphaAnimation(0F, 1F)
        fadeAnimation!!.duration = 80L
        fadeAnimation!!.fillAfter = true
        fadeAnimation!!.setAnimationListener(this)
        invalidate()
        updateGearIndex(targetOffset)
    }

    /**
     * SOS lies one spacing to the negative side, and gears 0..3 lie at whole multiples of the
     * spacing.
     */
    private fun gearPosition(gear: Int): Float = when (gear) {
        4 -> -gearSpacing
        else -> gear * gearSpacing
    }

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        fadeAnimation = null
    }

    override fun onAnimationRepeat(animation: Animation) {}

    interface OnGearChangeListener {
        fun onGearChanged(newGear: Int, fromTouchEvent: Boolean)
    }

    fun setIsBilling(billing: Boolean) {
        isBilling = billing
    }

    /**
     * Unlike setIsBilling, this also schedules a redraw so the badges appear or disappear;
     * postInvalidate may be called off the UI thread.
     */
    fun updateBilling(isPremium: Boolean) {
        this.isBilling = isPremium
        postInvalidate()
    }

    companion object {
        /**
         * Parallel arrays in which index 4 is SOS, the case drawContent and gearPosition treat
         * specially.
         */
        private val tabLabels = arrayOf("0", "1", "2", "3", "SOS")
        private val gearIds = intArrayOf(0, 1, 2, 3, 4)
    }
}
