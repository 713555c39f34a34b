/*
 * Shows the documents made from one template, which it reads from the activity's intent, and lets
 * the user create, search and share them. loadDocuments turns repository queries into a flat list
 * of header and item rows. When the sort field is "updatedDate" and the order flag is false, the
 * rows are grouped by age. afterDataListDataLoaded then switches between the empty view and the
 * list. The public-link helpers call the web service asynchronously, save the changed template
 * through tempRepo and report the outcome through u.msgUtils.
 */
package com.melvovex.trexa.fragments

import android.content.Intent
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import com.melvovex.trexa.BaseActivity
import com.melvovex.trexa.DocumentSearch
import com.melvovex.trexa.PDFViewer
import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.constant.DocFilters
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.ShareDetail

import java.io.File
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TemplatesDocuments : DocumentListFrag() {
    /**
     * Resolved on first read. The cast throws if the activity is gone, or if the "ITEM" extra is
     * missing or is not a Template.
     */
    val template by lazy { activity?.intent?.getSerializableExtra("ITEM") as Template }
    /**
     * Set only in onCreateOptionsMenu; reading it before the menu is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menu: Menu

    /**
     * Runs after loading; shows the empty placeholder or the RecyclerView, never both.
     */
    override fun afterDataListDataLoaded() {

        if (items.isEmpty()) {
            view!!.findViewById<RelativeLayout>(R.id.empty_container).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.document_r_view).visibility = View.GONE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.empty_container).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.document_r_view).visibility = View.VISIBLE
        }
    }

    override fun afterView() {
        // Reading the lazy value here makes a missing or wrong "ITEM" extra fail as the view is
        // set up.
        template

        (activity as AppCompatActivity).setTitle(template.name)

        view!!.findViewById<FloatingActionButton>(R.id.add_btn).setOnClickListener {
            createDOC(template)
        }
    }

    override fun loadDocuments(): Any {
        val user = u.currentUser
        val items = ArrayList<DocumentListItem>()
        // Only the "updatedDate" field with a false order flag gets dated sections. "name" or
        // "updatedDate" with a true flag gets a single section. Any other field returns an empty
        // list.
        if (CURRENT_SORT_FIELD == "updatedDate" && !CURRENT_SORT_ORDER) {
            val current = Date()
            val yesterDay = DateUtils.getYesterDay()
            // Both bounds are counted back from this moment; the range queries below widen them to
            // whole days with getStartOfDay and getEndOfDay.
            val lastSevenDay = DateUtils.addDays(current, -7)
            val lastThirtyDay = DateUtils.addDays(current, -30)
            val publishedTodayDocs = documentRepo.getDocuments(user!!, DateUtils.getStartOfDay(current), DateUtils.getEndOfDay(current), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)
            val publishedYesterdayDocs = documentRepo.getDocuments(user, DateUtils.getStartOfDay(yesterDay), DateUtils.getEndOfDay(yesterDay), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)
            // Passes two ranges: seven days back to the end of today, and the start of yesterday
            // to the end of today. The second range covers exactly the Today and Yesterday
            // sections.
            val publishedInPreviousSevenDays = documentRepo.getDocuments(user, DateUtils.getStartOfDay(lastSevenDay), DateUtils.getEndOfDay(current), DateUtils.getStartOfDay(yesterDay), DateUtils.getEndOfDay(current), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)
            // Same pattern as the seven-day query. Its second range starts where the seven-day
            // window begins.
            val publishedInPreviousThirtyDays = documentRepo.getDocuments(user, DateUtils.getStartOfDay(lastThirtyDay), DateUtils.getEndOfDay(current), DateUtils.getStartOfDay(lastSevenDay), DateUtils.getEndOfDay(current), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)
            // Takes documents before the start of the thirty-day boundary, so this section begins
            // where the thirty-day window ends.
            val publishedInEarlyDays = documentRepo.getEarlierDocs(user, DateUtils.getStartOfDay(lastThirtyDay), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)

            // A header is added only for a non-empty group. If every group is empty, the list
            // stays empty and the placeholder is shown.
            if (publishedTodayDocs.isNotEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))
                for (item in publishedTodayDocs) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, item))
                }
            }
            if (publishedYesterdayDocs.isNotEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_yesterday)))
                for (item in publishedYesterdayDocs) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, item))
                }
            }
            if (publishedInPreviousSevenDays.isNotEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_7_days)))
                for (item in publishedInPreviousSevenDays) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, item))
                }
            }
            if (publishedInPreviousThirtyDays.isNotEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_30_days)))
                for (item in publishedInPreviousThirtyDays) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, item))
                }
            }
            if (publishedInEarlyDays.isNotEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier)))
                for (item in publishedInEarlyDays) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, item))
                }
            }
        } else if (CURRENT_SORT_FIELD == "name" || CURRENT_SORT_FIELD == "updatedDate") {
            val publishedDocs = documentRepo.getDocuments(user!!, CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.TEMPLATE_DOCUMENT, template.serverId)
            // This header is added even when the query returns nothing, so this branch never
            // returns an empty list.
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))
            for (item in publishedDocs) {
                items.add(DocumentListItem(DocumentListItem.ITEM, item))
            }
        }
        return items
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_template_document, menu)
        // Kept so other code can reach the inflated menu; throws if the framework passes null.
        this.menu = menu!!
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every branch ends in returning true, so the result of super.onOptionsItemSelected is
        // ignored.
        when (item?.itemId) {
            R.id.action_view_template -> {
                viewTemplate()
            }
            R.id.action_search -> {
                val intent = Intent(activity, DocumentSearch::class.java)
                // Passes the template's server id so the search is limited to this template's
                // documents.
                intent.putExtra("TEMPLATE_ID", template.serverId)
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    private fun viewTemplate() {
        // Opens the template's PDF by its stored file path; activity!! throws if the fragment is
        // detached.
        startActivity(PDFViewer.getIntent(activity!!, template.name, File(template.templatePDFFile)))
        (activity as BaseActivity).openSlideUp()
    }

    private fun generateLink() {
        u.msgUtils.showPrg(R.string.prg_msg_generate_link)
        // The request runs asynchronously. The progress dialog shown above is hidden in both
        // callbacks, whether the request succeeds or fails.
        NetWorkUtils.getInstance(activity).webCall.generatePublicLink(template.serverId).enqueue(object : Callback<ShareDetail> {
            override fun onResponse(call: Call<ShareDetail>?, response: Response<ShareDetail>?) {
                try {
                    u.msgUtils.hidePrg()
                    // A failed response or an empty body only hides the progress dialog; nothing
                    // is saved and no message is shown.
                    if (response!!.isSuccessful && response.body() != null) {
                        val detail = response.body()
                        template.publicLink = detail?.url
                        // A body without an id throws here; the catch shows the error, and the
                        // link is neither saved nor copied.
                        template.publicLinkId = detail?.id!!
                        // The template is saved before copying, so the stored link survives even
                        // if the clipboard copy fails.
                        tempRepo.save(template)
                        copyLink()
                    }
                } catch (e: Exception) {
                    u.msgUtils.showError(e)
                }
            }

            override fun onFailure(call: Call<ShareDetail>?, t: Throwable?) {
                u.msgUtils.hidePrg()
                u.msgUtils.showError(t)
            }

        })
    }

    private fun removeLink() {
        u.msgUtils.showPrg(R.string.prg_msg_remove_link)
        // Uses the stored publicLinkId, which generateLink sets from the server response.
        NetWorkUtils.getInstance(activity).webCall.removePublicLink(template.publicLinkId).enqueue(object : Callback<ShareDetail> {
            override fun onResponse(call: Call<ShareDetail>?, response: Response<ShareDetail>?) {
                try {
                    u.msgUtils.hidePrg()
                    if (response!!.isSuccessful) {
                        template.publicLink = null
                        // Zero is written back here when the link is removed.
                        template.publicLinkId = 0
                        tempRepo.save(template)
                        u.msgUtils.showToast(R.string.msg_template_public_link_remove_success)
                    }
                } catch (e: Exception) {
                    u.msgUtils.showError(e)
                }
            }

            override fun onFailure(call: Call<ShareDetail>?, t: Throwable?) {
                u.msgUtils.hidePrg()
                u.msgUtils.showError(t)
            }

        })
    }

    private fun copyLink() {
        // The success toast appears only when the link is not blank and Utils.copyToClipboard
        // returns true; otherwise nothing is shown.
        if (template.publicLink.isNotBlank() && Utils.copyToClipboard(activity, template.publicLink))
            u.msgUtils.showToast(R.string.msg_template_public_link_success)
    }
}
