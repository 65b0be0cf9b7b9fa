package com.torreza.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.torreza.R

/**
 * Shows the time left as [DD:]HH:MM:SS, refreshed on each CountDownTimer tick.
 */
class CountDownView : LinearLayout {
    private var timer: TickTimer? = null
    var listener: CountDownListener? = null
    private var start: Boolean? = false
    private var timeText:TextView?=null

    interface CountDownListener {
        fun onSecond(second: Long)
        fun onMinute(minute: Long)
        fun onHour(hour: Long)
        fun onDay(day: Long)
    }

    constructor(context: Context) : super(context) {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflate = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    /**
     * Only the first call creates a timer; later calls with another duration are ignored.
     */
    fun createTimer(millisInFuture: Long,
                    countDownInterval: Long = 1000L) {
        if (timer == null)
            timer = TickTimer(millisInFuture, countDownInterval)
    }

    fun start() {
        // The flag makes repeated start or stop calls do nothing until the state changes.
        if (start == false) {
            timer?.start()
            start = true
        }
    }

    fun stop() {
        if (start == true) {
            timer?.cancel()
            start = false
        }
    }

    inner class TickTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            cancel()
            start = false
        }

        override fun onTick(millisUntilFinished: Long) {
            // For example, 90061000 ms gives 90061 s, which is d=1, h=1, m=1, s=1 and is shown as
            // "01:01:01:01".
            val second = millisUntilFinished / 1000
            val s = second % 60
            val m = (second / 60) % 60
            val h = (second / 60) / 60 % 24
            val d = ((second / 60) / 60) / 24

            val strS = s.padTwoDigits()
            val strM = m.padTwoDigits()
            val strH = h.padTwoDigits()
            // The day field and its separator appear only when at least one whole day remains.
            val strD = if (d == 0L) "" else d.padTwoDigits() + ":"

            timeText?.run {
                text = "$strD$strH:$strM:$strS"
            }

            listener?.run {
                onSecond(s)
                // Minute, hour and day callbacks fire on the tick where all lower units read their
                // highest value (59, or 23 for hours).
                if (s == 59L) onMinute(m)
                if (m == 59L && s == 59L) onHour(h)
                if (h == 23L && m == 59L && s == 59L) onDay(d)
            }

        }

        /**
         * Pads single digits only; values of 100 or more keep their full length.
         */
        private fun Long.padTwoDigits(): String {
            val str = this.toString()
            if (str.length == 1) {
                return "0$str"
            }
            return str
        }
    }
}
