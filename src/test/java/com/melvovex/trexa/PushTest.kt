/*
 * Feeds each push type through the Firebase messaging service and checks three things: the pushed
 * data lands in the local repositories, a notification is posted with the push's title, and
 * tapping it routes through HomeActivity to the screen mapped to that type. The loop shares one
 * service, one notification shadow and a rising server id, so each push stores a distinct document
 * and the last posted notification is the one tapped. Before any push, the test waits for the
 * device token to reach the server's state and runs one sync pass.
 */
package com.melvovex.trexa

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.notification.NotificationUtils
import com.melvovex.trexa.web.notification.TrexaFirebaseMessagingService
import com.melvovex.trexa.web.service.TrexaSyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTest() {

    @Test
    fun eachMessageTypeIsStoredNotifiedAndRouted() {
        val home = TestServer.home()
        // Home start registers the device token with the server.
        TestServer.waitFor { File(TestServer.dataDir, "state.json").readText().contains(com.google.firebase.iid.FirebaseInstanceId.getInstance().token!!) }
        // One sync pass, so the user's data is local before the pushes arrive.
        Robolectric.buildService(TrexaSyncService::class.java).create().get().performTask()
        val user = UtilWrapper(home).currentUser!!
        val service = Robolectric.buildService(TrexaFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Push type to the activity its tapped notification should open. Null marks a received
        // document, which shows a download dialog instead of naming a screen. mapOf keeps
        // insertion order, so ids 501 to 505 go to these types in turn.
        val expected = mapOf(
            NotificationUtils.NOTIFY_ASSIGN_TEMPLATE to PDFViewer::class.java,
            NotificationUtils.NOTIFY_APPROVAL_REQUEST to ApprovalDetailActivity::class.java,
            NotificationUtils.NOTIFY_DOC_APPROVED to ApprovalStatusActivity::class.java,
            NotificationUtils.NOTIFY_DOC_REJECTED to ApprovalStatusActivity::class.java,
            NotificationUtils.NOTIFY_DOC_RECEIVED to null)
        // A template push always carries template id 2, whatever id is passed, while other types
        // carry a document with the given id. A null title sends no notification block and so no
        // body either.
        fun push(type: String, id: Long, title: String? = "Title $type") = service.onMessageReceived(RemoteMessage(if (type == NotificationUtils.NOTIFY_ASSIGN_TEMPLATE)
                mapOf("type" to type, "id" to "2", "name" to "Expense Claim (new)", "updatedDate" to "2026-12-01T10:00:00.000Z", "isDeleted" to "false")
            else mapOf("type" to type, "id" to "$id", "uniqueId" to "push-$id", "name" to "Pushed $id", "templateId" to "1",
                "templateName" to "Site Inspection", "ownerId" to "2", "status" to "PENDING_APPROVAL", "isForApproval" to "true",
                "sharePermission" to "READ_ONLY", "createdDate" to "2026-12-01T10:00:00.000Z", "updatedDate" to "2026-12-01T10:00:00.000Z"), title, title?.let { "Body" }))
        // A data-only push, with no notification block, is stored and notified too.
        push(NotificationUtils.NOTIFY_DOC_RECEIVED, 499, null)
        assertNotNull(DocumentRepo(home).findByServerId(499, user._id))
        // With no notification block, the posted notification has no title.
        assertNull(shadowOf(notifications.allNotifications.last()).contentTitle)
        // An earlier push, left untapped, does not take over the next one's tap.
        push(NotificationUtils.NOTIFY_DOC_RECEIVED, 500)
        // A share's push is driven in WorkflowTest, where a real shared document exists.
        var id = 500L
        for ((type, screen) in expected) {
            id++
            push(type, id)

            // Template pushes are looked up by server id 2, and document pushes by the loop's id.
            if (type == NotificationUtils.NOTIFY_ASSIGN_TEMPLATE) assertEquals("Expense Claim (new)", TemplateRepo(home).findByServerId(2, user._id)!!.name)
            else assertNotNull(DocumentRepo(home).findByServerId(id, user._id))
            val posted = notifications.allNotifications.last()
            assertEquals("Title $type", shadowOf(posted).contentTitle)
            // Sending the content intent starts an activity; that intent is built into a real
            // HomeActivity so its routing runs.
            posted.contentIntent.send()
            val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val routed = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
            if (screen != null) {
                assertEquals(screen.name, TestServer.next(routed).component!!.className)
            } else {
                // The document's files are fetched first (its download dialog shows).
                TestServer.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            }
            // Clears dialogs so the next iteration's wait for a showing dialog can't match this
            // one's.
            ShadowDialog.reset()
        }
    }
}
