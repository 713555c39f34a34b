/*
 * Edits or views one stored form document page by page. The document id and mode arrive as intent
 * extras. A background task loads the document with its template, counts the PDF pages, parses the
 * form and fills the page list that backs the pager adapter. After loading, initView moves the
 * pager to the stored page, shows the attach and submit controls that the form definition and mode
 * allow, and starts location updates when the form or any control needs location. Validation
 * checks every page's controls and the required attachment counts. Its result sets the submit tint
 * and the error sheet, and decides between submitting and listing errors. Leaving the screen saves
 * the document and starts the upload sync.
 */
package com.melvovex.trexa

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.melvovex.trexa.adapter.PDFPageAdapter
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.DocumentUtils
import com.melvovex.trexa.common.LocationActivity
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.common.TrexaLocationListener
import com.melvovex.trexa.common.constant.DocOperationType
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.DocumentOperations
import com.melvovex.trexa.eFormApp.entity.DataParser
import com.melvovex.trexa.eFormApp.entity.JsonControl
import com.melvovex.trexa.eFormApp.entity.JsonTemplate
import com.melvovex.trexa.eFormApp.entity.LocationData
import com.melvovex.trexa.eFormApp.entity.PDFItem
import com.melvovex.trexa.entity.DocumentErrorItem
import com.melvovex.trexa.entity.ErrorType
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.fragments.DocErrorBottomSheet
import com.melvovex.trexa.fragments.DocumentThumbBottomSheet
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.AsyncTaskListener
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.service.TrexaUploadService

import java.io.File

import kotlinx.android.synthetic.main.activity_document_editor_v3.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

/**
 * Holds the loaded document and parsed form as mutable state shared by the loader, validation,
 * menus and save. Both stay null until loadData's background work assigns them, so most actions
 * assume a successful load has already happened.
 */
class DocumentEditorActivity : LocationActivity() {
    private var document: Document? = null
    private var form: JsonTemplate? = null
    /**
     * Set only during loading. It becomes true when the form captures location itself, or when any
     * control on any page is location aware.
     */
    private var isLocationRequired = false
    private val documentRepo by lazy { DocumentRepo(this) }
    private val docOperationRepo by lazy { DocumentOperationRepo(this) }
    private val attachmentRepo by lazy { AttachmentRepo(this) }
    /**
     * Falls back to -1 when the DOC_ID extra is missing. Being lazy, it reads the intent on first
     * use inside the background load.
     */
    private val documentId by lazy { intent.getLongExtra("DOC_ID", -1) }
    /**
     * One item per PDF page, shared by reference with pageAdapter. onPostExecute refills it in
     * place, so the adapter sees the new contents once notifyDataSetChanged runs.
     */
    private val pdfItems = ArrayList<PDFItem>()
    private val documentUtils by lazy { DocumentUtils(this) }
    private val dataParser by lazy { DataParser(this) }
    private val pageAdapter by lazy { PDFPageAdapter(supportFragmentManager, pdfItems) }
    /**
     * Defaults to MODE_EDIT when absent. Code below compares only against MODE_EDIT and
     * MODE_READ_ONLY, so MODE_SIGNATURE_ONLY acts like a non-edit mode for attachments and
     * location, but still saves and can show submit.
     */
    val mode by lazy { intent.getIntExtra("MODE", MODE_EDIT) }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_editor_v3)
        // Stores a location only once. The first fix that arrives while the form captures location
        // and the document has no location data is saved immediately. Later fixes are ignored
        // because locationData is then non-null.
        locationListener = object : TrexaLocationListener {
            override fun onLocationReceived(location: Location) {
                form?.let {
                    if (it.isLocationCapture) {
                        if (document?.locationData == null) {
                            val locationData = LocationData(location)
                            document?.locationData = locationData
                            documentRepo.save(document!!)
                        }
                    }
                }
            }
        }
        back_button.setOnClickListener(clickListener)
        more_btn.setOnClickListener(clickListener)
        attach_btn.setOnClickListener(clickListener)
        submit_btn.setOnClickListener(clickListener)
        error_btn.setOnClickListener(clickListener)
        page_num_container.setOnClickListener { showThumbSlider() }
        pager.isSaveFromParentEnabled = false
        // Gap between pages is 10 dp, converted to pixels for the current screen density.
        pager.setPageMargin(Utils.convertDpToPixel(10f, this))
        pager.adapter = pageAdapter

        // Keyboard bar buttons forward to the fragment of the page now shown, so next, previous
        // and clear act on fields of that page only.
        next_btn.setOnClickListener {
            pageAdapter.getFragment(pager.currentItem).onKeyBoardNext()
        }
        clear_btn.setOnClickListener {
            pageAdapter.getFragment(pager.currentItem).onKeyBoardClear()
        }
        // The soft keyboard is hidden only when some view holds focus, since that view's window
        // token is needed for the call.
        hide_keyboard.setOnClickListener {
            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        prev_btn.setOnClickListener {
            pageAdapter.getFragment(pager.currentItem).onKeyBoardPrevious()
        }

        // Swaps the keyboard control bar with the custom toolbar. While the keyboard is open, the
        // bar with next, previous, clear and hide shows instead of the toolbar.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                AppLogger.infoLog("KeyboardVisibilityEvent: isOpen:$isOpen")
                if (isOpen) {
                    keyboardCntrContainer.visibility = View.VISIBLE
                    custom_bar.visibility = View.GONE
                } else {
                    keyboardCntrContainer.visibility = View.GONE
                    custom_bar.visibility = View.VISIBLE
                }
            }
        })
        // Keeps the page label and the in-memory document's current page in step. For example,
        // selecting position 2 with 5 pages shows "3 of 5" and stores 2.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                page_num.text = "${position + 1} of ${pdfItems.size}"
                document?.currentPageNum = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                custom_bar.visibility = if (isOpen) View.GONE else View.VISIBLE

            }
        })
        // Loading starts only after every listener and the adapter are attached, so the refill in
        // onPostExecute lands on a ready pager.
        loadData()
    }

    /**
     * Loads the document off the main thread. The progress view replaces the content from
     * onPreExecute until onPostExecute.
     */
    private fun loadData() {
        val asyncTask = @SuppressLint("StaticFieldLeak")
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                showPrg()
            }

            // Returns the loaded page list, or the exception that stopped loading
            override fun doInBackground(vararg p0: Void?): Any? {
                try {
                    val temp = ArrayList<PDFItem>()
                    // Fetches the document joined with its template for the current user. A null
                    // result aborts loading through the exception handled below.
                    document = documentRepo.getDocWithTemplate(documentId, u.currentUser?._id!!)
                    if (document == null) {
                        throw Exception("Document not found")
                    }
                    // The page count comes from the template PDF file, not from the parsed form.
                    // Each PDFItem carries the same document and form plus its zero-based page
                    // index.
                    val file = File(document?.template?.templatePDFFile)
                    val count = PDFUtils.getPDFCount(this@DocumentEditorActivity, file)
                    form = dataParser.loadDocument(document)
                    for (x in 0 until count) {
                        temp.add(PDFItem(document, x, form))
                    }
                    // Form-wide location capture settles the flag at once. Otherwise every control
                    // on every page is scanned, and pages with null or empty control lists are
                    // skipped.
                    if (form!!.isLocationCapture) {
                        isLocationRequired = true
                    } else {
                        form!!.pages.forEach {
                            if (it.controls != null && it.controls!!.isNotEmpty()) {
                                it.controls?.forEach {
                                    if (it.isLocationAware) {
                                        isLocationRequired = true
                                    }
                                }
                            }
                        }
                    }

                    return temp
                } catch (ex: Exception) {
                    // The exception is returned as the result instead of being thrown, so
                    // onPostExecute can pick its branch on the main thread by checking the type.
                    return ex
                }
            }

            // A list result refills pdfItems and runs initView. An exception shows an error unless
            // the activity is finishing. pdfItems is cleared in both cases, so a failed load
            // leaves the pager empty, and the adapter is notified either way.
            override fun onPostExecute(result: Any?) {
                hidePrg()
                pdfItems.clear()
                if (result is ArrayList<*>) {
                    pdfItems.addAll(result as ArrayList<PDFItem>)
                    initView()
                } else if (result is Exception) {
                    if (!isFinishing)
                        u.msgUtils.showError(result)
                    result.printStackTrace()
                }
                pageAdapter.notifyDataSetChanged()
            }
        }
        asyncTask.execute()

    }

    /**
     * Runs only after a successful load, so document and form are already set when it reads them.
     */
    fun initView() {
        page_num.text = "0"
        title = ""
        if (Utils.isTablet(this@DocumentEditorActivity)) {
            document_title.visibility = View.VISIBLE
            document_title.text = document?.name ?: ""
        }
        // Jumps without animation to the page index stored on the document.
        pager.setCurrentItem(document?.currentPageNum!!, false)
        page_num.text = "${pager.currentItem + 1} of ${pdfItems.size}"
        // The attach button is shown only when the form defines attachments and at least one kind
        // is allowed. Otherwise it keeps its layout visibility.
        if(form != null && form!!.attachmentDef != null){
            if (form!!.attachmentDef!!.isImageAttachmentAllowed ||
                form!!.attachmentDef!!.isVoiceAttachmentAllowed ||
                form!!.attachmentDef!!.isFileAttachmentAllowed) {
                attach_btn.visibility = View.VISIBLE
            }
        }

        // Location updates start only in edit or read-only mode, and only when loading found a
        // need for location.
        if ((mode == MODE_EDIT || mode == MODE_READ_ONLY)  && isLocationRequired) {
            startLocationRequest()
        }
        if(mode != MODE_READ_ONLY) {
            // Submit appears only outside read-only mode, for an unsubmitted document with an
            // approval flow id above zero. For example, an approvalFlowId of 0 keeps the button
            // hidden.
            if (document?.approvalFlowId != null && document!!.approvalFlowId!! > 0 && !document!!.isSubmitted!!) {
                submit_btn.visibility = View.VISIBLE
            }
        }
        refreshSubmitButton()
    }

    /**
     * A valid document hides the error button and tints submit green. An invalid one shows the
     * error button and tints submit orange. This runs after loading and after every return from
     * another screen, since attachments change validity.
     */
    fun refreshSubmitButton() {
        if (isValidDocument()) {
            error_btn.visibility = View.GONE
            DrawableCompat.setTint(submit_btn.drawable, ContextCompat.getColor(this, R.color.submitGreen))
        } else {
            error_btn.visibility = View.VISIBLE
            DrawableCompat.setTint(submit_btn.drawable, ContextCompat.getColor(this, R.color.submitOrange))
        }
    }

    fun showPrg() {
        progress_view.visibility = View.VISIBLE
        content_view.visibility = View.GONE
    }

    fun hidePrg() {
        progress_view.visibility = View.GONE
        content_view.visibility = View.VISIBLE
    }

    /**
     * Reached from the submit button. Valid documents go on to the submit flow, and invalid ones
     * show their error list instead.
     */
    private fun showSaveActions() {
        if (isValidDocument()) {
            showSubmitDialog()
        } else {
            showErrorDialog()

        }

    }

    /**
     * One listener is shared by the toolbar buttons and dispatches on view id. Unknown ids do
     * nothing.
     */
    val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.back_button -> onBackPressed()
            R.id.more_btn -> showMoreOptions()
            R.id.attach_btn -> {
                showAttachmentMenu()
            }
            R.id.submit_btn -> {
                showSaveActions();
            }
            R.id.error_btn -> {
                showErrorDialog()

            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        save()
        finish()
        closeSlideUp()
    }

    /**
     * Nothing is written in read-only mode or before a document has loaded. The document is
     * reloaded from the repository first, so the stored row is saved with a newly computed
     * validity flag, not the in-memory copy. A SAVE operation is recorded only in editing mode,
     * while upload sync starts on every save.
     */
    private fun save() {
        if (mode != MODE_READ_ONLY && document != null) {
            document = documentRepo.findById(document!!._id)
            document?.isValid = isValidDocument()
            documentRepo.save(document!!)
            if (document?.documentModes ==DocumentModes.DOCUMENT_MODE_EDITING) {
                docOperationRepo.save(DocumentOperations(document, DocOperationType.SAVE))
            }
            TrexaUploadService.startSync(this)
        }
    }

    /**
     * Menu actions are matched on the icon resource, not the position, so the item order can
     * change without breaking the dispatch.
     */
    private fun showMoreOptions() {
        val items = ArrayList<AppMenuItems>()
        items.add(AppMenuItems(R.drawable.ic_share, R.string.menu_share))
        items.add(AppMenuItems(R.drawable.ic_rename, R.string.menu_rename))
        items.add(AppMenuItems(R.drawable.ic_export, R.string.menu_export))
        items.add(AppMenuItems(R.drawable.ic_print, R.string.menu_print))
        items.add(AppMenuItems(R.drawable.ic_mail, R.string.menu_email))
        BottomSheetMenu.getInstance(items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                when (items[position].icon) {
                    R.drawable.ic_rename -> {
                        rename()
                    }
                    R.drawable.ic_mail -> documentUtils.email(document)
                    R.drawable.ic_print -> documentUtils.print(document)
                    R.drawable.ic_export -> {
                        documentUtils.export(document)
                    }
                    // Sharing needs a network connection and a server id above zero. A document
                    // whose serverId is 0 or less gets a toast saying it can't be shared until
                    // submitted.
                    R.drawable.ic_share -> {
                        document?.let {
                            if (!NetWorkUtils.isInternetAvailable(this@DocumentEditorActivity)) {
                                u.msgUtils.showMessageDlg(R.string.err_title_not_connected, R.string.err_msg_internet_not_available_share)
                                return
                            }
                            if (document?.serverId!! > 0) {
                                startActivity(DocumentShareDetailActivity.getIntent(this@DocumentEditorActivity, document!!))
                                openSlideUp()
                            } else {
                                u.msgUtils.showToast(R.string.err_cant_share_doc_till_submit)
                            }
                        }
                    }
                }
            }
        }).show(supportFragmentManager, "more")
    }

    /**
     * Rename is blocked only for a submitted document whose template disallows edits during
     * approval. Unsubmitted documents, or submitted ones with no template, go on to the rename
     * dialog.
     */
    private fun rename() {
        if (document?.isSubmitted!!) {
            if (document?.template != null) {
                if (!document?.template!!.isCanEditDuringApprovalProcess) {
                    u.msgUtils.showToast("Cannot rename this document , Document is submitted for approval")
                    return
                }
            }
        }
        documentUtils.rename(document, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
            }

            override fun onError(e: Exception) {

            }

        })
    }

    /**
     * Reached only from the attach button, which initView shows only when attachmentDef exists and
     * allows some kind. Each allowed kind adds one menu entry, matched later by icon.
     */
    private fun showAttachmentMenu() {
        val items = ArrayList<AppMenuItems>()
        if (form?.attachmentDef?.isImageAttachmentAllowed!!) {
            items.add(AppMenuItems(R.drawable.ic_image, R.string.menu_images))
        }
        if (form?.attachmentDef?.isVoiceAttachmentAllowed!!) {
            items.add(AppMenuItems(R.drawable.ic_voice, R.string.menu_voice_memo))
        }
        if (form?.attachmentDef?.isFileAttachmentAllowed!!) {
            items.add(AppMenuItems(R.drawable.ic_menu_attach_vector, R.string.menu_file_attach))
        }
        BottomSheetMenu.getInstance(items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                when (items[position].icon) {
                    R.drawable.ic_image -> {
                        openImageAttachment()
                    }
                    R.drawable.ic_voice -> {
                        openAudioAttachment()
                    }
                    R.drawable.ic_menu_attach_vector -> {
                        openFileAttachment()
                    }
                }
            }
        }).show(supportFragmentManager, "more_attachments_item")
    }

    /**
     * Any mode other than MODE_EDIT passes 1 as the read-only flag, so signature-only and
     * read-only modes both open the image screen that way.
     */
    private fun openImageAttachment() {
        val readOnly = if (mode != MODE_EDIT) 1 else 0
        startActivityForResult(document?.let { ImageAttachmentActivity.getIntent(this, it, readOnly) }, 901)
        openSlideUp()
    }

    private fun openAudioAttachment() {
        val readOnly = if (mode != MODE_EDIT) 1 else 0
        startActivityForResult(document?.let { AudioAttachmentActivity.getIntent(this, it, readOnly) }, 902)
        openSlideUp()
    }

    private fun openFileAttachment() {
        val readOnly = if (mode != MODE_EDIT) 1 else 0
        startActivityForResult(document?.let { FileAttachmentActivity.getIntent(this, it, readOnly) }, 903)
        openSlideUp()
    }


    /**
     * Validity is refreshed on every returning result, whatever the request or result code,
     * because attachment counts feed isValidDocument.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        refreshSubmitButton()
    }


    override fun onDestroy() {
        super.onDestroy()
        System.gc()

    }

    /**
     * Assigning the same adapter again rebuilds the pages for the new configuration. The margin is
     * reapplied and the current page restored without animation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("onConfig changed:");
        if (pageAdapter != null) {
            val cur = pager.currentItem
            pager.adapter = pageAdapter
            pager.setPageMargin(Utils.convertDpToPixel(10f, this))
            pager.setCurrentItem(cur, false)
        }
    }

    /**
     * Mode values travel in the MODE extra. getIntent builds the intent from which the editor
     * reads its document id and mode.
     */
    companion object {

        const val MODE_EDIT = 0x0
        const val MODE_READ_ONLY = 0x01
        const val MODE_SIGNATURE_ONLY = 0x02
        fun getIntent(context: Context, id: Long, mode: Int): Intent {
            val intent = Intent(context, DocumentEditorActivity::class.java)
            intent.putExtra("DOC_ID", id)
            intent.putExtra("MODE", mode)
            return intent
        }
    }

    /**
     * The thumbnail sheet lists the template's pages. A tapped page is selected with animation 500
     * ms later, posted on the pager.
     */
    private fun showThumbSlider() {

        DocumentThumbBottomSheet.getInstance(document?.template!!, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                pager.postDelayed(object : Runnable {
                    override fun run() {
                        pager.setCurrentItem(position, true)
                    }
                }, 500)
            }

        }).show(supportFragmentManager, "thumb_slider")
    }

    /**
     * Returns false at the first invalid control, looking up each item's page by its index in the
     * parsed form. Voice and file attachments, when required, need at least one stored item.
     * Required images need at least one, and when minimumRequiredAttachment is above zero, at
     * least that many. For example, a minimum of 3 with 2 images is invalid. Counts are taken per
     * document and current user.
     */
    private fun isValidDocument(): Boolean {
        pdfItems.forEach {
            val page = it.jsonForm!!.pages[it.pageCount]
            page.controls.forEach { ctrl ->
                if (!ctrl.isValidControl) {
                    return false
                }
            }
        }
        if (form != null && form!!.attachmentDef != null) {
            if (form?.attachmentDef?.voiceAttachment != null) {
                if (form?.attachmentDef?.voiceAttachment?.isRequired!!) {
                    val c = attachmentRepo.getAttachmentCountByType(document?._id!!, AttachmentType.audio, u.currentUser?._id, false);
                    if (c == 0L) {
                        return false
                    }
                }
            }
            if (form?.attachmentDef?.imageAttachment?.isRequired!!) {
                val c = attachmentRepo.getAttachmentCountByType(document?._id!!, AttachmentType.image, u.currentUser?._id, false);
                if (c == 0L) {
                    return false
                }
                val min = form?.attachmentDef?.imageAttachment?.minimumRequiredAttachment!!
                if (min > 0) {
                    if (c < min) {
                        return false
                    }
                }
                if (min == 0 && c == 0L) {
                    return false
                }

            }
            if (form?.attachmentDef?.fileAttachment != null) {
                if (form?.attachmentDef?.fileAttachment?.isRequired!!) {
                    val c = attachmentRepo.getAttachmentCountByType(document?._id!!, AttachmentType.file, u.currentUser?._id, false);
                    if (c == 0L) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Mirrors isValidDocument, but collects every problem instead of stopping at the first.
     * Control errors come from each invalid control's own list. Attachment errors carry an empty
     * JsonControl and an error type that showErrorDialog uses to route taps. For images, a
     * positive minimum with fewer found reports the minimum-count message with the minimum
     * formatted in. A minimum of 0 with none found reports the plain message.
     */
    private fun getErrors(): ArrayList<DocumentErrorItem> {
        val items = ArrayList<DocumentErrorItem>()
        pdfItems.forEach {
            val page = it.jsonForm!!.pages[it.pageCount]
            page.controls.forEach { ctrl ->
                if (!ctrl.isValidControl) {
                    items.addAll(ctrl.errors)
                }
            }
        }
        if (form != null && form!!.attachmentDef != null) {
            if (form?.attachmentDef?.voiceAttachment != null) {
                if (form?.attachmentDef?.voiceAttachment?.isRequired!!) {
                    val c = attachmentRepo.getAttachmentByType(document?._id!!, AttachmentType.audio, u.currentUser?._id, false);
                    if (c.isEmpty()) {
                        val attErr = DocumentErrorItem(getString(R.string.err_audio_attach_req),
                                getString(R.string.err_audio_attach_req_message), JsonControl(), ErrorType.AUDIO_ATTACHMENT)
                        items.add(attErr)
                    }

                }
            }
            if (form?.attachmentDef?.imageAttachment?.isRequired!!) {
                val c = attachmentRepo.getAttachmentByType(document?._id!!, AttachmentType.image, u.currentUser?._id, false);
                val min = form?.attachmentDef?.imageAttachment?.minimumRequiredAttachment!!
                if (min > 0 && c != null && c.size < min) {
                    val attErr = DocumentErrorItem(getString(R.string.err_img_attach_req),
                            String.format(getString(R.string.err_img_attach_req_min), min), JsonControl(), ErrorType.IMAGE_ATTACHMENT)
                    items.add(attErr)
                } else if (min == 0 && c!!.size == 0) {
                    val attErr = DocumentErrorItem(getString(R.string.err_img_attach_req),
                            getString(R.string.err_img_attach_req_message), JsonControl(), ErrorType.IMAGE_ATTACHMENT);
                    items.add(attErr)
                }

            }
            if (form?.attachmentDef?.fileAttachment != null) {
                if (form?.attachmentDef?.fileAttachment?.isRequired!!) {
                    val c = attachmentRepo.getAttachmentByType(document?._id!!, AttachmentType.file, u.currentUser?._id, false);
                    if (c.isEmpty()) {
                        val attErr = DocumentErrorItem(getString(R.string.err_file_attach_req),
                                getString(R.string.err_file_attach_req_message), JsonControl(), ErrorType.FILE_ATTACHMENT)
                        items.add(attErr)
                    }
                }
            }
        }
        return items
    }

    /**
     * Tapping an error routes by type. Field errors jump to their control, and attachment errors
     * open the matching attachment screen, whose return triggers refreshSubmitButton.
     */
    private fun showErrorDialog() {
        val invalidItems = getErrors()
        DocErrorBottomSheet.getInstance(invalidItems, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {

                if (invalidItems[position].errorType == ErrorType.FIELD_ERROR) {
                    showControl(invalidItems[position].jsonControl!!)
                } else if (invalidItems[position].errorType == ErrorType.IMAGE_ATTACHMENT) {
                    openImageAttachment()
                } else if (invalidItems[position].errorType == ErrorType.AUDIO_ATTACHMENT) {
                    openAudioAttachment()
                } else if (invalidItems[position].errorType == ErrorType.FILE_ATTACHMENT) {
                    openFileAttachment()
                }

            }

        }).show(supportFragmentManager, "thumb_slider")
    }

    /**
     * Switches to the control's page, then after one second asks that page's fragment to focus the
     * control.
     */
    fun showControl(jsonControl: JsonControl) {
        AppLogger.infoLog("showControl")
        pager.setCurrentItem(jsonControl.pageNumber)
        pager.postDelayed(object : Runnable {
            override fun run() {
                pageAdapter.getFragment(jsonControl.pageNumber).requestFocus(jsonControl)
            }

        }, 1000)
    }


    /**
     * Switches to the given page with the pager's default smooth scroll.
     */
    fun showPage(pageNumber: Int) {
        pager.setCurrentItem(pageNumber)
    }


    /**
     * Submits through DocumentUtils. On success it starts sync, shows a toast when no connection
     * is available, and closes the editor with the slide-down transition.
     */
    private fun showSubmitDialog() {
        documentUtils.submitDocument(document, true, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                TrexaUploadService.startSync(this@DocumentEditorActivity)
                if (!NetWorkUtils.isInternetAvailable(applicationContext)) {
                    u.msgUtils.showToast(R.string.err_msg_internet_not_available_submit)
                }
                finish()
                closeSlideUp()
            }

            override fun onError(e: Exception) {
            }
        })

    }


}
