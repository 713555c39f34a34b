/*
 * Sends the device's current FCM token to the server in the background. The call runs
 * synchronously on the worker thread, and the outcome is logged.
 */
package com.melvovex.trexa.web

import android.content.Context
import android.os.AsyncTask

import com.google.firebase.iid.FirebaseInstanceId
import com.melvovex.trexa.utils.AppLogger

class FcmRegisterTokenTask(context: Context) : AsyncTask<Any, Any, Any>() {

    var context: Context = context

    override fun doInBackground(vararg params: Any): Any {
        try {
            val token = FirebaseInstanceId.getInstance().token
            // A null token makes the !! throw. That exception, like any network failure, is caught
            // and returned as the result.
            val task = NetWorkUtils.getInstance(context).webCall.registerFCMToken(token!!)
            val response = task.execute()
            if (response.isSuccessful) {
                AppLogger.infoLog("FCM Token registered successfully.")
            } else {
                // Every unsuccessful response is logged with this one message.
                AppLogger.infoLog("FCM token received but user is not logged in.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return e
        }

        return Unit
    }
}
