/*
 * Lists, records, plays, renames and deletes the audio attachments of one document for the current
 * user. Every list refresh goes through loadData, which queries attachmentRepo on a background
 * AsyncTask and then swaps the contents of the shared items list that the adapter displays.
 * Tapping a row opens a player fragment. The add button checks the microphone permission, opens a
 * recorder fragment, then asks for a title before saveAudio copies the recording into the
 * document's attachment folder and stores an Attachment row. Saving, deleting and renaming each
 * end with loadData, and saving and deleting also reset the document's mode to editing through
 * updateDoc.
 */
package com.melvovex.trexa

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import com.melvovex.trexa.adapter.AudioAttachmentListAdapter
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.fragments.AudioPlayerFrag
import com.melvovex.trexa.fragments.AudioRecorderFrag
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.VerticalItemDecorator

import kotlinx.android.synthetic.main.activity_audio_attachment.*
import kotlinx.android.synthetic.main.rename_dlg.view.*

import java.io.File
import java.util.Date

/**
 * Suppressions cover the unchecked ArrayList cast in loadData and the anonymous listener objects
 * written as object literals instead of lambdas.
 */
@Suppress("UNCHECKED_CAST", "ObjectLiteralToLambda")
class AudioAttachmentActivity : BaseActivity() {
    companion object {
        /**
         * Builds the launch intent; putExtra returns the same Intent, so the let block yields it.
         * A mode of 1 hides the add button in onCreate, while the default of 0 leaves it visible.
         */
        fun getIntent(context: Context, document: Document, mode: Int = 0): Intent {
            return Intent(context, AudioAttachmentActivity::class.java).let {
                it.putExtra("ITEM", document)
                it.putExtra("MODE", mode)
            }
        }
    }

    /**
     * Holds the last player fragment shown by a row tap; removePlayerFrag removes it from the
     * fragment manager but does not reset this reference.
     */
    var audioPlayerFrag: AudioPlayerFrag? = null
    private var audioRecorderFrag: AudioRecorderFrag? = null
    /**
     * Set on every row tap, including the more button, and reset to null when playback stops or
     * the player is removed.
     */
    var currentPlayingItem: Attachment? = null
    private val documentRepo: DocumentRepo by lazy { DocumentRepo(this) }
    internal val attachmentRepo: AttachmentRepo by lazy { AttachmentRepo(this) }
    /**
     * Read from the "ITEM" extra on first access, so the activity must be started with getIntent;
     * if that extra is missing, the cast throws the first time this is read.
     */
    internal val document: Document by lazy { intent.getSerializableExtra("ITEM") as Document }
    internal val mode: Int by lazy { intent.getIntExtra("MODE", 0) }
    /**
     * The same list instance is handed to the adapter, so loadData refreshes the screen by
     * clearing and refilling it in place rather than replacing it.
     */
    internal val items: ArrayList<DocumentListItem> = ArrayList()
    internal val fileUtils: TrexaFileUtils by lazy { TrexaFileUtils(this) }
    val adapter: AudioAttachmentListAdapter by lazy {
        AudioAttachmentListAdapter(
            this,
            mode,
            items,
            object : MyRecycleViewItemClickListener {
                override fun onItemClick(position: Int, action: Int, view: View) {
                    // Each position maps to an Attachment because loadData only ever fills items
                    // with attachment rows.
                    var item = items[position].dataObject as Attachment
                    currentPlayingItem = item
                    // The more button opens the rename/trash sheet; any other action plays the
                    // row's file from the document's attachment folder.
                    if (action == MyRecycleViewItemClickListener.MORE_BTN_CLICK) {
                        showMoreActions(item)
                    } else {
                        var audioFile = fileUtils.getDocAttachmentFile(document, item.file_name)
                        audioPlayerFrag = AudioPlayerFrag.showFragment(
                            com.trexa.eform.R.id.content_view,
                            this@AudioAttachmentActivity,
                            audioFile,
                            object : AudioPlayerFrag.PlayerListener {
                                override fun onError(e: Exception) {
                                    u.msgUtils.showError(e)
                                }

                                // Both play and stop reload the list, and stop also clears
                                // currentPlayingItem first, so the reload happens after that state
                                // has changed.
                                override fun onPlay() {
                                    loadData()
                                }

                                override fun onStop() {
                                    currentPlayingItem = null
                                    loadData()
                                }

                                override fun onPause() {

                                }

                            })
                    }
                }

            })
    }

    /**
     * Sets up the toolbar with an up arrow and a vertical list with 1dp dividers, wires the add
     * button and pull-to-refresh, then starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_attachment)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycle_view.addItemDecoration(VerticalItemDecorator(Utils.convertDpToPixel(1.0f, this)))
        recycle_view.isNestedScrollingEnabled = true
        recycle_view.layoutManager = mLayoutManager
        recycle_view.setHasFixedSize(true)
        recycle_view.itemAnimator = DefaultItemAnimator()
        // Reading adapter here triggers its lazy creation, which captures mode and items as they
        // are at this point.
        recycle_view.adapter = adapter
        add_btn.setOnClickListener {
            addNewAudio()
        }
        swipe_refresh.setOnRefreshListener {
            loadData()
        }
        loadData()
        // Mode 1 is view-only: the list still loads and plays, but new recordings cannot be added
        // from this screen.
        if (mode == 1) {
            add_btn.visibility = View.GONE
        }
    }

    /**
     * Stops any open player before an action that changes the list; the list is reloaded even when
     * no player was shown.
     */
    private fun removePlayerFrag() {
        if (audioPlayerFrag != null) {
            supportFragmentManager.beginTransaction().remove(audioPlayerFrag!!).commit()
        }
        currentPlayingItem = null
        loadData()
    }

    /**
     * Clears the player first so recording never overlaps with playback.
     */
    private fun addNewAudio() {
        removePlayerFrag()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // When the user has already denied the permission once, an explanation dialog is shown
            // and no request is made; otherwise the system prompt is shown with request code 9999.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                u.msgUtils.showPermissionDialog(
                    R.string.permission_audio_title,
                    R.string.permission_audio_message
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.RECORD_AUDIO), 9999
                )
            }
        } else {
            startRecording()
        }
    }

    /**
     * Handles the answer to the 9999 request made by addNewAudio; other request codes are ignored.
     */
    fun audioOnRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            9999 -> {
                // An empty result array counts as a denial and shows the same permission dialog.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recording starts one second after the grant, on the looper of the thread
                    // that created this Handler.
                    Handler().postDelayed({
                        startRecording()
                    }, 1000)
                } else {
                    u.msgUtils.showPermissionDialog(
                        R.string.permission_audio_title,
                        R.string.permission_audio_message
                    )
                }
            }
        }
    }

    /**
     * Records into a temporary file; the recording only becomes an attachment if the user confirms
     * a title in the dialog shown by onComplete.
     */
    private fun startRecording() {
        var tempAudioFile = fileUtils.getTempAudioFile()
        var listener = object : AudioRecorderFrag.RecordingListener {
            override fun onComplete(file: File) {
                var alertView =
                    LayoutInflater.from(this@AudioAttachmentActivity)
                        .inflate(R.layout.rename_dlg, null)
                // Pre-fills the title with one more than the existing audio count for this
                // document and user, so with 2 recordings the default is "New recording (3)". A
                // null current user throws here.
                alertView.name_edtx.setText(
                    "New recording (" + (attachmentRepo.getAttachmentCountByType(
                        document._id,
                        AttachmentType.audio,
                        u.getCurrentUser()!!._id,
                        false
                    ) + 1) + ")"
                )
                // Both buttons get null listeners here and real ones after show(), because
                // getButton only returns the buttons once the dialog has been shown.
                val dialog = AlertDialog.Builder(this@AudioAttachmentActivity, R.style.TrexaDialog)
                    .setTitle(R.string.title_new_audio)
                    .setCancelable(false)
                    .setView(alertView)
                    .setNegativeButton(
                        R.string.lbl_cancel,
                        null
                    )
                    .setPositiveButton(R.string.lbl_save, null)
                    .create()
                // Selecting the pre-filled text lets typing replace the default title in one step.
                dialog.setOnShowListener {
                    alertView.name_edtx.selectAll()
                }
                dialog.show()
                // Replacing the positive button's listener stops the automatic dismiss, so a blank
                // title shows an error and the dialog stays open.
                var listener = View.OnClickListener {
                    if (alertView.name_edtx.text.isNullOrBlank()) {
                        u.msgUtils.showMessageDlg(R.string.err_please_enter_title)
                    } else {
                        saveAudio(alertView.name_edtx.text.toString(), file)
                        dialog.dismiss()
                    }
                }
                // Cancelling discards the recording by deleting the temporary file.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener {
                        file.delete()
                        dialog.dismiss()
                    }
                val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                btnPositive.setOnClickListener(listener)
                // Keeps Save disabled whenever the title is blank, in addition to the check in the
                // click listener.
                alertView.name_edtx.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                        btnPositive.isEnabled = !p0.isNullOrBlank()
                    }

                    override fun beforeTextChanged(
                        p0: CharSequence?,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {

                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                })
                dialog.show()
                // Forces the keyboard open so the title can be edited straight away.
                dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }

            override fun onCancel() {

            }
        }
        audioRecorderFrag = AudioRecorderFrag.showFragment(
            this,
            AudioRecorderFrag.RecordsParams(tempAudioFile, 60000, listener)
        )
    }

    /**
     * Runs the copy and the database insert off the main thread; the AsyncTask returns either the
     * saved Attachment or the caught Exception, and onPostExecute branches on that type.
     */
    internal fun saveAudio(title: String, audioFile: File) {
        object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg params: Void?): Any {
                try {
                    // The copy keeps the temporary file's name, and that name is stored as
                    // file_name, which getDocAttachmentFile later uses to find the file for
                    // playback and deletion.
                    var destFile = File(fileUtils.getDocAttachmentDir(document), audioFile.name)
                    fileUtils.copyFile(audioFile, destFile)
                    var attachment = Attachment()
                    attachment._documentId = document._id
                    attachment.type = AttachmentType.audio
                    attachment.file_name = destFile.name
                    // A null current user throws here, inside the try, so it is reported as an
                    // error and nothing is saved.
                    attachment.userId = u.getCurrentUser()!!._id
                    attachment.mimeType = Utils.getMimeType(destFile.absolutePath)
                    attachment.createdDate = Date()
                    attachment.attachment_notes = title
                    attachmentRepo.save(attachment)
                    updateDoc()
                    // The temporary file is deleted only after the copy, the insert and the
                    // document update have all run; if any earlier step throws, the temporary file
                    // is left on disk.
                    audioFile.delete()
                    return attachment
                } catch (e: Exception) {
                    return e
                }

            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    u.msgUtils.showError(result)
                } else {
                    loadData()
                }
            }
        }.execute()
    }

    /**
     * Fetches the audio attachments for this document and the current user in the background,
     * wraps each one as an ITEM row, and hands back either the list or the caught Exception.
     */
    internal fun loadData() {
        object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg params: Void?): Any {
                try {
                    val list = ArrayList<DocumentListItem>()
                    attachmentRepo.getAttachmentByType(
                        document._id,
                        AttachmentType.audio,
                        u.getCurrentUser()?._id,
                        false
                    ).map {
                        // map is used only to fill list; its own return value is discarded.
                        list.add(DocumentListItem(DocumentListItem.ITEM, it))
                    }
                    return list
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                // The refresh spinner is stopped whether the load succeeded or failed.
                swipe_refresh.isRefreshing = false
                if (result is ArrayList<*>) {
                    items.clear()
                    items.addAll(result as ArrayList<DocumentListItem>)
                    adapter.notifyDataSetChanged()
                    // An empty result shows the empty-state view in place of the list.
                    if (items.isEmpty()) {
                        empty_search_container.visibility = View.VISIBLE
                        recycle_view.visibility = View.GONE
                    } else {
                        empty_search_container.visibility = View.GONE
                        recycle_view.visibility = View.VISIBLE
                    }
                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                    result.printStackTrace()
                }
            }

        }.execute()
    }

    /**
     * Always reports RESULT_CANCELED to the caller, even after recordings were added or deleted.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    /**
     * Only the toolbar's up arrow is handled; it behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * Sets the stored document's mode to editing after its attachments change. It runs on the
     * caller's thread, which is the background thread in saveAudio and the main thread in
     * deleteAudio.
     */
    private fun updateDoc() {
        try {
            var doc = documentRepo.findById(document._id)
            doc?.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
            // A document that cannot be found makes this !! throw; the catch only prints the stack
            // trace, so callers still go on to their success path.
            documentRepo.updateDocument(doc!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes every permission result to the recorder fragment when one exists, after the base
     * class has handled it; before any recording, the answer to addNewAudio's request goes to
     * audioOnRequestPermissionsResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        audioRecorderFrag?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            ?: audioOnRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Shows a bottom sheet with rename and trash for the tapped attachment.
     */
    internal fun showMoreActions(item: Attachment) {
        val menuItems = ArrayList<AppMenuItems>()
        menuItems.add(AppMenuItems(R.drawable.ic_rename, R.string.menu_rename))
        menuItems.add(AppMenuItems(R.drawable.ic_trash, R.string.menu_trash))
        val menuFrag =
            BottomSheetMenu.getInstance(menuItems, object : MyRecycleViewItemClickListener {
                override fun onItemClick(position: Int, action: Int, view: View) {
                    // The action is chosen by the item's icon resource rather than by its
                    // position, so the order of entries can change without breaking this dispatch.
                    when (menuItems[position].icon) {
                        R.drawable.ic_rename -> {
                            rename(item)
                        }
                        R.drawable.ic_trash -> {
                            deleteAudio(item)
                        }
                    }
                }

            })
        menuFrag.show(supportFragmentManager, "more_item")
    }

    /**
     * Reuses the title dialog layout, filled with the current title, and keeps it open on blank
     * input in the same way as the new-recording dialog.
     */
    private fun rename(item: Attachment) {
        val alertView = LayoutInflater.from(this).inflate(R.layout.rename_dlg, null)
        alertView.name_edtx.setText(item.attachment_notes)
        val dialog = AlertDialog.Builder(this, R.style.TrexaDialog)
            .setTitle(R.string.title_rename_audio)
            .setCancelable(false)
            .setView(alertView)
            .setNegativeButton(
                R.string.lbl_cancel,
                null
            )
            .setPositiveButton(R.string.lbl_rename, null)
            .create()
        dialog.setOnShowListener {
            alertView.name_edtx.selectAll()
        }
        dialog.show()
        var listener = View.OnClickListener {
            if (alertView.name_edtx.text.isNullOrBlank()) {
                u.msgUtils.showMessageDlg(R.string.err_doc_name_req)
            } else {
                item.attachment_notes = alertView.name_edtx.text.toString()
                // The updated title is saved on the main thread, and the list reload afterwards
                // runs in the background.
                attachmentRepo.save(item)
                loadData()
                dialog.dismiss()
            }
        }
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnPositive.setOnClickListener(listener)
        alertView.name_edtx.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                btnPositive.isEnabled = !p0.isNullOrBlank()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        dialog.show()
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Closes any open player before asking for confirmation, so the file is not being played when
     * it is deleted.
     */
    private fun deleteAudio(audioItem: Attachment) {
        removePlayerFrag()
        u.msgUtils.showCnfDialog(
            getString(R.string.lbl_delete),
            getString(R.string.msg_delete_image_msg),
            DialogInterface.OnClickListener { dialogInterface, i ->
                if (Utils.validStr(audioItem.file_name)) {
                    // The file is removed only when the stored file name passes Utils.validStr;
                    // the database row is then removed separately.
                    val audioFile = fileUtils.getDocAttachmentFile(document, audioItem.file_name)
                    audioFile.delete()
                }
                // A row whose id is not positive has no stored record to delete, but the document
                // is still marked as editing afterwards.
                if (audioItem._id > 0) {
                    attachmentRepo.delete(audioItem._id)
                }
                updateDoc()
                u.msgUtils.showToast(R.string.msg_delete_audio_success)
                // Reloads the list so the deleted row disappears and the empty-state view appears
                // if no recordings remain.
                loadData()
            })
    }
}
