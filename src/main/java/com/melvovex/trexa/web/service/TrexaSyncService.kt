/*
 * Runs a background sync with the server on its own handler thread. A START_SYNC intent posts a
 * message to a lazily started HandlerThread whose handler runs performTask. It also arms a
 * repeating alarm that sends the same intent again every minute, so syncs recur while the alarm is
 * set. performTask fetches changes since the stored sync date and writes templates, documents and
 * permanent deletions in separate transactions. It then saves the returned sync date and posts an
 * event; onDestroy cancels the alarm and quits the looper.
 */
package com.melvovex.trexa.web.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.SystemClock

import com.google.gson.Gson
import com.raizlabs.android.dbflow.config.FlowManager
import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.SyncEventType
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.database.AppDatabase
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.SyncResponse

import java.util.Date

import org.greenrobot.eventbus.EventBus

class TrexaSyncService : Service() {

    private lateinit var mServiceLooper: Looper
    /**
     * The thread is created with the service but only started on first access to serviceHandler.
     */
    private val thread = HandlerThread("TrexaSyncService")

    private val u by lazy {
        UtilWrapper(this)
    }

    private val documentRepo by lazy {
        DocumentRepo(this)
    }

    private val templateRepo by lazy {
        TemplateRepo(this)
    }

    private val downloadUtils by lazy {
        DownloadUtils(this)
    }

    private val alarmManager by lazy {
        getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * First access starts the thread and sets mServiceLooper. Messages run one at a time on that
     * thread, so repeated sync requests are processed in sequence rather than overlapping.
     */
    private val serviceHandler by lazy {
        thread.start()
        mServiceLooper = thread.looper
        object : Handler(mServiceLooper) {
            override fun handleMessage(msg: Message) {
                performTask()
            }
        }
    }


    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    /**
     * Only START_SYNC acts; a null intent or any other action falls through to the default return
     * value.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        documentRepo.findAll()
        AppLogger.infoLog("onStartCommand")
        intent?.let { i ->
            when (i.action) {
                START_SYNC -> {
                    val msg: Message = serviceHandler.obtainMessage()
                    msg.obj = intent
                    serviceHandler.sendMessage(msg)
                    // Each request restarts the schedule one minute from now, since
                    // setUpRepeatingAlarm cancels the previous alarm first.
                    setUpRepeatingAlarm()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Must run off the main thread because call.execute() blocks on the network. Any exception,
     * including a failed parse, is printed so the handler thread keeps running. An unsuccessful
     * response skips all writes and leaves the stored sync date unchanged.
     */
    fun performTask() {
        try {
            var currentUser = u.currentUser
            val server = NetWorkUtils.getInstance(this)
            // An empty string is sent when there is no user or no stored sync date.
            val call = server.webCall.syncData(currentUser?.lastSyncDate ?: "")
            var response = call.execute()
            if (response.isSuccessful) {
                val gson = Gson()
                val data: SyncResponse = gson.fromJson(response.body()?.charStream(), SyncResponse::class.java)
                val s = Date()

                FlowManager.getDatabase(AppDatabase::class.java).executeTransaction { dbw ->
                    data.templates?.forEach {
                        try {
                            templateRepo.saveByServerId(it, currentUser?._id!!, true)
                            documentRepo.updateTemplateName(it.name, it.id)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                FlowManager.getDatabase(AppDatabase::class.java).executeTransaction { dbw ->
                    data.documents?.forEach {
                        try {
                            // Documents shared with the user, awaiting approval, or owned by the
                            // user are saved. Any other received document, for example one with a
                            // different ownerId and both flags false, is deleted locally.
                            if (it.isSharedWithMe || it.isForApproval || (currentUser != null && it.ownerId == currentUser!!.userId)) {
                                documentRepo.saveByServerId(it, currentUser?._id!!)
                            } else {
                                downloadUtils.permanentlyDeleteDocument(it.id)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Avoids opening a transaction when the list is null or empty.
                if (data.permanentlyDeletedDocuments?.isNotEmpty() == true) {
                    FlowManager.getDatabase(AppDatabase::class.java).executeTransaction { dbw ->
                        data.permanentlyDeletedDocuments?.forEach {
                            downloadUtils.permanentlyDeleteDocument(it)
                        }
                    }
                }

                // Read again after the writes, and saved only when present, so the next sync sends
                // data.syncDate.
                currentUser = u.currentUser
                currentUser?.lastSyncDate = data.syncDate
                if (currentUser != null) {
                    u.saveCurrentUser()
                }

                EventBus.getDefault().post(SyncUpdateEvent(SyncEventType.SERVER_DATA_UPDATED, ""))
                TrexaZipDownloadService.downloadRequiredZip(this)
                // s was taken after parsing, so the logged time covers the database writes and
                // follow-up calls but not the network request.
                infoLog("Sync completed in :" + Utils.convertToElapseTime(Date().time - s.time))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        infoLog("onDestroy")
        stopAlarm()
        // The looper only exists once the handler thread has been started
        if (::mServiceLooper.isInitialized) {
            mServiceLooper.quit()
        }
    }

    /**
     * A new PendingIntent is built on each access, but the same component, action and request code
     * 0 make it match. That lets stopAlarm cancel the alarm set earlier.
     */
    private val alarmIntent: PendingIntent
        get() {
            val intent = Intent(this, TrexaSyncService::class.java)
            intent.action = START_SYNC
            return PendingIntent.getService(this, 0, intent, 0)
        }

    private fun setUpRepeatingAlarm() {
        stopAlarm()
        // The first delivery is 60 000 ms after now on the elapsed clock, repeating every 60 000
        // ms; inexact delivery lets the system shift it, and the wakeup type wakes the device.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 60 * 1000,
            (1000 * 60).toLong(), alarmIntent
        )
    }

    private fun stopAlarm() {
        infoLog("Stopping alarm")
        alarmManager.cancel(alarmIntent)
    }

    private fun infoLog(message: Any?) {
        AppLogger.infoLog("${this.javaClass.simpleName}=>$message")
    }

    companion object {
        private const val START_SYNC = "com.melvovex.trexa.start_sync"
        private const val STOP_SYNC = "com.melvovex.trexa.stop_sync"

        /**
         * Triggers one immediate sync and arms the one-minute alarm.
         */
        fun startSync(context: Context) {
            val i = Intent(context, TrexaSyncService::class.java)
            i.action = START_SYNC
            context.startService(i)
        }

        /**
         * Stopping the service runs onDestroy, which cancels the repeating alarm and quits the
         * looper.
         */
        fun stopSync(context: Context) {
            val i = Intent(context, TrexaSyncService::class.java)
            i.action = STOP_SYNC
            context.stopService(i)
        }
    }
}
