package com.melvovex.trexa.web.response

import com.melvovex.trexa.common.TemplateHeader

/**
 * Changes since the last sync date, and the date to send next time.
 */
class SyncResponse(
    val templates: List<TemplateHeader>? = null,
    val documents: List<DocumentHeader>? = null,
    val permanentlyDeletedDocuments: List<Long>? = null,
    val syncDate: String? = null
)
