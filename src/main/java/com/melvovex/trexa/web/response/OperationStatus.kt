package com.melvovex.trexa.web.response

import com.google.gson.Gson
import com.melvovex.trexa.utils.Utils

import org.json.JSONException
import org.json.JSONObject

class OperationStatus {
    lateinit var status: String
    lateinit var response: String

    constructor()

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        // Each field is set only when its key is present; reading a missing one later throws
        // UninitializedPropertyAccessException, so a JSON without "status" fails in isSuccessful
        // rather than here.
        if (json.has("status"))
            status = json.getString("status")
        if (json.has("response"))
            response = json.getString("response")
    }

    // This method will convert the response json string to a DocumentHeader
    val asDocHeader: DocumentHeader
        get() {
            val gson = Gson()
            // The response string is itself JSON, parsed a second time into DocumentHeader.
            return gson.fromJson(response, DocumentHeader::class.java)
        }

    // This method will verify is operation was successful or not
    val isSuccessful: Boolean
        get() {
            if (Utils.validStr(status)) {
                // Comparison is exact and case-sensitive; any other value, including lowercase,
                // counts as failure.
                if (status == "SUCCESSFUL")
                    return true
            }
            return false
        }
}
