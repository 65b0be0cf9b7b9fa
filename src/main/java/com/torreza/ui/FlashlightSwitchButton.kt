/*
 * A vertical toggle drawn from two bitmaps: a track, and a knob that sits at the top when checked
 * and at the bottom when unchecked. A touch that starts on the knob drags it along the track. Once
 * the drag passes a sixteenth of the track height the state flips and every registered listener is
 * told. Releasing snaps the knob to the rect of the current state, and animateCheck slides it to
 * the checked position by itself. The checked state survives view recreation through SavedState.
 */
package com.torreza.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.torreza.R

class FlashlightSwitchButton : View, View.OnTouchListener {

    private var switchBitmap: Bitmap? = null
    private var slipSwitchBitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null

    private var touchStartY: Float = 0f
    private var dragStartOffset: Float = 0f

    private val paint: Paint

    /**
     * checkedRect lies at the top of the track and uncheckedRect at the bottom; both are
     * track-wide and knob-tall, and slideY is the knob's current top.
     */
    private var checkedRect: Rect
    private var uncheckedRect: Rect
    private var slideY: Float = 0f
    private var slideX: Float = 0f
    private var slideOffset: Float = 0f

    private var dragging: Boolean = false

    private var attachedToWindow: Boolean = false

    private val listeners: ArrayList<OnSwitchStateListener>
    private var animator: ValueAnimator? = null
    private var checked: Boolean = false
    /**
     * Setting the state moves the knob at once unless an animation is running, and does not notify
     * listeners.
     */
    var isChecked: Boolean
        get() = checked
        set(value) {
            if (checked != value) {
                if (animator == null)
                    slideY = (if (value) checkedRect.top else uncheckedRect.top).toFloat()
                checked = value
                refreshDrawableState()
                invalidate()
            }
        }

    interface OnSwitchStateListener {
        fun onStateChanged(button: View, newState: Boolean)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        checkedRect = Rect()
        uncheckedRect = Rect()
        paint = Paint()
        listeners = ArrayList()
        init(context)
    }

    constructor(context: Context) : this(context, null)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    private fun init(context: Context) {
        setOnTouchListener(this)

        setImages(
            R.drawable.flashlight_icon_switchbg,
            R.drawable.flashlight_icon_switch
        )
    }

    fun setOnSwitchStateListener(onSwitchStateListener: OnSwitchStateListener) {
        listeners.add(onSwitchStateListener)
    }

    fun setImages(bgResId: Int, slipResId: Int) {
        switchBitmap = BitmapFactory.decodeResource(resources, bgResId)
        backgroundBitmap = switchBitmap

        slipSwitchBitmap = BitmapFactory.decodeResource(resources, slipResId)

        // Example: a 400px track with a 100px knob gives a checked top of 0 and an unchecked top
        // of 300.
        checkedRect = Rect(0, 0, backgroundBitmap!!.width, slipSwitchBitmap?.height ?: 0)
        uncheckedRect = Rect(
            0,
            backgroundBitmap!!.height - slipSwitchBitmap!!.height,
            backgroundBitmap!!.width,
            backgroundBitmap!!.height
        )

        // The knob is placed at the resting top of the current state, and the next line centres it
        // horizontally on the track.
        slideY = (if (isChecked) checkedRect.top else uncheckedRect.top).toFloat()
        slideX = (backgroundBitmap!!.width - slipSwitchBitmap!!.width) / 2F
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawBitmap(switchBitmap!!, 0F, 0F, paint)
        canvas.drawBitmap(slipSwitchBitmap!!, slideX, slideY, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The view's size is fixed to the track bitmap, whatever the parent's measure specs.
        setMeasuredDimension(
            switchBitmap?.width ?: 0,
            switchBitmap?.height ?: 0
        )
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Gestures are refused while animateCheck's animation runs.
        if (animator != null) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                dragging = false
                slideY = (if (isChecked) checkedRect.top else uncheckedRect.top).toFloat()
            }
            MotionEvent.ACTION_DOWN -> {
                // A press must land on the knob's rect for the current state; returning false
                // declines the gesture.
                if (isChecked && !checkedRect.contains(event.x.toInt(), event.y.toInt())) {
                    return false
                }
                if (!isChecked && !uncheckedRect.contains(event.x.toInt(), event.y.toInt())) {
                    return false
                }
                dragging = true
                touchStartY = event.y
                slideOffset = 0F
                // The drag is measured from the resting top of the current state.
                dragStartOffset = (if (isChecked) checkedRect.top else uncheckedRect.top).toFloat()
                slideY = dragStartOffset
            }
            MotionEvent.ACTION_MOVE -> {
                val track = switchBitmap
                val knob = slipSwitchBitmap
                slideOffset = event.y - touchStartY
                var newValue = dragStartOffset + slideOffset
                // The knob's top is clamped to 0..trackHeight-knobHeight, which keeps it inside
                // the track.
                if (track != null && knob != null && newValue > track.height - knob.height) {
                    newValue = (track.height - knob.height).toFloat()
                } else if (newValue < 0) {
                    newValue = 0F
                }
                slideY = newValue
                val oldState = isChecked
                // The threshold is trackHeight/16 in integer division. With a 400px track,
                // dragging 26px down unchecks and 26px up checks, while 25px changes nothing.
                // checked is written directly because the setter would snap the knob away from the
                // finger.
                if (slideOffset > 0 && Math.abs(slideOffset) > (switchBitmap?.height ?: 0) / 16) {
                    checked = false
                } else if (slideOffset < 0 && Math.abs(slideOffset) > (switchBitmap?.height
                        ?: 0) / 16
                ) {
                    checked = true
                }
                // Listeners hear each flip once, at the moment it happens during the move, not on
                // release.
                if (oldState != isChecked) {
                    for (listener in listeners) {
                        listener.onStateChanged(this, isChecked)
                    }
                }
            }
        }
        invalidate()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
    }

    /**
     * Sets checked at once, without notifying listeners, then slides the knob from the unchecked
     * top to the checked top over 300ms. Calls made while an animation runs are ignored.
     */
    fun animateCheck() {
        if (animator == null) {
            checked = true
            slideY = uncheckedRect.top.toFloat()
            animator = ValueAnimator.ofFloat(slideY, checkedRect.top.toFloat())
            animator?.let {
                it.duration = 300
                it.start()
                it.addUpdateListener {
                    val value = it.animatedValue
                    if (value == null) throw TypeCastException("null cannot be cast to non-null type kotlin.Float")
                    slideY = value as Float
                    invalidate()
                }
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    // Clearing animator re-enables touches and lets the isChecked setter position
                    // the knob again.
                    override fun onAnimationEnd(animation: Animator) {
                        animator = null
                        slideY =
                            (if (isChecked) checkedRect.top else uncheckedRect.top).toFloat()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val savedState = SavedState(superState)
        // The flag is written after the superclass state, and the Parcel constructor reads it back
        // in the same order.
        savedState.setChecked(isChecked)
        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // Going through the setter repositions the knob when the restored state differs from the
        // current one.
        isChecked = savedState.isChecked
        requestLayout()
    }

    class SavedState : BaseSavedState {
        private var checked = false

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads the Boolean that writeToParcel wrote after the superclass fields; a missing value
         * throws.
         */
        private constructor(`in`: Parcel) : super(`in`) {
            val value = `in`.readValue(null) as? Boolean
                ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Boolean")
            checked = value
        }

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }

        val isChecked: Boolean
            get() = checked

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(
                out,
                flags
            )
            out.writeValue(checked)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(`in`: Parcel): SavedState {
                        return SavedState(
                            `in`
                        )
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
