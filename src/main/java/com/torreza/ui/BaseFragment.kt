/*
 * Gives fragments a fixed setup order: subclasses build the view, then bindViews runs before
 * initData once the view exists, so data loading can rely on bound views.
 */
package com.torreza.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createContentView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initData()
    }

    protected abstract fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    protected abstract fun bindViews(rootView: View?)
    protected abstract fun initData()

    /**
     * Returns false by default; MainActivity asks its home fragment this before its own back-press
     * logic.
     */
    open fun isBackHandled(): Boolean {
        return false
    }
}
