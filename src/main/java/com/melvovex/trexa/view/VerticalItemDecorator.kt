/*
 * Adds marginBottom pixels below every RecyclerView item and leaves the other three sides
 * unchanged.
 */
package com.melvovex.trexa.view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Item decorator adding bottom margin in pixels
 */
class VerticalItemDecorator(marginBottom: Int) : RecyclerView.ItemDecoration() {
    var marginBottom:Int = marginBottom

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        outRect?.bottom = marginBottom
    }
}
