/*
 * Draws a guide overlay that repeatedly shows a pointer tapping an unchecked settings toggle and
 * sliding it into a checked one. initViews inflates the two toggles and builds a hidden container
 * of two stacked circles. startGuide waits for layout, then builds one three-stage AnimatorSet:
 * move the circles onto the off toggle, flash them as a tap, then slide the toggles over. It also
 * schedules Pulser, which restarts that set every 3000 ms whenever it is idle; stopAnimations
 * clears the handler queue and cancels the set.
 */
package com.torreza.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ScreenUtils
import com.torreza.R

/**
 * Guide view that shows a pointer switching the settings permission toggle.
 */
class GuideSettingsPermitView : FrameLayout {

    private var checkFrame: FrameLayout? = null
    /**
     * Shown unchecked at the start of each cycle and hidden when the whole set ends; secondCheck
     * is the checked toggle that slides in to replace it.
     */
    private var firstCheck: SettingCheck? = null
    private var secondCheck: SettingCheck? = null
    /**
     * Holds both circles so one translation moves the pointer as a unit; it stays GONE except
     * between the start of the first stage and the end of hideRipple.
     */
    private var circleContainer: RelativeLayout? = null
    private var bigCircle: ImageView? = null
    private var smallCircle: ImageView? = null

    /**
     * Built by startGuide and restarted by Pulser; while it is still null, Pulser's start call
     * does nothing.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * 30 dp in pixels; used as the pointer's starting offset and, divided by 5, as how far left of
     * the off toggle the pointer stops.
     */
    private var offsetPx: Int = 0

    private var sizePx: Int = 0

    /**
     * Created with no looper argument, so it runs tasks on the looper of the thread that builds
     * the view.
     */
    private val handler = Handler()

    private val pulseTask = Pulser(this)

    // Restarts the guide animation every few seconds while it is not running.
    private class Pulser(view: GuideSettingsPermitView) : Runnable {

        val view: GuideSettingsPermitView

        init {
            this.view = view
        }

        // The set lasts 500 + 300 + 500 = 1300 ms, shorter than the 3000 ms period, so normally
        // every tick restarts it; the isRunning check skips a tick only if a run is still going.
        override fun run() {
            if (view.animatorSet == null || !view.animatorSet!!.isRunning) {
                view.animatorSet?.start()
            }
            view.handler.postDelayed(this, 3000)
        }
    }

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
    }

    private fun initViews() {
        offsetPx = ScreenUtils.dpToPx(30f)
        sizePx = ScreenUtils.dpToPx(30f)
        super.setBackgroundColor(ResourceUtils.getColor(R.color.transparent))
        val view = LayoutInflater.from(context).inflate(R.layout.layout_settings_permit, this)
        checkFrame = view.findViewById(R.id.fl_check)
        firstCheck = view.findViewById(R.id.sc_permit)
        firstCheck?.setCheck(false)
        secondCheck = view.findViewById(R.id.sc_permit2)
        secondCheck?.setCheck(true)
        circleContainer = RelativeLayout(context)
        bigCircle = ImageView(context)
        // The id lets the smallCircle layout rules below anchor to this view inside the
        // RelativeLayout.
        bigCircle?.setId(R.id.iv_close)
        bigCircle?.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        bigCircle?.setImageBitmap(CircleBitmaps.createCircle(context, ScreenUtils.dpToPx(30f), R.color.settings_guide_circle_big))
        bigCircle?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bigCircle?.alpha = 0f
        circleContainer?.addView(bigCircle)
        smallCircle = ImageView(context)
        smallCircle?.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        smallCircle?.setImageBitmap(CircleBitmaps.createCircle(context, ScreenUtils.dpToPx(24f), R.color.notify_text_message))
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Aligning all four edges to bigCircle gives smallCircle the same 30 dp box, and
        // CENTER_INSIDE centers its 24 dp bitmap there, so both circles share a center.
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_close)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_close)
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_close)
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_close)
        smallCircle?.layoutParams = params
        // The tap stage raises this to 1, and showSecondCheck's end listener sets it back to 0.5
        // for the next cycle.
        smallCircle?.alpha = 0.5f
        circleContainer?.addView(smallCircle)
        circleContainer?.setVisibility(View.GONE)
        addView(circleContainer)
    }

    fun startGuide() {
        // Posted so that layout has run. Before layout, getLocationOnScreen, checkFrame.top and
        // checkFrame.width are all 0. Once detached (the dialog dismissed) nothing is set up.
        post {
            if (!isAttachedToWindow) return@post
            animatorSet = AnimatorSet()
            val firstPoint = AnimatorSet()
            val firstCheckPosition = IntArray(2)
            firstCheck?.getLocationOnScreen(firstCheckPosition)

            // Slides the pointer from offsetPx right of screen center to offsetPx / 5 left of the
            // off toggle's screen x; at 3 px per dp (offsetPx 90), on a 1080 px screen with the
            // toggle at x 200, it moves from 630 to 182.
            val showRipple = ObjectAnimator.ofFloat(circleContainer, "translationX", (ScreenUtils.getScreenWidth() / 2.0f + offsetPx), firstCheckPosition[0] - offsetPx / 5.toFloat() * 1.toFloat())
            // Drops the pointer from offsetPx above its resting place to offsetPx below
            // checkFrame's top.
            val alertDown = ObjectAnimator.ofFloat(circleContainer, "translationY", -offsetPx.toFloat(),
                    (checkFrame?.top ?: 0).toFloat() + offsetPx)
            firstPoint.playTogether(showRipple, alertDown)
            firstPoint.setDuration(500)
            // Resets the toggles at the start of every cycle, because the previous cycle ended
            // with firstCheck hidden and secondCheck visible.
            firstPoint.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    circleContainer?.visibility = View.VISIBLE
                    firstCheck?.visibility = View.VISIBLE
                    secondCheck?.visibility = View.GONE

                }
            })


            val secondPoint = AnimatorSet()
            // Four values over 300 ms give three legs of about 100 ms each: fade in to 0.5, hold,
            // fade out. This reads as a ripple around the brightening small circle.
            val zoomAlpha = ObjectAnimator.ofFloat(bigCircle, "alpha", 0f, 0.5f, 0.5f, 0f)
            zoomAlpha.setDuration(300)
            val smallZoomAlpha = ObjectAnimator.ofFloat(smallCircle, "alpha", 0.5f, 1f)
            smallZoomAlpha.duration = 300
            secondPoint.playTogether(zoomAlpha, smallZoomAlpha)

            val thirdPoint = AnimatorSet()
            // Starts where showRipple stopped and moves right by checkFrame.width / 5 * 2 in
            // integer math; a 203 px frame gives 40 * 2 = 80 px, matching the toggle slides below.
            val hideRipple = ObjectAnimator.ofFloat(circleContainer, "translationX", firstCheckPosition[0] - (offsetPx / 5f * 1f),
                    firstCheckPosition[0] - (offsetPx / 5f) * 1f + ((checkFrame?.width ?: 0) / 5 * 2).toFloat())
            hideRipple.duration = 500
            hideRipple.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                }

                // Hides the pointer once the slide is done, until the next cycle's first stage
                // shows it again.
                override fun onAnimationEnd(animation: Animator) {
                    circleContainer?.visibility = View.GONE
                    super.onAnimationEnd(animation)
                }
            })

            // firstCheck slides 2/5 of the frame width right while secondCheck comes in from 2/5
            // to the left of its place, so the two toggles appear to swap.
            val hideFirstCheck = ObjectAnimator.ofFloat(firstCheck, "translationX", 0f,
                    (checkFrame?.width ?: 0).toFloat() / 5 * 2)
            hideFirstCheck.duration = 500

            val showSecondCheck = ObjectAnimator.ofFloat(secondCheck, "translationX", -(checkFrame?.width ?: 0).toFloat() / 5 * 2,
                    0f)
            showSecondCheck.duration = 500
            showSecondCheck.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    secondCheck?.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    smallCircle?.alpha = 0.5f
                }
            })
            thirdPoint.playTogether(hideRipple, hideFirstCheck, showSecondCheck)

            val list = ArrayList<Animator>()
            list.add(firstPoint)
            list.add(secondPoint)
            list.add(thirdPoint)
            animatorSet?.playSequentially(list)
            // Leaves only the checked toggle on screen between cycles; cancelling a running set
            // also reports its end, so stopAnimations leaves the same state.
            animatorSet?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    firstCheck?.visibility = View.GONE
                }
            })
            // The first run comes 500 ms after the set is built; later runs follow Pulser's own
            // 3000 ms reposting.
            handler.postDelayed(pulseTask, 500)
        }


    }

    fun stopAnimations() {
        // A null token removes every pending callback and message on this handler, including
        // pulseTask, so no tick can restart the set after it is cancelled.
        handler.removeCallbacksAndMessages(null)
        animatorSet?.cancel()
    }

    companion object CircleBitmaps {
        /**
         * Draws a filled anti-aliased circle of diameter size on a transparent ARGB_8888 bitmap;
         * center and radius use integer size / 2, so an odd size such as 75 gives center 37 and
         * radius 37.
         */
        fun createCircle(context: Context, size: Int, colorId: Int): Bitmap {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = context.resources.getColor(colorId)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawCircle((size / 2).toFloat(), (size / 2).toFloat(), (size / 2).toFloat(), paint)
            return bitmap
        }
    }
}
