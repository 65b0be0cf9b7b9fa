/*
 * Compound settings row built by inflating layout_setting_item into itself and wiring its title,
 * premium mark and switch. Title and switch visibility come from XML at construction and can be
 * changed later, while the checked state goes through SettingCheck.
 */
package com.torreza.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torreza.R

/**
 * A settings row: the title from android:text, a premium mark and a SettingCheck switch;
 * android:checkable="false" hides the switch from the start.
 */
class SettingItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val titleView: TextView
    private val premiumMark: ImageView
    private val check: SettingCheck

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_setting_item, this)
        // A layout lacking any of these ids fails construction here with a NullPointerException.
        titleView = findViewById(R.id.setting_item_title)!!
        premiumMark = findViewById(R.id.setting_item_premium)!!
        check = findViewById(R.id.setting_item_check)!!
        val styledAttrs = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        titleView.text = styledAttrs.getText(0)
        // The typed array must be recycled after reading; with no attrs the title stays empty.
        styledAttrs.recycle()
        setCheckAble(attrs?.getAttributeBooleanValue(ANDROID_NS, "checkable", true) ?: true)
    }

    fun setTitleImg(show: Boolean) {
        premiumMark.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setCheck(checked: Boolean) {
        check.setCheck(checked)
    }

    fun isChecked(): Boolean = check.isChecked()

    fun setCheckAble(checkable: Boolean) {
        // Only hides the switch; its checked state is kept and isChecked still reports it.
        check.visibility = if (checkable) View.VISIBLE else View.GONE
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
