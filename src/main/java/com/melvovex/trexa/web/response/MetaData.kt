/*
 * Describes a paged result: total and found record counts, page index and size, and an optional
 * title.
 */
package com.melvovex.trexa.web.response

data class MetaData(
        val totalRecords: Long,
        val totalFoundRecords: Long,
        val pageIndex: Long,
        val pageSize: Long,
        var pageTitle: String?
)
