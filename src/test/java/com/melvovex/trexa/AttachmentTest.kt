/*
 * Creates a new document from server template 1 and tests the editor's attach sheet: images (row
 * 0), voice memos (row 1) and files (row 2). openEditor sets the shared editor field, and docId,
 * document and stored all read from it, so it must run first. Screens are opened from the intents
 * each one starts, through TestServer.next and open. Results are handed back by hand with
 * receiveResult or returnTo. Each step is checked three ways: in the UI, in the AttachmentRepo
 * rows for the current user, and in the files under the document's attachment folder. Two tests
 * rewrite the template's document_format.json before openEditor, so the editor reads the changed
 * rules.
 */
package com.melvovex.trexa

import android.Manifest
import com.melvovex.trexa.TestServer.next
import com.melvovex.trexa.TestServer.open
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import com.flask.colorpicker.ColorPickerView
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.fragments.AudioRecorderFrag
import com.melvovex.trexa.fragments.DocErrorBottomSheet
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.view.drawing.CanvasView
import com.melvovex.trexa.web.service.TrexaSyncService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.io.OutputStream

/** Image, voice and file attachments of a new "Site Inspection" document, reached from the editor's attach button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentTest : ServerTest() {
    /**
     * Set only by openEditor; docId, document, stored and attach all fail until it has run.
     */
    private lateinit var editor: DocumentEditorActivity
    private val docId get() = editor.intent.getLongExtra("DOC_ID", -1)
    private val document get() = DocumentRepo(editor).findById(docId)!!
    /**
     * Reads the document's attachments of one type for the current user straight from the
     * database, independent of any screen's list.
     */
    private fun stored(type: AttachmentType) = AttachmentRepo(editor).getAttachmentByType(docId, type, UtilWrapper(editor).currentUser!!._id, false)

    private fun openEditor() {
        val home = TestServer.home()
        // Runs the sync service's task directly, so template 1 is stored locally before
        // findByServerId looks it up; otherwise the !! below throws.
        Robolectric.buildService(TrexaSyncService::class.java).create().get().performTask()
        (home.supportFragmentManager.findFragmentById(R.id.content_frame_view) as DocumentListFrag)
            .createDOC(TemplateRepo(home).findByServerId(1, UtilWrapper(home).currentUser!!._id)!!)
        // Creating a document asks for confirmation first; pressing the positive button starts the
        // editor.
        TestServer.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The editor is used only once its pages are loaded, and storage permission is granted so
        // attachment files can be written.
        editor = loaded(open(next(home)))
        shadowOf(editor.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Kotlin's elvis binds tighter than >, so a null adapter counts as 0 pages and keeps the wait
     * going.
     */
    private fun loaded(e: DocumentEditorActivity) = e.also { TestServer.waitFor { e.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0 > 0 } }

    /** Hands the finished screen's result back to the screen that started it. */
    private fun returnTo(parent: Activity, request: Intent, child: Activity) {
        TestServer.waitFor { child.isFinishing }
        // Passes on the child's own result code and intent, so the parent handles exactly what the
        // child set.
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Taps a row of the bottom sheet or list shown last. */
    private fun sheetRow(position: Int) {
        // After idling, the wait requires more children than the tapped position, so position 1
        // needs at least two rows.
        shadowOf(Looper.getMainLooper()).idle() // the sheet is shown
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recycle_view)?.childCount ?: 0 > position }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_view).getChildAt(position).performClick()
    }

    private fun row(a: Activity, id: Int = 0): View {
        TestServer.waitFor { a.findViewById<RecyclerView>(R.id.recycle_view).childCount > 0 }
        // Taps the first visible child, which is the only attachment in each list at the moments
        // the tests use it; a non-zero id picks a button inside that row.
        val row = a.findViewById<RecyclerView>(R.id.recycle_view).getChildAt(0)
        return if (id == 0) row else row.findViewById(id)
    }

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Taps attach, picks a sheet row by kind, and returns the screen that row started.
     */
    private fun attach(kind: Int, from: Activity = editor): Activity = from.findViewById<View>(R.id.attach_btn).performClick().let { sheetRow(kind); open(next(from)) }

    /**
     * Writes a 100×100 PNG filled with one colour and closes the stream.
     */
    private fun png(out: OutputStream, color: Int) = out.use { Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

    /**
     * Registers a placeholder handler for the intent, so the app finds an activity for it and
     * starts it.
     */
    private fun handlerFor(intent: Intent) = shadowOf(editor.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } })

    /** Opens the image list (which goes straight to AddImage while empty) and picks a white image from the gallery. */
    private fun imageFromGallery(): Triple<ImageAttachmentActivity, Intent, AddImage> {
        handlerFor(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        val list = attach(0) as ImageAttachmentActivity
        // The empty list starts AddImage at once. Its request is kept so AddImage's result can
        // later be returned to the list.
        val addRequest = next(list)
        val add = open<AddImage>(addRequest)
        TestServer.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = next(add)
        val white = File(add.cacheDir, "white.png").also { png(it.outputStream(), Color.WHITE) }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(white)))
        // A hidden progress bar marks the picked image as processed.
        TestServer.waitFor { add.findViewById<ProgressBar>(R.id.prg_bar).visibility == View.GONE }
        return Triple(list, addRequest, add)
    }

    @Test
    fun imageIsPickedSavedWithANoteRetakenWithTheCameraAndDeleted() {
        openEditor()
        val (list, addRequest, add) = imageFromGallery()
        add.findViewById<EditText>(R.id.note_edtx).setText("Front door")
        // A second pick given up keeps the first one.
        add.findViewById<View>(R.id.gallery_btn).performClick()
        shadowOf(add).receiveResult(next(add), Activity.RESULT_CANCELED, null)
        shadowOf(add).clickMenuItem(R.id.action_save)
        returnTo(list, addRequest, add)
        TestServer.waitFor { list.adapter.itemCount == 1 }
        val saved = stored(AttachmentType.image).single()
        assertEquals("Front door", saved.attachment_notes)
        assertTrue(TrexaFileUtils(list).getDocAttachmentFile(document, saved.file_name).exists())
        // Opens the same document read-only: the image list there has no add button, and the note
        // is shown but disabled.
        val viewer = loaded(open(DocumentEditorActivity.getIntent(editor, docId, DocumentEditorActivity.MODE_READ_ONLY)))
        val readOnly = attach(0, viewer) as ImageAttachmentActivity
        assertEquals(View.GONE, readOnly.findViewById<View>(R.id.add_btn).visibility)
        row(readOnly).performClick()
        val shown = open<AddImage>(next(readOnly)).findViewById<EditText>(R.id.note_edtx)
        assertEquals("Front door", shown.text.toString())
        assertFalse(shown.isEnabled)

        handlerFor(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        row(list).performClick()
        val editRequest = next(list)
        val edit = open<AddImage>(editRequest)
        edit.findViewById<View>(R.id.camera_btn).performClick()
        val capture = next(edit)
        // A camera writes to the EXTRA_OUTPUT Uri and returns no data intent, which is how the
        // result is given below.
        png(edit.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!, Color.BLUE)
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null)
        TestServer.waitFor { edit.findViewById<ProgressBar>(R.id.prg_bar).visibility == View.GONE }
        shadowOf(edit).clickMenuItem(R.id.action_save)
        returnTo(list, editRequest, edit)
        // A retaken image is saved under a new file name, so the wait is for the name to change.
        TestServer.waitFor { stored(AttachmentType.image).single().file_name != saved.file_name }
        val retaken = TrexaFileUtils(list).getDocAttachmentFile(document, stored(AttachmentType.image).single().file_name)
        // A re-encoded image starts with the JPEG marker byte 0xFF, unlike the PNG that was
        // written.
        assertEquals(0xFF.toByte(), retaken.readBytes()[0]) // scaled: written again as a JPEG
        // The centre pixel must be almost pure blue; the thresholds allow for JPEG loss.
        assertTrue(BitmapFactory.decodeFile(retaken.path).getPixel(50, 50).let { Color.blue(it) > 240 && Color.red(it) < 16 })

        // Only the note changes when a gallery pick is given up.
        row(list).performClick()
        val noteRequest = next(list)
        val noteEdit = open<AddImage>(noteRequest)
        noteEdit.findViewById<View>(R.id.gallery_btn).performClick()
        shadowOf(noteEdit).receiveResult(next(noteEdit), Activity.RESULT_CANCELED, null)
        noteEdit.findViewById<EditText>(R.id.note_edtx).setText("Back door")
        shadowOf(noteEdit).clickMenuItem(R.id.action_save)
        returnTo(list, noteRequest, noteEdit)
        TestServer.waitFor { stored(AttachmentType.image).single().attachment_notes == "Back door" }
        // With the gallery pick cancelled, the file name must stay the camera image's; only the
        // note changes.
        assertEquals(retaken.name, stored(AttachmentType.image).single().file_name)

        // Row 1 of the row's options sheet deletes. After confirming, the list row, the database
        // row and the file must all be gone.
        row(list, R.id.more_btn).performClick()
        sheetRow(1)
        confirm()
        TestServer.waitFor { list.adapter.itemCount == 0 }
        assertTrue(stored(AttachmentType.image).isEmpty())
        assertFalse(retaken.exists())
        // An image without a file name, as a downloaded document's attachment list may hold, is listed too.
        AttachmentRepo(editor).create(Attachment().apply { _documentId = docId; userId = document.userId; type = AttachmentType.image; createdDate = java.util.Date() })
        row(attach(0))
    }

    @Test
    fun strokeDrawnInTheImageEditorIsBurntIntoTheImage() {
        val format = File(TestServer.dataDir, "templates/1/document_format.json")
        // The format is rewritten before openEditor, so the editor reads the new value.
        format.writeText(format.readText().replace("\"imageQuality\":8", "\"imageQuality\":10")) // a pick is kept as it is
        openEditor()
        val (_, _, add) = imageFromGallery()
        add.findViewById<View>(R.id.annotate_btn).performClick()
        val annotate = next(add)
        // The annotate intent names the image file. It is decoded now so a corner can be compared
        // after editing.
        val file = File(annotate.getStringExtra("FILE")!!)
        val before = BitmapFactory.decodeFile(file.path)
        val imageEditor = open<ImageEditor>(annotate)
        val canvas = imageEditor.findViewById<CanvasView>(R.id.canvas_view)
        // Touch coordinates below are fractions of the canvas width, so the canvas must be sized
        // first.
        TestServer.waitFor { canvas.layoutParams.width > 0 }
        imageEditor.findViewById<View>(R.id.draw_color_btn).performClick()
        val colours = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as ColorPickerView
        TestServer.waitFor { colours.width > 0 }
        // The centre of that cell is 3.5 cells across and 1.5 down; with a width of 500, for
        // example, cell is 100 and the tap lands at (350, 150).
        val cell = colours.width / 5f // a blue swatch: second row, fourth column
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, cell * 3.5f, cell * 1.5f, 0)) }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val w = canvas.layoutParams.width.toFloat()
        // One stroke along the diagonal from 10% to 90% of the canvas width on both axes.
        listOf(MotionEvent.ACTION_DOWN to 0.1f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.9f, MotionEvent.ACTION_UP to 0.9f)
            .forEach { (action, at) -> canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, w * at, w * at, 0)) }
        imageEditor.findViewById<View>(R.id.save_btn).performClick()
        returnTo(add, annotate, imageEditor)
        val after = BitmapFactory.decodeFile(file.path)
        // Non-white pixels on the image's diagonal must lean blue. The corner at (90, 10), off the
        // stroke, must be unchanged.
        val drawn = (10 until 90).map { after.getPixel(it, it) }.filter { it != Color.WHITE }
        assertTrue(drawn.isNotEmpty() && drawn.all { Color.blue(it) > Color.red(it) })
        assertEquals(before.getPixel(90, 10), after.getPixel(90, 10))
    }

    @Test
    fun voiceMemoIsRecordedNamedPlayedRenamedAndDeleted() {
        openEditor()
        val audio = attach(1) as AudioAttachmentActivity
        audio.findViewById<View>(R.id.add_btn).performClick()
        // Grants whatever the add button requested and reports the grant back, as the system
        // would.
        val asked = shadowOf(audio).lastRequestedPermission // the user allows the microphone
        shadowOf(audio.application).grantPermissions(*asked.requestedPermissions)
        audio.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Recording has started once the recorder fragment holds a non-null mRecorder.
        TestServer.waitFor { (audio.supportFragmentManager.findFragmentByTag("audio_recorder") as? AudioRecorderFrag)?.mRecorder != null }
        val recorder = audio.supportFragmentManager.findFragmentByTag("audio_recorder") as AudioRecorderFrag
        recorder.params.file.writeBytes(ByteArray(512) { it.toByte() }) // what the microphone gave
        (recorder.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.name_edtx) != null }
        val name = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name_edtx)
        assertEquals("New recording (1)", name.text.toString())
        name.setText("Boiler noise")
        confirm()
        TestServer.waitFor { audio.adapter.itemCount == 1 }
        val memo = stored(AttachmentType.audio).single()
        assertEquals("Boiler noise", memo.attachment_notes)
        val file = TrexaFileUtils(audio).getDocAttachmentFile(document, memo.file_name)
        // The stored copy has the same 512 bytes that were written into the recorder's file.
        assertEquals(512L, file.length())
        audio.findViewById<View>(R.id.add_btn).performClick() // a second recording, left with back
        TestServer.waitFor { (audio.supportFragmentManager.findFragmentByTag("audio_recorder") as? AudioRecorderFrag)?.mRecorder != null }
        val left = (audio.supportFragmentManager.findFragmentByTag("audio_recorder") as AudioRecorderFrag).params.file.apply { writeBytes(ByteArray(64)) }
        (audio.supportFragmentManager.findFragmentByTag("audio_recorder") as AudioRecorderFrag).dialog!!.onBackPressed()
        TestServer.waitFor { !left.exists() }
        // Keeping the dialog shown so far lets the wait tell the player's new error dialog apart
        // from it.
        val shown = ShadowDialog.getLatestDialog()
        row(audio).performClick() // the player does not know this audio yet: an error, no crash
        TestServer.waitFor { ShadowDialog.getLatestDialog() !== shown && ShadowDialog.getLatestDialog().isShowing }
        // Closes the failed player before the next try.
        audio.audioPlayerFrag!!.view!!.findViewById<View>(R.id.close_btn).performClick()

        // Every source now reports 3000 ms with no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        row(audio).performClick()
        TestServer.waitFor { audio.audioPlayerFrag?.mediaPlayer?.isPlaying == true }
        val player = audio.audioPlayerFrag!!
        // While playing, play_btn pauses.
        player.view!!.findViewById<View>(R.id.play_btn).performClick()
        assertFalse(player.mediaPlayer!!.isPlaying)
        // One key step on the seek bar; at a twentieth of the 3000 ms clip, that is 150 ms.
        player.view!!.findViewById<SeekBar>(R.id.seek_bar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        TestServer.waitFor { player.mediaPlayer!!.currentPosition == 150 } // a twentieth further
        player.view!!.findViewById<View>(R.id.play_btn).performClick()
        // Resuming plays out the 3000 ms clip, after which the player is released and no item
        // counts as playing.
        TestServer.waitFor { player.mediaPlayer == null && audio.currentPlayingItem == null } // played to the end

        row(audio, R.id.more_btn).performClick()
        // Row 0 of the options sheet renames. The stored note changes right after confirming, with
        // no wait.
        sheetRow(0)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name_edtx).setText("Boiler hum")
        confirm()
        assertEquals("Boiler hum", stored(AttachmentType.audio).single().attachment_notes)

        row(audio, R.id.more_btn).performClick()
        // Row 1 deletes; the adapter empties and the file is removed.
        sheetRow(1)
        confirm()
        TestServer.waitFor { audio.adapter.itemCount == 0 }
        assertFalse(file.exists())
    }

    @Test
    fun pickedFileIsCopiedListedOpenedAndDeleted() {
        openEditor()
        val files = attach(2) as FileAttachmentActivity
        files.findViewById<View>(R.id.add_btn).performClick()
        // The add button starts a chooser wrapping the GET_CONTENT intent, which sits in
        // EXTRA_INTENT.
        val chooser = next(files)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = File(files.getExternalFilesDir("Pictures"), "report.txt").apply { writeText("roof ok") }
        // The pick is answered with a content Uri from the app's FileProvider authority, so it is
        // read through the content resolver, not from a path.
        shadowOf(files).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(files, "com.trexa.eform.fileprovider", picked)))
        TestServer.waitFor { files.adapter.itemCount == 1 }
        assertEquals("report.txt", stored(AttachmentType.file).single().file_name)
        // The copy is stored in the document's attachment folder under the picked file's name.
        val copy = TrexaFileUtils(files).getDocAttachmentFile(document, "report.txt")
        assertEquals("roof ok", copy.readText())

        row(files, R.id.open_btn).performClick()
        val view = next(files)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent's MIME type follows the .txt name, and its Uri must read back the copied
        // bytes.
        assertEquals("text/plain", view.type)
        assertArrayEquals("roof ok".toByteArray(), files.contentResolver.openInputStream(view.data!!)!!.readBytes())

        row(files, R.id.delete_btn).performClick()
        confirm()
        TestServer.waitFor { files.adapter.itemCount == 0 }
        assertFalse(copy.exists())

        // Two different files of the same name are both kept.
        val other = File(files.getExternalFilesDir("Pictures"), "site/report.txt").apply { parentFile!!.mkdirs(); writeText("walls ok") }
        for ((n, f) in listOf(picked, other).withIndex()) {
            files.findViewById<View>(R.id.add_btn).performClick()
            shadowOf(files).receiveResult(next(files), Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(files, "com.trexa.eform.fileprovider", f)))
            TestServer.waitFor { files.adapter.itemCount == n + 1 }
        }
        // The contents, not the names, are compared, since the second report.txt is stored under a
        // name other than the first's.
        assertEquals(setOf("roof ok", "walls ok"), stored(AttachmentType.file).map { TrexaFileUtils(files).getDocAttachmentFile(document, it.file_name).readText() }.toSet())
    }

    @Test
    fun templateAttachmentRulesAreListedAsErrorsUntilMet() {
        val format = File(TestServer.dataDir, "templates/1/document_format.json")
        // Images become required with at least 2, and a file becomes required; this is written
        // before openEditor so the editor reads it.
        format.writeText(format.readText()
            .replace("\"imageAttachment\":{\"isRequired\":false,\"minimumRequiredAttachment\":0", "\"imageAttachment\":{\"isRequired\":true,\"minimumRequiredAttachment\":2")
            .replace("\"fileAttachment\":{\"isRequired\":false", "\"fileAttachment\":{\"isRequired\":true"))
        openEditor()
        fun errors(): List<String> {
            editor.findViewById<View>(R.id.error_btn).performClick()
            TestServer.waitFor { editor.supportFragmentManager.findFragmentByTag("thumb_slider") is DocErrorBottomSheet }
            // Drops page-level entries and formats the rest as "title: message". It then dismisses
            // the sheet and waits until the fragment is gone, so the next call shows a fresh
            // sheet.
            return (editor.supportFragmentManager.findFragmentByTag("thumb_slider") as DocErrorBottomSheet).items
                .filter { !it.title.startsWith("Page") }.map { "${it.title}: ${it.message}" }
                .also { ShadowDialog.getLatestDialog().dismiss(); TestServer.waitFor { editor.supportFragmentManager.findFragmentByTag("thumb_slider") == null } }
        }
        assertEquals(listOf("Images required: Please add at least 2 images to this document.",
            "File required: Please attach a file to this document."), errors())

        // Inserts a row with the placeholder name "x" and writes no file; the assertions below
        // show the rules are met by rows alone.
        fun addStored(type: AttachmentType) = AttachmentRepo(editor).save(Attachment().apply {
            _documentId = docId; this.type = type; userId = UtilWrapper(editor).currentUser!!._id; file_name = "x"
        })
        addStored(AttachmentType.image)
        addStored(AttachmentType.file)
        assertEquals(listOf("Images required: Please add at least 2 images to this document."), errors())
        addStored(AttachmentType.image)
        assertEquals(emptyList<String>(), errors())

        // With one image left, row 1 of the error sheet must start ImageAttachmentActivity.
        AttachmentRepo(editor).delete(stored(AttachmentType.image).first()._id)
        editor.findViewById<View>(R.id.error_btn).performClick()
        sheetRow(1)
        assertEquals(ImageAttachmentActivity::class.java.name, next(editor).component!!.className)
    }
}
