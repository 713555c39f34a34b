/*
 * Sets up crash reporting, the DBFlow database, PdfBox resources and the notification channel when
 * the process starts, and tracks whether the app is in the foreground. The first activity resume
 * after being in the background sets appInForeground. If isToStartSyncOnStart is true, that resume
 * also registers the connectivity receiver and starts the sync service. A TRIM_MEMORY_UI_HIDDEN
 * callback marks the app as backgrounded, stops sync and unregisters the receiver. The static
 * instance gives other code access to this object after onCreate runs.
 */
package com.melvovex.trexa

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.raizlabs.android.dbflow.config.FlowManager
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.web.NetworkStateReceiver
import com.melvovex.trexa.web.notification.NotificationUtils
import com.melvovex.trexa.web.service.TrexaSyncService
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import io.fabric.sdk.android.Fabric

class TrexaApp : MultiDexApplication() {
    /**
     * This is non-null from construction, and registerReceiver replaces it with a new instance
     * each time it registers.
     */
    private var networkStateReceiver: NetworkStateReceiver? = NetworkStateReceiver()
    var appInForeground = false
    /**
     * This class only reads this flag. When it is false, coming to the foreground neither
     * registers the receiver nor starts sync.
     */
    var isToStartSyncOnStart = false
    override fun onCreate() {
        super.onCreate()
        // This is assigned first so that getTrexaApp returns non-null for the initialisation that
        // follows.
        instance=this;
        // Registering before any activity exists means the very first resume is seen as a return
        // to the foreground.
        registerLifecycleHandler()
        Fabric.with(this, Crashlytics())
        FlowManager.init(this)

        PDFBoxResourceLoader.init(getApplicationContext());
        NotificationUtils(applicationContext).createNotificationChannel()
    }

    private fun registerLifecycleHandler() {
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        registerComponentCallbacks(callBack)
    }




    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {
        }

        // The flag makes onAppForegrounded run once per return to the foreground, not on every
        // switch between activities.
        override fun onActivityResumed(activity: Activity?) {
            if (!appInForeground) {
                appInForeground = true
                onAppForegrounded()
            }
        }

        override fun onActivityStarted(activity: Activity?) {
        }

        override fun onActivityDestroyed(activity: Activity?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        }

        override fun onActivityStopped(activity: Activity?) {
        }

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

    }
    private val callBack = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // This level is delivered when none of the app's UI is visible any more, so it serves
            // as the background signal.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                appInForeground = false
                onAppBackgrounded()
            }

        }

        override fun onConfigurationChanged(newConfig: Configuration?) {

        }

        override fun onLowMemory() {
        }

    }

    fun registerReceiver() {
        // Registration happens only on Android N and later, where receivers declared in the
        // manifest no longer get CONNECTIVITY_ACTION.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            AppLogger.infoLog("registerReceiver")
            networkStateReceiver = NetworkStateReceiver()
            registerReceiver(
                networkStateReceiver, IntentFilter(
                    ConnectivityManager
                        .CONNECTIVITY_ACTION
                )
            )
        }
    }

    private fun unRegisterNetworkReceiver() {
        // Unregistering a receiver that was never registered throws, for example when the app goes
        // to the background without sync having started, so the exception is caught and printed.
        try {
            if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && networkStateReceiver!=null) {
                AppLogger.infoLog("unRegisterNetworkReceiver")
                unregisterReceiver(networkStateReceiver)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sync is stopped and the receiver is unregistered whatever the value of isToStartSyncOnStart.
     */
    fun onAppBackgrounded() {
        TrexaSyncService.stopSync(this)
        unRegisterNetworkReceiver()
    }


    fun onAppForegrounded() {
        if (isToStartSyncOnStart) {
            registerReceiver()
            TrexaSyncService.startSync(this)
        }

    }


    companion object {
        var instance: TrexaApp? = null

        /**
         * This returns null until onCreate has run.
         */
        fun getTrexaApp(): TrexaApp? {
            return instance
        }
    }
}
