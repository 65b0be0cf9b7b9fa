/*
 * A ViewPager whose swiping can be turned off, plus a pager adapter that serves fragments from a
 * fixed list.
 */
package com.torreza.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {

    @Suppress("MemberVisibilityCanBePrivate")
    var supportScroll: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // While supportScroll is false (the default), both touch handling and interception return
        // false before ViewPager sees the event, so swipes pass through and pages change only from
        // code.
        return supportScroll && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return supportScroll && super.onInterceptTouchEvent(ev)
    }

    class FragmentListAdapter(
        fm: FragmentManager,
        private val fragments: List<Fragment>?
    ) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = fragments!!.get(position)

        override fun getCount(): Int = fragments?.size ?: 0
    }
}
