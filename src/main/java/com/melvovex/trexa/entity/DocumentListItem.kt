/*
 * Wraps one list row: a viewType taken from HEADER, ITEM, TEMPLATE_HEADER or EMPTY_ITEM, the row's
 * payload, and an optional SortItem.
 */
package com.melvovex.trexa.entity

class DocumentListItem(val viewType:Int,val dataObject:Any,var sortItem: SortItem?=null) {

    companion object {
        val HEADER = 1
        val ITEM = 2
        val TEMPLATE_HEADER = 3
        val EMPTY_ITEM = 4
    }

}
