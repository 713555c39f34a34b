/*
 * Shows the approval state of one document and lets the user send a submit or edit choice back to
 * the screen that opened it. onCreate wires the buttons and calls loadData. loadData reads the
 * local Document and fetches the status on a background thread, then parses the JSON with Gson. On
 * the main thread the parsed DocumentStatusResponse is stored and initView copies it into the
 * views. Results leave through setResult with OPERATION and SERVER_ID extras before the activity
 * finishes.
 */
package com.melvovex.trexa

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.google.gson.Gson
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.common.constant.ApprovalStatusConfig
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.utils.CircleTransform
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.DocumentStatusResponse
import kotlinx.android.synthetic.main.activity_approval_status.*
import okhttp3.ResponseBody
import retrofit2.Call

class ApprovalStatusActivity : BaseActivity() {

    /**
     * Assigned only in onPostExecute after a successful parse, so initView fills nothing from it
     * while it is still null.
     */
    var documentStatus: DocumentStatusResponse? = null
    var call: Call<ResponseBody>? = null
    val documentRepo: DocumentRepo by lazy {
        DocumentRepo(this)
    }
    /**
     * Lazy, so the intent is read on first use; falls back to 0 when the extra is missing, and
     * getIntent is what supplies it.
     */
    val documentId:Long by lazy {
        intent.getLongExtra("document_id",0L)
    }

    companion object {
        /**
         * documentServerId becomes documentId, which is used both for the local lookup and for the
         * status request.
         */
        fun getIntent(context:Context, documentServerId: Long):Intent{
            return Intent(context, ApprovalStatusActivity ::class.java).apply {
                putExtra("document_id",documentServerId)
            }
        }
    }

    /**
     * Written on the background thread in doInBackground and read in initView; it only decides
     * whether submit stays enabled.
     */
    var document:Document? = null;

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)


        setContentView(R.layout.activity_approval_status)

       // The result is set before finish so the caller receives OPERATION "SUBMIT" with the server
       // id.
       submit_btn.setOnClickListener {
           var intent = Intent()
           intent.putExtra("OPERATION","SUBMIT")
           intent.putExtra("SERVER_ID",documentId)
           setResult(Activity.RESULT_OK,intent)
            finish()
            closeSlideUp()
        }

        // Same reply shape as submit, with "EDIT", so the caller tells the two apart only by
        // OPERATION.
        edit_btn.setOnClickListener {
            var intent = Intent()
            intent.putExtra("OPERATION","EDIT")
            intent.putExtra("SERVER_ID",documentId)
            setResult(Activity.RESULT_OK,intent)
            finish()
            closeSlideUp()
        }

        // Lets a long detail text scroll inside its own view.
        detail_txvw.movementMethod = ScrollingMovementMethod()

        // Runs after setContentView because initView later writes into views of this layout.
        loadData()

        close_btn.setOnClickListener(){
            onBackPressed()
        }
    }

    /**
     * REJECTED and APPROVED show the previousApprover fields, meaning who made the decision; any
     * other status, null included, shows the current approver fields. For example, status APPROVED
     * with approverType "DEPARTMENT" shows "Department" in the email view instead of
     * previousApproverEmail.
     */
    private fun initView(){

        documentStatus?.let { documentStatus ->

            if(documentStatus.status == ApprovalStatus.REJECTED) {
                title_txvw.text = documentStatus.name + " : Approval"
                sent_by_txvw.text = "Rejected By"
                user_name_txvw.text = documentStatus.previousApproverBy ?: ""
                if(Utils.validStr(documentStatus.approverType) && (documentStatus.approverType == "DEPARTMENT") ){
                    user_email_txvw.text = "Department"
                }else{
                    user_email_txvw.text = documentStatus.previousApproverEmail ?:""
                }
                documentStatus.previousApproverById?.let { loadUserImage(it, user_imgvw) }

                documentStatus.previousApproverDate?.let {
                    created_date_txvw.text = DateUtils.getSystemDateTime(it)
                }
            } else if(documentStatus.status == ApprovalStatus.APPROVED){
                title_txvw.text = documentStatus.name + " : Approval"
                sent_by_txvw.text = "Approved By"
                user_name_txvw.text = documentStatus.previousApproverBy ?: ""

                if(Utils.validStr(documentStatus.approverType) && (documentStatus.approverType == "DEPARTMENT") ){
                    user_email_txvw.text = "Department"
                }else{
                    user_email_txvw.text = documentStatus.previousApproverEmail ?:""
                }
                documentStatus.previousApproverById?.let { loadUserImage(it, user_imgvw) }

                documentStatus.previousApproverDate?.let {
                    created_date_txvw.text = DateUtils.getSystemDateTime(it)
                }
            } else {
                title_txvw.text = documentStatus.name + " : Approval"
                sent_by_txvw.text = "In Approval With"
                user_name_txvw.text = documentStatus.approverBy ?: ""

                if(Utils.validStr(documentStatus.approverType) && (documentStatus.approverType == "DEPARTMENT") ){
                    user_email_txvw.text = "Department"
                }else{
                    user_email_txvw.text = documentStatus.approverEmail ?:""
                }

                documentStatus.approverById?.let { loadUserImage(it, user_imgvw) }

                documentStatus.approverDate?.let {
                    created_date_txvw.text = DateUtils.getSystemDateTime(it)
                }
            }

            // The detail panel is revealed only for a finished decision whose detail passes
            // Utils.validStr; otherwise it keeps its layout visibility.
            if(Utils.validStr(documentStatus.detail)
                && (documentStatus.status == ApprovalStatus.APPROVED
                        || documentStatus.status == ApprovalStatus.REJECTED) ) {
                detail_container.visibility = View.VISIBLE
                detail_txvw.text = documentStatus.detail ?: ""
            }

            // Display text and colour come from ApprovalStatusConfig.status, keyed by the status
            // value.
            documentStatus.status?.let {
                val config = ApprovalStatusConfig.getStatus().get(it);
                status_txvw.text = config?.displayTxt
                status_txvw.setTextColor(config?.color!!)
            }
        }

        // Once the local document is submitted, submit is disabled while edit stays available.
        document?.let { document ->
           if(document.isSubmitted!!){
                submit_btn.isEnabled = false
           }
        }
    }

    /**
     * The thumbnail URL joins the server URL, the user id and the access token as a query
     * parameter. The request is loaded through the Picasso instance from NetWorkUtils, cropped by
     * CircleTransform, with the gray user vector shown while it loads.
     */
    private fun loadUserImage(userId: Long, imageView: ImageView){
        val imageUrl = u.pref.getServerUrl() + "public/user/"+userId+"/thumb?token=" + u.pref.getAccessToken()!!.access_token
        val placeholder = VectorDrawableCompat.create(resources, R.drawable.ic_user_placeholder_gray, theme)

        val requestCreator = NetWorkUtils.getNetworkPicasso(this).load(imageUrl).
            transform(CircleTransform()).
            placeholder(placeholder)
        requestCreator.into(imageView)
    }

    private fun loadData() {

        // The result type is Any so one value can carry either the parsed response or the caught
        // exception back to the main thread.
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {
                    // The local lookup runs before the network call; a null currentUser throws
                    // here and comes back as an exception, the same way a network failure does.
                    document = documentRepo.findByServerId(documentId, u.currentUser!!._id)
                    // execute() blocks until the response arrives, which is allowed here only
                    // because this runs off the main thread.
                    val response = NetWorkUtils.getInstance(this@ApprovalStatusActivity).webCall.getDocumentStatus(documentId).execute()
                    if (response.isSuccessful) {
                        val gson = Gson();
                        return gson.fromJson(
                            NetWorkUtils.stringFromInputStream(response.body()!!.byteStream()),
                            DocumentStatusResponse::class.java
                        )
                    } else {
                        // A response that is not successful becomes InvalidResponse with its code
                        // and error body, is caught below and is returned as the result.
                        throw InvalidResponse(response.code(), response.errorBody())
                    }
                } catch (ex: Exception) {
                    return ex
                }
            }

            /**
             * Progress is hidden in both cases; only a parsed response leads to initView, and
             * exceptions are shown through msgUtils.
             */
            override fun onPostExecute(result: Any?) {
                u.msgUtils.hidePrg()
                if (result is DocumentStatusResponse) {
                    documentStatus = result
                    initView()
                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                    result.printStackTrace()
                }
            }
        }.execute()
    }

    /**
     * The close button and the toolbar home button both route here, so every exit ends with
     * closeSlideUp.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        closeSlideUp()
    }

    /**
     * Only home is handled; other items return false so default menu handling continues.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }
}
