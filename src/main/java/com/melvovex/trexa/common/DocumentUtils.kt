/*
 * Provides the app's document actions: creating a document from a template, renaming, moving to
 * trash, restoring, deleting for good, duplicating, printing, exporting and emailing as PDF,
 * downloading a server PDF, submitting, approving or rejecting, and queuing for sync. Each action
 * changes a Document through DocumentRepo and, in most cases, records a matching
 * DocumentOperations entry through docOperationRepo. Actions that need input or confirmation build
 * their dialogs on the held context, and the listener is called only once the user confirms. PDF
 * generation, duplication and download run in an AsyncTask that returns either its result or the
 * caught Exception, and onPostExecute passes that to onSuccess or onError. The repositories are
 * created lazily from the same context.
 */
package com.melvovex.trexa.common

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.print.PrintAttributes
import android.print.PrintManager
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.melvovex.trexa.R
import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.common.constant.DocOperationType
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.DocumentData
import com.melvovex.trexa.database.tables.DocumentOperations
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.eFormApp.entity.DataParser
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.print.PdfDocumentAdapter
import com.melvovex.trexa.web.AsyncTaskListener
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.service.TrexaUploadService

import java.io.File
import java.util.Date

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Many methods force-unwrap the current user's ids, so a user must be signed in before any action
 * here is called.
 */
class DocumentUtils(val context: Context) {
    val u: UtilWrapper = UtilWrapper(context)

    /**
     * Each repository is built on first access and then reused for the life of this instance. The
     * internal ones can also be reached from elsewhere in the module.
     */
    internal val documentRepo: DocumentRepo by lazy {
        DocumentRepo(context)
    }
    internal val docOperationRepo: DocumentOperationRepo by lazy {
        DocumentOperationRepo(context)
    }

    private val attachmentRepo: AttachmentRepo by lazy {
        AttachmentRepo(context)
    }

    private val documentDataRepo: DocumentDataRepo by lazy {
        DocumentDataRepo(context)
    }
    private val fileUtils: TrexaFileUtils by lazy {
        TrexaFileUtils(context)
    }

    internal val templateRepo: TemplateRepo by lazy {
        TemplateRepo(context)
    }

    internal val dataParser: DataParser by lazy {
        DataParser(context)
    }

    /**
     * Shows a naming dialog prefilled as "<template name> (n+1)", where n is how many of the
     * current user's documents use this template; with two existing "Invoice" documents it
     * suggests "Invoice (3)". On confirm it creates the document, stores its starting field
     * values, records a SAVE operation and calls the listener. template.serverId must be non-null.
     */
    fun createDocument(template: Template, listener: AsyncTaskListener) {

        val dlgView = LayoutInflater.from(context).inflate(R.layout.new_doc_dlg, null)
        val nameET = dlgView.findViewById<EditText>(R.id.name_edtx)
        val docCount = documentRepo.getDocumentCountByTemplateServerId(template.serverId!!,u.currentUser?._id!!)
        nameET.setText("${template.name} (${docCount+1})")

        // Both buttons get null listeners here so a click does not dismiss the dialog by itself;
        // the create handler is attached at 168 and keeps the dialog open when the name is blank.
        val dlg = AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(R.string.title_new_doc)
                .setCancelable(false).setView(dlgView)
                .setNegativeButton(R.string.lbl_cancel, null)
                .setPositiveButton(R.string.lbl_create, null)
                .create()
        // The dialog has to be shown before getButton, because the buttons are only set up once
        // the dialog is displayed.
        dlg.show()
        val positiveOnclickListener = View.OnClickListener {
            if (nameET.text.isNullOrBlank()) {
                u.msgUtils.showMessageDlg(R.string.err_doc_name_req)
            } else {

                // Declared as var because create returns the stored instance, and that instance's
                // _id is what the DocumentData rows below point to.
                var doc = Document()
                doc.uniqueId = documentRepo.uniqueId
                doc.name = nameET.text.toString()
                doc.templateServerId = template.serverId!!
                doc.templateName = template.name
                doc.template = template
                doc.createdDate = Date()
                doc.updatedDate = Date()
                doc.isSubmitted = false
                doc.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
                doc.isFilesDownloaded = true
                doc.isInTrash = false
                doc.userId = u.currentUser?._id!!
                doc.ownerId = u.currentUser?.userId!!

                doc.approvalFlowId = template.approvalFlowId
                // Only templates with an approval flow (id > 0) give the document NOT_SUBMITTED;
                // any other document keeps the default approval status.
                if (doc.approvalFlowId > 0) {
                    doc.approvalStatus = ApprovalStatus.NOT_SUBMITTED
                }

                doc = documentRepo.create(doc)
                template.lastAccessDate = Date()
                templateRepo.save(template)
                // Loads the document's control structure so that each control's starting value can
                // be seeded below.
                val jsonTemplate = dataParser.loadDocument(doc)

                val docDataRepo= DocumentDataRepo(context)
                for(page in jsonTemplate.pages){
                    for(control in page.controls){
                        // A control's own fieldValue takes priority over its defaultValue. If
                        // fieldValue is empty and defaultValue is "0", a row holding "0" is saved.
                        // If neither is valid, no row is written for that control.
                        val value = if(Utils.validStr(control.fieldValue)) control.fieldValue else control.defaultValue
                        if(Utils.validStr(value)) {

                            val docData = DocumentData()
                            docData.set_documentId(doc._id)
                            docData.fieldName = control.fieldName
                            docData.fieldValue = value
                            docData.fieldType = control.type.toString()

                            docDataRepo.save(docData)


                            // Each linked control gets its own row with the same value, stored
                            // under its own field name and type.
                            if (control.linkedControls != null && !control.linkedControls.isEmpty()) {
                                for (lc in control.linkedControls) {
                                    val docData = DocumentData()
                                    docData.set_documentId(doc._id)
                                    docData.fieldName = lc.fieldName
                                    docData.fieldValue = value
                                    docData.fieldType = lc.type.toString()

                                    docDataRepo.save(docData)
                                }
                            }

                        }
                    }
                }


                // The SAVE operation is recorded only after all data rows for the new document
                // exist.
                docOperationRepo.save(DocumentOperations(doc,DocOperationType.SAVE))
                // The listener is posted through the EditText's handler and runs 400 ms later on
                // the UI thread, after the dismiss at 164 has already happened.
                nameET.postDelayed({
                    listener.onSuccess(doc)
                }, 400)

                dlg.dismiss()
            }
        }
        val button = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener(positiveOnclickListener)

        // Keeps the create button enabled only while the name is non-blank. The watcher reacts to
        // edits, so the button starts enabled for the prefilled name.
        nameET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                button.isEnabled = !(s.isNullOrBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Selecting the whole name lets the first keystroke replace the suggested name.
        dlg.setOnShowListener {
            nameET.selectAll()
        }

        dlg.show()
        // Asks for the soft keyboard to stay visible while the dialog is open.
        dlg.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Asks for confirmation, then moves the document to trash, records a TRASH operation and calls
     * the listener. Cancel does nothing. The document must be non-null, because it is
     * force-unwrapped before the dialog is built.
     */
    fun delete(document: Document?, listener: AsyncTaskListener) {
        var message = String.format(context.resources.getString(R.string.msg_delete_doc), document?.name)
        // Documents shared with the user get a different confirmation message.
        if(document!!.isSharedWithMe){
            message = String.format(context.resources.getString(R.string.msg_delete_doc_shared), document.name)
        }
        AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(R.string.title_delete_doc)
                .setMessage(message)
                .setPositiveButton(R.string.lbl_yes) { _, _ ->
                    if (document != null) {
                        document.isInTrash=true
                        // A shared document is also flagged as deleted forever, so the later
                        // delete-forever step does not apply to it.
                        if(document.isSharedWithMe){
                            document.isDeletedForeEver = true
                        }
                        document.updatedDate = Date()
                        documentRepo.updateDocument(document)
                        docOperationRepo.save(DocumentOperations(document, DocOperationType.TRASH))
                        listener.onSuccess(document)
                    }
                }
                .setNegativeButton(R.string.lbl_cancel) { _, _ ->
                }.show()
    }


    /**
     * Uses the same dialog pattern as createDocument. On confirm it stores the new name and
     * records a RENAME operation whose payload is {"title": newName}. The document must be
     * non-null by the time the user confirms.
     */
    fun rename(document: Document?, listener: AsyncTaskListener) {
        val dlgView = LayoutInflater.from(context).inflate(R.layout.rename_dlg, null)
        val nameET = dlgView.findViewById<EditText>(R.id.name_edtx)
        nameET.setText(document?.name)
        val dlg = AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(R.string.title_rename_doc)
                .setCancelable(false).setView(dlgView)
                .setNegativeButton(R.string.lbl_cancel, null)
                .setPositiveButton(R.string.lbl_rename, null)
                .create()
        dlg.show()
        val positiveOnclickListener = View.OnClickListener {
            if (nameET.text.isNullOrBlank()) {
                u.msgUtils.showMessageDlg(R.string.err_doc_name_req)
            } else {
                document?.name = nameET.text.toString()
                documentRepo.updateDocument(document!!)

                docOperationRepo.save(DocumentOperations(document,DocOperationType.RENAME,JSONObject().put("title",document.name)))

                listener.onSuccess(document)

                dlg.dismiss()
            }
        }
        val button = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener(positiveOnclickListener)

        nameET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                button.isEnabled = !(s.isNullOrBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        dlg.setOnShowListener {
            nameET.selectAll()
        }

        dlg.show()
        dlg.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Builds the PDF in the background and then passes it to the system print service under the
     * job name "Trexa" with default print attributes. A null document does nothing.
     */
    fun print(document: Document?) {
        if (document != null) {
            val file = fileUtils.getTempPDFFile("${document.templateServerId}")
            generatePDF(file, document, object : AsyncTaskListener {
                override fun onSuccess(item: Any?) {
                    val f = item as File
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    printManager.print("Trexa", PdfDocumentAdapter(context, f), PrintAttributes.Builder().build())
                }

                override fun onError(e: Exception) {
                    u.msgUtils.showError(e)
                }
            })

        }
    }

    /**
     * Builds the PDF and opens it in an external viewer through a FileProvider content URI. If no
     * app can handle ACTION_VIEW for application/pdf, nothing happens and no message is shown.
     */
    fun export(document: Document?) {
        if (document != null) {
            val file = fileUtils.getTempPDFFile("${document.templateServerId}")
            generatePDF(file, document, object : AsyncTaskListener {
                override fun onSuccess(item: Any?) {
                    val f = item as File
                    val target = Intent(Intent.ACTION_VIEW)
                    val pdfURI = FileProvider.getUriForFile(
                            context,
                            fileUtils.fileProviderId,
                            f)
                    target.setDataAndType(pdfURI, "application/pdf")
                    // With NO_HISTORY, the viewer is not kept in the back stack after the user
                    // leaves it.
                    target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    if (target.resolveActivity(context.packageManager) != null) {
                        val packageName = target.resolveActivity(context.packageManager).packageName
                        // The viewer reads the file through the content URI, so the resolved
                        // package must be granted read permission before it starts.
                        context.grantUriPermission(
                                packageName,
                                pdfURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(target)
                    }
                }

                override fun onError(e: Exception) {
                    u.msgUtils.showError(e)
                }
            })

        }
    }

    /**
     * Builds the PDF and hands it to a mail app as an attachment. The mailto: data limits matches
     * to email apps. The first matching activity is targeted explicitly and granted read access to
     * the attachment URI. If nothing matches, no message is shown.
     */
    fun email(document: Document?) {
        if (document != null) {
            val file = fileUtils.getTempPDFFile("${document.templateServerId}")
            generatePDF(file, document, object : AsyncTaskListener {
                override fun onSuccess(item: Any?) {
                    val f = item as File
                    val pdfURI = FileProvider.getUriForFile(
                            context,
                            fileUtils.fileProviderId,
                            f)
                    val email = ""
                    val subject = ""
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.type = "text/html"
                    emailIntent.data = Uri.parse("mailto:")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, email)
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    emailIntent.putExtra(Intent.EXTRA_STREAM, pdfURI)

                    try {
                        // Flags 0 means no extra filtering is applied to the matching activities.
                        val resInfoList = context.packageManager.queryIntentActivities(emailIntent, 0)
                        if (resInfoList.size > 0) {
                            val packageName = resInfoList[0].activityInfo.packageName
                            val className = resInfoList[0].activityInfo.name
                            context.grantUriPermission(
                                    packageName,
                                    pdfURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            emailIntent.component = ComponentName(packageName, className)
                            context.startActivity(emailIntent)
                        }
                    } catch (e: ActivityNotFoundException) {
                        u.msgUtils.showMessageDlg("No Application found to send email")
                    }
                }

                override fun onError(e: Exception) {
                    u.msgUtils.showError(e)
                }
            })

        }
    }

    /**
     * Loads the document with its template for the current user, parses it into a control
     * structure and has PDFUtils write it into destFile. doInBackground returns either buildPDF's
     * result or the exception it caught. onPostExecute calls onSuccess for a File and onError for
     * an Exception, and calls nothing for any other result. The progress indicator is hidden in
     * every case.
     */
    private fun generatePDF(destFile: File, document: Document, taskListener: AsyncTaskListener) {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {

                    // If no document is found here, the force-unwrap at 358 throws, and the catch
                    // below turns that into an onError call.
                    val docDataList = documentRepo.getDocWithTemplate(document._id, u.currentUser?._id!!)

                    val pdfUtils = PDFUtils(context)
                    val template= dataParser.loadDocument(docDataList!!)
                    return pdfUtils.buildPDF(destFile,template,docDataList, true)

                } catch (e: Exception) {
                    e.printStackTrace()
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                u.msgUtils.hidePrg()
                if (result is File) {
                    taskListener.onSuccess(result)
                } else if (result is Exception) {
                    taskListener.onError(result)
                }
            }
        }.execute()

    }

    /**
     * Copies a document in the background. The copy gets a new unique id, the name "Copy of
     * <name>", editing mode and the current user as owner. Its data rows, document directory and
     * attachment records are copied too, and a SAVE operation is recorded. Any exception is
     * returned and reaches onError, so steps finished before the failure stay done.
     */
    fun duplicate(document: Document, taskListener: AsyncTaskListener) {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {

                    val oldDocument = documentRepo.findById(document._id)
                    val template = templateRepo.findByServerId(oldDocument?.templateServerId, u.currentUser!!._id)
                    var newDocument = Document()
                    newDocument.uniqueId = documentRepo.uniqueId
                    newDocument.name = "Copy of ${oldDocument?.name}"
                    if (oldDocument != null) {
                        newDocument.templateName = oldDocument.templateName
                        newDocument.templateServerId = oldDocument.templateServerId
                        newDocument.approvalFlowId = oldDocument.approvalFlowId
                        newDocument.isValid = oldDocument.isValid

                        // This replaces the approval flow id copied at 396 with the template's. If
                        // the template is not found, this throws and the duplicate ends in
                        // onError.
                        newDocument.approvalFlowId = template?.approvalFlowId!!

                    }
                    newDocument.template = template
                    newDocument.createdDate = Date()
                    newDocument.updatedDate = Date()
                    newDocument.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
                    newDocument.isFilesDownloaded = true
                    newDocument.userId = u.currentUser?._id!!
                    newDocument.ownerId = u.currentUser?.userId!!
                    // The status depends on the source document's flow id, not on the template's.
                    if (oldDocument != null && oldDocument.approvalFlowId > 0) {
                        newDocument.approvalStatus = ApprovalStatus.NOT_SUBMITTED
                    }

                    // save returns the stored instance, and its new _id is used by all the copies
                    // below.
                    newDocument = documentRepo.save(newDocument)

                    //------ Copy DocumentData -------
                    val documentDataList = documentDataRepo.getDocumentData(oldDocument!!._id)
                    if (documentDataList != null && !documentDataList.isNullOrEmpty()) {
                        for (dd in documentDataList) {
                            // Each row is copied and then moved to the new document, so the
                            // original rows are left untouched.
                            val docDataCopy = dd.copy()
                            docDataCopy.set_documentId(newDocument._id)
                            documentDataRepo.save(docDataCopy)
                        }
                    }
                    //------ Copy DocumentData Ends -----


                    //-------@ Copy Document File -------
                    val oldDocFile = fileUtils.getDocumentDIR(oldDocument)
                    val newDocFile = fileUtils.getDocumentDIR(newDocument)
                    // Copies the whole document directory, so files kept beside the data move with
                    // the copy.
                    fileUtils.copyDirectory(oldDocFile, newDocFile)
                    //-------@ Copy Document File Ends -------


                    //-------@ Copy Attachments -------
                    val attachmentList = attachmentRepo.getDocumentAttachments(oldDocument._id,u.currentUser!!._id)
                    if (attachmentList != null && !attachmentList.isNullOrEmpty()) {
                        for (attachment in attachmentList) {
                            // A new Attachment is filled field by field, taking a fresh creation
                            // date and keeping the original userId.
                            val attachment2 = Attachment()
                            attachment2._documentId = newDocument._id
                            attachment2.attachment_notes = attachment.attachment_notes
                            attachment2.file_name = attachment.file_name
                            attachment2.mimeType = attachment.mimeType
                            attachment2.userId = attachment.userId
                            attachment2.type = attachment.type
                            attachment2.createdDate = Date()
                            attachmentRepo.save(attachment2)

                        }
                    }

                    //-------@ Copy Attachments Ends-------


                    docOperationRepo.save(DocumentOperations(newDocument,DocOperationType.SAVE))

                    // The new Document is the success value that onPostExecute looks for.
                    return newDocument

                } catch (e: Exception) {
                    e.printStackTrace()
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                u.msgUtils.hidePrg()
                if (result is Document) {
                    taskListener.onSuccess(result)
                } else if (result is Exception) {
                    taskListener.onError(result)
                }
            }
        }.execute()

    }

    /**
     * Marks the document ready for sync, saves it and starts the upload service. No operation
     * entry is recorded here.
     */
    fun sendForSync(document: Document) {
        document.documentModes=DocumentModes.DOCUMENT_MODE_READY_FOR_SYNC
        documentRepo.save(document)
        TrexaUploadService.startSync(context)
    }

    /**
     * Clears both the trash flag and the deleted-forever flag, records a RESTORE operation and
     * reports to the listener. This runs synchronously on the calling thread, and a null document
     * does nothing.
     */
    fun restore(document: Document?, taskListener: AsyncTaskListener) {
        if(document!=null) {
            try {
                document.isInTrash = false
                document.isDeletedForeEver = false
                documentRepo.updateDocument(document)
                docOperationRepo.save(DocumentOperations(document, DocOperationType.RESTORE))
                taskListener.onSuccess(document)
            } catch (e: Exception) {
                taskListener.onError(e)
            }
        }
    }

    /**
     * After confirmation, flags the document as deleted forever, records a DELETE operation,
     * removes its attachment records and deletes its directory. The document row itself is
     * updated, not removed. If a later step throws, the earlier steps stay applied and onError is
     * called.
     */
    fun deleteForever(document: Document?, taskListener: AsyncTaskListener) {
        val message = String.format(context.getString(R.string.msg_delete_forever), document?.name)
        AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(R.string.dlg_title_delete_forever)
                .setMessage(message)
                .setPositiveButton(R.string.lbl_delete_forever) { _, _ ->
                    try {
                        if(document!=null) {
                            document.isDeletedForeEver = true
                            documentRepo.updateDocument(document)
                            docOperationRepo.save(DocumentOperations(document,DocOperationType.DELETE))

                            attachmentRepo.deleteByDocumentId(document._id)

                            fileUtils.deleteRecursive(fileUtils.getDocumentDIR(document))
                            taskListener.onSuccess(document)
                        }
                    } catch (e: Exception) {
                        taskListener.onError(e)
                    }

                }
                .setNegativeButton(R.string.lbl_cancel) { _, _ ->
                }.show()
    }

    /**
     * Clears the for-approval flag, marks the document ready for sync and records an APPROVE or
     * REJECT operation whose payload is {"detail": detail}. When there is no internet, a toast is
     * shown, but the operation is still saved and the sync service is started either way.
     */
    fun approveOrReject(document: Document?, detail: String, isApprove: Boolean) {
        if (document != null) {
            document.isForApproval = false
            document.updatedDate = Date()

            document.documentModes = DocumentModes.DOCUMENT_MODE_READY_FOR_SYNC

            documentRepo.save(document)
            if (isApprove) {
                docOperationRepo.save(DocumentOperations(document, DocOperationType.APPROVE,JSONObject().put("detail",detail)))
                if(!NetWorkUtils.isInternetAvailable(context)){
                    u.msgUtils.showToast(R.string.err_msg_internet_not_available_approve)
                }
            } else {
                docOperationRepo.save(DocumentOperations(document, DocOperationType.REJECT,JSONObject().put("detail",detail)))
                if(!NetWorkUtils.isInternetAvailable(context)){
                    u.msgUtils.showToast(R.string.err_msg_internet_not_available_reject)
                }
            }
            TrexaUploadService.startSync(context)
        }
    }


    /**
     * Fetches the server-rendered PDF for documentServerId with the stored access token and writes
     * it to the read-only document file for that id. A stored access token is required, because it
     * is force-unwrapped.
     */
    fun downloadPDF(documentServerId: Long,taskListener: AsyncTaskListener) {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {
                    val pdfFile =fileUtils.getReadOnlyDocumentFile(documentServerId)
                    val webService = NetWorkUtils.getInstance(context).webCall
                    val call: Call<ResponseBody> = webService.downloadDocumentPDF(u.pref.getAccessToken()!!.access_token, documentServerId)
                    val response: Response<ResponseBody> = call.execute()
                    // A response that is not successful becomes an InvalidResponse carrying the
                    // status code and error body. It is returned like any other exception and
                    // reaches onError.
                    if (response.isSuccessful) {
                        TrexaFileUtils.downloadFile(response.body(), pdfFile)
                        return pdfFile
                    } else {
                        throw InvalidResponse(response.code(), response.errorBody())
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                u.msgUtils.hidePrg()
                if(result is File){
                    taskListener.onSuccess(result)
                }else if(result is Exception){
                    taskListener.onError(result)
                }
            }
        }.execute()

    }

    /**
     * Shows a detail dialog 90% of the screen wide. On submit it reloads the document by id, marks
     * it valid and submitted, sets SUBMITTED status and stores the entered detail. It then records
     * an optional SAVE operation and a SUBMIT operation, in that order. Unlike approveOrReject, it
     * does not start the sync service.
     */
    fun submitDocument(document: Document?,isToSaveForSync : Boolean, listener: AsyncTaskListener) {

        val dlgView = LayoutInflater.from(context).inflate(R.layout.detail_dialog, null)
        val approveBtn = dlgView.findViewById<Button>(com.trexa.eform.R.id.approve_btn)
        // The approve button from the shared layout is relabeled as Submit.
        approveBtn.setText(R.string.lbl_submit)
        val cancelBtn = dlgView.findViewById<Button>(R.id.cancel_btn)
        val detailEdtx = dlgView.findViewById<EditText>(R.id.detail_edtx)
        detailEdtx.setHint(R.string.lbl_enter_submission_details)
        val popupWindow = Dialog(context, R.style.CustomDialog)
        popupWindow.setContentView(dlgView)
        val w = context.resources.displayMetrics.widthPixels
        // Example: on a screen 1080 px wide, this gives a dialog width of 972 px.
        val width = (w * 0.9).toInt()
        cancelBtn.setOnClickListener { popupWindow.dismiss() }
        approveBtn.setOnClickListener {
            popupWindow.dismiss()


            // The stored copy replaces the parameter, so the listener receives the reloaded
            // instance rather than the one that was passed in.
            val document = documentRepo.findById(document!!._id)
            document?.isValid = true
            document?.isSubmitted = true
            document?.approvalStatus = ApprovalStatus.SUBMITTED
            document?.submissionDetail = detailEdtx.text.toString()

            document?.documentModes=DocumentModes.DOCUMENT_MODE_READY_FOR_SYNC
            document?.updatedDate = Date()

            documentRepo.save(document!!)

            // With isToSaveForSync set, a SAVE operation is queued ahead of the SUBMIT operation.
            if(isToSaveForSync){
                docOperationRepo.save(DocumentOperations(document,DocOperationType.SAVE))
            }
            docOperationRepo.save(DocumentOperations(document,DocOperationType.SUBMIT,JSONObject().put("detail",detailEdtx.text.toString())))

            listener.onSuccess(document)
        }
        // The width set here is applied to the dialog's window.
        popupWindow.window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        popupWindow.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        popupWindow.show()
    }
}
