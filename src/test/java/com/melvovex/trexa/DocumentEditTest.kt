/*
 * Runs one document through its whole life on the app and a local test server. A sync first fills
 * the local templates, then a document is created from the template with server id 1 and a value
 * is typed into its "inspector" field. Leaving the editor queues the document for upload. The test
 * then stops the server to make one upload fail and restarts it on the same port for a second
 * upload that succeeds. A SyncEvents object registered on the default EventBus records the sync
 * event types, and its list is cleared between the two runs so each run's sequence is compared on
 * its own.
 */
package com.melvovex.trexa

import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import com.melvovex.trexa.PDFControls.PDFEditText
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.common.SyncEventType
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.fragments.PDFPageFrag
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import server.TrexaServer

@RunWith(RobolectricTestRunner::class)
class DocumentEditTest : ServerTest() {

    @Test
    fun newDocumentIsFilledSavedAndUploaded() {
        val home = TestServer.home()
        // The sync task runs synchronously here and fills the local template table; without it
        // findByServerId below finds nothing and the !! throws.
        Robolectric.buildService(TrexaSyncService::class.java).create().get().performTask()
        val user = UtilWrapper(home).currentUser!!
        val template = TemplateRepo(home).findByServerId(1, user._id)!!

        val list = home.supportFragmentManager.findFragmentById(R.id.content_frame_view) as DocumentListFrag
        // createDOC asks for confirmation first, so the test waits until the latest dialog is an
        // AlertDialog and then presses its positive button.
        list.createDOC(template)
        TestServer.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val editor = Robolectric.buildActivity(DocumentEditorActivity::class.java, TestServer.next(home)).setup().get()
        // The pager's adapter is filled asynchronously; the elvis to 0 keeps the condition false
        // while the adapter is still null.
        TestServer.waitFor { editor.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0 > 0 }
        val page = editor.supportFragmentManager.fragments.filterIsInstance<PDFPageFrag>().first()
        // The page adds its controls to content_view after it loads, so the lookup below would
        // find no children without this wait.
        TestServer.waitFor { page.view?.findViewById<android.view.ViewGroup>(R.id.content_view)?.childCount ?: 0 > 0 }
        // Takes the first PDFEditText among content_view's children whose control has the field
        // name "inspector"; first throws if none matches.
        val inspector = (0 until page.view!!.findViewById<android.view.ViewGroup>(R.id.content_view).childCount)
            .map { page.view!!.findViewById<android.view.ViewGroup>(R.id.content_view).getChildAt(it) }
            .filterIsInstance<PDFEditText>().first { it.control.fieldName == "inspector" }
        // Focus in, set the text, then focus out; the read from the database follows clearFocus
        // with no wait, so the value must be stored when focus is lost.
        inspector.requestFocus()
        inspector.setText("Jane Doe")
        inspector.clearFocus()

        val documentId = editor.intent.getLongExtra("DOC_ID", -1)
        // Builds a field name to value map; associate keeps the last row if a field name repeats.
        val values = DocumentDataRepo(editor).getDocumentData(documentId).associate { it.fieldName to it.fieldValue }
        assertEquals("Jane Doe", values["inspector"])
        editor.onBackPressed()

        // A document is expected in the upload queue as soon as the editor has been left.
        assertTrue(DocumentOperationRepo(editor).getNextUploadDocument() != null)
        // An earlier upload that failed after writing its data left the file in the bundle folder.
        File(TrexaFileUtils(editor).bundleDIR, "form_contant.json").writeText("{}")
        // With the server out of reach, the failed upload is reported once and not picked again at once.
        val events = SyncEvents().also { EventBus.getDefault().register(it) }
        // The port is kept so the restarted server listens where the app already sends its calls.
        val port = server.port
        server.stop()
        // Empties the shadow application's record of started services; generateSequence stops at
        // the first null, and count forces the whole drain, so the null check below sees only
        // starts made by the failing upload.
        generateSequence { shadowOf(home.application).nextStartedService }.count()
        Robolectric.buildService(TrexaUploadService::class.java).create().get().performTask()
        assertNull(shadowOf(home.application).nextStartedService)
        // Exactly one start and one error event are expected from the failed run.
        assertEquals(listOf(SyncEventType.DOCUMENT_SYNC_START, SyncEventType.DOCUMENT_SYNC_ERROR), events.types)
        server = TrexaServer(port, TestServer.dataDir).apply { start() }
        // Clears the first run's events so the second run's sequence is compared alone.
        events.types.clear()
        Robolectric.buildService(TrexaUploadService::class.java).create().get().performTask()
        assertEquals(listOf(SyncEventType.DOCUMENT_SYNC_START, SyncEventType.DOCUMENT_SYNC_COMPLETE), events.types)
        // A positive serverId shows the server assigned an id to the document.
        assertTrue(DocumentRepo(editor).findById(documentId)!!.serverId > 0)
        // The test expects the server to keep the upload under
        // documents/<serverId>/document_data.json in its data folder, with a "jsonDocument" key.
        val uploaded = File(TestServer.dataDir, "documents/${DocumentRepo(editor).findById(documentId)!!.serverId}/document_data.json")
        assertTrue(JSONObject(uploaded.readText()).has("jsonDocument"))
        assertEquals(null, DocumentOperationRepo(editor).getNextUploadDocument())
    }
}

/** Records the upload events that the screens are sent. */
class SyncEvents {
    val types = ArrayList<SyncEventType>()

    @Subscribe
    fun on(event: SyncUpdateEvent) {
        types.add(event.type)
    }
}
