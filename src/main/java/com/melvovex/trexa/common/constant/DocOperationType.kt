/*
 * Kinds of operation applied to a document, from saving and renaming to approving.
 */
package com.melvovex.trexa.common.constant

enum class DocOperationType {
    SAVE,
    TRASH,
    RESTORE,
    DELETE,
    RENAME,
    APPROVE,
    REJECT,
    SUBMIT
}
