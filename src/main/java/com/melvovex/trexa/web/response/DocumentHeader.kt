/*
 * Holds one document's summary fields as sent in a response and copies them onto a Document entity
 * through setData. setData writes into an entity the caller supplies and hands back that same
 * object. It creates no new entity. Fields the header carries but setData does not assign leave
 * the entity's existing values as they were.
 */
package com.melvovex.trexa.web.response

import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.database.tables.Document
import java.util.Date

data class DocumentHeader(
        val id: Long,
        val uniqueId: String,
        val name: String,
        val templateId: Long,
        val templateName: String,
        val updatedDate: Date,
        val lastContentUpdatedDate: Date,
        val createdDate: Date,
        val submittedDate: Date,
        val isDeleted: Boolean,
        val isInTrash: Boolean,
        val isSharedByMe: Boolean,
        val isSharedWithMe: Boolean,
        val isReceived: Boolean,
        val isSubmitted: Boolean,
        val isForApproval: Boolean,
        val isValid: Boolean,
        val timeSpent: Long,
        val status: ApprovalStatus,
        val approvalFlowId: Long,
        val ownerId: Long,
        val sharePermission: String
) {
    /**
     * Assigns each mapped field in turn, overwriting what the entity held, then returns the same
     * instance so the caller can chain or save it directly.
     */
    fun setData(entity: Document):Document {
        // The response ids go to serverId and templateServerId rather than to fields named id and
        // templateId.
        entity.serverId = this.id
        entity.uniqueId = this.uniqueId
        entity.name = this.name
        entity.templateServerId = this.templateId
        entity.templateName = this.templateName
        entity.updatedDate = this.updatedDate
        entity.createdDate = this.createdDate
        entity.isInTrash = this.isInTrash
        entity.isSharedByMe = this.isSharedByMe
        entity.isSharedWithMe = this.isSharedWithMe
        entity.isReceived = this.isReceived
        entity.isSubmitted = this.isSubmitted
        entity.timeSpent = this.timeSpent
        entity.isForApproval = this.isForApproval
        // The header's status is stored in the entity's approvalStatus field.
        entity.approvalStatus = this.status
        entity.approvalFlowId = this.approvalFlowId
        entity.ownerId = this.ownerId
        entity.lastContentUpdatedDate = this.lastContentUpdatedDate
        entity.isValid = this.isValid
        entity.sharePermission = this.sharePermission
        return entity
    }
}
