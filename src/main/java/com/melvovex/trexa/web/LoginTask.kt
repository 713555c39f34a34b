package com.melvovex.trexa.web

import android.app.Activity
import android.os.AsyncTask
import android.provider.Settings
import com.melvovex.trexa.R
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.utils.MessageUtils
import com.melvovex.trexa.utils.Utils

/**
 * Logs in with the password grant, stores the access token, then fetches the user. onSuccess gets
 * the TrexaUser; onError gets an InvalidResponse for a non-successful reply, or the exception.
 */
class LoginTask(val activity: Activity, val user: String, val pwd: String, val listener: AsyncTaskListener) :
    AsyncTask<Void, Void, Any?>() {
    private val msgUtils = MessageUtils(activity)

    override fun onPreExecute() {
        msgUtils.showPrg(R.string.msg_loading)
    }

    override fun doInBackground(vararg params: Void?): Any? {
        try {
            val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val tokenRes = NetWorkUtils.getAuthServiceInstance(activity).authCall
                .login(Utils.getAuthorizationHeader(activity), user, pwd, deviceId, Utils.getDeviceName(), "ANDROID").execute()
            val token = tokenRes.body()
            if (!tokenRes.isSuccessful || token == null) return InvalidResponse(tokenRes.code(), tokenRes.errorBody())
            Prefs(activity).setAccessToken(token)
            val userRes = NetWorkUtils.getInstance(activity).webCall.getCurrentUser().execute()
            if (!userRes.isSuccessful) return InvalidResponse(userRes.code(), userRes.errorBody())
            return userRes.body()
        } catch (e: Exception) {
            return e
        }
    }

    override fun onPostExecute(result: Any?) {
        msgUtils.hidePrg()
        if (result is Exception) listener.onError(result) else listener.onSuccess(result)
    }
}
