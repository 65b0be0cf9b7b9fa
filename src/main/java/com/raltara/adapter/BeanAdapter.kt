/*
 * Keeps its own copy of the items: setData replaces them and redraws every row, and each bind is
 * handed to bindItem with the adapter position.
 */
package com.raltara.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of beans; subclasses create the holders and bind each item.
 */
abstract class BeanAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val mItems: MutableList<T> = ArrayList()

    fun setData(list: List<T>?) {
        mItems.clear()
        // A null list just empties the adapter.
        if (list != null) mItems.addAll(list)
        notifyDataSetChanged()
    }

    abstract fun bindItem(holder: RecyclerView.ViewHolder?, index: Int)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = mItems.size
}
