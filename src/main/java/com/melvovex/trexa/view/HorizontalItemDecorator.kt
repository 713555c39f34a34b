/*
 * Gives RecyclerView items horizontal spacing: the item at adapter position 0 gets the margin on
 * both left and right, and every other item only on its right, so a margin of 8 leaves 8 pixels
 * before the first item, between each pair of items and after the last item.
 */
package com.melvovex.trexa.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Item decorator adding horizontal margin in pixels
 */
class HorizontalItemDecorator(marginInPixel: Int) : RecyclerView.ItemDecoration() {
    var marginInPixel: Int = marginInPixel
    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        // Top and bottom offsets are not touched. A null parent sends the item to the else branch,
        // so it gets only the right margin.
        if (parent != null && parent.getChildAdapterPosition(view) == 0) {
            outRect?.left = marginInPixel
            outRect?.right = marginInPixel
        } else {
            outRect?.right = marginInPixel
        }
    }
}
