/*
 * Turns push-message payloads into local database rows and, when the app is in the foreground,
 * also into a system notification the user can tap. Both entry points switch on the payload's
 * "type" field. The five document types go to handleDocumentData, which maps the payload onto a
 * DocumentHeader and saves it by server id. The template type goes to handleTemplateData, which
 * saves a TemplateHeader and renames the documents that use it. On Android O and later,
 * createNotificationChannel must register the channel before sendNotification posts to it.
 */
package com.melvovex.trexa.web.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.raizlabs.android.dbflow.config.FlowManager
import com.melvovex.trexa.HomeActivity
import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.TemplateHeader
import com.melvovex.trexa.database.AppDatabase
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.response.DocumentHeader

import java.sql.SQLException

import org.json.JSONException
import org.json.JSONObject

class NotificationUtils(val context: Context) {

    /**
     * Supplies the login state and the current user; both saving helpers read the current user's
     * _id through it and force it non-null.
     */
    val u: UtilWrapper by lazy {
        UtilWrapper(context)
    }

    private val templateRepo by lazy {
        TemplateRepo(context)
    }

    private val documentRepo: DocumentRepo by lazy {
        DocumentRepo(context)
    }

    /**
     * Recognized values of the payload's "type" field; both entry points ignore any other value.
     */
    companion object {
        const val NOTIFY_DOC_RECEIVED = "NOTIFY_DOC_RECEIVED"
        const val NOTIFY_DOC_APPROVED = "NOTIFY_DOC_APPROVED"
        const val NOTIFY_DOC_REJECTED = "NOTIFY_DOC_REJECTED"
        const val NOTIFY_ASSIGN_TEMPLATE = "NOTIFY_ASSIGN_TEMPLATE"
        const val NOTIFY_APPROVAL_REQUEST = "NOTIFY_APPROVAL_REQUEST"
        const val NOTIFY_DOC_SHARED_WITH_ME = "NOTIFY_DOC_SHARED_WITH_ME"
    }

    /**
     * Saves the payload without checking login and without posting anything. Returns the saved
     * Document, or null when the payload has no id, for document types, and Unit for the template
     * type or an unknown type. A missing "type" key throws JSONException.
     */
    @Throws(SQLException::class, JSONException::class)
    fun handleFromBackground(json: JSONObject): Any? {
        return when (json.getString("type")) {
            NOTIFY_APPROVAL_REQUEST -> handleDocumentData(json)
            NOTIFY_DOC_RECEIVED -> handleDocumentData(json)
            NOTIFY_DOC_REJECTED -> handleDocumentData(json)
            NOTIFY_DOC_SHARED_WITH_ME -> handleDocumentData(json)
            NOTIFY_DOC_APPROVED -> handleDocumentData(json)
            NOTIFY_ASSIGN_TEMPLATE -> handleTemplateData(json)
            else -> Unit
        }

    }

    /**
     * Entry point for a RemoteMessage received while the app is running; nothing is stored or
     * shown unless a user is logged in.
     */
    fun handleFromForeground(remoteMessage: RemoteMessage) {
        if (!u.isLoggedIn()) {
            info("User is not logged in skipping notification")
            return
        }

        // The data map becomes a JSONObject so the same handlers serve both this path and
        // handleFromBackground.
        val json = Utils.mapToJson(remoteMessage.data)

        // Each branch stores the payload first and only then posts a notification, so the tap
        // target finds the data already saved. Message types not listed are dropped without
        // notifying. A data message with no notification block is posted with no title or text.
        when (json.getString("type")) {
            NOTIFY_APPROVAL_REQUEST -> handleDocumentData(json)
                .also {
                    // The raw payload goes to HomeActivity with the intent; CLEAR_TOP closes
                    // activities above an existing HomeActivity instead of stacking a new one.
                    val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                    intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            NOTIFY_DOC_RECEIVED -> handleDocumentData(json)
                .also {
                    val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                    intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            NOTIFY_DOC_REJECTED -> handleDocumentData(json)
                .also {
                    val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                    intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            NOTIFY_DOC_SHARED_WITH_ME -> handleDocumentData(json)
                .also {
                    val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                    intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            NOTIFY_DOC_APPROVED -> handleDocumentData(json)
                .also {
                    val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                    intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
                }

            NOTIFY_ASSIGN_TEMPLATE -> handleTemplateData(json).also {
                val intentHome = HomeActivity.getNotificationInstance(context, isToLoadRefreshToken = false, isFromBackground = false, json = json)
                intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                sendNotification(context, intentHome, remoteMessage.notification?.title, remoteMessage.notification?.body)
            }

            else -> {}
        }
    }

    /**
     * Saves an assigned template in one database transaction, then renames the documents that use
     * it. Any error inside, such as a missing field or no current user, is printed and swallowed,
     * so the foreground caller still posts its notification.
     */
    private fun handleTemplateData(json: JSONObject) {
        // A payload without a usable id is skipped before any database work.
        if (!json.has("id") || json.isNull("id")) return

        FlowManager.getDatabase(AppDatabase::class.java)
                .executeTransaction { _ ->
                    try {
                        // approvalFlowId is optional, and -1 is stored when the key is absent.
                        val approvalFlowId = if (json.has("approvalFlowId")) json.getLong("approvalFlowId") else -1L
                        val tempHeader = TemplateHeader(
                                json.getLong("id"),
                                json.getString("name"),
                                DateUtils.convertUTCStringToLocaleDate(json.getString("updatedDate")),
                                json.getBoolean("isDeleted"), approvalFlowId)
                        // The !! throws when no user is stored, and the catch below absorbs it.
                        templateRepo.saveByServerId(templateHeader = tempHeader, currentUserId = u.getCurrentUser()?._id!!, assignedToMe = true)

                        // Local documents with this template's server id take the new name, so
                        // they don't keep a stale one.
                        documentRepo.updateTemplateName(templateName = tempHeader.name, templateServerId = tempHeader.id)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
    }

    /**
     * Gson maps the whole payload onto DocumentHeader, so payload keys must match its field names.
     * Unlike the template path, errors here are not caught and reach the caller.
     */
    @Throws(SQLException::class)
    private fun handleDocumentData(json: JSONObject): Document? {
        if (!json.has("id") || json.isNull("id")) return null
        val documentHeader = Gson().fromJson(json.toString(), DocumentHeader::class.java)
        // The !! throws NullPointerException when no user is stored; handleFromForeground checks
        // login first, but handleFromBackground does not.
        return documentRepo.saveByServerId(documentHeader, currentUserId = u.getCurrentUser()?._id!!)
    }

    private fun info(msg: String) {
        AppLogger.infoLog("${this.javaClass.name}=>$msg")
    }

    /**
     * Registers the channel that sendNotification posts to, and must run before any post on
     * Android O and later. Below O it does nothing, because channels don't exist there.
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.channel_name)
            val channelDescription = context.getString(R.string.channel_description)
            val channel = NotificationChannel(context.getString(R.string.channel_id), channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                // Times alternate off and on in milliseconds: no delay, then two one-second buzzes
                // separated by a one-second pause.
                vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000)
                description = channelDescription
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Overrides the DEFAULT passed to the constructor; because it is set before
                // createNotificationChannel, the channel is registered with HIGH importance.
                importance = NotificationManager.IMPORTANCE_HIGH
                lightColor = Color.BLUE
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }


    /**
     * Builds and posts the notification whose tap opens the given intent; title and messageBody
     * may be null.
     */
    private fun sendNotification(context: Context, intent: Intent, title: String?, messageBody: String?) {
        // Request code 0: every notification shares the same PendingIntent slot, so
        // FLAG_UPDATE_CURRENT gives it this message's extras; FLAG_ONE_SHOT fires it only once.
        val pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id must match the one created in createNotificationChannel; setPriority
        // matters only below Android O.
        val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.trexaColorPrimary))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

        // The notification id is always 0, so each new notification replaces the one already shown
        // rather than adding another.
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        notificationManager!!.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
