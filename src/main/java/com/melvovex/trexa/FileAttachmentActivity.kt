/*
 * Shows the file attachments of one Document passed in the launching intent, and lets the user
 * add, open or delete them. onCreate binds the list to the shared items list, which loadData
 * refills on a background task. Adding or deleting a file changes both the disk and
 * AttachmentRepo, marks the document as being edited through updateDoc, and then calls loadData
 * again. Each added file is copied into the document's attachment directory and recorded by file
 * name only, so opening and deleting rebuild its path from the document and that name. Mode 1
 * hides the add button.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.OpenableColumns
import android.support.v4.content.FileProvider
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.melvovex.trexa.adapter.FileAttachmentListAdapter
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.PermissionRequestListener
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.VerticalItemDecorator

import kotlinx.android.synthetic.main.activity_file_attachment.*

import java.io.File
import java.io.FileOutputStream
import java.util.Date

class FileAttachmentActivity : BaseActivity() {

    /**
     * These are lazy, so they are built on first use, which happens in onCreate or in later
     * callbacks once the activity has a context.
     */
    private val fileUtils: TrexaFileUtils by lazy { TrexaFileUtils(this) }
    private val documentRepo: DocumentRepo by lazy { DocumentRepo(this) }
    private val attachmentRepo: AttachmentRepo by lazy { AttachmentRepo(this) }

    /**
     * Defaults to 0 when the "MODE" extra is absent; the value 1 hides the add button in onCreate,
     * and the mode is also passed to the adapter.
     */
    private val mode: Int by lazy {
        intent.getIntExtra("MODE", 0)
    }

    /**
     * The cast is unchecked, so the activity must be started with a Document under "ITEM", as
     * getIntent does, or the first access throws.
     */
    private val document: Document by lazy {
        intent.getSerializableExtra("ITEM") as Document
    }

    /**
     * Backing list shared with the adapter; only loadData's onPostExecute replaces its contents,
     * on the main thread, and then calls notifyDataSetChanged.
     */
    private val items = ArrayList<Attachment>()
    /**
     * The first listener handles opening a row and the second its delete action. Both look up the
     * attachment by position in items, so positions must match the list last loaded.
     */
    val adapter: FileAttachmentListAdapter by lazy {
        FileAttachmentListAdapter(this, mode, items,
                object : MyRecycleViewItemClickListener {
                    override fun onItemClick(position: Int, action: Int, view: View) {
                        val item = items[position]
                        openFile(item)
                    }
                },
                object : MyRecycleViewItemClickListener {
                    override fun onItemClick(position: Int, action: Int, view: View) {
                        val item = items[position]
                        deleteAttachment(item)
                    }
                })
    }

    companion object {
        const val CHOOSE_FILE_REQUEST_CODE = 1001

        /**
         * Writes the same extra keys that the document and mode properties read back; mode
         * defaults to 0.
         */
        fun getIntent(context: Context, document: Document, mode: Int = 0): Intent {
            val intent = Intent(context, FileAttachmentActivity::class.java)
            intent.putExtra("ITEM", document)
            intent.putExtra("MODE", mode)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_attachment)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycle_view.addItemDecoration(VerticalItemDecorator(Utils.convertDpToPixel(1f, this)))
        recycle_view.isNestedScrollingEnabled = true
        recycle_view.layoutManager = mLayoutManager
        recycle_view.setHasFixedSize(true)
        recycle_view.itemAnimator = DefaultItemAnimator()
        recycle_view.adapter = adapter
        // Pull-to-refresh and the first load both go through loadData, whose onPostExecute turns
        // the refresh spinner off.
        swipe_refresh.setOnRefreshListener {
            loadData()
        }
        loadData()
        add_btn.setOnClickListener {
            addFile()
        }
        if (mode == 1) {
            add_btn.visibility = View.GONE
        }

    }

    private fun addFile() {
        // The picker starts only after getFilePermission reports a grant; the chosen file comes
        // back in onActivityResult under CHOOSE_FILE_REQUEST_CODE.
        getFilePermission(R.string.permission_attach_file_title,
                R.string.permission_attach_file_message, object : PermissionRequestListener {
            override fun onGrant() {

                val target = Intent(Intent.ACTION_GET_CONTENT)
                target.type = "*/*"
                target.addCategory(Intent.CATEGORY_OPENABLE)
                val action = "com.sec.android.app.myfiles.PICK_DATA"

                // Prefer the Samsung file manager when installed, offering the generic picker as well
                val samsungIntent = Intent(action)
                samsungIntent.putExtra("CONTENT_TYPE", "*/*")
                samsungIntent.addCategory(Intent.CATEGORY_DEFAULT)

                var intent: Intent? = null
                // If the vendor pick action resolves to an activity, the chooser leads with it and
                // adds the generic GET_CONTENT intent through EXTRA_INITIAL_INTENTS; otherwise
                // only the generic picker is offered.
                if (packageManager.resolveActivity(samsungIntent, 0) != null) {
                    intent = Intent.createChooser(samsungIntent, "Open file")
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(target))
                } else {
                    intent = Intent.createChooser(target, "Open file")
                }
                // ActivityNotFoundException covers devices where nothing can handle the chooser's
                // intent.
                try {
                    startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODE)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext,
                            "No suitable file Manager was found.",
                            Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun loadData() {
        // The background step returns either the loaded list or the caught exception, and
        // onPostExecute tells the two apart by type.
        object : AsyncTask<Void, Void, Any>() {

            override fun doInBackground(vararg params: Void?): Any {

                try {
                    // This local list shadows the activity's items, so the shared list is never
                    // touched off the main thread.
                    val items = ArrayList<Attachment>()
                    val user = u.getCurrentUser()
                    val attachments = attachmentRepo.getAttachmentByType(document._id, AttachmentType.file,
                            user?._id, false)
                    if (attachments != null) {
                        items.addAll(attachments)
                    }
                    return items
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                swipe_refresh.isRefreshing = false
                // A list result replaces items and switches between the empty view and the list.
                // An exception is shown and logged, and the previous rows stay on screen.
                if (result is ArrayList<*>) {
                    this@FileAttachmentActivity.items.clear()
                    this@FileAttachmentActivity.items.addAll(result as ArrayList<Attachment>)
                    adapter.notifyDataSetChanged()
                    // This is the activity's items, refilled just above, because the task has no
                    // member of that name.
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


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The import runs only for a successful result of the picker started by addFile that
        // carries a non-null data URI; cancellations and other request codes are ignored.
        if (requestCode == CHOOSE_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val fileUrl = data.data
                if (fileUrl != null) {
                    object : AsyncTask<Void, Void, Any>() {
                        override fun onPreExecute() {
                            super.onPreExecute()
                            u.msgUtils.showPrg("")
                        }

                        override fun doInBackground(vararg params: Void?): Any {
                            try {
                                var fileName = ""
                                val type = contentResolver.getType(fileUrl)
                                // When the resolver reports no MIME type, the name comes from a
                                // filesystem path derived from the URI; otherwise it comes from
                                // the DISPLAY_NAME column of the query's first row. If no path can
                                // be derived, fileName stays empty.
                                if (type == null) {
                                    val filePath = Utils.getPath(this@FileAttachmentActivity, fileUrl)
                                    if (filePath == null) {
                                        u.msgUtils.showToast("Needs to implement this")
                                    } else {
                                        fileName = File(filePath).name
                                    }
                                } else {
                                    val returnCursor =
                                            contentResolver.query(fileUrl, null, null, null, null)
                                    val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    returnCursor.moveToFirst()
                                    fileName = returnCursor.getString(nameIndex)
                                    returnCursor.close()
                                }
                                // The copy goes into the document's attachment directory; a
                                // name already taken there gets a number, so a second
                                // "report.pdf" is stored as "report (1).pdf".
                                val fileDir = fileUtils.getDocAttachmentDir(document)
                                // Keep only the last path segment so the name cannot leave the attachment directory
                                val picked = File(fileName)
                                var outFile = File(fileDir, picked.name)
                                var copy = 0
                                while (outFile.exists()) outFile = File(fileDir, "${picked.nameWithoutExtension} (${++copy})${picked.name.removePrefix(picked.nameWithoutExtension)}")
                                copyFileStream(outFile, fileUrl, this@FileAttachmentActivity)
                                // The File is returned so onPostExecute can record its name; for
                                // example, a picked "report.pdf" is written to fileDir/report.pdf
                                // and the attachment row stores just "report.pdf".
                                return outFile
                            } catch (e: Exception) {
                                e.printStackTrace()
                                return e
                            }
                        }

                        override fun onPostExecute(result: Any?) {
                            super.onPostExecute(result)
                            u.msgUtils.hidePrg()
                            if (result is File) {
                                // The path is rebuilt from the document and the name, the same way
                                // openFile and deleteAttachment find it, and its extension decides the
                                // stored MIME type.
                                val file = fileUtils.getDocAttachmentFile(document, result.name)
                                val attachment = Attachment()
                                attachment.type = AttachmentType.file
                                attachment.file_name = result.name
                                attachment._documentId = document._id
                                attachment.createdDate = Date()
                                attachment.userId = u.currentUser!!._id
                                attachment.mimeType = Utils.getMimeType(file.absolutePath)
                                // After the row is created, updateDoc marks the document as
                                // editing and loadData refreshes the list so the new attachment
                                // appears.
                                attachmentRepo.create(attachment)
                                updateDoc()
                                loadData()
                            } else if (result is Exception) {
                                u.msgUtils.showError(result)
                            }
                        }
                    }.execute()
                }
            }
        }
    }

    /**
     * Streams the content URI into dest. The use blocks close both streams even if the copy
     * throws, and the exception then reaches the caller's catch.
     */
    private fun copyFileStream(dest: File, uri: Uri, context: Context) {
        context.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * The stored attachment is copied into the external temp directory, and that copy is what the
     * viewer receives, so the attachment file itself is never handed to another app.
     */
    private fun openFile(attachment: Attachment) {

        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                super.onPreExecute()
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {
                    val docAttachmentFile = fileUtils.getDocAttachmentFile(document, attachment.file_name)
                    var outFile = File(fileUtils.getExternalTempDir(), docAttachmentFile.name)
                    fileUtils.copyFile(docAttachmentFile, outFile)
                    return outFile
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                u.msgUtils.hidePrg()
                if (result is File) {
                    // getUriForFile throws IllegalArgumentException when the file is outside the
                    // paths configured for this authority; that exception is not caught here.
                    val uri = FileProvider.getUriForFile(
                            this@FileAttachmentActivity,
                            fileUtils.fileProviderId,
                            result)

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // The read grant lets the receiving app open the content URI without storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, Utils.getMimeType(result.absolutePath))
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        u.msgUtils.showToast(R.string.err_activity_not_found)
                    }
                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                }
            }
        }.execute()
    }

    /**
     * Runs only after the user confirms in the dialog, and a null item does nothing. The file is
     * deleted only when its name is valid, and the row only when _id is positive; either step may
     * be skipped while the other still runs.
     */
    private fun deleteAttachment(attachment: Attachment?) {
        u.msgUtils.showCnfDialog(getString(R.string.lbl_delete), getString(R.string.msg_delete_file_msg),
                DialogInterface.OnClickListener { dialog, which ->
                    if (attachment != null) {
                        if (Utils.validStr(attachment.file_name)) {
                            fileUtils.getDocAttachmentFile(document,
                                    attachment.file_name).delete()

                        }
                        // A row without a positive id is not passed to the repo, but the list is
                        // still reloaded below.
                        if (attachment._id > 0) {
                            attachmentRepo.delete(attachment._id)
                        }
                        updateDoc()
                        loadData()
                        u.msgUtils.showToast(R.string.msg_delete_file_success)
                    }
                })
    }

    override fun onBackPressed() {
        // This always sets RESULT_CANCELED with an empty intent, so the caller cannot tell from
        // the result whether attachments changed. closeSlideUp runs after finish.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar up arrow behaves like back; any other item returns false and is left
            // unhandled.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    /**
     * Reloads the document from the repo, sets documentModes to DOCUMENT_MODE_EDITING and saves
     * it. If findById returns null, doc!! throws, the catch only logs it and nothing is saved; no
     * error is ever shown to the user.
     */
    private fun updateDoc() {
        try {
            var doc = documentRepo.findById(document._id)
            doc?.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
            documentRepo.updateDocument(doc!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
