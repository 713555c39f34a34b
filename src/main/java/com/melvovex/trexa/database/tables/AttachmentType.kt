/*
 * Kinds of attachment; each constant name is the exact string stored as the JSON type.
 */
package com.melvovex.trexa.database.tables

enum class AttachmentType {
    image,
    audio,
    file
}
