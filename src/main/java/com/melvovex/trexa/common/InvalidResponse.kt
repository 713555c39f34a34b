package com.melvovex.trexa.common

import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * A server reply that was not successful. The error body is read once, in the constructor; its
 * description is the first errors[].message, or an OAuth error_description, when present, else
 * the body text.
 */
class InvalidResponse(val statusCode: Int, errorBody: ResponseBody?) : Exception(describe(statusCode, errorBody)) {

    fun getDescription(): String = message ?: ""

    companion object {
        private fun describe(code: Int, errorBody: ResponseBody?): String {
            val text = try {
                errorBody?.string()
            } catch (e: Exception) {
                null
            }
            if (text.isNullOrBlank()) return "The server replied with error $code."
            return try {
                val js = JSONObject(text)
                // An OAuth token error (a wrong password) carries its text in error_description.
                if (js.has("error_description")) js.getString("error_description")
                else js.getJSONArray("errors").getJSONObject(0).getString("message")
            } catch (e: Exception) {
                text
            }
        }
    }
}
