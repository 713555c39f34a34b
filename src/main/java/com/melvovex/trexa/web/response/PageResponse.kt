/*
 * Holds one page of items plus optional metadata; data starts as an empty list.
 */
package com.melvovex.trexa.web.response

class PageResponse<T> {
    var meta: MetaData? = null
    var data: ArrayList<T> = ArrayList()
}
