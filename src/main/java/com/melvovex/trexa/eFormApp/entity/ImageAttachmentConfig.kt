/*
 * Holds image-attachment settings parsed from the template. Each key is applied only when it is
 * present and not null, so absent keys keep 0 or false.
 */
package com.melvovex.trexa.eFormApp.entity

import org.json.JSONObject

class ImageAttachmentConfig {
    var minimumRequiredAttachment = 0
    var isRequired = false
    var imageQuality = 0

    fun parse(jsonObject: JSONObject?): ImageAttachmentConfig {
        if (jsonObject != null) {
            if (jsonObject.has("minimumRequiredAttachment") && !jsonObject.isNull("minimumRequiredAttachment")) {
                // minimumRequiredAttachment and imageQuality are stored as given; no range is
                // checked here.
                minimumRequiredAttachment = jsonObject.getInt("minimumRequiredAttachment")
            }

            if (jsonObject.has("isRequired") && !jsonObject.isNull("isRequired")) {
                isRequired = jsonObject.getBoolean("isRequired")
            }

            if (jsonObject.has("imageQuality") && !jsonObject.isNull("imageQuality")) {
                imageQuality = jsonObject.getInt("imageQuality")
            }
        }
        return this
    }
}
