/*
 * Shows a user's documents in a list and runs the actions a user can take on each one; subclasses
 * choose which documents appear and change how some taps behave. loadData fetches rows through the
 * subclass's loadDocuments on a background thread, replaces the shared items list and refreshes
 * the adapter. Nearly every action (create, copy, rename, trash, restore, delete, submit, sync or
 * sort change) ends by calling loadData again. Opening, copying, exporting, printing or mailing a
 * document first downloads its files when they are missing, then continues in the task callback.
 * Results from template picking and approval screens come back through onActivityResult, keyed by
 * the companion request codes, and sync events arrive through EventBus while the fragment is
 * attached.
 */
package com.melvovex.trexa.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.melvovex.trexa.ApprovalDetailActivity
import com.melvovex.trexa.ApprovalStatusActivity
import com.melvovex.trexa.BaseActivity
import com.melvovex.trexa.DocumentEditorActivity
import com.melvovex.trexa.DocumentSearch
import com.melvovex.trexa.DocumentShareDetailActivity
import com.melvovex.trexa.R
import com.melvovex.trexa.TemplateGalleryActivity
import com.melvovex.trexa.TemplateList
import com.melvovex.trexa.adapter.DocumentListAdapter
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.DocumentUtils
import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.InternetEvent
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.common.constant.ApprovalStatus
import com.melvovex.trexa.common.constant.SharePermission
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.entity.SortItem
import com.melvovex.trexa.entity.TemplateListItem
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.AsyncTaskListener
import com.melvovex.trexa.web.DocumentDownloadTask
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.service.TrexaSyncService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException

abstract class DocumentListFrag : BaseFrag() {

    /**
     * Created on first use, and the cast needs the fragment to be attached to an Activity at that
     * moment. It looks up templates by server id for the current user, and the template found
     * decides whether a submitted document may be renamed, deleted or edited.
     */
    internal val tempRepo by lazy { TemplateRepo(context as Activity) }

    /**
     * Also lazy and also needs an attached Activity. It is used to find a document by server id
     * when an approval screen returns a result.
     */
    internal val documentRepo by lazy { DocumentRepo(context as Activity) }

    /**
     * Called at the end of init, after the list, the add button and the swipe refresh are wired,
     * so subclasses can adjust the view.
     */
    abstract fun afterView()

    /**
     * Runs on a background thread inside loadData. A returned ArrayList of DocumentListItem
     * becomes the list, and a thrown exception is caught and shown as an error. Any other result
     * is ignored.
     */
    @Throws(IOException::class)
    abstract fun loadDocuments(): Any

    /**
     * Called on the main thread right after items has been refilled, before the sort header is
     * labelled and the trailing empty row is added.
     */
    abstract fun afterDataListDataLoaded()

    /**
     * The single list the adapter is built over, so its contents are replaced in place and the
     * list is never reassigned. loadData clears and refills it, and click handlers index into it
     * by adapter position.
     */
    internal val items = ArrayList<DocumentListItem>()

    private val documentUtils by lazy { DocumentUtils(context as Activity) }
    /**
     * Holds one of the SORT_ constants. It labels the header row and marks the sort menu, and it
     * starts on modified date.
     */
    internal var CURRENT_SORT_FIELD = SORT_MODIFIED_DATE
    /**
     * True means ascending, as ASC and DESC define, and it starts descending. Both the header sort
     * tap and any sort menu pick flip it.
     */
    var CURRENT_SORT_ORDER = DESC

    /**
     * Reloads each time the fragment resumes, so changes made in the editor or on other screens
     * show on return.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * Run from onViewCreated, so requireView is valid here. Both the add button and the gallery's
     * view-all entry open the template gallery for a result, which onActivityResult turns into a
     * new document.
     */
    private fun init() {
        activity?.setTitle(getString(R.string.document_title))
        initList()
        requireView().findViewById<FloatingActionButton>(R.id.add_btn).setOnClickListener {
            val intent = Intent(activity, TemplateGalleryActivity::class.java)
            startActivityForResult(intent, TEMPLATE_LIST)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            // When online, a sync is started, and its SyncUpdateEvent, when posted, calls
            // loadData, which stops the spinner. When offline, the list is reloaded from local
            // data at once, so the spinner still stops.
            if (NetWorkUtils.isInternetAvailable(context)) {
                TrexaSyncService.startSync(context as Activity)
            } else {
                loadData()
            }
        }
        afterView()
    }

    private fun initList() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.document_r_view)
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Reading adapter here builds it lazily, so the adapter exists only after the view is
        // created, and activity must be non-null at that point.
        recyclerView.adapter = adapter

    }

    /**
     * Built once over the shared items list, with four listeners: hiding the template gallery,
     * tapping a template, tapping or long-pressing a document, and tapping the sort header.
     */
    val adapter by lazy {

        // Turns off the gallery for the current user, saves that choice, then reloads so the
        // gallery header leaves the list. Nothing happens when no user is set.
        val hideGalleryListener = View.OnClickListener {
            val currentUser = u.currentUser
            if (currentUser != null) {
                currentUser.isToShowTemplateGallery = false
                u.saveCurrentUser()
                loadData()
                u.msgUtils.showToast(R.string.msg_hide_template_gallery_help)
            }
        }

        val templateItemListener = object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // Template taps report a position inside the gallery row, not inside items, so the
                // template list is read from the first row, which must be the template header.
                // Example: position 2 picks the third entry of that nested list. A template entry
                // starts document creation, and a view-all entry opens the full gallery.
                if (items.get(0).viewType == DocumentListItem.TEMPLATE_HEADER) {
                    val list = items.get(0).dataObject as ArrayList<TemplateListItem>
                    val selectedItem = list.get(position)
                    if (selectedItem.viewType == TemplateListItem.ITEM) {
                        createDOC(list.get(position).dataObject as Template)
                    } else if (selectedItem.viewType == TemplateListItem.VIEW_ALL) {
                        val intent = Intent(activity, TemplateGalleryActivity::class.java)
                        startActivityForResult(intent, TEMPLATE_LIST)
                    }
                }
            }
        }

        val documentItemListener = object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                val item = items.get(position)
                // The more button or a long press opens the action sheet for the row. A plain
                // click on a document row opens it in a way that depends on the subclass.
                if (view.id == R.id.more_btn || action == MyRecycleViewItemClickListener.ACTION_LONG_CLICK) {
                    showMoreActions(item.dataObject as Document)
                } else if (action == MyRecycleViewItemClickListener.ACTION_CLICK && item.dataObject is Document) {
                    if (this@DocumentListFrag is TrashedDocumentFragment) {
                        // Trashed documents are not opened; a dialog explains that they are in the
                        // trash.
                        u.msgUtils.showMessageDlg(context?.getString(R.string.dlg_title_doc_in_trash), context?.getString(R.string.msg_document_in_trash))
                    } else if (this@DocumentListFrag is ApprovalDocumentFrag) {
                        openApprovalDetail(item.dataObject)

                    } else {
                        checkAndOpenDocument(item.dataObject)
                    }
                }
            }
        }

        val sortListener = object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // The header tap keeps the current field and only flips the order, then reloads so
                // the header shows the new direction.
                CURRENT_SORT_ORDER = !CURRENT_SORT_ORDER
                loadData()
            }
        }

        DocumentListAdapter(activity!!, items, hideGalleryListener, templateItemListener, documentItemListener, sortListener)
    }


    /**
     * Builds the action sheet based on which subclass is showing the list and on the document's
     * approval state, then dispatches a pick by the entry's icon id. Because of that dispatch,
     * each action needs its own icon, and two actions must not share one. The local items list
     * shadows the fragment's list field.
     */
    private fun showMoreActions(document: Document) {
        Utils.hideKeyBoard(activity)
        val items = ArrayList<AppMenuItems>()
        if (this is TrashedDocumentFragment) {
            items.add(AppMenuItems(R.drawable.ic_restore, R.string.menu_restore))
            items.add(AppMenuItems(R.drawable.ic_delete_forever, R.string.menu_delete))
        } else if (this is ApprovalDocumentFrag) {
            // In approval lists, edit is offered only when the share permission is exactly MODIFY.
            // A blank or other permission leaves view, export, print and mail.
            var hasEditRights = false;
            if (Utils.validStr(document.getSharePermission())) {
                hasEditRights = document.getSharePermission() == SharePermission.MODIFY.name
            }

            if (hasEditRights) {
                items.add(AppMenuItems(R.drawable.ic_edit, R.string.menu_edit_doc))
            }
            items.add(AppMenuItems(R.drawable.ic_view, R.string.menu_view_doc))
            items.add(AppMenuItems(R.drawable.ic_export, R.string.menu_export))
            items.add(AppMenuItems(R.drawable.ic_print, R.string.menu_print))
            items.add(AppMenuItems(R.drawable.ic_mail, R.string.menu_email))

        } else {
            // Submit appears only for documents in an approval flow (flow id above 0) that are not
            // yet submitted. Its colour shows whether the document is valid: green if so, orange
            // if not.
            if (document.getApprovalFlowId() > 0 && !document.isSubmitted()) {
                if (document.isValid())
                    items.add(AppMenuItems(R.drawable.ic_upload, R.string.menu_submit, R.color.submitGreen))
                else
                    items.add(AppMenuItems(R.drawable.ic_upload, R.string.menu_submit, R.color.submitOrange))
            }

            // Approval status is offered once a flow document is submitted or has been rejected.
            // Example: flow id 0 gives neither submit nor status, which leaves seven entries, from
            // copy to trash.
            if (document.getApprovalFlowId() > 0 && (document.isSubmitted() || document.getApprovalStatus() == ApprovalStatus.REJECTED)) {
                items.add(AppMenuItems(R.drawable.ic_approval_status, R.string.menu_approval_status))

            }

            items.add(AppMenuItems(R.drawable.ic_copy, R.string.menu_make_copy))
            items.add(AppMenuItems(R.drawable.ic_share, R.string.menu_share))
            items.add(AppMenuItems(R.drawable.ic_rename, R.string.menu_rename))
            items.add(AppMenuItems(R.drawable.ic_export, R.string.menu_export))
            items.add(AppMenuItems(R.drawable.ic_print, R.string.menu_print))
            items.add(AppMenuItems(R.drawable.ic_mail, R.string.menu_email))
            items.add(AppMenuItems(R.drawable.ic_trash, R.string.menu_trash))

        }

        val bottomSheetMenu = BottomSheetMenu.getInstance(items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // items here is the sheet's own list built above, so position matches the entry
                // that was tapped.
                val item = items.get(position)
                when (item.icon) {
                    R.drawable.ic_approval_status -> {
                        openApprovalStatus(document)
                    }
                    R.drawable.ic_copy -> {
                        // Copy, export, mail and print may need the document's files, so they go
                        // through the download step. Each passes its own message for when the
                        // download fails for lack of internet.
                        downloadDocAndPerform(document, R.drawable.ic_copy, R.string.err_msg_internet_not_available_duplicate)
                    }
                    R.drawable.ic_delete_forever -> deleteForever(document)
                    R.drawable.ic_edit -> {
                        checkAndOpenDocument(document)
                    }
                    R.drawable.ic_export -> {
                        downloadDocAndPerform(document, R.drawable.ic_export, R.string.err_msg_internet_not_available_export)
                    }
                    R.drawable.ic_mail -> {
                        downloadDocAndPerform(document, R.drawable.ic_mail, R.string.err_msg_internet_not_available_mail)
                    }
                    R.drawable.ic_print -> {
                        downloadDocAndPerform(document, R.drawable.ic_print, R.string.err_msg_internet_not_available_print)
                    }
                    R.drawable.ic_rename -> {
                        renameDocument(document)
                    }
                    R.drawable.ic_restore -> restoreDocument(document)
                    R.drawable.ic_share -> {

                        // Sharing needs internet and a server id above 0. Otherwise a dialog or a
                        // toast explains why nothing opened.
                        if (!NetWorkUtils.isInternetAvailable(activity)) {
                            u.msgUtils.showMessageDlg(R.string.err_title_not_connected, R.string.err_msg_internet_not_available_share)
                        } else {
                            if (document.getServerId() > 0) {
                                val intent = DocumentShareDetailActivity.getIntent(activity!!, document)
                                startActivity(intent)
                                (activity as BaseActivity).openSlideUp()
                            } else {
                                u.msgUtils.showToast(R.string.err_cant_share_doc_till_submit)
                            }

                        }
                    }
                    R.drawable.ic_trash -> {
                        removeDoc(document)
                    }
                    R.drawable.ic_upload -> {
                        // A valid document is submitted at once. An invalid one gets a dialog
                        // whose OK only closes it and whose Edit opens the document.
                        if (document.isValid())
                            performDocAction(document, R.drawable.ic_upload)
                        else {
                            if (context != null)
                                AlertDialog.Builder(context!!, R.style.TrexaDialog)
                                        .setTitle(R.string.err_invalid_doc_cant_submit_title)
                                        .setMessage(com.melvovex.trexa.R.string.err_invalid_doc_cant_submit)
                                        .setPositiveButton(R.string.lbl_ok) { dialogInterface, i ->
                                }.setNegativeButton(R.string.lbl_edit) { dialog, which ->
                                    checkAndOpenDocument(document)
                                }.show()
                        }
                    }
                    R.drawable.ic_view -> {
                        checkAndOpenDocument(document)
                    }
                    else -> {
                    }
                }
            }
        })

        // Shown through the activity's fragment manager under the tag more_item, the same tag the
        // sort menu uses.
        bottomSheetMenu.show(activity?.supportFragmentManager, "more_item")
    }


    /**
     * Deletion is refused only when all of these hold: the document is submitted, its template is
     * found locally, that template forbids deleting during approval, and the document is not
     * shared with this user. If the template is not found, deletion goes ahead.
     */
    private fun removeDoc(document: Document) {
        val template = tempRepo.findByServerId(document.getTemplateServerId(), u.currentUser!!.get_id())
        if (document.isSubmitted() && template != null && !template.isCanDeleteDuringApprovalProcess() && !document.isSharedWithMe()) {
            u.msgUtils.showMessageDlg("Cannot delete document", "Document is submitted for approval, you cannot delete this document")
            return
        }

        documentUtils.delete(document, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                // After a delete the list reloads, a toast names the document through the format
                // string, and the change is queued for sync.
                loadData()
                var message = resources.getString(R.string.success_msg_delete)
                message = String.format(message, document.getName())
                u.msgUtils.showToast(message)
                documentUtils.sendForSync(document)
            }

            override fun onError(e: Exception) {

            }
        })
    }

    /**
     * Uses the same guard as delete, but based on the template's edit flag and without the
     * shared-with-me exception. A submitted document under such a template cannot be renamed.
     */
    private fun renameDocument(document: Document) {
        val template = tempRepo.findByServerId(document.getTemplateServerId(), u.currentUser!!.get_id())
        if (document.isSubmitted() && template != null && !template.isCanEditDuringApprovalProcess()) {
            u.msgUtils.showToast("Document is submitted for approval, you can not rename this document")
            return
        }
        // On success the renamed document is queued for sync before the list reloads; errors are
        // shown to the user.
        documentUtils.rename(document, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                documentUtils.sendForSync(document)
                loadData()
            }

            override fun onError(e: Exception) {
                u.msgUtils.showError(e)
            }
        })
    }

    /**
     * Restore and permanent delete are offered only in the trash list. Both reload the list and
     * queue the document for sync on success.
     */
    private fun restoreDocument(document: Document) {
        documentUtils.restore(document, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                loadData()
                documentUtils.sendForSync(document)
            }

            override fun onError(e: Exception) {
                u.msgUtils.showError(e)
            }
        })
    }

    private fun deleteForever(document: Document) {
        documentUtils.deleteForever(document, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                loadData()
                documentUtils.sendForSync(document)
            }

            override fun onError(e: Exception) {
                u.msgUtils.showError(e)
            }
        })
    }

    /**
     * Needs internet. The status screen is started for a result under REQ_APPROVAL_STATUS, and it
     * may send back an edit or submit request for the document.
     */
    fun openApprovalStatus(document: Document) {
        if (!NetWorkUtils.isInternetAvailable(activity)) {
            u.msgUtils.showMessageDlg(R.string.err_title_not_connected, R.string.err_msg_internet_not_available_approval_detail)
        } else {
            val intent = ApprovalStatusActivity.getIntent(activity!!, document.serverId)
            startActivityForResult(intent, REQ_APPROVAL_STATUS)
            (activity as BaseActivity).openSlideUp()
        }
    }

    /**
     * Opened on plain clicks in the approval list. Its result under REQ_APPROVAL_DETAIL reopens
     * the document when an operation comes back.
     */
    fun openApprovalDetail(document: Document) {
        if (!NetWorkUtils.isInternetAvailable(activity)) {
            u.msgUtils.showMessageDlg(R.string.err_title_not_connected, R.string.err_msg_internet_not_available_approval_detail)
        } else {
            val intent = ApprovalDetailActivity.getIntent(activity!!, document.serverId)
            startActivityForResult(intent, REQ_APPROVAL_DETAIL)
            (activity as BaseActivity).openSlideUp()
        }
    }

    /**
     * When the document's files are not on the device, DocumentDownloadTask fetches them first,
     * and the action runs only on success. Otherwise the action runs at once. On failure, the
     * given message is used for network errors.
     */
    private fun downloadDocAndPerform(document: Document, action: Int, errMsgForInternet: Int) {
        if (isToDownloadDocument(document)) {
            DocumentDownloadTask(activity!!, document, object : AsyncTaskListener {
                override fun onSuccess(item: Any?) {
                    performDocAction(document, action)
                }

                override fun onError(e: Exception) {
                    u.msgUtils.handleNetworkErrors(e, errMsgForInternet)
                    e.printStackTrace()
                }
            }).execute()
        } else {
            performDocAction(document, action)
        }
    }

    /**
     * Dispatches on the same icon ids as the action sheet. Only copy, print, export, mail and
     * upload do anything; any other id is ignored.
     */
    private fun performDocAction(document: Document, actions: Int) {
        when (actions) {
            R.drawable.ic_copy -> {
                documentUtils.duplicate(document, object : AsyncTaskListener {
                    override fun onSuccess(item: Any?) {
                        loadData()
                        // The copy callback returns the new document, and that copy, not the
                        // source, is queued for sync.
                        documentUtils.sendForSync(item as Document)
                    }

                    override fun onError(e: Exception) {
                        u.msgUtils.showError(e)
                    }
                })
            }
            R.drawable.ic_print -> {
                documentUtils.print(document)

            }
            R.drawable.ic_export -> {
                documentUtils.export(document)

            }
            R.drawable.ic_mail -> {
                documentUtils.email(document)

            }
            R.drawable.ic_upload -> {
                submitDocument(document)
            }

        }
    }

    /**
     * On success the returned document is queued for sync, a toast reports when there is no
     * internet for the submit, and the list reloads. Errors are shown to the user.
     */
    private fun submitDocument(document: Document) {
        documentUtils.submitDocument(document, false, object : AsyncTaskListener {
            override fun onSuccess(item: Any?) {
                documentUtils.sendForSync(item as Document)
                if (!NetWorkUtils.isInternetAvailable(activity)) {
                    u.msgUtils.showToast(R.string.err_msg_internet_not_available_submit)
                }
                loadData()
            }

            override fun onError(e: Exception) {
                u.msgUtils.showError(e)
            }
        })
    }

    /**
     * Runs on the main thread for each SyncUpdateEvent, and so also ends a pull-to-refresh that
     * was started while online.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncUpdate(syncUpdate: SyncUpdateEvent) {
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetStatusChange(event: InternetEvent) {
        // Only a lost connection is reported; regaining it shows nothing.
        if (!event.isConnected) {
            u.msgUtils.showToast(R.string.err_document_internet_not_available)
        }
    }

    /**
     * Each call starts a new AsyncTask, so several loads may overlap, and the last one to finish
     * sets the list.
     */
    internal fun loadData() {
        object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg params: Void): Any {

                try {
                    return loadDocuments()
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(o: Any?) {
                // The fragment may have been detached, or its view destroyed, while the load ran;
                // without this check requireView() and the resources lookups below would throw.
                if (view != null) {
                    // The spinner is stopped on every load that finishes while the view exists,
                    // whether the load succeeded or failed.
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null) {
                        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

                        refresh.isRefreshing
                        refresh.isRefreshing = false

                    }

                    if (o is ArrayList<*>) {
                        items.clear()
                        items.addAll(o as ArrayList<DocumentListItem>)
                        afterDataListDataLoaded()
                        if (!items.isEmpty()) {
                            // Only the first HEADER row gets the sort label. Example: field
                            // SORT_NAME with order false gives a SortItem titled with the name
                            // label and a descending order.
                            val documentListItems = items.filter {
                                it.viewType == DocumentListItem.HEADER
                            }

                            if (!documentListItems.isNullOrEmpty()) {
                                val documentListItem = documentListItems.first()

                                if (documentListItem.viewType == DocumentListItem.HEADER) {

                                    var title = ""
                                    when (CURRENT_SORT_FIELD) {
                                        SORT_MODIFIED_DATE -> title = resources.getString(R.string.lbl_sort_date)
                                        SORT_NAME -> title = resources.getString(R.string.lbl_sort_name)
                                        SORT_COMPLETED -> title = resources.getString(R.string.lbl_sort_completed)
                                    }
                                    val sortItem = SortItem(title, CURRENT_SORT_ORDER)
                                    documentListItem.sortItem = sortItem
                                }

                            }
                        }

                        // After each list load an EMPTY_ITEM row is appended after the data, so
                        // the adapter has at least one row even when no documents come back.
                        items.add(DocumentListItem(DocumentListItem.EMPTY_ITEM, ""))
                        adapter.notifyDataSetChanged()
                    } else if (o is Exception) {
                        u.msgUtils.showError(o)
                        o.printStackTrace()
                    }
                }
            }
        }.execute()
    }

    /**
     * Routes results by request code. A picked template arrives as a serializable ITEM extra, and
     * approval screens send an OPERATION string and a SERVER_ID long.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.infoLog("requestCode:$requestCode resultCode:$resultCode")

        if (requestCode == TEMPLATE_LIST && resultCode == Activity.RESULT_OK && data != null) {
            val template = data.getSerializableExtra("ITEM") as Template
            createDOC(template)
        } else if (requestCode == REQ_APPROVAL_STATUS && resultCode == Activity.RESULT_OK) {
            val operation = data?.getStringExtra("OPERATION")
            // The id is -1 when SERVER_ID is absent and null when there is no data. Either goes to
            // the repo lookup, and the block runs only when a document is found and an operation
            // was sent.
            val serverId = data?.getLongExtra("SERVER_ID", -1)
            val document = documentRepo.findByServerId(serverId, u.currentUser!!.get_id())
            if (document != null && operation != null) {
                // EDIT reopens the document through the usual download and permission checks,
                // while SUBMIT sends it straight to the submit action.
                if (operation.contentEquals("EDIT")) {
                    checkAndOpenDocument(document)
                } else if (operation.contentEquals("SUBMIT")) {
                    performDocAction(document, R.drawable.ic_upload)
                }
            }

        } else if (requestCode == REQ_APPROVAL_DETAIL && resultCode == Activity.RESULT_OK) {
            val operation = data?.getStringExtra("OPERATION")
            val serverId = data?.getLongExtra("SERVER_ID", -1)
            val document = documentRepo.findByServerId(serverId, u.currentUser!!.get_id())
            if (document != null && operation != null) {
                // Any non-null operation from the detail screen opens the document.
                checkAndOpenDocument(document)
            }
        }
    }

    /**
     * Uses the template at once when its data is already on the device, and downloads it first
     * otherwise.
     */
    internal fun createDOC(item: Template) {
        if (item.isTemplateDataExist) {
            createDocument(item)
        } else {
            downloadTemplateZIP(item)
        }
    }

    private fun createDocument(item: Template) {
        // Checked again because this method is also reached with the template returned by the
        // download. If its data is still missing, a toast reports it.
        if (item.isTemplateDataExist()) {
            documentUtils.createDocument(item, object : AsyncTaskListener {
                override fun onSuccess(docItem: Any?) {
                    val document = docItem as Document
                    // The new document opens in edit mode by its local id, and the list reloads
                    // behind the editor.
                    val intent = DocumentEditorActivity.getIntent(activity!!, document.get_id(), DocumentEditorActivity.MODE_EDIT)
                    startActivity(intent)
                    loadData()

                }

                override fun onError(e: Exception) {

                }
            })

        } else {
            u.msgUtils.showToast(R.string.err_req_data_not_found)
        }
    }

    /**
     * Shows a progress dialog during the download. The background step returns a Template, an
     * InvalidResponse or a caught exception. A Template goes on to createDocument, and the other
     * two are reported.
     */
    private fun downloadTemplateZIP(item: Template) {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                u.msgUtils.showPrg("")
            }

            override fun doInBackground(vararg voids: Void): Any? {
                try {
                    return DownloadUtils(activity!!).downloadTemplateZIP(item.serverId)
                } catch (e: Exception) {
                    return e
                }

            }


            override fun onPostExecute(result: Any?) {
                u.msgUtils.hidePrg()

                if (result is Template) {
                    createDocument(result)
                } else if (result is InvalidResponse) {
                    u.msgUtils.handleNetworkErrors(result, R.string.err_internet_not_available)

                } else if (result is Exception) {
                    u.msgUtils.showError(result)
                }
            }
        }.execute()
    }

    /**
     * True when the document's files are not yet on the device.
     */
    private fun isToDownloadDocument(document: Document): Boolean {
        return ! document.isFilesDownloaded
    }

    /**
     * The entry point for opening a document from the list, the action sheet and approval results.
     * After a download, the document handed back by the task is the one that opens.
     */
    fun checkAndOpenDocument(document: Document) {
        if (isToDownloadDocument(document)) {
            val iTaskListener = object : AsyncTaskListener {
                override fun onSuccess(item: Any?) {
                    checkAndViewOrOpenDocument(item as Document)
                }

                override fun onError(e: Exception) {
                    u.msgUtils.handleNetworkErrors(e, R.string.err_msg_internet_not_available_download)
                }
            }
            DocumentDownloadTask(activity!!, document, iTaskListener).execute()

        } else {
            checkAndViewOrOpenDocument(document)
        }
    }

    private fun checkAndViewOrOpenDocument(document: Document) {
        // Approval and shared-with-me lists follow the share permission. READ_ONLY opens in view
        // mode, CAN_SIGNATURE in signing mode and MODIFY in edit mode; no permission does nothing
        // here.
        if (this is ApprovalDocumentFrag || this is SharedWithMeFragment) {
            if (Utils.validStr(document.getSharePermission()) && document.getSharePermission() == SharePermission.READ_ONLY.name) {
                openDocumentForView(document)
            } else if (Utils.validStr(document.getSharePermission()) && document.getSharePermission() == SharePermission.CAN_SIGNATURE.name) {
                openDocumentForSignature(document)
            } else if (document.getSharePermission() == SharePermission.MODIFY.name) {
                openDocumentForEdit(document)
            }
        } else {
            // In the user's own lists, a submitted document whose template forbids editing during
            // approval opens read-only with a toast. Any other document opens for editing.
            val template = tempRepo.findByServerId(document.getTemplateServerId(), u.currentUser!!.get_id())
            if (document.isSubmitted() && template != null && !template.isCanEditDuringApprovalProcess) {
                u.msgUtils.showToast("Document is submitted for approval, you can view this document.")
                openDocumentForView(document)
                return
            }
            openDocumentForEdit(document)
        }
    }

    private fun openDocumentForSignature(document: Document) {
        val intent = DocumentEditorActivity.getIntent(activity!!, document.get_id(), DocumentEditorActivity.MODE_SIGNATURE_ONLY)
        startActivity(intent)
        (activity as BaseActivity).openSlideUp()
    }

    private fun openDocumentForView(document: Document) {
        val intent = DocumentEditorActivity.getIntent(activity!!, document.get_id(), DocumentEditorActivity.MODE_READ_ONLY)
        startActivity(intent)
        (activity as BaseActivity).openSlideUp()
    }

    /**
     * Edit mode requires the files. If they are still missing, the user sees a not-found toast and
     * the editor does not open.
     */
    private fun openDocumentForEdit(document: Document) {
        if (isToDownloadDocument(document)) {
            u.msgUtils.showToast(R.string.err_req_data_not_found)
        } else {
            val intent = DocumentEditorActivity.getIntent(context!!, document.get_id(), DocumentEditorActivity.MODE_EDIT)
            startActivity(intent)
            (activity as BaseActivity).openSlideUp()
        }
    }

    /**
     * EventBus registration follows attach and detach, not the view lifecycle. Because of this,
     * event handlers call loadData(), which checks for a live view before touching it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * init needs the inflated view, so it runs here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.document_list_frag, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu?, menuInflater: MenuInflater?) {

        if(menuInflater!=null)
            menuInflater.inflate(R.menu.home, menu)

    }

    /**
     * Always returns true, so every menu item counts as handled here, including ids not listed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.getItemId()) {
            R.id.action_template -> {
                val intent = Intent(activity, TemplateList::class.java)
                startActivity(intent)
                (activity as BaseActivity).openSlideUp()
            }
            R.id.action_sort -> {
                showSortMenu()

            }
            R.id.action_search -> {
                val intent = Intent(activity, DocumentSearch::class.java)
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out)
            }

        }

        return true
    }

    /**
     * Builds a sheet with name and date, plus completed only in PendingSubmittedFrag.
     */
    private fun showSortMenu() {
        val items = ArrayList<AppMenuItems>()
        val nameItem = AppMenuItems(-1, R.string.lbl_sort_name)
        val dateItem = AppMenuItems(-1, R.string.lbl_sort_date)
        val completedItem = AppMenuItems(-1, R.string.lbl_sort_completed)

        // The arrow is shown only on the active sort field. A true order means ascending, matching
        // the ASC and DESC constants.
        val sortIcon = if (CURRENT_SORT_ORDER) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down
        when (CURRENT_SORT_FIELD) {
            SORT_MODIFIED_DATE -> dateItem.icon = sortIcon
            SORT_NAME -> nameItem.icon = sortIcon
            SORT_COMPLETED -> completedItem.icon = sortIcon
        }


        items.add(nameItem)
        items.add(dateItem)

        if (this is PendingSubmittedFrag) {
            items.add(completedItem)
        }
        val bottomSheetMenu = BottomSheetMenu.getInstance(items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // A pick is matched by its title string id.
                when (items.get(position).title) {
                    R.string.lbl_sort_completed -> {
                        CURRENT_SORT_FIELD = SORT_COMPLETED
                    }
                    R.string.lbl_sort_date -> {
                        CURRENT_SORT_FIELD = SORT_MODIFIED_DATE
                    }
                    R.string.lbl_sort_name -> {
                        CURRENT_SORT_FIELD = SORT_NAME
                    }
                }
                // Every pick flips the order, whether or not the field changed. Example: on
                // modified date descending, picking name gives name ascending, and picking name
                // again gives name descending.
                CURRENT_SORT_ORDER = !CURRENT_SORT_ORDER
                loadData()
            }
        })

        bottomSheetMenu.show(activity?.supportFragmentManager, "more_item")
    }

    companion object {

        /**
         * The values held in CURRENT_SORT_ORDER.
         */
        const val ASC = true
        const val DESC = false

        /**
         * The values held in CURRENT_SORT_FIELD, matched when labelling the header and marking the
         * sort menu.
         */
        const val SORT_NAME = "name"
        const val SORT_MODIFIED_DATE = "updatedDate"
        const val SORT_COMPLETED = "isValid"

        /**
         * Request codes passed to startActivityForResult and told apart in onActivityResult.
         */
        const val TEMPLATE_LIST = 1
        const val REQ_APPROVAL_STATUS = 2
        const val REQ_APPROVAL_DETAIL = 3
    }


}
