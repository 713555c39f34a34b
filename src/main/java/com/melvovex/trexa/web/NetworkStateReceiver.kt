/*
 * Reacts to connectivity broadcasts. When the internet is available and a non-empty access token
 * is stored, it starts both the sync and upload services; when it is not available, it stops both.
 * If the device is connected but has no token, the services are left as they are. In every
 * non-sticky case, the resulting state is posted to the default EventBus as an InternetEvent.
 */
package com.melvovex.trexa.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melvovex.trexa.common.InternetEvent
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService

import org.greenrobot.eventbus.EventBus

class NetworkStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This is to prevent sticky broadcast messages.
        if (!isInitialStickyBroadcast) {
            AppLogger.infoLog("NetworkStateReceiver->onReceive:")
            var isConnected: Boolean = false
            if (NetWorkUtils.isInternetAvailable(context)) {
                isConnected = true
                AppLogger.infoLog("NetworkStateReceiver->onReceive: isConnected")
                val accessToken = Prefs(context).getAccessToken()
                if (accessToken != null && Utils.validStr(accessToken.access_token)) {
                    AppLogger.infoLog("NetworkStateReceiver->onReceive: accessToken")
                    TrexaSyncService.startSync(context)
                    TrexaUploadService.startSync(context)
                }
            } else {
                TrexaSyncService.stopSync(context)
                TrexaUploadService.stopSync(context)
                isConnected = false
            }

            AppLogger.infoLog("NetworkStateReceiver:" + isConnected)
            EventBus.getDefault().post(InternetEvent(isConnected))
        }
    }
}
