/*
 * Callback that reports an item's position, one of the action codes below, and the view involved.
 */
package com.melvovex.trexa.common

import android.view.View

interface MyRecycleViewItemClickListener {

    fun onItemClick(position: Int, action: Int, view : View)


    companion object {
        val ACTION_CLICK = 1
        val ACTION_LONG_CLICK = 2
        val MORE_BTN_CLICK = 3


    }
}
