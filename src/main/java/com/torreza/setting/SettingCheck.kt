/*
 * Draws a two-state switch from four drawables: a background and a thumb for the on state, and a
 * background and a thumb for the off state. checked starts as true. onMeasure sizes the view from
 * the on drawables plus padding, then sets every drawable's bounds inside the content area. onDraw
 * shifts the canvas by the padding and paints the pair that matches the current state. setCheck
 * repaints only when the state actually changes.
 */
package com.torreza.setting

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.torreza.R

class SettingCheck : View{
    private var context: Context?=null
    private var onBackground: Drawable?=null
    private var offBackground: Drawable?=null
    private var onThumb: Drawable?=null
    private var offThumb: Drawable ?= null

    private var checked:Boolean=true
    /**
     * This is the area inside the padding, set by onMeasure and used to place the drawable bounds.
     */
    private var contentWidth: Int = 0
    private var contentHeight: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        loadDrawables(context,attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        loadDrawables(context,attrs)
    }

    fun isChecked():Boolean{
        return checked
    }
    fun setCheck(check:Boolean){
        if(this.checked!=check){
            this.checked=check
            invalidate()
        }
    }
    /**
     * A null context leaves all four drawables null. Every later use is a safe call or an early
     * return, so the view then measures to its padding alone and draws nothing.
     */
    private fun loadDrawables(context: Context?, attrs: AttributeSet?) {
        if(context==null)
            return
        val resources = context.getResources()
        this.context=context

        onBackground=resources.getDrawable(R.drawable.setting_icon_switchbg_on)
        offBackground=resources.getDrawable(R.drawable.setting_icon_switchbg_off)
        onThumb=resources.getDrawable(R.drawable.setting_icon_switch_on)
        offThumb=resources.getDrawable(R.drawable.setting_icon_switch_off)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the on drawables set the size. Example: a 100x40 background, a 40x40 thumb and 8
        // padding on each side give a desired size of 116x56.
        val width = Math.max(onBackground?.intrinsicWidth?:0, onThumb?.intrinsicWidth?:0)
        val height = Math.max(onBackground?.intrinsicHeight?:0, onThumb?.intrinsicHeight?:0)
        val desiredWidth = width + paddingLeft + paddingRight
        val desiredHeight = height + paddingTop + paddingBottom

        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec))
        // Continuing the example with an AT_MOST width limit of 100: the measured width is 100 and
        // contentWidth is 84. The centred background then gets left = (84-100)/2 = -8, reaching
        // into the padding.
        contentWidth = measuredWidth - paddingLeft - paddingRight
        contentHeight = measuredHeight - paddingBottom - paddingTop

        centerDrawable(onBackground)
        centerDrawable(offBackground)

        setThumbBounds(onThumb, true)
        setThumbBounds(offThumb, false)
    }

    /**
     * The on thumb sits at the right edge of the content area and the off thumb at the left, both
     * at the top. With contentWidth 100, a 40-wide on thumb spans 60 to 100.
     */
    private fun setThumbBounds(thumb: Drawable?, atRight: Boolean) {
        thumb ?: return
        if (atRight) {
            val height = thumb.intrinsicHeight
            val width = thumb.intrinsicWidth
            val right = contentWidth
            val top = 0
            thumb.setBounds(right - width, top, right,height + top)
        } else {
            val height = thumb.intrinsicHeight
            val width = thumb.intrinsicWidth
            val left = 0
            val top = 0
            thumb.setBounds(left, top, left + width, top + height)
        }
    }

    private fun centerDrawable(drawable: Drawable?) {
        drawable ?: return
        val height = drawable.intrinsicHeight
        val width = drawable.intrinsicWidth
        val left = (contentWidth - width) / 2
        val top = (contentHeight - height) / 2
        drawable.setBounds(left, top, left + width, top + height)
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bounds are relative to the content area, and restore removes the translation afterwards.
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        if (checked) {
            onBackground?.draw(canvas)
            onThumb?.draw(canvas)
        } else {
            offBackground?.draw(canvas)
            offThumb?.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * Renamed on the JVM so it does not clash with View's static resolveSize. EXACTLY returns the
     * parent's size, AT_MOST returns the smaller of the two sizes, and any other mode returns the
     * desired size.
     */
    @JvmName("resolveMeasuredSize")
    private fun resolveSize(size: Int, measureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)
        return when (specMode) {
            View.MeasureSpec.EXACTLY -> specSize
            View.MeasureSpec.AT_MOST -> if (specSize < size) specSize else size
            View.MeasureSpec.UNSPECIFIED -> size
            else -> size
        }
    }

}
