/*
 * Wraps a template list row with its viewType, ITEM or VIEW_ALL, and its payload.
 */
package com.melvovex.trexa.entity

class TemplateListItem(val viewType:Int,val dataObject:Any) {
    companion object{
        val ITEM=1
        val VIEW_ALL=2
    }
}
