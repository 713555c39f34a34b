/*
 * Lets the user see and change who a document is shared with, both by email and through a public
 * link. loadData fetches the share details for document.serverId into dataItems, and initView
 * splits them into publicLink (the PUBLIC_DOCUMENT entry) and items (the PRIVATE_DOCUMENT entries
 * shown in the list). Adding an email appends the defaultShareDetail draft to
 * dataItems.shareDetails. Removing a saved entry puts it in removedItems, and saveData posts the
 * whole dataItems back, then replaces it with the server's copy. dataItems is assigned only by a
 * successful load or save response; until then adding, saving and the link only ask for a
 * connection.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Patterns
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.melvovex.trexa.adapter.DocShareDetailAdapter
import com.melvovex.trexa.adapter.UserSuggestionAdapter
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.fragments.BottomSheetMenu
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.DocumentShareDetailsResponse
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.ShareDetail

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_document_share_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DocumentShareDetailActivity : BaseActivity() {

    /**
     * Draft entry bound to the email input row; resetEmail replaces it after each add, so an added
     * entry is no longer edited through the input row.
     */
    var defaultShareDetail: ShareDetail? = null
    /**
     * The single public-link entry, or null when there is none; it drives the switch state and
     * whether the copy and permission rows are visible.
     */
    var publicLink: ShareDetail? = null
    /**
     * Only the PRIVATE_DOCUMENT entries, refilled by initView from dataItems.shareDetails, so each
     * row holds the same object as the data that gets saved.
     */
    val items = ArrayList<ShareDetail>()
    val adapter: DocShareDetailAdapter by lazy {
        DocShareDetailAdapter(
                this,
                fItems = items,
                removeListener = object : MyRecycleViewItemClickListener {
                    // Entries with a server id above zero go into removedItems so the next save
                    // can delete them; unsaved ones are just dropped. shareDetails is then rebuilt
                    // to keep only entries that pass Utils.validStr and whose email differs from
                    // the removed one.
                    override fun onItemClick(position: Int, action: Int, view: View) {
                        val item = items[position]
                        if (item.id > 0) {
                            dataItems.removedItems.add(item)
                        }
                        dataItems.shareDetails = dataItems.shareDetails.filter {
                            Utils.validStr(it.email) && it.email != item.email
                        }
                        items.removeAt(position)
                        adapter.notifyDataSetChanged()
                    }
                },

                editPermissionListener = object : MyRecycleViewItemClickListener {
                    // Changes the permission on the row's own object, which is shared with
                    // dataItems.shareDetails, so the next save sends it.
                    override fun onItemClick(position: Int, action: Int, view: View) {
                        val item = items[position]
                        showPermissionsOptions(item, true)
                    }
                })
    }

    val document by lazy {
        // Reads the extra that getIntent stores under "ITEM"; the cast throws if the activity was
        // started without it.
        intent.getSerializableExtra("ITEM") as Document
    }

    private val suggestionAdapter: UserSuggestionAdapter by lazy {
        UserSuggestionAdapter(this)
    }
    internal val documentRepo by lazy {
        DocumentRepo(this)
    }
    lateinit var dataItems: DocumentShareDetailsResponse

    /**
     * Turning the switch on asks the server for a link. Turning it off queues the current link for
     * removal and saves at once without closing the screen.
     */
    var switchChangeListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
        if (isChecked) {
            // Get the link
            generateLink()
        } else {
            if (publicLink != null) {
                dataItems.removedItems.add(publicLink)
                publicLink = null
                saveData(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_document_share_detail)

        setSupportActionBar(toolbar);

        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        // Picking a suggestion stores the user's id as a string on the draft; any exception from
        // getItem is swallowed.
        email_edtx.setAdapter(suggestionAdapter)
        email_edtx.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                try {
                    val user = suggestionAdapter.getItem(position);
                    if (user != null && defaultShareDetail != null) {
                        defaultShareDetail?.systemUserId = "" + user.id
                    }
                } catch (e: Exception) {

                }


            }
        })
        // Runs before the click handlers are used, so defaultShareDetail is already non-null when
        // they check it.
        resetEmail()
        swipe_refresh.setOnRefreshListener {
            loadData()
        }
        add_btn.setOnClickListener {
            addEmail()
        }

        email_edtx.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // Returning false still lets the keyboard do its default handling after the add.
                if (p1 == EditorInfo.IME_ACTION_SEND)
                    addEmail()
                return false
            }

        })
        public_link_permission_view.setOnClickListener {
            if (defaultShareDetail != null) {
                showPublicLinkPermissionOptions()
            }
        }
        permission_view.setOnClickListener {
            if (defaultShareDetail != null) {
                showPermissionsOptions(defaultShareDetail!!, false)
            }
        }
        copy_link_container.setOnClickListener {
            val url = publicLink?.url

            if (!url.isNullOrBlank()) {
                Utils.copyToClipboard(this, publicLink?.url)
                u.msgUtils.showToast(R.string.msg_document_public_link_success)
            }
        }
        // initView detaches and then reattaches this same listener whenever it sets the switch
        // from data.
        share_switch.setOnCheckedChangeListener(switchChangeListener)
        recycle_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycle_view.itemAnimator = DefaultItemAnimator()
        recycle_view.adapter = adapter
        loadData()
    }

    /**
     * singleOrNull gives null both for no match and for several matches, so this is true only when
     * exactly one entry has the email.
     */
    private fun isEmailExistInList(email: String): Boolean {
        return dataItems.shareDetails.singleOrNull {
            it.email != null && it.email == email
        } != null
    }

    /**
     * Checks in order: blank, email pattern, the user's own address, a loaded list, then already listed. Each
     * failed check shows a toast and stops.
     */
    private fun addEmail() {
        Utils.hideKeyBoard(this)
        val email = email_edtx.text.toString()
        if (email.isBlank()) {
            u.msgUtils.showToast(R.string.err_req_email)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            u.msgUtils.showToast(R.string.err_invalid_email)
            return
        }

        if (u.currentUser?.email!! == email) {
            u.msgUtils.showToast(R.string.err_cant_share_self)
            return
        }
        if (!::dataItems.isInitialized) {
            u.msgUtils.showToast(R.string.err_msg_internet_not_available_share)
            return
        }
        if (isEmailExistInList(email)) {
            u.msgUtils.showToast(R.string.err_exist_in_list)
            return
        }
        // The draft gets the email and is appended. initView then rebuilds items so it shows up,
        // and resetEmail makes a fresh draft so this object is not reused.
        defaultShareDetail?.email = email

        dataItems.shareDetails.add(defaultShareDetail)

        initView()
        resetEmail()

    }

    private fun resetEmail() {
        // A new draft is a private share with MODIFY permission, so the icon below always starts
        // as the edit icon.
        defaultShareDetail = ShareDetail().apply {
            shareType = "PRIVATE_DOCUMENT"
            permission = "MODIFY"
            email = ""
        }
        email_edtx.setText("")
        if (defaultShareDetail?.permission == "MODIFY") {
            icon_imgvw.setImageResource(R.drawable.ic_edit)
        } else if (defaultShareDetail?.permission == "CAN_SIGNATURE") {
            icon_imgvw.setImageResource(R.drawable.ic_signature)
        } else {
            icon_imgvw.setImageResource(R.drawable.ic_view)
        }
    }

    /**
     * A permission other than MODIFY or READ_ONLY leaves the public-link icon as it was.
     */
    private fun updatePublicLinkUI() {
        if (publicLink != null) {
            copy_link_container.visibility = View.VISIBLE
            public_link_permission_view.visibility = View.VISIBLE
            if (publicLink?.permission == "MODIFY") {
                public_link_icon_imgvw.setImageResource(R.drawable.ic_edit)
            } else if (publicLink?.permission == "READ_ONLY") {
                public_link_icon_imgvw.setImageResource(R.drawable.ic_view)
            }
        } else {
            copy_link_container.visibility = View.GONE
            public_link_permission_view.visibility = View.GONE
        }
    }

    private fun initView() {

        if (dataItems.shareDetails.isNotEmpty()) {
            // If several PUBLIC_DOCUMENT entries exist, the last one becomes publicLink.
            dataItems?.shareDetails?.forEach {
                if (it.shareType == "PUBLIC_DOCUMENT") {
                    publicLink = it
                }
            }

            val privateItems = dataItems.shareDetails.filter {
                it.shareType == "PRIVATE_DOCUMENT"
            }
            items.clear()
            items.addAll(privateItems)
            adapter.notifyDataSetChanged()
        }
        updatePublicLinkUI()
        // Detaching the listener keeps this change from firing generateLink or the removal branch.
        // For example, loading data that has a link turns the switch on without a new link
        // request.
        share_switch.setOnCheckedChangeListener(null)
        share_switch.isChecked = publicLink != null
        share_switch.setOnCheckedChangeListener(switchChangeListener)
    }

    private fun loadData() {
        // Both callbacks stop the refresh spinner; a failure leaves the data already shown
        // unchanged.
        swipe_refresh.isRefreshing = true
        NetWorkUtils.getInstance(this).webCall.getDocumentShareDetail(document.serverId).enqueue(object : Callback<DocumentShareDetailsResponse> {
            override fun onFailure(call: Call<DocumentShareDetailsResponse>?, t: Throwable?) {
                swipe_refresh.isRefreshing = false
            }

            override fun onResponse(call: Call<DocumentShareDetailsResponse>?, response: Response<DocumentShareDetailsResponse>?) {
                swipe_refresh.isRefreshing = false
                if (response!!.isSuccessful) {
                    dataItems = response.body()!!
                    initView()
                }
            }
        })
    }

    override fun onBackPressed() {
        // Closing without saving reports RESULT_CANCELED, and edits not yet saved are not sent.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        val inflater = menuInflater
        inflater?.inflate(R.menu.doc_share_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar close icon goes through the same path as back. Save closes the screen only
        // after the server accepts the save.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item?.itemId == R.id.action_save) {
            saveData(true)
            return true
        }
        return false
    }

    /**
     * A successful response is appended to shareDetails, and the document is marked sharedByMe and
     * stored locally. Only updatePublicLinkUI runs, so the switch keeps the state the user set; a
     * failed request turns it off again.
     */
    private fun generateLink() {
        if (!::dataItems.isInitialized) {
            u.msgUtils.showToast(R.string.err_msg_internet_not_available_share)
            share_switch.isChecked = false
            return
        }
        u.msgUtils.showPrg("")
        NetWorkUtils.getInstance(this)
                .webCall.generateDocumentPublicLink(document.serverId).enqueue(object : Callback<ShareDetail> {
                    override fun onFailure(call: Call<ShareDetail>?, t: Throwable?) {
                        u.msgUtils.hidePrg()
                        u.msgUtils.showError(t)
                        share_switch.isChecked = false

                    }

                    override fun onResponse(call: Call<ShareDetail>?, response: Response<ShareDetail>?) {
                        u.msgUtils.hidePrg()
                        if (response != null && response
                                        .isSuccessful) {
                            publicLink = response.body() as ShareDetail
                            document.isSharedByMe = true
                            documentRepo.save(document)
                            dataItems.shareDetails.add(publicLink)
                            updatePublicLinkUI()
                        } else {
                            share_switch.isChecked = false
                        }
                    }

                })
    }

    /**
     * Sends dataItems, including removedItems, in one call. On success the server's copy replaces
     * it, and sharedByMe is true whenever any entry remains. For example, a response holding only
     * the public link still gives true.
     */
    private fun saveData(isToExit: Boolean) {
        if (!::dataItems.isInitialized) {
            u.msgUtils.showToast(R.string.err_msg_internet_not_available_share)
            return
        }
        u.msgUtils.showPrg("")
        val webCall = NetWorkUtils.getInstance(this).webCall
        webCall
                .saveDocumentShareDetail(dataItems).enqueue(object : Callback<DocumentShareDetailsResponse> {
                    override fun onFailure(call: Call<DocumentShareDetailsResponse>?, t: Throwable?) {
                        u.msgUtils.hidePrg()
                    }

                    override fun onResponse(call: Call<DocumentShareDetailsResponse>?, response: Response<DocumentShareDetailsResponse>?) {
                        u.msgUtils.hidePrg()
                        if (response!!.isSuccessful) {
                            dataItems = response.body()!!
                            initView()
                            document.isSharedByMe = !dataItems.shareDetails.isNullOrEmpty()
                            documentRepo.save(document)
                            if (isToExit) {
                                setResult(Activity.RESULT_OK)
                                finish()
                                closeSlideUp()
                            }
                        }
                    }
                })
    }

    companion object {
        /**
         * Stores the document under "ITEM", the key the document property reads back.
         */
        fun getIntent(context: Context, document: Document): Intent {
            val intent = Intent(context, DocumentShareDetailActivity::class.java)
            intent.putExtra("ITEM", document as Serializable)
            return intent
        }
    }

    /**
     * The choice maps to a permission by its icon, not its position. List rows refresh the
     * adapter. Otherwise the input row's icon is recomputed from defaultShareDetail, which is the
     * same object passed in.
     */
    fun showPermissionsOptions(shareDetail: ShareDetail, isFromList: Boolean) {

        val menuItems = ArrayList<AppMenuItems>()

        menuItems.add(AppMenuItems(title = R.string.menu_view, icon = R.drawable.ic_view))
        menuItems.add(AppMenuItems(title = R.string.menu_edit, icon = R.drawable.ic_edit))
        menuItems.add(AppMenuItems(title = R.string.menu_signature, icon = R.drawable.ic_signature))

        BottomSheetMenu.getInstance(menuItems, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                val item = menuItems[position]
                when (item.icon) {
                    R.drawable.ic_view -> shareDetail.permission = "READ_ONLY"
                    R.drawable.ic_edit -> shareDetail.permission = "MODIFY"
                    R.drawable.ic_signature -> shareDetail.permission = "CAN_SIGNATURE"

                }
                if (isFromList) {
                    adapter.notifyDataSetChanged()
                } else {
                    if (defaultShareDetail?.permission == "MODIFY") {
                        icon_imgvw.setImageResource(R.drawable.ic_edit)
                    } else if (defaultShareDetail?.permission == "CAN_SIGNATURE") {
                        icon_imgvw.setImageResource(R.drawable.ic_signature)
                    } else {
                        icon_imgvw.setImageResource(R.drawable.ic_view)
                    }
                }
            }
        }).show(supportFragmentManager, "view_options")

    }

    /**
     * The public link offers only view and edit. Each choice updates the icon and saves at once
     * without closing the screen.
     */
    private fun showPublicLinkPermissionOptions() {

        val menuItems = ArrayList<AppMenuItems>()

        menuItems.add(AppMenuItems(title = R.string.menu_view, icon = R.drawable.ic_view))
        menuItems.add(AppMenuItems(title = R.string.menu_edit, icon = R.drawable.ic_edit))

        BottomSheetMenu.getInstance(menuItems, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                if (publicLink != null) {
                    val item = menuItems[position]
                    when (item.icon) {
                        R.drawable.ic_view -> publicLink?.permission = "READ_ONLY"
                        R.drawable.ic_edit -> publicLink?.permission = "MODIFY"

                    }

                    if (publicLink?.permission == "MODIFY") {
                        findViewById<ImageView>(R.id.public_link_icon_imgvw).setImageResource(R.drawable.ic_edit)
                    } else {
                        findViewById<ImageView>(R.id.public_link_icon_imgvw).setImageResource(R.drawable.ic_view)
                    }

                    saveData(false)
                }
            }
        }).show(supportFragmentManager, "public_view_options")

    }

    /**
     * Only logs the change; the layout and data are not rebuilt here.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("On Config changes")
    }
}
