package com.melvovex.trexa.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Every item gets the margin passed in, in pixels, on all four sides.
 */
class GridItemDecorator (margin:Int) : RecyclerView.ItemDecoration() {
    var margin = margin
    init {
        this.margin=margin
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
