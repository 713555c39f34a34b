/*
 * Reads and writes app settings in one private SharedPreferences file, storing primitives directly
 * and objects as Gson JSON strings. setValue and getValue handle each supported type. setObject
 * and the user and token getters add JSON conversion on top. The server URL getter falls back to a
 * string resource when no override is stored.
 */
package com.melvovex.trexa.common

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.melvovex.trexa.R
import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.web.response.AccessToken

class Prefs(private val context: Context) {

    var pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, 0)//0 - for private mode


    /**
     * Each supported type gets its own editor and an asynchronous apply; a value of any other type
     * is silently not stored.
     */
    fun setValue(key: String, value: Any) {
        if (value is String) pref.edit().putString(key, value).apply()
        else if (value is Int) pref.edit().putInt(key, value).apply()
        else if (value is Float) pref.edit().putFloat(key, value).apply()
        else if (value is Long) pref.edit().putLong(key, value).apply()
        else if (value is Boolean) pref.edit().putBoolean(key, value).apply()
    }

    /**
     * Picks the getter from the reified type; defaultValue must already be that type or the cast
     * throws, and unsupported types throw UnsupportedOperationException.
     */
    private inline fun <reified T> getValue(key: String, defaultValue: Any?): T {
        return when (T::class) {
            String::class -> pref.getString(key, defaultValue as String) as T
            Boolean::class -> pref.getBoolean(key, defaultValue as Boolean) as T
            Int::class -> pref.getInt(key, defaultValue as Int) as T
            Long::class -> pref.getLong(key, defaultValue as Long) as T
            Float::class -> pref.getFloat(key, defaultValue as Float) as T
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    fun setObject(key: String, item: Any) {
        setValue(key, Gson().toJson(item))
    }

    /**
     * Returns whatever Gson produces for the stored string; an absent key reads as an empty
     * string.
     */
    private inline fun <reified T> getObject(key: String): T {
        val value = getValue<String>(key, "")
        return Gson().fromJson(value, T::class.java)
    }


    fun getServerUrl(): String {
        var url:String = context.getString(R.string.web_end_point)

        // Falls back to the built-in endpoint until saveServerURL stores an override.
        return getValue<String>(USER_URL, url)
    }

    fun saveServerURL(url: String) {
        setValue(USER_URL, url)
    }

    fun saveCurrentUser(detail: TrexaUser) {
        setObject(CURRENT_USER, detail)
    }


    fun setAccessToken(accessToken: AccessToken) {
        setObject(ACCESS_TOKEN, accessToken)
    }

    fun setLastMediaAction(action: String) {
        setValue(LAST_MEDIA_CAPTURE_ACTION, action)
    }


    /**
     * Overwrites the key rather than removing it, so getAccessToken then parses an empty string,
     * which Gson turns into null.
     */
    fun clearAccessToken() {
        setValue(ACCESS_TOKEN, "")
    }

    /**
     * An absent key reads as an empty string, which Gson parses to null, hence the nullable
     * return.
     */
    fun getCurrentUser(): TrexaUser? {
        val value = getValue<String>(CURRENT_USER, "")
        return Gson().fromJson(value, TrexaUser::class.java)
    }



    fun getAccessToken(): AccessToken? {
        val value = getValue<String>(ACCESS_TOKEN, "")
        return Gson().fromJson(value, AccessToken::class.java)
    }

    fun getLastMediaCaptureAction(): String? {
        return getValue<String>(LAST_MEDIA_CAPTURE_ACTION, "")
    }

    companion object {
        const val PREF_NAME: String = "APP_PREF"
        const val FOO: String = "foo"
        const val FORM_COPY_CLIPBOARD: String = "FORM_COPY_CLIPBOARD"
        const val USER_URL: String = "USER_URL"
        const val CURRENT_USER: String = "CURRENT_USER"
        const val ACCESS_TOKEN: String = "access_token"
        const val IS_TUTORIAL_SHOWN: String = "IS_TUTORIAL_SHOWN"
        const val LAST_MEDIA_CAPTURE_ACTION: String = "LAST_MEDIA_CAPTURE_ACTION"
    }


}
