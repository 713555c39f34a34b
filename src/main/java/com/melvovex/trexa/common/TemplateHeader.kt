/*
 * Immutable template header: id, name, last update date, deleted flag and linked approval flow id.
 */
package com.melvovex.trexa.common

import java.util.Date

class TemplateHeader(val id: Long, val name: String, val updatedDate: Date,val isDeleted:Boolean,val approvalFlowId:Long)
