/*
 * Drives the document editor through its views on the template with server id 1 and, for location
 * capture, template 2. setUp syncs templates from the test server and opens a new document. Each
 * test then finds controls by field name through reflection on a getControl method and reads saved
 * values back from DocumentDataRepo, keyed by the editor intent's DOC_ID extra. The lateinit
 * fields hold the current screens, and openEditor replaces editor and page, so every helper acts
 * on the editor opened last. Helpers need home to be set, and control needs a loaded page. A
 * PrintManager shadow captures the print adapter for the export test.
 */
package com.melvovex.trexa

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.text.InputType
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ListView
import com.melvovex.trexa.PDFControls.PDFRadioGroup
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.eFormApp.entity.JsonControl
import com.melvovex.trexa.fragments.DocErrorBottomSheet
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.fragments.DocumentThumbBottomSheet
import com.melvovex.trexa.fragments.PDFPageFrag
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.view.SignatureView
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaUploadService
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The form editor on the shipped "Site Inspection" template, which holds one control of every type. */
@RunWith(RobolectricTestRunner::class)
class FormControlsTest : ServerTest() {
    private lateinit var home: HomeActivity
    /**
     * Replaced by each openEditor call; docId, values and control all read through these two
     * fields.
     */
    private lateinit var editor: DocumentEditorActivity
    private lateinit var page: PDFPageFrag

    @Before
    fun setUp() {
        home = TestServer.home()
        Robolectric.buildService(TrexaSyncService::class.java).create().get().performTask()
        // Every test starts with an editor open on a fresh document from template 1.
        newDocument(1)
    }

    private fun newDocument(templateId: Long) {
        list().createDOC(TemplateRepo(home).findByServerId(templateId, UtilWrapper(home).currentUser!!._id)!!)
        // The dialog must be showing as well as an AlertDialog, because an already dismissed
        // dialog can still be the latest one.
        TestServer.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        openEditor(home)
    }

    /** Leaves the editor and opens the document again as the lists do, in the given mode. */
    private fun reopen(mode: Int) {
        // The id is read before leaving, since docId follows the editor field, which openEditor
        // replaces below.
        val id = docId
        editor.onBackPressed()
        // Discards services the app started on leaving the editor, so later checks of started
        // services see only new ones.
        generateSequence { shadowOf(home.application).nextStartedService }.count()
        home.startActivity(DocumentEditorActivity.getIntent(home, id, mode))
        openEditor(home)
    }

    private fun list() = home.supportFragmentManager.findFragmentById(R.id.content_frame_view) as DocumentListFrag

    private fun openEditor(from: Activity) {
        editor = Robolectric.buildActivity(DocumentEditorActivity::class.java, TestServer.next(from)).setup().get()
        // Both waits cover asynchronous loading: first the pager's pages, then the controls of the
        // first page fragment.
        TestServer.waitFor { editor.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0 > 0 }
        page = editor.supportFragmentManager.fragments.filterIsInstance<PDFPageFrag>().first()
        TestServer.waitFor { page.view?.findViewById<ViewGroup>(R.id.content_view)?.childCount ?: 0 > 0 }
    }

    /**
     * A getter, so it always reads the current editor's intent; -1 when the extra is absent.
     */
    private val docId get() = editor.intent.getLongExtra("DOC_ID", -1)
    private fun values() = DocumentDataRepo(editor).getDocumentData(docId).associate { it.fieldName to it.fieldValue }
    /**
     * Advances the paused main looper's clock by ms, running tasks posted with delays up to then.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> control(name: String): T {
        val content = page.view!!.findViewById<ViewGroup>(R.id.content_view)
        return (0 until content.childCount).map { content.getChildAt(it) }
            .first { (it.javaClass.getMethod("getControl").invoke(it) as JsonControl).fieldName == name } as T
    }

    /** The tint the editor gave its submit button's icon. */
    private fun submitTint() = editor.findViewById<ImageView>(R.id.submit_btn).drawable.let { d ->
        val state = d.javaClass.getDeclaredField("mVectorState").apply { isAccessible = true }.get(d)
        (state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) as ColorStateList).defaultColor
    }

    /**
     * Mirrors a user's edit: focus, text, then focus loss, which is when the tests expect a value
     * to be saved.
     */
    private fun type(name: String, text: String) = control<android.widget.EditText>(name).run { requestFocus(); setText(text); clearFocus() }

    private fun sign() {
        control<View>("signature").run { requestFocus(); performClick() } // a second tap on the focused control
        val pad = ShadowDialog.getLatestDialog()
        val sign = pad.findViewById<SignatureView>(R.id.signature_view)
        // Touches are sent only after the pad has been laid out with a width.
        TestServer.waitFor { sign.width > 0 }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            // Coordinates come from the action code: ACTION_DOWN (0) gives (10, 20), ACTION_MOVE
            // (2) gives (50, 30) and ACTION_UP (1) gives (30, 25), so the list's DOWN, MOVE, UP
            // order draws a stroke of real length.
            sign.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f + action * 20, 20f + action * 5, 0))
        pad.findViewById<View>(R.id.close_btn).performClick()
        // Closing the pad must leave no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun everyControlTypeIsFilledThroughItsViewAndSaved() {
        // A multi-line note and a lower-case code, as a template may define them.
        val template = TemplateRepo(home).findByServerId(1, UtilWrapper(home).currentUser!!._id)!!
        // The template's JSON file is edited in place, adding three controls to its first page;
        // the reopen below makes the editor show them.
        val format = JSONObject(File(template.templateFile).readText())
        // The formula "(inspectionDate > 0) * 1" gives 1 once a date is picked, which the test
        // later expects stored as "1.00".
        format.getJSONObject("jsonTemplate").getJSONArray("pages").getJSONObject(0).getJSONArray("controls")
            .put(JSONObject("{\"type\":\"text\",\"fieldName\":\"notes\",\"sequenceNum\":13,\"isMultiLine\":true,\"bounds\":{\"x\":200,\"y\":650,\"width\":300,\"height\":48}}"))
            .put(JSONObject("{\"type\":\"text\",\"fieldName\":\"code\",\"sequenceNum\":14,\"bounds\":{\"x\":200,\"y\":710,\"width\":120,\"height\":24},\"valueTypeDef\":{\"characterCase\":\"LOWER_CASE\"}}"))
            .put(JSONObject("{\"type\":\"formula\",\"fieldName\":\"dated\",\"sequenceNum\":15,\"isReadOnly\":true,\"bounds\":{\"x\":400,\"y\":710,\"width\":100,\"height\":24},\"formulaExpression\":\"(inspectionDate > 0) * 1\",\"formulaDependencies\":[\"inspectionDate\"]}"))
        File(template.templateFile).writeText(format.toString())
        reopen(DocumentEditorActivity.MODE_EDIT)
        val keyboard = EditorInfo()
        // onCreateInputConnection fills the EditorInfo; the multi-line note must still report the
        // text class in its input type.
        control<android.widget.EditText>("notes").onCreateInputConnection(keyboard)
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType and InputType.TYPE_MASK_CLASS)
        control<android.widget.EditText>("code").run { requestFocus()
            // Composes "Ab", then "AbC", and commits; the LOWER_CASE character case on this
            // control leads the test to expect "abc" stored.
            onCreateInputConnection(EditorInfo()).run { setComposingText("Ab", 1); setComposingText("AbC", 1); finishComposingText() }
            clearFocus() }
        type("inspector", "Jane Doe")
        type("rooms", "3")
        control<View>("inspectionDate").performClick()
        // DatePicker months are zero-based, so month 0 is the first month of the year.
        ShadowDialog.getLatestDialog().findViewById<DatePicker>(R.id.date_picker).updateDate(2026, 0, 15)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_btn).performClick()
        control<View>("condition").performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view)
        // Position 1 is the list's second option, which the expected map stores as "Fair".
        options.performItemClick(null, 1, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.close_btn).performClick()
        // One click on the "safe" control is expected to store "true".
        control<View>("safe").performClick()
        (control<PDFRadioGroup>("grade").getChildAt(1)).performClick()

        sign()

        val document = DocumentRepo(editor).findById(docId)!!
        val photo = TrexaFileUtils(editor).getImageFile(document, "photo")
        // A 40x30 JPEG is written to the document's image file for "photo" and handed to the
        // control, which stores the file's name.
        FileOutputStream(photo).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        control<com.melvovex.trexa.PDFControls.PDFImage>("photo").setImage(photo)

        control<View>("sketch").performClick()
        // The sketch tap started ImageEditor for a result; the test builds that activity from the
        // recorded intent, saves, and feeds its result intent back to the editor.
        val drawing = shadowOf(editor).nextStartedActivityForResult
        val imageEditor = Robolectric.buildActivity(ImageEditor::class.java, drawing.intent).setup().get()
        imageEditor.findViewById<View>(R.id.save_btn).performClick()
        TestServer.waitFor { imageEditor.isFinishing }
        shadowOf(editor).receiveResult(drawing.intent, Activity.RESULT_OK, shadowOf(imageEditor).resultIntent)

        // Signature and sketch values are only present once their files have been written, so the
        // test polls for both.
        TestServer.waitFor { values()["signature"]?.isNotEmpty() == true && values()["sketch"]?.isNotEmpty() == true }
        val v = values()
        // Also expects fields the test never typed: from rooms "3" the doubleRooms field holds
        // "6.00", and inspectorCopy repeats the inspector value.
        val stored = mapOf("inspector" to "Jane Doe", "rooms" to "3", "doubleRooms" to "6.00", "inspectorCopy" to "Jane Doe",
            "condition" to "Fair", "safe" to "true", "grade" to "B", "photo" to photo.name, "code" to "abc", "dated" to "1.00")
        // filterKeys limits the comparison to these fields, so other stored fields do not affect
        // it.
        assertEquals(stored, v.filterKeys { it in stored })
        // The stored date string is parsed by DateUtils and then formatted again, so the check
        // does not depend on the stored format.
        assertEquals("01/15/2026", SimpleDateFormat("MM/dd/yyyy").format(DateUtils.parsePDFControlDate(v["inspectionDate"])))
        val attachments = TrexaFileUtils(editor).getDocAttachmentDir(document)
        assertTrue(v["signature"]!!.endsWith(".png") && File(attachments, v["signature"]).length() > 0)
        assertTrue(v["sketch"]!!.startsWith("sketch_") && File(attachments, v["sketch"]).length() > 0)
        // The rooms field shows "3.0" while "3" is stored, so display and stored values are
        // checked separately.
        assertEquals(listOf("3.0", "6.00"), listOf("rooms", "doubleRooms").map { control<android.widget.EditText>(it).text.toString() })
        // A hidden error button means no mandatory field is left empty.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.error_btn).visibility)
        // A device whose locale writes decimals with a comma still stores the formula's result as a number.
        Locale.setDefault(Locale.GERMANY)
        // Under a German default locale, where decimals use a comma, 4 rooms must still store
        // doubleRooms as "8.00". The default locale is process-wide, so it is set back to US
        // straight after typing.
        type("rooms", "4")
        Locale.setDefault(Locale.US)
        assertEquals("8.00", values()["doubleRooms"])
    }

    @Test
    fun mandatoryFieldShowsInTheErrorSheetAndFocusFollowsTheSequence() {
        val errorBtn = editor.findViewById<View>(R.id.error_btn)
        // On a fresh document the inspector field is empty, so the error button shows and the
        // submit icon is tinted orange.
        assertEquals(View.VISIBLE, errorBtn.visibility)
        assertEquals(ContextCompat.getColor(editor, R.color.submitOrange), submitTint())
        errorBtn.performClick()
        // Advances the main looper so the sheet's fragment is added before it is looked up.
        idle(100)
        val sheet = editor.supportFragmentManager.findFragmentByTag("thumb_slider") as DocErrorBottomSheet
        // Exactly one error is expected, and it names the page and the field label.
        assertEquals(listOf("Page 1 - Inspector: Value can not be blank"), sheet.items.map { "${it.title}: ${it.message}" })
        TestServer.waitFor { ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_view).childCount > 0 }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_view).getChildAt(0).performClick()
        // The test advances the clock by 1.1 s before it expects focus, so the focus move after
        // tapping an error is posted with a delay.
        idle(1100)
        val inspector = control<View>("inspector")
        assertTrue(inspector.hasFocus())

        // Next and previous follow the controls' sequence order: inspector, rooms, inspectionDate.
        editor.findViewById<View>(R.id.next_btn).performClick()
        assertTrue(control<View>("rooms").hasFocus())
        editor.findViewById<View>(R.id.next_btn).performClick()
        assertTrue(control<View>("inspectionDate").hasFocus())
        // Focusing the date control opens the date picker dialog by itself.
        assertTrue(ShadowDialog.getLatestDialog() is com.melvovex.trexa.view.DateTimePickerDialog)
        ShadowDialog.getLatestDialog().dismiss()
        editor.findViewById<View>(R.id.prev_btn).performClick()
        assertTrue(control<View>("rooms").hasFocus())
        // Tapping "toInspector" is expected to move focus to the inspector field after the same
        // delay.
        control<View>("toInspector").performClick()
        idle(1100)
        assertTrue(inspector.hasFocus())

        type("inspector", "Jane Doe")
        // Filling the only missing mandatory field hides the error button and turns the submit
        // tint green.
        assertEquals(View.GONE, errorBtn.visibility)
        assertEquals(ContextCompat.getColor(editor, R.color.submitGreen), submitTint())
    }

    /**
     * Field names of the enabled children of the page's content view, in child order.
     */
    private fun enabledControls() = page.view!!.findViewById<ViewGroup>(R.id.content_view).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        .filter { it.isEnabled }.map { (it.javaClass.getMethod("getControl").invoke(it) as JsonControl).fieldName }

    @Test
    fun readOnlyModeSavesNothingAndSignatureModeTakesOnlyTheSignature() {
        reopen(DocumentEditorActivity.MODE_READ_ONLY)
        // In read-only mode no control is enabled.
        assertEquals(emptyList<String>(), enabledControls())
        // Text set on a disabled view still changes the view, so the check after leaving shows
        // that nothing was saved.
        type("inspector", "Jane Doe")
        idle(1000)
        editor.onBackPressed()
        assertTrue(values()["inspector"].isNullOrEmpty())
        // Consumes every started-service intent; none stops at the first upload service start it
        // finds.
        assertTrue(generateSequence { shadowOf(home.application).nextStartedService }.none { it.component?.className == TrexaUploadService::class.java.name })

        home.startActivity(DocumentEditorActivity.getIntent(home, docId, DocumentEditorActivity.MODE_SIGNATURE_ONLY))
        openEditor(home)
        // In signature mode only the "signature" control is enabled.
        assertEquals(listOf("signature"), enabledControls())
        type("inspector", "Jane Doe")
        idle(1000)
        sign()
        TestServer.waitFor { values()["signature"]?.isNotEmpty() == true }
        // The inspector text typed in this mode must not have been saved.
        assertTrue(values()["inspector"].isNullOrEmpty())
    }

    @Test
    fun locationCaptureStoresTheFixOnTheDocumentAndOnLocationAwareFields() {
        val locations = shadowOf(home.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // GPS is turned on with a last known fix at latitude 48.25, longitude 16.5.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.25; longitude = 16.5 })
        editor.onBackPressed()
        // Template 2 is expected to ask for fine location when its document opens.
        newDocument(2)
        val request = shadowOf(editor).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(editor.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Grants the permission in the shadow and then reports the result to the editor, with one
        // GRANTED code per requested permission.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map { PackageManager.PERMISSION_GRANTED }.toIntArray())
        type("employee", "Jane Doe")
        // The fix is expected in the document's jsonOtherData and on the employee row's location;
        // the substring match relies on the keys being adjacent, in that order, with no spaces.
        assertTrue(DocumentRepo(editor).findById(docId)!!.jsonOtherData.contains("\"latitude\":48.25,\"longitude\":16.5"))
        assertTrue(DocumentDataRepo(editor).getDocumentData(docId).first { it.fieldName == "employee" }.location.contains("\"latitude\":48.25,\"longitude\":16.5"))
    }

    @Test
    fun pageThumbnailsListThePagesAndATapTurnsThePager() {
        val template = TemplateRepo(home).findByServerId(1, UtilWrapper(home).currentUser!!._id)!!
        // Replaces the template PDF with two blank pages; PDPage() defaults to US Letter, 612 by
        // 792 points, matching the size of the page added to the JSON below.
        PDDocument().use { pdf -> repeat(2) { pdf.addPage(PDPage()) }; pdf.save(File(template.templatePDFFile)) }
        val format = JSONObject(File(template.templateFile).readText())
        // A second page with no controls, so the JSON and the PDF both describe two pages.
        format.getJSONObject("jsonTemplate").getJSONArray("pages").put(JSONObject("{\"pageNum\":1,\"size\":{\"width\":612,\"height\":792},\"controls\":[]}"))
        File(template.templateFile).writeText(format.toString())
        reopen(DocumentEditorActivity.MODE_EDIT)

        editor.findViewById<View>(R.id.page_num_container).performClick()
        idle(100)
        val sheet = editor.supportFragmentManager.findFragmentByTag("thumb_slider") as DocumentThumbBottomSheet
        val thumbs = sheet.view!!.findViewById<RecyclerView>(R.id.recycle_view)
        TestServer.waitFor { thumbs.childCount == 2 }
        // Waits up to 3000 ms until the template PDF has no open handles.
        TestServer.waitFor(3000) { TestServer.openFiles(File(template.templatePDFFile)) == 0 } // neither the editor nor the sheet leaves the PDF open
        // Thumbnails carry zero-based page numbers, while the page label counts from 1, as in "2
        // of 2".
        assertEquals(listOf(0, 1), sheet.items.map { it.pageNumber })
        thumbs.getChildAt(1).performClick()
        // The pager is checked only after the clock has moved on, giving the page change time to
        // run.
        idle(600)
        assertEquals(1, editor.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals("2 of 2", editor.findViewById<android.widget.TextView>(R.id.page_num).text.toString())
    }

    /** Takes what the app hands to the print framework. */
    @Implements(PrintManager::class)
    class PrintCapture {
        /**
         * Robolectric calls this in place of PrintManager.print; it keeps the adapter in the
         * companion and returns no print job.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { printed = adapter }
        companion object { var printed: PrintDocumentAdapter? = null }
    }

    /**
     * Extracts all text of a PDF with PDFBox; use closes the document afterwards.
     */
    private fun text(pdf: File) = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }

    @Test
    @Config(shadows = [PrintCapture::class])
    fun missingFilesAreDownloadedThenViewedExportedPrintedAndMailed() {
        type("inspector", "Jane Doe")
        control<View>("safe").performClick()
        editor.onBackPressed()
        // The upload runs synchronously, so the document has a server id before its local copy is
        // removed.
        Robolectric.buildService(TrexaUploadService::class.java).create().get().performTask()
        val document = DocumentRepo(home).findById(docId)!!
        assertTrue(document.serverId > 0)
        // Removes the data rows and the document folder and marks the files as not downloaded, so
        // opening must fetch them from the server again.
        DocumentDataRepo(home).deleteByDocumentId(docId)
        TrexaFileUtils(home).getDocumentDIR(document).deleteRecursively()
        document.isFilesDownloaded = false
        DocumentRepo(home).save(document)

        // Opening through the list is expected to download the missing files and start the editor.
        list().checkAndOpenDocument(document)
        openEditor(home)
        assertEquals(mapOf("inspector" to "Jane Doe", "safe" to "true"), values().filterKeys { it == "inspector" || it == "safe" })
        // An archive may list no folder entries for its nested files.
        val zip = File(home.cacheDir, "nested.zip")
        // The archive holds only a file entry with a nested path and no folder entry; unzip must
        // still create the parent folders.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("attachments/note.txt")); it.write(1) }
        TrexaFileUtils.unzip(zip, File(home.cacheDir, "nested"))
        assertTrue(File(home.cacheDir, "nested/attachments/note.txt").exists())

        val pm = shadowOf(home.packageManager)
        val viewer = ComponentName("pdf.app", "pdf.app.View")
        val mail = ComponentName("mail.app", "mail.app.Compose")
        // Registers a PDF viewer and a mailto handler in the shadow package manager, so the app's
        // implicit intents resolve.
        pm.addActivityIfNotPresent(viewer)
        pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        pm.addActivityIfNotPresent(mail)
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        // Opens the more menu, waits until it has more than item rows, taps the row at that index
        // and waits for done; rows 2, 3 and 4 lead to view, print and mail.
        fun menu(item: Int, done: () -> Boolean) {
            editor.findViewById<View>(R.id.more_btn).performClick()
            TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recycle_view)?.childCount ?: 0 > item }
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_view).getChildAt(item).performClick()
            TestServer.waitFor(condition = done)
        }
        // An image with a note gets a page of its own, the note under the image.
        val image = File(TrexaFileUtils(home).getDocAttachmentDir(document), "door.jpg").apply { parentFile!!.mkdirs() }
        // A 60x40 image attached with the note "Front door"; the exported PDF must contain that
        // note.
        image.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        AttachmentRepo(home).create(Attachment().apply { _documentId = docId; file_name = image.name; attachment_notes = "Front door"
            userId = document.userId; type = AttachmentType.image; createdDate = java.util.Date() })
        // Set inside the done lambdas; nextStartedActivity removes the intent it returns.
        var started: Intent? = null
        menu(2) { started = shadowOf(editor).nextStartedActivity; started != null }
        assertEquals("application/pdf", started!!.type)
        // The exported PDF's temp file is named from the template's server id.
        val pdf = TrexaFileUtils(editor).getTempPDFFile("${document.templateServerId}")
        assertTrue(text(pdf).contains("Jane Doe"))
        assertTrue(text(pdf).contains("Front door"))

        menu(3) { PrintCapture.printed != null }
        val printed = File(editor.cacheDir, "printed.pdf")
        // Runs the captured adapter's onWrite into printed.pdf with a callback that does nothing,
        // then checks the typed text is in the output.
        PrintCapture.printed!!.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE),
            CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        assertTrue(text(printed).contains("Jane Doe"))
        // The export is deleted before mailing, so the mail step must produce the PDF again.
        pdf.delete()

        menu(4) { started = shadowOf(editor).nextStartedActivity; started != null }
        assertEquals(mail, started!!.component)
        // The attached stream's last path segment must be the export's file name.
        assertEquals(pdf.name, started!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        assertTrue(pdf.exists())

        // AsyncTask.execute(Runnable) uses the serial executor, so this latch holds any task
        // queued after it until countDown.
        val gate = java.util.concurrent.CountDownLatch(1)
        android.os.AsyncTask.execute { gate.await() } // the viewer's load waits behind this task
        val docViewer = Robolectric.buildActivity(DocumentViewer::class.java, DocumentViewer.getIntent(home, "Site", docId)).setup().get()
        // The attachment menu is clicked while the load is still held; finally releases the latch
        // even if the click throws.
        try { shadowOf(docViewer).clickMenuItem(R.id.action_view_attachment) } finally { gate.countDown() } // tapped while the pages load
        TestServer.waitFor { docViewer.items.isNotEmpty() }
        // Waits until the first item's file is no longer open.
        TestServer.waitFor { TestServer.openFiles(docViewer.items[0].file) == 0 } // the pages shown close it too
        assertEquals("Site", docViewer.title)
        // Exactly one page is expected in the viewer.
        assertEquals(1, docViewer.findViewById<ViewPager>(R.id.pager).adapter!!.count)
    }
}
