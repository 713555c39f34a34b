/*
 * Names the document list views, such as recent, received, shared, approval and trash.
 */
package com.melvovex.trexa.common.constant

enum class DocFilters {
    RECENT,
    PENDING_SUBMIT,
    RECEIVED,
    SHARED_WITH_ME,
    TEMPLATE_DOCUMENT,
    APPROVAL,
    TRASH
}
