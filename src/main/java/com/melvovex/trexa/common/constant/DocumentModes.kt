package com.melvovex.trexa.common.constant

//Enum to track document modes.
enum class DocumentModes {
    DOCUMENT_MODE_EDITING,
    DOCUMENT_MODE_READY_FOR_SYNC,
    DOCUMENT_MODE_IS_SYNCING,
    DOCUMENT_MODE_SYNCED
}
