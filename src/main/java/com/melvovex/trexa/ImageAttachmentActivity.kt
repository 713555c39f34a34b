/*
 * Shows one document's image attachments in a list and lets the user add, edit, delete or view
 * them, depending on the mode passed in the launching intent. loadData queries AttachmentRepo on a
 * background AsyncTask and copies the result into the items list, which the adapter shares, on the
 * main thread. Adding and editing open AddImage for a result. On RESULT_OK the document is marked
 * as editing and the list is reloaded. Build the launching intent with getIntent so that the
 * "ITEM" and "MODE" extras are present before the lazy fields read them.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import com.melvovex.trexa.adapter.ImageAttachmentListAdapter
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
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.VerticalItemDecorator

class ImageAttachmentActivity : BaseActivity() {

    private val documentRepo: DocumentRepo by lazy {
        DocumentRepo(this)
    }

    private val fileUtils: TrexaFileUtils by lazy {
        TrexaFileUtils(this)
    }

    private val attachmentRepo: AttachmentRepo by lazy {
        AttachmentRepo(this)
    }

    /**
     * Read on first access. The "ITEM" extra must hold a Document, or the cast throws.
     */
    private val document: Document by lazy {
        intent.getSerializableExtra("ITEM") as Document
    }

    // 0 = editable, 1 = read only
    private val mode:Int by lazy {
        // A missing extra gives 0, so the screen opens editable by default.
        intent.getIntExtra("MODE",0)
    }

    /**
     * The same list instance is handed to the adapter, so loadData refills it in place and then
     * notifies the adapter instead of replacing it.
     */
    private val items = ArrayList<DocumentListItem>()

    /**
     * Built on first access, which happens at setAdapter in onCreate. By then the intent extras
     * are read for mode and the attachment directory.
     */
    val adapter: ImageAttachmentListAdapter by lazy {
        ImageAttachmentListAdapter(this, mode,fileUtils.getDocAttachmentDir(document), items,
                object : MyRecycleViewItemClickListener {
                    override fun onItemClick(position: Int, action: Int, view: View) {
                        // Every entry in items is created by loadData around an Attachment, so
                        // this cast matches what is stored.
                        val attachment = items[position].dataObject as Attachment

                        // Mode 0: the more button or a long press opens the edit/delete sheet, and
                        // any other action opens the editor. Mode 1: any action opens the
                        // read-only viewer. Any other mode value ignores clicks.
                        if (mode==0){
                            when (action) {
                                MyRecycleViewItemClickListener.MORE_BTN_CLICK, MyRecycleViewItemClickListener.ACTION_LONG_CLICK -> showImageActions(attachment)
                                else -> editImage(attachment)
                            }
                        }else{
                            if (mode==1){
                                viewImage(attachment)
                            }
                        }


                    }
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_attachment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycle_view)
        mRecyclerView.addItemDecoration(VerticalItemDecorator(Utils.convertDpToPixel(1f, this)))
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        findViewById<FloatingActionButton>(R.id.add_btn).setOnClickListener {
            addImage()
        }

        // Read-only mode hides the add button, so new images can only be added in the editable
        // modes.
        if (mode==1){
            findViewById<FloatingActionButton>(R.id.add_btn).visibility= View.GONE
        }


        // Pull to refresh passes false, so an empty result here never reopens the add screen.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            loadData(false)
        }

        // Passing true lets an empty first load open AddImage automatically.
        loadData(true)
    }


    private fun loadData(isFirstTime: Boolean) {
        object : AsyncTask<Void, Void, Any?>() {
            /**
             * Returns either the list or the caught Exception, and onPostExecute tells them apart
             * by type.
             */
            override fun doInBackground(vararg params: Void?): Any? {
                return try {

                    val result=ArrayList<DocumentListItem>()

                    //Images
                    val images=attachmentRepo.getAttachmentByType(document._id, AttachmentType.image, u.currentUser?._id,false)
                    // A null or empty query result gives an empty list, not an error.
                    if (images!=null && images.isNotEmpty()){
                        for (a in images){
                            result.add(DocumentListItem(DocumentListItem.ITEM,a))
                        }
                    }

                    return result
                } catch (e: Exception) {
                    e
                }
            }

            override fun onPostExecute(result: Any?) {

                // The refresh spinner is stopped on both success and failure.
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

                if (result is ArrayList<*>) {
                    items.clear()
                    items.addAll(result as ArrayList<DocumentListItem>)
                    adapter.notifyDataSetChanged()

                    // Switches between the empty placeholder and the list so that only one is
                    // visible.
                    if (items.isEmpty()) {
                        findViewById<RelativeLayout>(R.id.empty_search_container).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recycle_view).visibility = View.GONE
                    } else {
                        findViewById<RelativeLayout>(R.id.empty_search_container).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recycle_view).visibility = View.VISIBLE
                    }

                    // For example, the first open of an editable document with zero images goes
                    // straight to AddImage. Read-only mode never does.
                    if (isFirstTime&&items.isEmpty()&& mode!=1){
                        addImage()
                    }


                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                    result.printStackTrace()
                }
            }

        }.execute()
    }


    private fun showImageActions(item: Attachment) {
        val bottomMenuItems = ArrayList<AppMenuItems>()

        bottomMenuItems.add(AppMenuItems(R.drawable.ic_edit, R.string.lbl_edit))
        bottomMenuItems.add(AppMenuItems(R.drawable.ic_trash, R.string.lbl_delete))

        val menu = BottomSheetMenu.getInstance(bottomMenuItems, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                val menu = bottomMenuItems[position]

                // Dispatches on the icon resource, not the position, so the two menu entries could
                // be reordered without changing behaviour.
                when (menu.icon) {
                    R.drawable.ic_edit -> {
                        editImage(item)
                    }
                    R.drawable.ic_trash -> {
                        deleteImage(item)
                    }
                }
            }
        })

        menu.show(supportFragmentManager, "more_folder_items");

    }

    /**
     * Runs only after the user confirms the dialog. A null item does nothing. Otherwise the toast
     * and reload always follow, whether or not a file or row was removed.
     */
    private fun deleteImage(imageItem: Attachment?) {
        u.msgUtils.showCnfDialog(getString(R.string.lbl_delete), getString(R.string.msg_delete_image_msg), DialogInterface.OnClickListener { di, i ->
            if (imageItem != null) {
                if (Utils.validStr(imageItem.file_name)) {
                    // The stored file is removed whenever a valid name exists, even if the
                    // attachment has no database row.
                    fileUtils.getDocAttachmentFile(document, imageItem.file_name).delete()
                }
                // Only an id above zero refers to a saved row. Only then is the row deleted and
                // the document marked as editing.
                if (imageItem._id > 0) {
                    attachmentRepo.delete(imageItem._id)
                    updateDoc()
                }

                u.msgUtils.showToast(R.string.msg_delete_folder_success)
                loadData(false)

            }
        })
    }


    /**
     * Creates a new attachment already linked to this document, typed as an image, and owned by
     * the current user. u.currentUser must be non-null here.
     */
    private fun addImage() {
        val attachment = Attachment()
        attachment._documentId = document._id
        attachment.type = AttachmentType.image
        attachment.userId = u.currentUser!!._id
       // The result arrives in onActivityResult under REQUEST_ADD_IMAGE.
       startActivityForResult(AddImage.getIntent(this,attachment,document, AddImage.MODE_ADD), REQUEST_ADD_IMAGE)
        openSlideUp()
    }

    private fun editImage(attachment: Attachment ) {
        val intent=AddImage.getIntent(this,attachment,document, AddImage.MODE_EDIT)
        startActivityForResult(intent, REQUEST_EDIT_IMAGE)
        openSlideUp()
    }

    private fun viewImage(attachment: Attachment ) {
        val intent=AddImage.getIntent(this,attachment,document, AddImage.MODE_READ_ONLY)
        // Started without a result request, so returning from the viewer triggers no reload.
        startActivity(intent)
        openSlideUp()
    }

    override fun onBackPressed() {
        // Always reports RESULT_CANCELED to the caller, even after images were added or deleted.
        setResult(RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Add and edit results are handled the same way. A cancelled or failed result leaves
            // the document and list untouched.
            requestCode == REQUEST_ADD_IMAGE||requestCode == REQUEST_EDIT_IMAGE -> {
                if (resultCode==RESULT_OK){
                    updateDoc()
                    loadData(false)
                }

            }
        }
    }

    /**
     * Loads a fresh copy from the repository instead of using the intent's copy, so only
     * documentModes changes. If findById returns null, d!! throws and the catch just prints it.
     */
    private fun updateDoc() {
        try {
            val d = documentRepo.findById(document._id)
            d?.documentModes = DocumentModes.DOCUMENT_MODE_EDITING
            documentRepo.updateDocument(d!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val REQUEST_ADD_IMAGE = 1001;
        const val REQUEST_EDIT_IMAGE = 1002;

        /**
         * mode defaults to 0 (editable). The document goes in as a Serializable extra to match
         * getSerializableExtra in the lazy field.
         */
        fun getIntent(context: Context, document: Document, mode:Int=0): Intent {
            val intent = Intent(context, ImageAttachmentActivity::class.java)
            intent.putExtra("ITEM", document)
            intent.putExtra("MODE", mode)
            return intent
        }
    }
}
