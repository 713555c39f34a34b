/*
 * Exercises the document workflows end to end against the per-test server, driving real screens as
 * a user does: the document list and its bottom-sheet menu, alert and detail dialogs, the editor,
 * the share screen and the approval screens. The helpers chain into each other: login runs one
 * sync, saved builds a document through newDocument and uploads it, pick opens a menu via more and
 * row, and decide and status switch between the owner and approver accounts. Local changes reach
 * the server only through upload, which runs the upload service while anything is queued, so tests
 * call it before reading server state.
 */
package com.melvovex.trexa

import android.os.Looper
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.melvovex.trexa.PDFControls.PDFEditText
import com.melvovex.trexa.TestServer.next
import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.common.constant.DocOperationType
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.fragments.PDFPageFrag
import com.melvovex.trexa.fragments.SharedWithMeFragment
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.notification.NotificationUtils
import com.melvovex.trexa.web.notification.TrexaFirebaseMessagingService
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Upload queue, list actions, approval and sharing, through the screens with two users. */
@RunWith(RobolectricTestRunner::class)
class WorkflowTest : ServerTest() {
    /**
     * A rename queued after another client deleted the document is refused. The operation stays
     * with an error flag and the server's message, and is no longer offered for upload.
     */
    @Test
    fun uploadSendsTheQueueAndKeepsARefusedOperationWithTheServersText() {
        val home = login("alice")
        val doc = saved(home, 1)
        // A positive server id shows the save was uploaded and given an id by the server.
        assertTrue(doc.serverId > 0)
        assertNull(DocumentOperationRepo(home).getNextUploadDocument())
        // Another device of alice deletes it forever; the rename made here is then refused.
        val other = """{"document":{"id":${doc.serverId}},"operations":[{"operationId":1,"type":"DELETE"}]}"""
        // Posts a DELETE operation for the same server id straight through the web API, as another
        // device would; the body is closed to release the response.
        NetWorkUtils.getInstance(home).webCall.uploadDocument(null, RequestBody.create(MediaType.parse("text/plain"), other)).execute().body()!!.close()
        // The rename goes through the list's menu and name dialog, so it is only queued locally
        // until upload.
        pick(home, R.string.menu_rename) { more(list(home), doc.name) }
        confirm("Renamed")
        upload(home)
        // single fails on zero or several queued operations, so the refused rename must be the
        // only one left.
        val op = DocumentOperationRepo(home).findAll().single { it._documentId == doc._id }
        assertEquals(DocOperationType.RENAME, op.type)
        assertTrue(op.isHasError)
        assertEquals("Document not found", op.errorDetails)
        // An errored operation isn't returned as next to upload, so later upload passes don't
        // retry it.
        assertNull(DocumentOperationRepo(home).getNextUploadDocument())
        // Opens the menu on the renamed row, turns the screen and runs pending main-looper work;
        // no bottom sheet dialog may still be showing afterwards.
        more(list(home), "Renamed") // a menu open while the screen turns closes rather than coming back empty
        home.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it is android.support.design.widget.BottomSheetDialog })
    }

    /**
     * Copy, rename and trash go through the list menu, and after upload the server holds both
     * documents in trash. Restoring one and deleting the other forever then leaves only the
     * restored one, out of trash.
     */
    @Test
    fun copyRenameTrashRestoreAndDeleteForeverReachTheServer() {
        val home = login("alice")
        val doc = saved(home, 1)
        val name = doc.name
        var list = list(home)
        pick(home, R.string.menu_make_copy) { more(list, name) }
        // row waits until the copy is listed, so the copy is done before the next action.
        row(list, "Copy of $name")
        pick(home, R.string.menu_rename) { more(list, name) }
        confirm("Renamed")
        // Each trash is confirmed through the latest alert dialog.
        for (trashed in listOf("Renamed", "Copy of $name")) {
            pick(home, R.string.menu_trash) { more(list, trashed) }
            confirm()
        }
        assertTrue(DocumentRepo(home).findById(doc._id)!!.isInTrash)
        // The original's queue holds only its rename and trash, in that order; the copy is a
        // separate document with its own operations.
        assertEquals(listOf(DocOperationType.RENAME, DocOperationType.TRASH), DocumentOperationRepo(home).getDocumentOperations(doc._id).map { it.type })
        upload(home)
        // serverDocs maps each name to its in-trash flag as a fresh sync sees them; both mapped to
        // true shows both trashes reached the server.
        assertEquals(mapOf("Renamed" to true, "Copy of $name" to true), serverDocs(home))

        // Switching to the trash entry gives a new list fragment, which list waits for.
        list = list(home, R.id.nav_trash_doc)
        pick(home, R.string.menu_restore) { more(list, "Renamed") }
        // The confirm that follows answers the delete's dialog; the restore is not confirmed here.
        pick(home, R.string.menu_delete) { more(list, "Copy of $name") }
        confirm()
        upload(home)
        // The deleted copy is gone from the server entirely, and the restored one is out of trash.
        assertEquals(mapOf("Renamed" to false), serverDocs(home))
    }

    /**
     * A document from template 2 is filled and submitted from the editor, then approved with a
     * comment by the approver account. The owner then sees Approved with that comment.
     */
    @Test
    fun submittedDocumentIsApprovedByTheApproverAndTheOwnerSeesTheStatus() {
        val home = login("alice")
        val editor = newDocument(home, 2)
        fill(editor, "employee", "Alice Smith")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.submit_btn).visibility)
        editor.findViewById<View>(R.id.submit_btn).performClick()
        detail("Taxi to the airport")
        upload(home)
        // The editor's DOC_ID extra gives the local id of the document it created.
        val doc = DocumentRepo(home).findById(editor.intent.getLongExtra("DOC_ID", -1))!!
        assertEquals(ApprovalStatus.PENDING_APPROVAL, doc.approvalStatus)

        // decide returns a fresh home screen logged in as the owner again.
        val owner = decide(home, doc.name, R.id.approve_btn, "Fine")
        val status = Robolectric.buildActivity(ApprovalStatusActivity::class.java, status(owner, doc.name)).setup().get()
        // The status screen fills its texts later, so the text is waited for rather than read at
        // once.
        TestServer.waitFor { status.findViewById<TextView>(R.id.status_txvw).text.toString() == "Approved" }
        assertEquals("Fine", status.findViewById<TextView>(R.id.detail_txvw).text.toString())
    }

    /**
     * A rejected document is submitted again from its approval status screen. That screen's result
     * is handed back to the owner's home, and the detail dialog that follows takes the
     * resubmission text.
     */
    @Test
    fun rejectedDocumentIsSubmittedAgainFromItsApprovalStatus() {
        val home = login("alice")
        // The field is filled before saving, and submission then goes through the list menu rather
        // than the editor.
        val doc = saved(home, 2) { fill(it, "employee", "Alice Smith") }
        val name = doc.name
        pick(home, R.string.menu_submit) { more(list(home), name) }
        detail("Hotel")
        upload(home)

        val owner = decide(home, name, R.id.reject_btn, "Receipt missing")
        val intent = status(owner, name)
        val status = Robolectric.buildActivity(ApprovalStatusActivity::class.java, intent).setup().get()
        TestServer.waitFor { status.findViewById<TextView>(R.id.status_txvw).text.toString() == "Rejected" }
        assertEquals("Receipt missing", status.findViewById<TextView>(R.id.detail_txvw).text.toString())
        status.findViewById<View>(R.id.submit_btn).performClick()
        // Robolectric doesn't deliver activity results by itself, so the status screen's result
        // intent is fed to the owner's home by hand, as the answer to the intent that opened the
        // status screen.
        shadowOf(owner).receiveResult(intent, Activity.RESULT_OK, shadowOf(status).resultIntent)
        detail("Receipt attached")
        upload(owner)
        // Read through the owner's context, the document is pending approval again after
        // resubmission and upload.
        assertEquals(ApprovalStatus.PENDING_APPROVAL, DocumentRepo(owner).findById(doc._id)!!.approvalStatus)
    }

    /**
     * The owner turns on a public link and copies it, then adds another user from the address
     * suggestions with edit permission and saves. That user then sees the document with MODIFY
     * permission, and its share push opens it for editing. With the server stopped, adding an
     * address shows the no-connection toast.
     */
    @Test
    fun sharedDocumentReachesTheOtherUserWithItsPermissionAndGetsAPublicLink() {
        var home = login("alice")
        val name = saved(home, 1).name
        pick(home, R.string.menu_share) { more(list(home), name) }
        val share = Robolectric.buildActivity(DocumentShareDetailActivity::class.java, next(home)).setup().get()
        // Nothing is changed until the share list has finished loading.
        TestServer.waitFor { !share.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        share.findViewById<CompoundButton>(R.id.share_switch).isChecked = true
        // Turning the switch on must make the copy-link entry appear, which can take a while.
        TestServer.waitFor { share.findViewById<View>(R.id.copy_link_container).visibility == View.VISIBLE }
        share.findViewById<View>(R.id.copy_link_container).performClick()
        val link = (share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied link must start with the server's public link path; the link itself is the
        // failure message.
        assertTrue(link, link.startsWith(server.baseUrl + "public/document/link/"))
        val email = share.findViewById<AutoCompleteTextView>(R.id.email_edtx)
        email.requestFocus()
        email.setText("bob")
        // Suggestions arrive asynchronously, so the drop-down is shown only once the adapter has
        // an entry, and its first row is clicked.
        TestServer.waitFor { email.adapter.count > 0 }
        email.showDropDown()
        shadowOf(share.application).latestListPopupWindow.listView!!.performItemClick(null, 0, 0)
        assertEquals("bob@example.com", email.text.toString())
        // The permission view opens a bottom sheet whose Edit entry is picked; the other user
        // later sees this as MODIFY.
        pick(share, R.string.menu_edit) { share.findViewById<View>(R.id.permission_view).performClick() }
        share.findViewById<View>(R.id.add_btn).performClick()
        share.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        // Saving ends with the share screen finishing, which the wait detects.
        TestServer.waitFor { share.isFinishing }

        // Logging out and in as the other user runs a sync, so the shared list can hold the
        // document.
        home = switchUser(home, "bob")
        val shared = list(home, R.id.nav_share_with_me)
        // Shared with me loads asynchronously, so the wait is for a row by name; single then fails
        // if the name appears twice.
        TestServer.waitFor { shared.items.any { (it.dataObject as? Document)?.name == name } }
        val doc = shared.items.mapNotNull { it.dataObject as? Document }.single { it.name == name }
        assertEquals("MODIFY", doc.sharePermission)
        // The share's push opens "Shared with me", which downloads the document and opens it for editing.
        Robolectric.buildService(TrexaFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(
            "type" to NotificationUtils.NOTIFY_DOC_SHARED_WITH_ME, "id" to "${doc.serverId}", "uniqueId" to doc.uniqueId, "name" to name, "templateId" to "1",
            "templateName" to doc.templateName, "ownerId" to "1", "sharePermission" to "MODIFY", "isSharedWithMe" to "true"), "Shared", "Body"))
        // Tapping the last posted notification starts HomeActivity, which is then built with that
        // intent to run the routing.
        shadowOf(home.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent.send()
        val routed = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(home.application).nextStartedActivity).setup().get()
        // The routed home must open the editor in edit mode, show Shared with me, and have
        // downloaded the document's files.
        assertEquals(DocumentEditorActivity.MODE_EDIT, next(routed).getIntExtra("MODE", -1))
        assertTrue(routed.supportFragmentManager.findFragmentById(R.id.content_frame_view) is SharedWithMeFragment)
        assertTrue(DocumentRepo(home).findById(doc._id)!!.isFilesDownloaded)
        // Its template, assigned to bob too, stays in his template list.
        assertTrue(TemplateRepo(home).getDefaultOrderTemplates("", UtilWrapper(home).currentUser!!._id).any { it?.serverId == 1L })
        // Offline the share list can't load; an address added then asks for a connection.
        server.stop()
        // With the server stopped, the share screen is opened through its own getIntent for the
        // shared document.
        val offline = Robolectric.buildActivity(DocumentShareDetailActivity::class.java, DocumentShareDetailActivity.getIntent(home, doc)).setup().get()
        TestServer.waitFor { !offline.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
        offline.findViewById<AutoCompleteTextView>(R.id.email_edtx).setText("carol@example.com")
        offline.findViewById<View>(R.id.add_btn).performClick()
        // The latest toast must be the no-connection message for sharing.
        assertEquals(offline.getString(R.string.err_msg_internet_not_available_share), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /**
     * Waits until the first PDF page fragment has added its controls, then types into the
     * PDFEditText whose field name matches; first throws if no field has that name. Focus is taken
     * and then dropped around setText, as in a user's edit.
     */
    private fun fill(editor: DocumentEditorActivity, field: String, value: String) {
        val page = editor.supportFragmentManager.fragments.filterIsInstance<PDFPageFrag>().first()
        // A lambda, so each call reads the page's current view, which may not exist yet when the
        // wait starts.
        val content = { page.view?.findViewById<ViewGroup>(R.id.content_view) }
        TestServer.waitFor { content()?.childCount ?: 0 > 0 }
        (0 until content()!!.childCount).map { content()!!.getChildAt(it) }.filterIsInstance<PDFEditText>()
            .first { it.control.fieldName == field }.apply { requestFocus(); setText(value); clearFocus() }
    }

    /** The approver opens the document from the approval list and approves or rejects it; the owner logs in again. */
    private fun decide(home: HomeActivity, name: String, button: Int, text: String): HomeActivity {
        // The approver account opens the document from its approval list; the owner's session ends
        // here.
        val approver = switchUser(home, "carol")
        row(list(approver, R.id.nav_approval_doc), name).performClick()
        val approval = Robolectric.buildActivity(ApprovalDetailActivity::class.java, next(approver)).setup().get()
        // The buttons are pressed only after the screen has its documentStatus.
        TestServer.waitFor { approval.documentStatus != null }
        approval.findViewById<View>(button).performClick()
        detail(text)
        // The decision is uploaded before switching back, so the owner's login sync sees it.
        upload(approver)
        return switchUser(approver, "alice")
    }

    /** Opens the approval status from the document's menu; returns the intent sent. */
    private fun status(home: HomeActivity, name: String): Intent {
        // The approval status entry sends an intent rather than a built screen, and callers build
        // the screen from it.
        pick(home, R.string.menu_approval_status) { more(list(home), name) }
        return next(home)
    }

    /**
     * Starts from the splash screen by default, or from a given activity such as the one just
     * logged out of. It follows the intents to the login screen and logs in with the user name
     * plus 123 as the password. One sync pass afterwards brings the user's data before the test
     * goes on.
     */
    private fun login(user: String, from: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()): HomeActivity {
        val home = TestServer.login(StartAppTest.follow(from), user, user + "123") as HomeActivity
        Robolectric.buildService(TrexaSyncService::class.java).create().get().performTask()
        return home
    }

    private fun switchUser(home: HomeActivity, user: String): HomeActivity {
        // The logout's started intents are what login then follows from this activity.
        home.logout()
        return login(user, home)
    }

    /** Runs the upload service's pass until nothing is left to send. */
    private fun upload(context: Context) = repeat(5) {
        // At most five passes, each run only while an operation is offered for upload; errored
        // operations aren't offered, so they never trigger a pass.
        if (DocumentOperationRepo(context).getNextUploadDocument() != null)
            Robolectric.buildService(TrexaUploadService::class.java).create().get().performTask()
    }

    /** The user's documents on the server (name to in-trash), as a fresh sync gets them. */
    private fun serverDocs(context: Context): Map<String, Boolean> {
        // The documents array is mapped name to isInTrash; associate keeps the last entry, so two
        // documents with one name collapse into a single entry.
        val docs = JSONObject(NetWorkUtils.getInstance(context).webCall.syncData("").execute().body()!!.string()).getJSONArray("documents")
        return (0 until docs.length()).map { docs.getJSONObject(it) }.associate { it.getString("name") to it.getBoolean("isInTrash") }
    }

    /**
     * Creating from a template looks it up by server id for the current user and shows an alert
     * dialog, confirmed with its default name. The editor is then built from the intent home
     * sends.
     */
    private fun newDocument(home: HomeActivity, templateId: Long): DocumentEditorActivity {
        list(home).createDOC(TemplateRepo(home).findByServerId(templateId, UtilWrapper(home).currentUser!!._id)!!)
        TestServer.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        confirm()
        val editor = Robolectric.buildActivity(DocumentEditorActivity::class.java, next(home)).setup().get()
        // The editor is returned only once its pager reports at least one page.
        TestServer.waitFor { editor.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0 > 0 }
        return editor
    }

    /** A new document, filled by [fill] in the editor, saved and uploaded. */
    private fun saved(home: HomeActivity, templateId: Long, fill: (DocumentEditorActivity) -> Unit = {}): Document {
        // Pressing back leaves the editor with the document saved; the upload sends it, and the
        // local row is read back by the DOC_ID extra.
        val editor = newDocument(home, templateId)
        fill(editor)
        editor.onBackPressed()
        upload(home)
        return DocumentRepo(home).findById(editor.intent.getLongExtra("DOC_ID", -1))!!
    }

    /** Confirms the latest alert dialog, after typing [name] into it when given. */
    private fun confirm(name: String? = null) = (ShadowDialog.getLatestDialog() as AlertDialog).run {
        // Without a name, the dialog is confirmed with whatever text it already holds.
        if (name != null) findViewById<EditText>(R.id.name_edtx)!!.setText(name)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun list(home: HomeActivity, nav: Int = 0): DocumentListFrag {
        // The current fragment is remembered before navigating, so the wait requires a different
        // one; with nav 0, old is null and any resumed list is accepted.
        val old = if (nav != 0) home.supportFragmentManager.findFragmentById(R.id.content_frame_view) else null
        if (nav != 0) home.onNavigationItemSelected(RoboMenuItem(nav))
        var list: DocumentListFrag? = null
        // Identity is compared, so the old fragment instance never counts as the new list.
        TestServer.waitFor { list = home.supportFragmentManager.findFragmentById(R.id.content_frame_view) as? DocumentListFrag; list !== old && list?.isResumed == true }
        return list!!
    }

    /**
     * Returns the row's view once the list shows the named document with the server id the
     * database now holds. It scrolls to that row so the recycler binds a view holder for it.
     */
    private fun row(list: DocumentListFrag, name: String): View {
        val rv = list.view!!.findViewById<RecyclerView>(R.id.document_r_view)
        var pos = -1
        // The row is used once the list shows what the database holds (it reloads after each upload).
        TestServer.waitFor {
            // Comparing server ids with the database skips a list loaded before an upload: such a
            // row still has the old server id until the list reloads.
            pos = list.items.indexOfFirst { val d = it.dataObject as? Document; d != null && d.name == name && d.serverId == DocumentRepo(rv.context).findById(d._id)?.serverId }
            pos >= 0
        }
        rv.scrollToPosition(pos)
        // Scrolling only requests a layout; the view holder exists after the main looper runs it.
        TestServer.waitFor { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Taps the row's more button, which opens that document's bottom sheet menu.
     */
    private fun more(list: DocumentListFrag, name: String) = row(list, name).findViewById<View>(R.id.more_btn).performClick()

    /** Taps an entry of the bottom sheet menu that [open] shows. */
    private fun pick(activity: FragmentActivity, entry: Int, open: () -> Unit) {
        // Fragments present before open() are excluded, so a sheet left over from an earlier pick
        // is never chosen.
        val before = activity.supportFragmentManager.fragments.toSet()
        open()
        var sheet: RecyclerView? = null
        TestServer.waitFor {
            // The sheet counts once its recycler shows an entry. Entries are then matched by title
            // against the string resource, and first throws if none matches.
            sheet = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetMenu>().firstOrNull { it !in before }?.view?.findViewById(R.id.recycle_view)
            sheet?.childCount ?: 0 > 0
        }
        (0 until sheet!!.childCount).map { sheet!!.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title_txvw).text.toString() == activity.getString(entry) }.performClick()
    }

    /** Fills and confirms the detail dialog (submit, approve or reject). */
    private fun detail(text: String) = ShadowDialog.getLatestDialog().run {
        // The same approve_btn id confirms the dialog for submit, approve and reject alike.
        findViewById<EditText>(R.id.detail_edtx).setText(text)
        findViewById<View>(R.id.approve_btn).performClick()
    }
}
