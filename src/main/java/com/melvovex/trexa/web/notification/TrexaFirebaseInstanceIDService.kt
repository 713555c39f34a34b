/*
 * Receives new Firebase instance-ID tokens. When a user is logged in and the device is online, it
 * starts FcmRegisterTokenTask; otherwise it only logs.
 */
package com.melvovex.trexa.web.notification

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.FcmRegisterTokenTask
import com.melvovex.trexa.web.NetWorkUtils

class TrexaFirebaseInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        // The !! throws if the token is not available yet.
        val refreshedToken = FirebaseInstanceId.getInstance().token!!

        AppLogger.infoLog("Refreshed token received")
        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String) {
        val utils = UtilWrapper(this)
        if (utils.isLoggedIn() && NetWorkUtils.isInternetAvailable(this)) {
            FcmRegisterTokenTask(this).execute()
        } else {
            AppLogger.infoLog("FCM token received but user is not logged in.")
        }
    }
}
