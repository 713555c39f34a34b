/*
 * Holds file-attachment settings; parse sets isRequired only when the key is present and not null,
 * and otherwise it stays false.
 */
package com.melvovex.trexa.eFormApp.entity

import org.json.JSONObject

class FileAttachmentConfig {
    var isRequired = false

    fun parse(jsonObject: JSONObject?): FileAttachmentConfig {
        if (jsonObject != null) {
            if (jsonObject.has("isRequired") && !jsonObject.isNull("isRequired")) {
                isRequired = jsonObject.getBoolean("isRequired")
            }
        }
        return this
    }
}
