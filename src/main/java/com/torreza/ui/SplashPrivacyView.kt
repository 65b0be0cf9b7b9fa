/*
 * Shows the privacy-consent panel inside the splash screen: an agree button, a checkbox that
 * enables or disables it, and an underlined privacy link. After inflation it binds the child views
 * and picks which text view becomes the link based on layout direction. Clicks are sent through
 * one onClick handler by view id. Pressing agree calls the registered listener's onAccept and
 * hides the panel, so setOnPrivacyViewClickListener must be called before the user can accept.
 */
package com.torreza.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.BrowserUtils
import com.torreza.R

/**
 * 隐私协议确认视图
 */
class SplashPrivacyView : RelativeLayout, View.OnClickListener {

    private var tvCheck: TextView? = null
    private var tvPrivacy: TextView? = null
    private var ivCheck: ImageView? = null
    private var agreeButton: Button? = null

    /**
     * Starts true, so the agree button is active until the checkbox is toggled.
     */
    private var checked = true
    private var listener: OnPrivacyViewClickListener? = null

    interface OnPrivacyViewClickListener {
        fun onAccept()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Uses the non-null cast, so the inflated layout must contain all four ids or inflation
        // throws.
        ivCheck = findViewById<View>(R.id.iv_check_privacy) as ImageView
        tvCheck = findViewById<View>(R.id.tv_check_privacy) as TextView
        tvPrivacy = findViewById<View>(R.id.tv_privacy_pre) as TextView
        agreeButton = findViewById<View>(R.id.btn_privacy_check) as Button

        val configuration = resources.configuration
        // In right-to-left layouts the two text views swap texts and tvPrivacy becomes the
        // underlined link; otherwise tvCheck is the link.
        if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            tvPrivacy!!.setText(R.string.privacy_message)
            tvCheck!!.setText(R.string.privacy_message_pre)
            val paint = tvPrivacy!!.paint
            // Setting flags replaces all of the paint's existing flags with just underline and
            // anti-aliasing.
            paint.flags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            tvPrivacy!!.setOnClickListener(this)
        } else {
            val paint = tvCheck!!.paint
            paint.flags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            tvCheck!!.setOnClickListener(this)
        }
        ivCheck!!.setOnClickListener(this)
        agreeButton!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_privacy_check -> {
                // With no listener registered, pressing agree does nothing and the panel stays
                // visible.
                listener?.let {
                    it.onAccept()
                    visibility = GONE
                }
            }
            R.id.iv_check_privacy -> {
                // Each tap flips the state, so two taps return to the start; updateCheckState then
                // shows it.
                checked = !checked
                updateCheckState()
            }
            R.id.tv_check_privacy -> {
                // Both link ids open the same fixed external link in a browser, whichever one the
                // layout direction made clickable.
                BrowserUtils.openUrl(context, "https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID")
            }
            R.id.tv_privacy_pre -> {
                BrowserUtils.openUrl(context, "https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID")
            }
        }
    }

    private fun updateCheckState() {
        // Unchecked makes the button unclickable and gives it the disabled background; checked
        // restores the normal background.
        agreeButton!!.isClickable = checked
        agreeButton!!.setBackgroundResource(
            if (checked) R.drawable.button_bg_normal else R.drawable.button_bg_disabled
        )
        ivCheck!!.setImageResource(
            if (checked) R.drawable.privacy_icon_choose else R.drawable.privacy_icon_choose_bg
        )
    }

    fun setOnPrivacyViewClickListener(onPrivacyViewClickListener: OnPrivacyViewClickListener) {
        this.listener = onPrivacyViewClickListener
    }
}
