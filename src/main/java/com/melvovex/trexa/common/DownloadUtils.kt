/*
 * Downloads template and document bundles from the server, unpacks them on disk, and records the
 * resulting file paths on the matching Template and Document rows. Document bundles also rebuild
 * the document's DocumentData and attachment rows from document_data.json, and can create or
 * refill the template row along the way. In the other direction, stored document data and
 * attachments are packed into an upload zip, and a document's files and rows can be removed. All
 * repos and helpers are created lazily per instance and share the user read once from Prefs.
 * Network calls use execute(), so every download blocks the calling thread.
 */
package com.melvovex.trexa.common

import android.content.Context
import com.raizlabs.android.dbflow.config.FlowManager
import com.melvovex.trexa.database.AppDatabase
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.DocumentData
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.eFormApp.common.FileUtils
import com.melvovex.trexa.eFormApp.entity.DataParser
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Date

class DownloadUtils(val context: Context) {

    private val templateRepo by lazy { TemplateRepo(context) }
    private val documentRepo by lazy { DocumentRepo(context) }
    private val documentDataRepo by lazy { DocumentDataRepo(context) }
    private val docOperationRepo by lazy { DocumentOperationRepo(context) }
    private val attachmentRepo by lazy { AttachmentRepo(context) }
    private val trexaFileUtil by lazy { TrexaFileUtils(context) }
    private val pref by lazy { Prefs(context) }
    private val pdfUtils by lazy { PDFUtils(context) }
    /**
     * Read from Prefs on first access only, so this instance keeps using that user even if the
     * stored user later changes.
     */
    private val currentUser by lazy { pref.getCurrentUser() }


    @Throws(Exception::class)
    fun downloadTemplateZIP(templateId: Long): Template? {
        // Looks up by server id within the current user's rows; a null user passes a null owner id
        // to the repo.
        val template =
            templateRepo.findByServerId(templateId, currentUser?._id)
        if (template == null)
            throw Exception("Template not found!")

        AppLogger.infoLog("Downloading template form templateID:" + template.name)
        // True when the template JSON path is not a valid string or the PDF file is missing, and
        // it asks the server to include the PDF. Example: templateFile is set but the PDF was
        // deleted, so the value is true.
        var downloadPdf =
            !Utils.validStr(template.templateFile) || !File(template.templatePDFFile).exists()


        val response: Response<ResponseBody> =
            NetWorkUtils.getInstance(context).webCall.getTemplateZip(template.serverId, downloadPdf)
                .execute()

        // A non-2xx reply becomes an InvalidResponse carrying the status code and error body,
        // before anything is written to disk.
        if (!response.isSuccessful) {
            throw InvalidResponse(response.code(), response.errorBody())
        }

        val trexaFileUtil = TrexaFileUtils(context)
        val templateZIP = trexaFileUtil.getTemplateZipFile(template.serverId)
        //downloading Zip
        TrexaFileUtils.downloadFile(response.body(), templateZIP)
        // The zip is written inside the template's own directory, so its parent is the extraction
        // target; the zip itself is left in place afterwards.
        val templateDIR = templateZIP.parentFile
        //unzip folder
        TrexaFileUtils.unzip(templateZIP, templateDIR)
        // template definition and data sources extracted from the zip
        val templateJSON = File(templateDIR, "document_format.json")
        val templateDataSource = File(templateDIR, "dataSources")

        // The PDF is searched for only when it was requested; if none was extracted, the
        // NullPointerException aborts before the row is saved.
        if (downloadPdf) {
            val pdfFile = TrexaFileUtils.findPDFFileFromDir(templateDIR)
                ?: throw NullPointerException()
            template.templatePDFFile = pdfFile.absolutePath
        }

        /* Generate PDF thumbnail*/
        val thumbFile = trexaFileUtil.getTemplateThumbFile(template.serverId)
        // A thumbnail is made only once; an existing thumb is kept even when a new PDF has just
        // been downloaded.
        if (!thumbFile.exists()) {
            val pdfFile = TrexaFileUtils.findPDFFileFromDir(templateDIR)
            pdfUtils.createPDFThumb(pdfFile, thumbFile)
            template.pdfThumbPath = thumbFile.absolutePath
        }
        template.isFilesDownloaded = true
        template.templateFile = templateJSON.absolutePath
        template.dataSourceDir = templateDataSource.absolutePath
        // Runs before save so the approval flags it reads are stored in the same write as the new
        // paths.
        parseOtherData(template, templateJSON)
        templateRepo.save(template)

        // Posted only after the row is saved, so listeners reading the template see the new paths.
        EventBus.getDefault().post(
            SyncUpdateEvent(
                SyncEventType.TEMPLATE_DOWNLOADED,
                "Template Downloaded ${template.name}"
            )
        )

        return template
    }

    /*
       Parse other data of the template json
    * */
    private fun parseOtherData(template: Template, templateJSON: File) {
        // Any read or parse error is printed and ignored; the template then keeps its earlier
        // approval values.
        try {
            val json = JSONObject(FileUtils.readFile(templateJSON))

            // Each key is applied only when present and non-null. Example: {"approvalFlowId":
            // null} leaves the stored approvalFlowId unchanged.
            if (json.has("approvalFlowId") && !json.isNull("approvalFlowId"))
                template.approvalFlowId = json.getLong("approvalFlowId")

            if (json.has("canDeleteDuringApprovalProcess") && !json.isNull("canDeleteDuringApprovalProcess"))
                template.isCanDeleteDuringApprovalProcess = json.getBoolean("canDeleteDuringApprovalProcess")

            if (json.has("canEditDuringApprovalProcess") && !json.isNull("canEditDuringApprovalProcess"))
                template.isCanEditDuringApprovalProcess = json.getBoolean("canEditDuringApprovalProcess")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @Throws(Exception::class)
    fun downloadDocumentZIP(documentId: Long, listener: DownloadListener): Document? {

        var document = documentRepo.findByServerId(documentId, currentUser?._id)

        if (document == null) {
            throw Exception("Document not found!")
        }

        // May be null when this document's template has never been on the device.
        val templateTemp =
            templateRepo.findByServerId(document.templateServerId, currentUser?._id)

        /*
        Template files are requested too when the template JSON or its PDF is not available locally
        * */
        val downloadPdf =
            !Utils.validStr(templateTemp?.templateFile) || !File(templateTemp?.templatePDFFile).exists()


        // With no template row, templateFile is null and is not a valid string, so downloadPdf is
        // true and the document zip also carries the template files.
        val response: Response<ResponseBody> =
            NetWorkUtils.getInstance(context).webCall.getDocumentZIP(
                document.serverId,
                downloadPdf
            ).execute()

        if (!response.isSuccessful) {
            throw InvalidResponse(response.code(), response.errorBody())
        }

        val trexaFileUtil = TrexaFileUtils(context)
        val docDIR = trexaFileUtil.getDocumentDIR(document)
        val docZIPFile = trexaFileUtil.getDocumentZIPFile(document)
        //downloading Zip
        TrexaFileUtils.downloadFile(response.body(), docZIPFile, listener)
        //unzip folder
        TrexaFileUtils.unzip(docZIPFile, docDIR)
        // The document zip is removed once extracted; only the unpacked files stay in docDIR.
        docZIPFile.delete()

        // Built from the document's own template fields, with the current time; it is used only if
        // a new template row must be created.
        val header = TemplateHeader(
            document.templateServerId,
            document.templateName,
            Date(),
            false,
            document.approvalFlowId
        )

        // A template new to the device gets its row from the document's header before any files
        // are copied, because the copied paths below are stored on this row and it needs a
        // serverId to locate its directory. A row already there keeps what it had.
        val template: Template = templateTemp ?:
            templateRepo.saveByServerId(header, currentUser!!._id, !document.isSharedWithMe);

        // The template files inside the document bundle are copied into the template's own
        // directory, so the template keeps its copies apart from docDIR, and the thumbnail is
        // rebuilt here every time.
        if (downloadPdf) {
            val thumbFile = trexaFileUtil.getTemplateThumbFile(document.templateServerId)
            val templateJSON = File(docDIR, "document_format.json")
            val templatePDF = TrexaFileUtils.findPDFFileFromDir(docDIR)
            val templateDataSource = File(docDIR, "dataSources")

            val fTemplateJSON = File(trexaFileUtil.getTemplateDir(template.serverId), templateJSON.name)
            val fTemplatePDF = File(trexaFileUtil.getTemplateDir(template.serverId), templatePDF.name)
            val fTemplateDataSource =
                File(trexaFileUtil.getTemplateDir(template.serverId), templateDataSource.name)

            trexaFileUtil.copyFile(templateJSON, fTemplateJSON)
            trexaFileUtil.copyFile(templatePDF, fTemplatePDF)
            // dataSources is optional in the bundle, but its target path is stored on the template
            // either way.
            if (templateDataSource.exists())
                trexaFileUtil.copyDirectory(templateDataSource, fTemplateDataSource)

            pdfUtils.createPDFThumb(fTemplatePDF, thumbFile)

            template.templateFile = fTemplateJSON.absolutePath
            template.templatePDFFile = fTemplatePDF.absolutePath
            template.dataSourceDir = fTemplateDataSource.absolutePath
            template.pdfThumbPath = thumbFile.absolutePath
            template.isFilesDownloaded = true
            templateRepo.save(template)
        }

        /* Parsing the data document json*/
        val documentJSON = File(docDIR, "document_data.json")
        // Without document_data.json, existing data and attachment rows are left as they were.
        if (documentJSON.exists()) {
            val documentJSONSTR = FileUtils.readFile(documentJSON)
            val documentJson = JSONObject(documentJSONSTR)
            val dataParser = DataParser(context)

            // Old rows are cleared first so a repeat download does not duplicate them. This delete
            // runs outside the transaction, so a parse error on the next line leaves the document
            // with no data rows.
            documentDataRepo.deleteByDocumentId(document._id)

            val dataList = dataParser.parseDocumentDataFile(documentJson, document._id);
            // The inserts for each list run in one database transaction.
            FlowManager.getDatabase(AppDatabase::class.java).executeTransaction {
                dataList.forEach {
                    documentDataRepo.create(it)
                }
            }

            attachmentRepo.deleteByDocumentId(document._id)
            var attachmentList =
                dataParser.parseAttachment(documentJson, document, currentUser!!._id)

            FlowManager.getDatabase(AppDatabase::class.java).executeTransaction {
                attachmentList.forEach {
                    attachmentRepo.create(it)
                }
            }
        }
        // Marked as downloaded and saved even when the bundle held no data JSON.
        document.isFilesDownloaded = true
        document = documentRepo.save(document)
        return document
    }


    @Throws(Exception::class)
    fun createUploadZIP(_documentId: Long): File {
        // Shared staging directory: the JSON and copied attachments are written here, zipped, then
        // removed.
        val bundleDIR: File = trexaFileUtil.bundleDIR

        val parentObject = JSONObject()
        val document_array = JSONArray()

        val document = documentRepo.findById(_documentId)
        var document_list: List<DocumentData> = documentDataRepo.getDocumentData(_documentId)
        /*prepare data in json format*/
        document_list.forEach {
            // Each stored row's json goes into the array in the order the repo returns them.
            document_array.put(it.json)
        }

        // Resulting shape: {"jsonDocument":[...],"jsonAttachment":{"attachments":[...]}}.
        parentObject.put("jsonDocument", document_array)

        val attachmentJSON: JSONObject = prepareAttachmentJSON(_documentId);
        parentObject.put("jsonAttachment", attachmentJSON)

        // Logs the whole payload, including all form data.
        AppLogger.infoLog("JSON:" + parentObject.toString())

        // Opened to overwrite, so a form_contant.json left in bundleDIR from an earlier run (the
        // bundle dir is removed only after a successful zip) is replaced by this JSON.
        var file = File(bundleDIR, "form_contant.json")
        val fw = FileWriter(file)
        val bw = BufferedWriter(fw);
        bw.write(parentObject.toString());
        bw.close();

        // The document's attachment files go under "attachments" in the bundle, next to the JSON
        // file.
        val docAttachmentDir = trexaFileUtil.getDocAttachmentDir(document)
        val attachmentDir = File(bundleDIR, "attachments");
        trexaFileUtil.copyDirectory(docAttachmentDir, attachmentDir)
        val bundleZip = trexaFileUtil.createZip(bundleDIR, "upload.zip")
        // Runs only after createZip returns, so a failed zip leaves the staging files in
        // bundleDIR.
        trexaFileUtil.deleteRecursive(bundleDIR)
        return bundleZip
    }

    @Throws(Exception::class)
    private fun prepareAttachmentJSON(_documentId: Long): JSONObject {
        var parentObject = JSONObject()
        var jsonArray = JSONArray()
        // The !! throws when no user is stored, before any JSON is built.
        val attachmentList =
            attachmentRepo.getAllAttachmentForDocument(
                _documentId,
                currentUser?._id!!
            )
        // A null or empty list still yields {"attachments":[]}.
        if (attachmentList != null && attachmentList.isNotEmpty())
            attachmentList.forEach { attachment ->
                jsonArray.put(attachment.getAsDataJson())
            }
        parentObject.put("attachments", jsonArray)
        return parentObject;
    }

    @Throws(Exception::class)
    fun permanentlyDeleteDocument(documentServerId: Long) {
        val document =
            documentRepo.findByServerId(documentServerId, currentUser?._id!!)
        // An unknown server id is only logged, so calling this twice for the same document does
        // not throw.
        if (document == null) {
            AppLogger.infoLog("Document not available for permanetly delete serverId $documentServerId")
        } else {
            deleteDocument(document)
        }
    }


    @Throws(Exception::class)
    private fun deleteDocument(document: Document) {
        /*Deleting document  file which is downloaded*/
        val docDIR = trexaFileUtil.getDocumentDIR(document)
        // Files are removed before any rows; if this throws, the database entries remain.
        trexaFileUtil.deleteRecursive(docDIR)
        /*delete document from database*/
        documentRepo.delete(document._id)
        /*delete document operation*/
        docOperationRepo.deleteByDocumentServerId(document.serverId)
        /*delete attachment entry*/
        attachmentRepo.deleteByDocumentId(document._id)
        // Operations are matched by the document's server id; the document, attachment and data
        // rows are matched by its local _id.
        documentDataRepo.deleteByDocumentId(document._id)

    }


}
