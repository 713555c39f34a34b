/*
 * Holds voice-attachment settings; parse copies maxVoiceLength and isRequired only when they are
 * present and not null, keeping 0 and false otherwise.
 */
package com.melvovex.trexa.eFormApp.entity

import org.json.JSONObject

class VoiceAttachmentConfig {
    var maxVoiceLength = 0
    var isRequired = false

    fun parse(jsonObject: JSONObject?): VoiceAttachmentConfig {
        if (jsonObject != null) {
            if (jsonObject.has("maxVoiceLength") && !jsonObject.isNull("maxVoiceLength")) {
                // No limit or range check is applied to maxVoiceLength here.
                maxVoiceLength = jsonObject.getInt("maxVoiceLength")
            }

            if (jsonObject.has("isRequired") && !jsonObject.isNull("isRequired")) {
                isRequired = jsonObject.getBoolean("isRequired")
            }
        }
        return this
    }
}
