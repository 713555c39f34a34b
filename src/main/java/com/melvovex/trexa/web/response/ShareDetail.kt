package com.melvovex.trexa.web.response

/**
 * One share of a document: a person (PRIVATE_DOCUMENT, by email) or the public link
 * (PUBLIC_DOCUMENT, with url), with its permission MODIFY, READ_ONLY or CAN_SIGNATURE.
 */
class ShareDetail {
    var id: Long = 0
    var email: String? = null
    var url: String? = null
    var shareType: String? = null
    var permission: String? = null
    var systemUserId: String? = null
}
