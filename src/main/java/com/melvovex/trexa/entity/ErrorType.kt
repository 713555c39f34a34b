/*
 * Separates field errors from image, audio and file attachment errors, as stored in
 * DocumentErrorItem.errorType.
 */
package com.melvovex.trexa.entity

enum class ErrorType {
    FIELD_ERROR,
    IMAGE_ATTACHMENT,
    AUDIO_ATTACHMENT,
    FILE_ATTACHMENT
}
