/*
 * Runs a background Android service that uploads queued document operations to the server, one
 * document per pass. Each start command posts a message to a handler on a dedicated HandlerThread,
 * and that handler calls performTask, which checks connectivity and login, picks the next document
 * with pending operations and passes it to uploadDocument. uploadDocument marks the document as
 * syncing and sends one multipart request. The request carries a JSON payload and, when a save is
 * queued, a zip of the content. It then applies the server's per-operation results to the local
 * operation and document tables. Progress is announced through EventBus SyncUpdateEvents, and
 * after each pass performTask either stops the service or calls startSync again.
 */
package com.melvovex.trexa.web.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.SyncEventType
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.common.constant.DocOperationType
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.DocumentOperations
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.OperationStatusResponse
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

class TrexaUploadService : Service() {

    private val u: UtilWrapper by lazy {
        UtilWrapper(this)
    }

    private val downloadUtils: DownloadUtils by lazy {
        DownloadUtils(this)
    }


    private val documentOperationsRepo: DocumentOperationRepo by lazy {
        DocumentOperationRepo(this)
    }

    private val documentRepo: DocumentRepo by lazy {
        DocumentRepo(this)
    }

    /**
     * The thread is started only when serviceHandler is first read, so every pass runs
     * sequentially on this one background thread rather than on the main thread.
     */
    val thread = HandlerThread("TrexaUploadService")
    lateinit var mServiceLooper: Looper
    /**
     * Every message triggers one performTask call whatever it carries; the intent put into msg.obj
     * is not read by handleMessage.
     */
    private val serviceHandler: Handler by lazy {
        thread.start()
        mServiceLooper = thread.looper
        object : Handler(mServiceLooper) {
            override fun handleMessage(msg: Message) {
                performTask()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    /**
     * Each start, including the ones performTask issues through startSync, enqueues one message,
     * so repeated starts become repeated passes run one after another on the handler thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        documentRepo.findAll()
        val msg = serviceHandler.obtainMessage()
        msg.obj = intent
        serviceHandler.sendMessage(msg)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        if (mServiceLooper != null) {
            mServiceLooper.quit()
        }
    }

    companion object {
        /**
         * These strings are set only as intent actions on the intents built below.
         */
        private const val START_SYNC = "com.melvovex.trexa.start_upload_sync"
        private const val STOP_SYNC = "com.melvovex.trexa.stop_upload_sync"

        fun startSync(context: Context) {
            val service = Intent(context, TrexaUploadService::class.java)
            service.action =
                com.melvovex.trexa.web.service.TrexaUploadService.Companion.START_SYNC
            context.startService(service)
        }

        /**
         * Stopping the service leads to onDestroy, whose looper quit discards messages still
         * waiting in the handler queue.
         */
        fun stopSync(context: Context) {
            val service = Intent(context, TrexaUploadService::class.java)
            service.action =
                com.melvovex.trexa.web.service.TrexaUploadService.Companion.STOP_SYNC
            context.stopService(service)
        }
    }


    /**
     * Sends every pending operation of one document in a single request and reconciles the
     * server's answer. A missing document or an empty operation list returns early, before any
     * mode change or event.
     */
    private fun uploadDocument(documentId: Long) {

        var document = documentRepo.findById(documentId)
        val operations = ArrayList<DocumentOperations>()
        var fileToUpload: File? = null

        if (document == null) {
            AppLogger.infoLog("Upload document request for documentId:{$documentId}. but document not found!")
            return
        }

        try {

            val dbOperations = documentOperationsRepo.getDocumentOperations(documentId)

            if (dbOperations.isNullOrEmpty()) {
                AppLogger.infoLog("Document Sync requested for id: $documentId. but required data not found.")
                return
            }

            operations.addAll(dbOperations)


            // The syncing mode is stored before the start event, so listeners reading the repo see
            // the document as in progress.
            document.documentModes = DocumentModes.DOCUMENT_MODE_IS_SYNCING
            documentRepo.update(document)

            EventBus.getDefault().post(
                SyncUpdateEvent(
                    SyncEventType.DOCUMENT_SYNC_START,
                    document
                )
            )

            val ops = JSONArray()
            var hasSaveOperation = false
            // All operations go into one JSON array; a single SAVE among them is enough to attach
            // the content zip.
            for (operation in operations) {
                if (operation.type == DocOperationType.SAVE) {
                    hasSaveOperation = true
                }
                ops.put(operation.asJson)
            }

            val requestPayLoad = JSONObject()
            requestPayLoad.put("document", document.request)
            requestPayLoad.put("operations", ops)


            // The JSON payload travels as a plain-text part next to the optional file part.
            val requestBody = okhttp3.RequestBody.create(
                MediaType.parse("text/plain"),
                requestPayLoad.toString()
            )
            var filePart: MultipartBody.Part? = null

            // A zip of the document content is attached only when a save operation is queued
            if (hasSaveOperation) {
                fileToUpload = downloadUtils.createUploadZIP(documentId)
                val fileName = fileToUpload.name
                val fileBody = RequestBody.create(
                    MediaType.parse("application/x-zip-compressed"),
                    fileToUpload
                )
                filePart = MultipartBody.Part.createFormData("file", fileName, fileBody)
            }

            val retrofit = NetWorkUtils.getSyncNetworkUtils(this)
            val api = retrofit.webCall

            // execute() blocks until the response arrives, which is acceptable because this runs
            // on the handler thread.
            val responseCall = api.uploadDocument(filePart, requestBody).execute()

            if (responseCall.isSuccessful) {

                val responseStream = responseCall.body()?.byteStream()
                val stringResponse = NetWorkUtils.stringFromInputStream(responseStream)

                val response = JSONObject(stringResponse)
                val documentResponse = response.getJSONObject("document")
                // getLong throws JSONException when the id is absent; that lands in the catch
                // block as a non-IO error and so goes through setError.
                document.serverId = documentResponse.getLong("id")

                if (documentResponse.has("status") && !documentResponse.isNull("status")) {
                    val status = documentResponse.getString("status")
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // ApprovalStatus constant, which is likewise handled by the catch block.
                    document.approvalStatus = ApprovalStatus.valueOf(status)
                }

                if (documentResponse.has("lastContentUpdatedDate") && !documentResponse.isNull("lastContentUpdatedDate")) {
                    document.lastContentUpdatedDate = DateUtils.convertUTCStringToLocaleDate(
                        documentResponse.getString("lastContentUpdatedDate")
                    )
                }

                document = documentRepo.update(document)

                val syncResponse = response.getJSONArray("operations")

                // Results are keyed by operation id, so with duplicate ids in the response the
                // later entry wins.
                val operationMap = HashMap<Any, OperationStatusResponse>()
                if (syncResponse != null && syncResponse.length() > 0) {
                    val operationStatuses = (0 until syncResponse.length()).map {
                        OperationStatusResponse(syncResponse.getJSONObject(it))
                    }
                    for (status in operationStatuses) {
                        operationMap[status.operationId] = status
                    }
                }

                // An operation with no matching entry in the response is neither deleted nor
                // flagged and stays queued.
                for (operation in operations)
                    if (operationMap.containsKey(operation._id)) {
                        val status = operationMap[operation._id]
                        // An entry without an operation status throws here, which reaches the
                        // catch block and sends all operations through setError.
                        val statusOfOperation =
                            status?.operationStatus ?: throw NullPointerException()
                        if (statusOfOperation.isSuccessful) {
                            if (status?.type == DocOperationType.APPROVE || status?.type == DocOperationType.REJECT) {
                                // After a successful approve or reject on a document that is
                                // neither shared with the user nor owned by the current user, the
                                // document is permanently removed through downloadUtils using its
                                // server id.
                                if (!document.isSharedWithMe && document.ownerId != u.currentUser?.userId)
                                    downloadUtils.permanentlyDeleteDocument(document.serverId)

                            }
                            documentOperationsRepo.delete(operation._id)
                        } else {
                            // Failed operations stay queued but are marked with the server's
                            // response as error details.
                            operation.isHasError = true
                            operation.errorDetails = statusOfOperation.response
                            documentOperationsRepo.save(operation)
                        }
                    }

                document.documentModes = DocumentModes.DOCUMENT_MODE_SYNCED
                documentRepo.update(document)
                EventBus.getDefault().post(
                    SyncUpdateEvent(
                        SyncEventType.DOCUMENT_SYNC_COMPLETE,
                        document
                    )
                )

            } else if (responseCall.code() == 401) {
                // On 401 no event is posted and the document keeps the syncing mode set above.
                AppLogger.infoLog("Token is expired upload stop.")
            } else {
                // Any other HTTP failure posts an error event and then resets the operations and
                // document through setError with the error body.
                EventBus.getDefault().post(
                    SyncUpdateEvent(
                        SyncEventType.DOCUMENT_SYNC_ERROR,
                        document
                    )
                )
                val stringResponse =
                    NetWorkUtils.stringFromInputStream(responseCall.errorBody()?.byteStream())
                setError(document, operations, stringResponse)
            }

            // The temporary zip is removed after any HTTP outcome, successful or not.
            if (fileToUpload != null && fileToUpload.exists()) {
                fileToUpload.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // SocketTimeoutException is itself an IOException; for these network failures the
            // operations and the document mode are left as they are, so the next pass can retry
            // them. Any other exception goes through setError.
            if (e !is SocketTimeoutException && e !is IOException) {
                // An exception with no message stands for its own name.
                val message = e.message ?: e.toString()
                setError(document, operations, message)
            }
            e.printStackTrace()
            EventBus.getDefault().post(
                SyncUpdateEvent(
                    SyncEventType.DOCUMENT_SYNC_ERROR,
                    document
                )
            )
        }
    }

    /**
     * Each operation is saved through its copy property and the original row deleted by id, then
     * the document is returned to editing mode and saved.
     */
    private fun setError(
        document: Document,
        operations: java.util.ArrayList<DocumentOperations>,
        errorMessage: String
    ) {
        for (operation in operations) {
            documentOperationsRepo.save(operation.copy)
            documentOperationsRepo.delete(operation._id)
        }
        document.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
        documentRepo.save(document)
    }


    /**
     * Returns -1 as the empty-queue marker that performTask compares against.
     */
    private fun getNextUploadDocument(): Long {
        val record = documentOperationsRepo.getNextUploadDocument()
        return record?._documentId ?: -1
    }

    /**
     * Each precondition failure stops the service, so a later startSync is needed to try again.
     */
    fun performTask() {

        if (!NetWorkUtils.isInternetAvailable(this@TrexaUploadService)) {
            infoLog("Internet not available!")
            stopSelf()
            return
        }

        if (!u.isLoggedIn()) {
            infoLog("Upload document request arrived. but user is not logged in.")
            stopSelf()
            return
        }

        val nextUploadDocument = getNextUploadDocument()

        if (nextUploadDocument == -1L) {
            infoLog("No more data to upload ")
            stopSelf()
            return
        }
        uploadDocument(nextUploadDocument)

        // The queue is checked again after the upload, because other documents can still be
        // pending. A document picked again failed or was re-queued; it waits for the next start.
        val nextDocument = getNextUploadDocument()
        if (nextDocument == -1L || nextDocument == nextUploadDocument) {
            infoLog("No more data to upload ")
            stopSelf()
            return
        }
        // More operations are queued, so schedule another pass
        startSync(this@TrexaUploadService)

    }

    /**
     * Prefixes the message with this class's simple name so service log lines can be told apart.
     */
    private fun infoLog(message: String) {
        AppLogger.infoLog(javaClass.simpleName + "=>" + message)
    }
}
