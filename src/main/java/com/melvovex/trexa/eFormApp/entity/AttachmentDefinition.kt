/*
 * Describes which attachment kinds a form template permits and the settings for each, built from
 * the template's attachmentDef object. Each kind has an allowed flag and an optional config object
 * parsed by its own class. The flags and configs are read independently, so a config can be
 * present while its flag stays false.
 */
package com.melvovex.trexa.eFormApp.entity

import org.json.JSONObject

class AttachmentDefinition {
    var isImageAttachmentAllowed = false
    var imageAttachment: ImageAttachmentConfig? = null
    var isVoiceAttachmentAllowed = false
    var voiceAttachment: VoiceAttachmentConfig? = null
    var isFileAttachmentAllowed = false
    var fileAttachment: FileAttachmentConfig? = null

    /**
     * Fills fields in place and returns this for chaining. A null argument, or a missing or
     * JSON-null key, leaves the default false or null untouched, and a flag value getBoolean can't
     * read as a boolean throws JSONException.
     */
    fun parse(jsonObject: JSONObject?): AttachmentDefinition {
        if (jsonObject != null) {
            if (jsonObject.has("isImageAttachmentAllowed") && !jsonObject.isNull("isImageAttachmentAllowed")) {
                isImageAttachmentAllowed = jsonObject.getBoolean("isImageAttachmentAllowed")
            }
            if (jsonObject.has("imageAttachment") && !jsonObject.isNull("imageAttachment")) {
                imageAttachment = ImageAttachmentConfig().parse(jsonObject.getJSONObject("imageAttachment"))
            }

            if (jsonObject.has("isVoiceAttachmentAllowed") && !jsonObject.isNull("isVoiceAttachmentAllowed")) {
                isVoiceAttachmentAllowed = jsonObject.getBoolean("isVoiceAttachmentAllowed")
            }
            if (jsonObject.has("voiceAttachment") && !jsonObject.isNull("voiceAttachment")) {
                voiceAttachment = VoiceAttachmentConfig().parse(jsonObject.getJSONObject("voiceAttachment"))
            }

            if (jsonObject.has("isFileAttachmentAllowed") && !jsonObject.isNull("isFileAttachmentAllowed")) {
                isFileAttachmentAllowed = jsonObject.getBoolean("isFileAttachmentAllowed")
            }

            if (jsonObject.has("fileAttachment") && !jsonObject.isNull("fileAttachment")) {
                fileAttachment = FileAttachmentConfig().parse(jsonObject.getJSONObject("fileAttachment"))
            }
        }

        return this
    }
}
