/*
 * Parses an operation record from JSON, setting each field only if its key exists and handing the
 * nested "operationStatus" object to OperationStatus to parse.
 */
package com.melvovex.trexa.web.response

import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.constant.DocOperationType

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class OperationStatusResponse {
    var type: DocOperationType? = null
    var date: Date? = null
    var operationId: Long = 0

    /**
     * Left uninitialized when the JSON lacks "operationStatus"; reading it then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var operationStatus: OperationStatus

    constructor()

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        if (json.has("type"))
            // valueOf throws IllegalArgumentException when the string matches no constant name
            // exactly.
            this.type = DocOperationType.valueOf(json.getString("type"))
        if (json.has("date"))
            this.date = DateUtils.convertUTCStringToLocaleDate(json.getString("date"))
        if (json.has("operationId"))
            this.operationId = json.getLong("operationId")
        if (json.has("operationStatus")) {
            this.operationStatus = OperationStatus(json.getJSONObject("operationStatus"))
        }
    }

}
