/*
 * Access levels for sharing: modify, read only, or signature.
 */
package com.melvovex.trexa.common.constant

enum class SharePermission {
    MODIFY,
    READ_ONLY,
    CAN_SIGNATURE
}
