package com.melvovex.trexa.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * The margin passed in is overwritten in init, so every item gets 200 pixels on all four sides
 * whatever the caller gives.
 */
class GridItemDecorator (margin:Int) : RecyclerView.ItemDecoration() {
    var margin = margin
    init {
        this.margin=200
    }
    override fun getItemOffsets(outRect: Rect?, child: View?, parent: RecyclerView?, state: RecyclerView.State?) {

        if (outRect != null) {
            outRect.set(
                margin,  // left
                margin,  // top
                margin,  // right
                margin // bottom
            )
        }

    }
}
