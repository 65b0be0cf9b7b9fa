/*
 * Holders are reused across rows, so each child view is looked up once per holder and served from
 * the cache on later binds. create inflates a layout without attaching it to the parent.
 */
package com.raltara.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A holder over one inflated item layout that caches the child views it has looked up.
 */
class BeanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T {
        // The cast is unchecked: asking for the wrong view type fails where the caller uses the
        // result.
        return (views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T
    }

    companion object {
        @JvmStatic
        fun create(context: Context, parent: ViewGroup, layoutId: Int): BeanViewHolder =
            BeanViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }
}
