package com.melvovex.trexa.web.response

import com.melvovex.trexa.common.constant.ApprovalStatus
import java.util.Date

/**
 * A document's approval state: its owner, the previous and the current approver.
 */
class DocumentStatusResponse(
    val name: String? = null,
    val status: ApprovalStatus? = null,
    val previousStatus: ApprovalStatus? = null,
    val previousApproverById: Long? = null,
    val previousApproverBy: String? = null,
    val previousApproverEmail: String? = null,
    val previousApproverDate: Date? = null,
    val ownerById: Long? = null,
    val ownerBy: String? = null,
    val ownerEmail: String? = null,
    val approverById: Long? = null,
    val approverBy: String? = null,
    val approverEmail: String? = null,
    val approverDate: Date? = null,
    val approverType: String? = null,
    val detail: String? = null
)
