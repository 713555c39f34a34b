/*
 * Shared base for the app's activities: lazily built helpers, paired enter and exit animations, a
 * storage permission flow, logout and push token registration. getFilePermission either calls the
 * listener at once or stores it, with the dialog texts, until onRequestPermissionsResult uses and
 * clears them, so only the latest pending request is answered. EventBus registration follows
 * onStart and onStop, and is skipped for classes whose own declared methods carry no @Subscribe.
 */
package com.melvovex.trexa

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import com.melvovex.trexa.common.PermissionRequestListener
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.FcmRegisterTokenTask
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of every screen: the UtilWrapper, slide transitions, the storage permission gate, logout and
 * FCM token registration. Subclasses that declare @Subscribe methods are registered on EventBus
 * while started.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Built on first use, once the activity exists, because UtilWrapper is given this activity.
     */
    val u by lazy { UtilWrapper(this) }
    private var permissionListener: PermissionRequestListener? = null
    private var permissionTitle = 0
    private var permissionMsg = 0
    private val hasSubscribers by lazy { javaClass.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) } }

    override fun onStart() {
        super.onStart()
        // The isRegistered check prevents a second register call, which EventBus rejects with an
        // exception.
        if (hasSubscribers && !EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (hasSubscribers) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun openSlideUp() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun closeSlideUp() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Calls listener.onGrant once storage access is granted; a denial shows the permission dialog
     * with the given title and message.
     */
    fun getFilePermission(titleRes: Int, msgRes: Int, listener: PermissionRequestListener) {
        // When access is already granted, the listener runs synchronously and nothing is stored.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            listener.onGrant()
            return
        }
        // Kept until the result arrives; a second call before then replaces the first listener and
        // texts.
        permissionListener = listener
        permissionTitle = titleRes
        permissionMsg = msgRes
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != FILE_PERMISSION_REQUEST) return
        // An empty result array, which Android gives for a cancelled request, counts as a denial
        // and shows the dialog.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionListener?.onGrant()
        } else {
            u.msgUtils.showPermissionDialog(permissionTitle, permissionMsg)
        }
        // Cleared so a later result cannot reach a stale listener.
        permissionListener = null
    }

    /**
     * Ends the token on the server, clears it, stops both sync services and opens the login screen.
     */
    fun logout() {
        val token = u.pref.getAccessToken()
        if (token != null) {
            // The call is built with the current token before u.logout() clears it. It runs on the
            // shared pool so the screen change does not wait, and a network error is only printed.
            val call = NetWorkUtils.getAuthServiceInstance(this).authCall.logout("Bearer " + token.access_token)
            AsyncTask.THREAD_POOL_EXECUTOR.execute { try { call.execute() } catch (e: Exception) { e.printStackTrace() } }
        }
        u.logout()
        TrexaApp.instance?.isToStartSyncOnStart = false
        TrexaSyncService.stopSync(this)
        TrexaUploadService.stopSync(this)
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back from the login
        // screen cannot return to a signed-in screen.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun sendFCMToken() {
        FcmRegisterTokenTask(this).execute()
    }

    companion object {
        /**
         * LocationActivity uses 7002, so the two requests stay apart when both handlers run in one
         * subclass.
         */
        const val FILE_PERMISSION_REQUEST = 7001
    }
}
