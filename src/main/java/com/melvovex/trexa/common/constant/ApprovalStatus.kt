/*
 * Lists the approval states that ApprovalStatusConfig maps to labels and colors.
 */
package com.melvovex.trexa.common.constant

enum class ApprovalStatus {
    NOT_SUBMITTED,
    SUBMITTED,
    PENDING_APPROVAL,
    APPROVED,
    REJECTED
}
