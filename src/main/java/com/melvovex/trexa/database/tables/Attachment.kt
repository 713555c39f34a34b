/*
 * Holds one attachment record and converts it to and from a JSON data object. Only notes, file
 * name, MIME type and type go through JSON; ids, user id and created date are set by callers such
 * as DataParser.parseAttachment, and parse leaves them unchanged.
 */
package com.melvovex.trexa.database.tables

import com.melvovex.trexa.utils.Utils
import java.io.Serializable
import java.util.Date
import org.json.JSONObject

class Attachment : Serializable {
  var _id: Long = 0
  var _documentId: Long = 0
  var file_name: String? = null
  var mimeType: String? = null
  var attachment_notes: String? = null
  var userId: Long = 0
  var type: AttachmentType? = null
  var createdDate: Date? = null

  fun getAsDataJson(): JSONObject {
    val dataJson = JSONObject()
    dataJson.put("attachment_notes", attachment_notes)
    dataJson.put("file_name", file_name)
    dataJson.put("mime_type", mimeType)
    // A null type is written as the string "null", because toString on a null receiver returns
    // that text.
    dataJson.put("type", type.toString())
    return dataJson
  }

  fun parse(dataJson: JSONObject): Attachment {
    if (dataJson.has("file_name")) {
      this.file_name = dataJson.getString("file_name")
    }
    if (dataJson.has("attachment_notes")) {
      this.attachment_notes = dataJson.getString("attachment_notes")
    }
    if (dataJson.has("mime_type")) {
      this.mimeType = dataJson.getString("mime_type")
    }

    if (dataJson.has("type")) {
      val typeValue = dataJson.getString("type")
      // valueOf needs the exact lowercase constant name, such as "image"; any other text throws
      // IllegalArgumentException.
      if (Utils.validStr(typeValue)) this.type = AttachmentType.valueOf(typeValue)
    }
    return this
  }
}
