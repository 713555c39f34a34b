/*
 * Shows one document's approval details and lets the user approve or reject it, or open it for
 * viewing or editing. On creation, a background task fetches the document's approval status from
 * the server by its server id, and the result fills the screen through initView. The local
 * Document row is looked up from the repository by the same id. The view and edit actions first
 * download the document's files when they are not yet stored, then start the editor in the
 * matching mode.
 */
package com.melvovex.trexa

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.DocumentUtils
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.constant.ApprovalStatusConfig
import com.melvovex.trexa.common.constant.SharePermission
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.utils.CircleTransform
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyButton
import com.melvovex.trexa.view.MyTextView
import com.melvovex.trexa.web.AsyncTaskListener
import com.melvovex.trexa.web.DocumentDownloadTask
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.DocumentStatusResponse

import okhttp3.ResponseBody

import retrofit2.Call

class ApprovalDetailActivity: BaseActivity(){
    var call: Call<ResponseBody>? = null
    /**
     * Built on first use, so it is not created until the approve or reject dialog confirms.
     */
    private val documentUtil by lazy {
        DocumentUtils(this)
    }

    val documentRepo by lazy {
        DocumentRepo(this)
    }

    /**
     * Server id read from the launching intent under the same key that getIntent writes; it is 0
     * when the extra is absent.
     */
    val documentId by lazy {
        intent.getLongExtra("document_id", 0L)
    }

    /**
     * Assigned in onCreate right after loadData starts; initView reads it, and that only runs in
     * onPostExecute after onCreate has returned, so it is set by then.
     */
    lateinit var document: Document

    /**
     * Stays null until the status request succeeds; initView skips all status fields while it is
     * null.
     */
    var documentStatus: DocumentStatusResponse?=null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_detail)
        findViewById<MyButton>(R.id.approve_btn).setOnClickListener {
            showApproveDialog()
        }
        findViewById<MyButton>(R.id.reject_btn).setOnClickListener {
            showRejectDialog()
        }
        // Starts asynchronously, so the repository lookup on the next line still runs before any
        // result is delivered.
        loadData()
        document = documentRepo.findByServerId(documentId, u.currentUser!!._id)!!

        findViewById<RelativeLayout>(R.id.view_btn).setOnClickListener {
            openForView()
        }

        findViewById<RelativeLayout>(R.id.edit_btn).setOnClickListener {
            openForEdit()
        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Fills the header, sender, owner, date, detail and status views from documentStatus, then
     * sets whether editing is offered from the local document's share permission.
     */
    private fun initView(){
        if(documentStatus!=null){
            documentStatus?.let { documentStatus ->
                findViewById<MyTextView>(R.id.title_txvw).text = "${documentStatus.name} : Approval"
                findViewById<MyTextView>(R.id.from_user_name_txvw).text = documentStatus.previousApproverBy?:""
                findViewById<MyTextView>(R.id.from_user_email_txvw).text = documentStatus.previousApproverEmail?:""
                // The sender photo is loaded only when a sender id exists; the matching container
                // is hidden otherwise.
                if(documentStatus.previousApproverById!=null){
                    loadUserImage(documentStatus.previousApproverById, findViewById(R.id.from_user_imgvw))
                }

                findViewById<MyTextView>(R.id.owner_user_name_txvw).text = documentStatus.ownerBy?:""
                findViewById<MyTextView>(R.id.owner_user_email_txvw).text = documentStatus.ownerEmail?:""
                if(documentStatus.ownerById!=null){
                    loadUserImage(documentStatus.ownerById, findViewById(R.id.owner_user_imgvw))
                }

                if(documentStatus.previousApproverDate!=null){
                    findViewById<MyTextView>(R.id.created_date_txvw).text = DateUtils.getSystemDateTime(documentStatus.previousApproverDate)
                }
                findViewById<MyTextView>(R.id.detail_txvw).text = documentStatus.detail?:""
                if(documentStatus.previousStatus!=null){
                    // The status key is mapped through the config table to a label and colour; for
                    // example, a key found in the table sets both the text and its colour.
                    val status = ApprovalStatusConfig.getStatus()[documentStatus.previousStatus]
                    findViewById<TextView>(R.id.status_txvw).text = status?.displayTxt
                    findViewById<TextView>(R.id.status_txvw).setTextColor(status?.color?:throw NullPointerException())
                }
                // The whole sender block is shown only when the response names a previous
                // approver.
                if(documentStatus.previousApproverById!=null){
                    findViewById<RelativeLayout>(R.id.from_container).visibility = View.VISIBLE
                }else{
                    findViewById<RelativeLayout>(R.id.from_container).visibility = View.GONE
                }
            }
        }

        // Edit is offered only when the share permission string is valid and equals the MODIFY
        // constant's name; any other value hides the button and its border.
        if(Utils.validStr(document.sharePermission) && document.sharePermission.contentEquals(SharePermission.MODIFY.name)){
            findViewById<RelativeLayout>(R.id.edit_btn).visibility = View.VISIBLE
            findViewById<View>(R.id.edit_btn_border).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.edit_btn).visibility = View.GONE
            findViewById<View>(R.id.edit_btn_border).visibility = View.GONE
        }
    }

    private fun loadUserImage(userId: Long, imageView: ImageView){
        // The thumbnail address is built from the stored server URL and user id, and the access
        // token is passed as a query parameter.
        val imageUrl = "${u.pref.getServerUrl()}public/user/${userId}/thumb?token=${u.pref.getAccessToken()!!.access_token}"
        val vectorDrawableCompat =
            VectorDrawableCompat.create(resources, R.drawable.ic_user_placeholder_gray, theme)

        // The gray placeholder shows until the picture arrives, and the circle transform crops the
        // loaded image to a round shape.
        NetWorkUtils.getNetworkPicasso(this).load(imageUrl)
            .transform(CircleTransform())
            .placeholder(vectorDrawableCompat)
            .into(imageView)
    }

    /**
     * Runs the status request off the main thread behind a non-cancelable progress dialog.
     */
    private fun loadData(){
        object: AsyncTask<Void, Void, Any>(){
            val dialog = ProgressDialog(this@ApprovalDetailActivity)
            override fun onPreExecute() {
                dialog.setMessage(this@ApprovalDetailActivity.getString(R.string.msg_loading))
                dialog.setCancelable(false)
                dialog.show()
            }

            /**
             * Returns either the parsed response or the caught exception, and onPostExecute tells
             * the two apart by type.
             */
            override fun doInBackground(vararg params: Void?): Any = try {
                val service = NetWorkUtils.getInstance(this@ApprovalDetailActivity).webCall
                val res = service.getDocumentStatus(documentId).execute()
                // A non-2xx reply is thrown as InvalidResponse, carrying the code and error body,
                // so it ends up in the same error branch as network failures.
                if(!res.isSuccessful){
                    throw InvalidResponse(res.code(), res.errorBody())
                }
                val gson = Gson()
                // The body stream is read into a string and parsed by Gson into
                // DocumentStatusResponse.
                gson.fromJson<DocumentStatusResponse>(NetWorkUtils.stringFromInputStream(res.body()!!.byteStream())
                    ,DocumentStatusResponse::class.java)
            }catch (e: Exception){ e }

            override fun onPostExecute(result: Any?) {
                // The dialog is dismissed only if it is still showing, before either branch runs.
                if(dialog.isShowing) {
                    dialog.dismiss()
                }

                if(result is DocumentStatusResponse){
                    documentStatus = result
                    initView()
                }else if(result is Exception) {
                    // On failure the screen keeps its layout defaults, because initView is not
                    // called.
                    u.msgUtils.showError(result)
                    result.printStackTrace()
                }
            }
        }.execute()
    }

    //slide up animation
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        closeSlideUp()
    }

    /**
     * Opens the comment dialog; confirming sends approval, with the typed text as the comment, and
     * then closes this screen.
     */
    private fun showApproveDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.detail_dialog, null)
        val edtx = dialogView.findViewById<View>(R.id.detail_edtx) as EditText
        val dialog = Dialog(this, R.style.CustomDialog)
        dialog.setContentView(dialogView)
        dialogView.findViewById<View>(R.id.cancel_btn)
            .setOnClickListener {
                dialog.dismiss()
            }
        dialogView.findViewById<View>(com.trexa.eform.R.id.approve_btn)
            .setOnClickListener { // on call of approve button
                dialog.dismiss()
                // The third argument true marks this as an approval; the reject dialog passes
                // false.
                documentUtil.approveOrReject(document, edtx.text.toString(), true)
                onBackPressed()
            }
        val displayMetrics = resources.displayMetrics
        // For example, a screen 1080 pixels wide gives a dialog 972 pixels wide, with its height
        // following the content.
        val dialogWindowWidth = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window.setLayout(dialogWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Keeps the keyboard open so the comment field can be typed in at once.
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    /**
     * Uses the same layout as the approve dialog; only the flag passed on confirm differs.
     */
    private fun showRejectDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.detail_dialog, null)
        val edtx = dialogView.findViewById<View>(R.id.detail_edtx) as EditText
        val dialog = Dialog(this, R.style.CustomDialog)
        dialog.setContentView(dialogView)
        val cancelBtn = dialogView.findViewById<View>(R.id.cancel_btn)
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(com.trexa.eform.R.id.approve_btn)
            .setOnClickListener { // on call of approve button
                dialog.dismiss()
                // false marks this as a rejection, with the typed text as the comment.
                documentUtil.approveOrReject(document, edtx.text.toString(), false)
                onBackPressed()
            }
        val displayMetrics = resources.displayMetrics
        val dialogWindowWidth = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window.setLayout(dialogWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    /**
     * When the files are not yet stored, the download task runs first and its success callback
     * supplies the Document that is opened.
     */
    private fun openForView() {
        if(!document.isFilesDownloaded) {
            val task = DocumentDownloadTask(this, document, object : AsyncTaskListener{
                override fun onSuccess(item: Any?) {
                    // The item is cast to Document, so the task is expected to deliver one.
                    openDocumentForView(item as Document)
                }

                override fun onError(e: Exception) {
                    // A download failure is shown as an error and no editor is started.
                    u.msgUtils.showError(e)
                }
            })
            task.execute()
        }else {
            openDocumentForView(document)
        }
    }

    private fun openDocumentForView(document: Document){
        // MODE_READ_ONLY is passed for viewing, MODE_EDIT for editing.
        startActivity(DocumentEditorActivity.getIntent(this, document._id,DocumentEditorActivity.MODE_READ_ONLY))
        // Plays the slide-up transition after starting the editor.
        openSlideUp()
    }

    /**
     * Follows the same download-then-open path as openForView, but opens the editor in edit mode.
     */
    private fun openForEdit(){
        if(!document.isFilesDownloaded) {
            val task = DocumentDownloadTask(this, document, object : AsyncTaskListener{
                override fun onSuccess(item: Any?) {
                    openDocumentForEdit(item as Document)
                }

                override fun onError(e: Exception) {
                    u.msgUtils.showError(e)
                }
            })
            task.execute()
        }else {
            openDocumentForEdit(document)
        }
    }

    private fun openDocumentForEdit(document: Document){
        startActivity(DocumentEditorActivity.getIntent(this, document._id,DocumentEditorActivity.MODE_EDIT))
        openSlideUp()
    }

    companion object {
        /**
         * Builds the launching intent and stores the server id under the key that documentId
         * reads.
         */
        fun getIntent(context: Context, documentServerId: Long): Intent {
            val intent = Intent(context, ApprovalDetailActivity::class.java)
            intent.putExtra("document_id", documentServerId)
            return intent
        }
    }

}
