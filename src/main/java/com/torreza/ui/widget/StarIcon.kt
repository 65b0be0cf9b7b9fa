/*
 * Animates an icon that hangs from a pivot above its top edge: it rests tilted, swings level, hops
 * three times, then tilts back. startWobble builds and starts one chained AnimatorSet, and that
 * set's end listener posts wobbleTask to restore the tilt. stopWobble detaches that listener,
 * cancels the set and drops any pending wobbleTask.
 */
package com.torreza.ui.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView

import com.android.absbase.utils.ScreenUtils

/**
 * Star icon that swings into place and then bounces a few times.
 */
class StarIcon : ImageView {

    private var animatorSet: AnimatorSet? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPivot()
    }

    /**
     * The pivot sits 44 dp right of the left edge and 44 dp above the top, so rotation swings the
     * icon along an arc around a point outside it rather than spinning it in place.
     */
    private fun initPivot() {
        pivotX = ScreenUtils.dpToPxFloat(context, 44f)
        pivotY = -ScreenUtils.dpToPxFloat(context, 44f)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Sets the tilted rest pose once the view is inflated from XML; this callback does not run
        // for views built in code.
        rotation = -18f
    }

    fun startWobble() {
        val first = ObjectAnimator.ofFloat(this, "rotation", -16f, 0f)
        first.interpolator = AccelerateDecelerateInterpolator()
        first.duration = 280

        val jumpOffset = -ScreenUtils.dpToPxFloat(context, 4f)

        val firstTranslate1 = createTranslateAnimator(0f, jumpOffset, 120)
        val firstTranslate2 = createTranslateAnimator(jumpOffset, 0f, 160)

        val secondTranslate1 = createTranslateAnimator(0f, jumpOffset, 120)
        val secondTranslate2 = createTranslateAnimator(jumpOffset, 0f, 160)

        val thirdTranslate1 = createTranslateAnimator(0f, jumpOffset, 120)
        val thirdTranslate2 = createTranslateAnimator(jumpOffset, 0f, 160)

        // Each play(a).before(b) pair chains one step, so the rotation and then six hop legs run
        // strictly in order: 280 + 3 × (120 + 160) = 1120 ms.
        animatorSet = AnimatorSet()
        animatorSet?.play(first)?.before(firstTranslate1)
        animatorSet?.play(firstTranslate1)?.before(firstTranslate2)
        animatorSet?.play(firstTranslate2)?.before(secondTranslate1)
        animatorSet?.play(secondTranslate1)?.before(secondTranslate2)
        animatorSet?.play(secondTranslate2)?.before(thirdTranslate1)
        animatorSet?.play(thirdTranslate1)?.before(thirdTranslate2)

        animatorSet?.start()

        // Attached after start() but still receives this run's end, since the set finishes on
        // later animation frames.
        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                postDelayed(wobbleTask, 10)
            }
        })
    }

    private val wobbleTask = Runnable {
        // Tilts back from 0 to -16 degrees over 200 ms; this animator is not kept in animatorSet.
        val first = ObjectAnimator.ofFloat(this, "rotation", 0f, -16f)
        first.interpolator = AccelerateDecelerateInterpolator()
        first.duration = 200
        first.start()
    }

    private fun createTranslateAnimator(start: Float, end: Float, duration: Int):
            ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(this, "translationY", start, end)
        // Both legs of each hop use acceleration, so the icon speeds up toward its peak and again
        // on the way down.
        animator.interpolator = AccelerateInterpolator()
        animator.duration = duration.toLong()
        return animator
    }

    fun stopWobble() {
        // Listeners are removed first so that cancel's end callback does not post wobbleTask
        // again; removeCallbacks then drops one already posted.
        animatorSet?.removeAllListeners()
        animatorSet?.cancel()
        animatorSet = null
        removeCallbacks(wobbleTask)
    }
}
