/*
 * Works out each cell's insets from its column so that every gap comes out the same width.
 */
package com.raltara.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing around the cells of a grid: [spacingDp] between columns and rows and at the edges.
 */
class GridSpacingDecoration(private val spacingDp: Float = 8f) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = (spacingDp * parent.resources.displayMetrics.density).toInt()
        // Other layout managers count as one column, which gives every item the full spacing on
        // both sides.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        // Example: 8 dp at density 2 gives 16 px. With 3 columns the left/right insets are 16/5,
        // 11/10 and 6/16, so each inner gap sums to 16 and both edges get 16.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        if (position < spanCount) outRect.top = spacing
        outRect.bottom = spacing
    }
}
