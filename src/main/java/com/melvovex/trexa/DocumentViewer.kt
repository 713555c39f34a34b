/*
 * Shows a stored document as swipeable PDF pages and opens its attachment screens from the toolbar
 * menu. In onCreate the pager is bound to a shared adapter and item list. A background task then
 * loads the document for the current user, parses its form, builds a PDF into a temp file, counts
 * its pages with PdfiumCore and returns one item per page. On the main thread those items are
 * swapped into the shared list, or the caught error is shown. The attachment menu reads the parsed
 * form, so it offers nothing until that load has finished.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.melvovex.trexa.adapter.PDFViewerAdapter
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.eFormApp.entity.DataParser
import com.melvovex.trexa.eFormApp.entity.JsonTemplate
import com.melvovex.trexa.entity.PDFPageItem
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.CircleIndicator

import kotlinx.android.synthetic.main.activity_document_viewer.*

class DocumentViewer : BaseActivity() {
    // Set on the background thread by loadData and read later on the main thread when an
    // attachment screen is launched.
    private var document: Document? = null
    // Parsed form for the document; its attachment definition decides which entries the attachment
    // bottom sheet offers.
    private var form: JsonTemplate? = null

    // Backing list shared with the adapter; loadData only changes it in place with clear and
    // addAll, so the adapter keeps the same reference.
    val items = arrayListOf<PDFPageItem>()
    // Created once at construction, so the same adapter instance can be reattached to the pager
    // after a configuration change.
    val adapter = PDFViewerAdapter(supportFragmentManager, items)
    val fileUtils by lazy {
        TrexaFileUtils(this)
    }
    // Falls back to -1 when the launching intent has no DOC_ID extra.
    private val documentId by lazy {
        intent.getLongExtra("DOC_ID", -1)
    }

    private val documentRepo by lazy { DocumentRepo(this) }
    private val dataParser by lazy { DataParser(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_viewer)
        //Initializing the toolbar, toolbar will hold the close button and menu to open attachments
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        // Reads the TITLE extra that getIntent puts on the intent.
        title = intent.getStringExtra("TITLE")
        pager.adapter = adapter
        //Setting the page margin between pages
        pager.pageMargin = Utils.convertDpToPixel(15f, this)

        // Called after the pager has its adapter, so the loaded pages go into a list the pager is
        // already showing.
        loadData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("onConfig changed:")
        //listening for any config changes and re-setting the adapter, keeping the current page
        if (adapter != null) {
            // Saved before the adapter is reassigned, then restored without animation so the pager
            // stays on the page it was showing.
            val position = pager.currentItem
            pager.adapter = adapter
            pager.setCurrentItem(position, false)
        }
    }

    companion object {
        /**
         * Builds the launch intent; the TITLE and DOC_ID keys must match the ones read in onCreate
         * and documentId.
         */
        fun getIntent(context: Context, title: String, id: Long): Intent {
            return Intent(context, DocumentViewer::class.java).apply {
                putExtra("TITLE", title)
                putExtra("DOC_ID", id)

            }
        }
    }

    override fun onBackPressed() {
        finish()
        closeSlideUp()
    }


    /**
     * Loading all the data to view PDF's
     */
    private fun loadData() {
        // The result type is Any so one value can carry either the page list or the caught
        // Exception; onPostExecute tells them apart by type.
        object : AsyncTask<Void, Void, Any>() {

            override fun onPreExecute() {
                super.onPreExecute()
                // Shows the progress view and hides the content until the pages are ready.
                showPrg()
            }

            override fun doInBackground(vararg params: Void?): Any {
                try {
                    // Loads the document together with its template, limited to the signed-in
                    // user's id.
                    document = documentRepo.getDocWithTemplate(documentId, u.getCurrentUser()!!._id)
                    val pdfUtils = PDFUtils(this@DocumentViewer)
                    form = dataParser.loadDocument(document)
                    // The temp file is keyed by the template's server id; the parsed form and the
                    // document are passed on to build the PDF.
                    val pdfFile = pdfUtils.buildPDF(fileUtils.getTempPDFFile("" + document!!.templateServerId),
                            form, document, false)

                    // Only the page count is read here; each page item keeps a reference to the
                    // PDF file itself.
                    val pageCount = PDFUtils.getPDFCount(TrexaApp.instance, pdfFile)
                    val list = arrayListOf<PDFPageItem>()
                    // One item per zero-based page index: a 3-page PDF gives the range 0..2 and
                    // items 0, 1 and 2, while a page count of 0 gives an empty list.
                    for (i in 0..pageCount-1) {
                        list.add(PDFPageItem(i, pdfFile))
                    }
                    return list

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // Any failure in loading, parsing or building is returned instead of thrown,
                    // so the main thread can report it.
                    return ex
                }
            }


            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                hidePrg()
                // Checks the type of the erased result; the cast below matches what doInBackground
                // puts in its list.
                if (result is ArrayList<*>) {
                    items.clear()
                    items.addAll(result as ArrayList<PDFPageItem>)
                    adapter.notifyDataSetChanged()
                    // The indicator is attached only after the page items are in the adapter.
                    val indicator = findViewById<CircleIndicator>(R.id.circle_indicator)
                    indicator.setPager(pager)

                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                }

            }


        }.execute()
    }

    /**
     * Show progress view
     */
    fun showPrg() {
        progress_view.visibility = View.VISIBLE
        content_view.visibility = View.GONE
    }

    /**
     * Hide progress view, show content view
     */
    fun hidePrg() {
        progress_view.visibility = View.GONE
        content_view.visibility = View.VISIBLE
    }

    /**
     * context menu
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Inflates the same menu resource that the options menu uses.
        menuInflater.inflate(R.menu.doc_view_menu, menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.doc_view_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar close button behaves like the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_view_attachment -> {
                showAttachmentMenu()
                return true
            }
        }
        // Other ids return false, so they are not consumed here.
        return false
    }
    /**
     * Shows a bottom sheet menu with the attachment types allowed by the form
     */
    private fun showAttachmentMenu() {
        val menuList = arrayListOf<AppMenuItems>()
        // Until the form is loaded (or when it has no attachment definition) there is nothing to offer.
        if (form?.attachmentDef == null) return
        // Each entry is added only when the form's attachment definition allows that type, which
        // keeps the order images, voice, files.
        if (form?.attachmentDef?.isImageAttachmentAllowed!!) {
            menuList.add(AppMenuItems(R.drawable.ic_image, R.string.menu_images))
        }

        if (form?.attachmentDef?.isVoiceAttachmentAllowed!!) {
            menuList.add(AppMenuItems(R.drawable.ic_voice, R.string.menu_voice_memo))
        }

        if (form?.attachmentDef?.isFileAttachmentAllowed!!) {
            menuList.add(AppMenuItems(R.drawable.ic_menu_attach_vector, R.string.menu_file_attach))
        }

        // The tapped row is matched by its icon, not its position, because positions shift when an
        // earlier type is not allowed: with only voice and files allowed, position 0 is voice.
        BottomSheetMenu.getInstance(menuList, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                val item = menuList.get(position)
                when (item.icon) {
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

    private fun openImageAttachment() {
        // Request codes 901, 902 and 903 tell the image, audio and file attachment screens apart;
        // each screen receives the loaded document and the value 1.
        startActivityForResult(document?.let { ImageAttachmentActivity.getIntent(this, it, 1) }, 901)
        openSlideUp()
    }


    private fun openAudioAttachment() {
        startActivityForResult(document?.let { AudioAttachmentActivity.getIntent(this, it, 1) }, 902)
        openSlideUp()
    }

    private fun openFileAttachment() {
        startActivityForResult(document?.let { FileAttachmentActivity.getIntent(this, it, 1) }, 903)
        openSlideUp()
    }

}
