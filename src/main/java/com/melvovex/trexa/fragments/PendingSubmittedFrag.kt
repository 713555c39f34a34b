/*
 * Lists the current user's documents that match the PENDING_SUBMIT filter, as a flat list of
 * header and item rows built in loadDocuments. With CURRENT_SORT_FIELD updatedDate and
 * CURRENT_SORT_ORDER false, the rows are split into dated sections. With name or updatedDate
 * otherwise, they all fall under one header, and any other sort field gives no rows. afterView
 * sets the toolbar title and empty-state text, and afterDataListDataLoaded shows either the empty
 * container or the list depending on items.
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

class PendingSubmittedFrag : DocumentListFrag() {


    override fun afterView() {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.setTitle(R.string.drawer_menu_offline)
        // view!! throws if this runs while the fragment has no view.
        view!!.findViewById<MyTextView>(R.id.empty_view_message).setText(R.string.pending_submit_empty_message)
    }


    override fun loadDocuments(): Any {


        // The local shadows the inherited u from here on; the u!! calls below throw if no user is
        // set.
        val u = u.currentUser;
        val items = ArrayList<DocumentListItem>()


        if (CURRENT_SORT_FIELD == "updatedDate" && !CURRENT_SORT_ORDER) {

            val today = Date();

            val yesterDay = DateUtils.getYesterDay();
            val last_7_days = DateUtils.addDays(today, -7);
            val last_30_days = DateUtils.addDays(today, -30);

            // Today and yesterday each use one whole-day range, from the start to the end of that
            // day.
            val todayDocuments = documentRepo.getDocuments(u!!, DateUtils.getStartOfDay(today), DateUtils.getEndOfDay(today), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);
            val yesterdayDocuments = documentRepo.getDocuments(u, DateUtils.getStartOfDay(yesterDay), DateUtils.getEndOfDay(yesterDay), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);
            // These two queries also take a second range: for the last-7 section it runs from the
            // start of yesterday to the end of today, the span the two sections above cover. For
            // the last-30 section it runs from the start of last_7_days to the end of today, the
            // span of the last-7 section.
            val last7DaysDocuments = documentRepo.getDocuments(u, DateUtils.getStartOfDay(last_7_days), DateUtils.getEndOfDay(today), DateUtils.getStartOfDay(yesterDay), DateUtils.getEndOfDay(today), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);
            val last30DaysDocuments = documentRepo.getDocuments(u, DateUtils.getStartOfDay(last_30_days), DateUtils.getEndOfDay(today), DateUtils.getStartOfDay(last_7_days), DateUtils.getEndOfDay(today), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);
            // getEarlierDocs gets only the start of last_30_days as its bound, with no end date.
            val earlierDocuments = documentRepo.getEarlierDocs(u, DateUtils.getStartOfDay(last_30_days), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);

            // A header is added only when its section has documents, so if no query matches, the
            // list comes back empty.
            if (!todayDocuments.isEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))
                for (doc in todayDocuments) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }
            if (!yesterdayDocuments.isEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_yesterday)))
                for (doc in yesterdayDocuments) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }
            if (!last7DaysDocuments.isEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_7_days)))
                for (doc in last7DaysDocuments) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }
            if (!last30DaysDocuments.isEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_30_days)))
                for (doc in last30DaysDocuments) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }
            if (!earlierDocuments.isEmpty()) {
                items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier)))
                for (doc in earlierDocuments) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }
        } else if (CURRENT_SORT_FIELD == "name" || CURRENT_SORT_FIELD == "updatedDate") {

            // In this branch the header is added even when the query returns nothing, so the list
            // here always has at least one row.
            val pendingSubmit = documentRepo.getDocuments(u!!, CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.PENDING_SUBMIT);
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))
            for (doc in pendingSubmit) {
                items.add(DocumentListItem(DocumentListItem.ITEM, doc))
            }
        }
        // The sort field is neither name nor updatedDate on this path, so the list comes back
        // empty.
        return items
    }

    override fun afterDataListDataLoaded()
    {
        // The ?. calls do nothing when the fragment no longer has a view.
        if (items.isEmpty()) {
            view?.findViewById<RelativeLayout>(R.id.empty_container)?.setVisibility(View.VISIBLE)
            view?.findViewById<RecyclerView>(R.id.document_r_view)?.setVisibility(View.GONE)
        } else {
            view?.findViewById<RelativeLayout>(R.id.empty_container)?.setVisibility(View.GONE)
            view?.findViewById<RecyclerView>(R.id.document_r_view)?.setVisibility(View.VISIBLE)

        }
    }
}
