/*
 * Shows a countdown inflated from item_countdown_layout and reports each tick to an optional
 * listener. Callers first call createTimer, which builds the TickTimer only once, then use start
 * and stop. Those two toggle the shared started flag, so repeated calls do nothing, and
 * TickTimer.onFinish also resets the flag. Each tick writes the remaining time as
 * days:hours:minutes:seconds into the time TextView, dropping the day part when it is zero.
 */
package com.torreza.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.torreza.R

class CountDownView : LinearLayout {
    /**
     * Created once by createTimer, so later calls keep the first duration.
     */
    private var timer: TickTimer? = null
    var listener: CountDownListener? = null
    /**
     * Only ever set to false or true here, and both checks compare explicitly against those
     * values.
     */
    private var started: Boolean? = false
    private var timeText:TextView?=null

    /**
     * Every tick calls onSecond with the seconds field (0-59), not with the total seconds
     * remaining.
     */
    interface CountDownListener {
        fun onSecond(second: Long)
        fun onMinute(minute: Long)
        fun onHour(hour: Long)
        fun onDay(day: Long)
    }

    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_countdown_layout, this)
        timeText = findViewById(R.id.time)
    }

    fun createTimer(millisInFuture: Long,
                    countDownInterval: Long = 1000L) {
        // A later call is ignored while a timer exists, even when it passes a different duration.
        if (timer == null)
            timer = TickTimer(millisInFuture, countDownInterval)
    }

    fun start() {
        // Calling this before createTimer still sets started to true, so a later start does
        // nothing until stop resets the flag.
        if (started == false) {
            timer?.start()
            started = true
        }
    }

    fun stop() {
        if (started == true) {
            // Starting again after cancel runs the same CountDownTimer from its full
            // millisInFuture, not from the time that was left.
            timer?.cancel()
            started = false
        }
    }

    inner class TickTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // Resets started so that start can run the timer again from the beginning.
            cancel()
            started = false
        }

        override fun onTick(millisUntilFinished: Long) {
            // For example, 90061000 ms gives 90061 s, which is days=1, hours=1, minutes=1,
            // seconds=1 and is shown as "01:01:01:01".
            val totalSeconds = millisUntilFinished / 1000
            val seconds = totalSeconds % 60
            val minutes = (totalSeconds / 60) % 60
            val hours = (totalSeconds / 60) / 60 % 24
            val days = ((totalSeconds / 60) / 60) / 24

            val secondsText = seconds.padTwoDigits()
            val minutesText = minutes.padTwoDigits()
            val hoursText = hours.padTwoDigits()
            // Days are not wrapped, so 100 or more days prints three digits.
            val daysText = if (days == 0L) "" else days.padTwoDigits() + ":"

            timeText?.run {
                text = "$daysText$hoursText:$minutesText:$secondsText"
            }

            listener?.run {
                onSecond(seconds)
                // Minute, hour and day callbacks fire on the tick where all lower units read their
                // highest value (59, or 23 for hours).
                if (seconds == 59L) onMinute(minutes)
                if (minutes == 59L && seconds == 59L) onHour(hours)
                if (hours == 23L && minutes == 59L && seconds == 59L) onDay(days)
            }

        }

        /**
         * Pads single-digit values only; for example, 7 becomes "07" and 123 stays "123".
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
