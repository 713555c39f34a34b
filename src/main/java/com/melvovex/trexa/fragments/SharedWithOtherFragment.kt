/*
 * Lists the documents that the DocFilters.RECEIVED filter returns, as header and item rows.
 * loadDocuments builds those rows from documentRepo queries, split either into date buckets or
 * into one section. afterDataListDataLoaded picks between the empty placeholder and the
 * RecyclerView, based on the inherited items. afterView sets the action bar title and the
 * empty-state message. Each of these reaches the view through view!!.
 */
package com.melvovex.trexa.fragments

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.constant.DocFilters
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.view.MyTextView
import java.util.Date

class SharedWithOtherFragment : DocumentListFrag() {

    /**
     * Shows exactly one of empty_container and document_r_view. The check uses the inherited items
     * field, not loadDocuments' local list.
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

    /**
     * Throws ClassCastException if the host is not an AppCompatActivity. A null action bar leaves
     * the title unset but still sets the message.
     */
    override fun afterView() {
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.drawer_menu_shared_with_other)
        (view!!.findViewById<MyTextView>(R.id.empty_view_message)).setText(R.string.shared_with_other_empty_message)
    }

    /**
     * The result is a MutableList<DocumentListItem> returned as Any. If the sort field is neither
     * name nor updatedDate, the list stays empty.
     */
    override fun loadDocuments() : Any {
        val currentUser = u.currentUser
        val items: MutableList<DocumentListItem> = mutableListOf()
        // Only a descending updated-date sort, with the flag false, produces the grouped sections.
        if (CURRENT_SORT_FIELD == "updatedDate" && !CURRENT_SORT_ORDER) {
            val today = Date()
            val yesterday = DateUtils.getYesterDay()
            val lastWeek = DateUtils.addDays(today, -7)
            // With today at day 40, last30Days is day 10. Documents updated before the start of
            // day 10 go to the earlier section.
            val last30Days = DateUtils.addDays(today, -30)
            // The !! throws when there is no current user. The queries that follow rely on the
            // smart cast.
            val documentsT = documentRepo.getDocuments(currentUser!!, DateUtils.getStartOfDay(today), DateUtils.getEndOfDay(today),
                    "updatedDate", CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            val documentsY = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(yesterday), DateUtils.getEndOfDay(yesterday),
                    "updatedDate", CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            // The call receives two ranges: the week up to the end of today, and yesterday through
            // today. The repository determines how the second range applies.
            val documentsL7 = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(lastWeek), DateUtils.getEndOfDay(today),
                    DateUtils.getStartOfDay(yesterday), DateUtils.getEndOfDay(today),
                    "updatedDate", CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            val documentsL30 = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(last30Days), DateUtils.getEndOfDay(today),
                    DateUtils.getStartOfDay(lastWeek), DateUtils.getEndOfDay(today),
                    "updatedDate", CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            val documentsE = documentRepo.getEarlierDocs(currentUser, DateUtils.getStartOfDay(last30Days),
                    "updatedDate", CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            // Empty sections get no header. The sections are appended newest first, ending with
            // earlier.
            if (documentsT.size > 0) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))
                documentsT.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
            }
            if (documentsY.size > 0) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_yesterday)))
                documentsY.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
            }
            if (documentsL7.size > 0) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_7_days)))
                documentsL7.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
            }
            if (documentsL30.size > 0) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_30_days)))
                documentsL30.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
            }
            if (documentsE.size > 0) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier)))
                documentsE.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
            }
        } else if (CURRENT_SORT_FIELD == "name" || CURRENT_SORT_FIELD == "updatedDate") {
            // The assertion from the date branch does not apply here, so currentUser is checked
            // again.
            val documents = documentRepo.getDocuments(currentUser!!, CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECEIVED)
            // The single header is always added, so items is non-empty in this branch even when no
            // documents match.
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))
            documents.forEach { items.add(DocumentListItem(DocumentListItem.ITEM, it)) }
        }
        return items
    }


}
