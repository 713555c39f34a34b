/*
 * Lists the current user's documents under DocFilters.APPROVAL as header and item rows for
 * DocumentListFrag. It also sets the approval title and empty-state message. After data loads, it
 * switches between the empty container and the recycler view. loadDocuments picks the row layout
 * from CURRENT_SORT_FIELD and CURRENT_SORT_ORDER. A descending updatedDate sort runs five
 * repository queries, one each for today, yesterday, the last 7 days, the last 30 days and
 * earlier, and gives each one its own section. A name sort, or an ascending updatedDate sort, runs
 * one query under a single Documents header.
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

class ApprovalDocumentFrag: DocumentListFrag() {

    override fun afterView() {
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity, and
        // the ?. call skips the title when there is no support action bar.
        val actionBar = (this.activity as AppCompatActivity).supportActionBar
        actionBar?.setTitle(R.string.drawer_menu_approval)
        requireView().findViewById<MyTextView>(R.id.empty_view_message).setText(R.string.approval_empty_message)
    }


    override fun afterDataListDataLoaded() {
        // Exactly one of the two views is visible after each load, so the empty message set in
        // afterView shows only when items has no entries.
        if(items.isEmpty()){
            requireView().findViewById<RelativeLayout>(R.id.empty_container).visibility=View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.document_r_view).visibility=View.GONE
        }else{
            requireView().findViewById<RelativeLayout>(R.id.empty_container).visibility=View.GONE
            requireView().findViewById<RecyclerView>(R.id.document_r_view).visibility=View.VISIBLE
        }
    }


    override fun loadDocuments(): Any {
        val dataList =  ArrayList<DocumentListItem>()
        val currentUser = u.currentUser
        val actualDate=Date()
        val yesterday=DateUtils.getYesterDay()
        // Both bounds count back from actualDate, so for day D, last7Days is D-7 and last30Days is
        // D-30; each query then widens them to the start or end of the day.
        val last7Days=DateUtils.addDays(actualDate,-7)
        val last30Days=DateUtils.addDays(actualDate,-30)
        // Descending by update date: documents are grouped into date sections
        if(CURRENT_SORT_FIELD=="updatedDate" && !CURRENT_SORT_ORDER){
            // currentUser!! throws NullPointerException when there is no user, and the later calls
            // rely on the resulting smart cast to non-null.
            val todayFilesList=documentRepo.getDocuments(currentUser!!,DateUtils.getStartOfDay(actualDate),DateUtils.getEndOfDay(actualDate),"updatedDate",CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            val yesterdayFilesList=documentRepo.getDocuments(currentUser,DateUtils.getStartOfDay(yesterday),DateUtils.getEndOfDay(yesterday),"updatedDate",CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            // This overload takes a second range, here from the start of yesterday to the end of
            // today; the 30-day query passes the 7-day window in that position instead.
            val last7DaysFileList=documentRepo.getDocuments(currentUser,DateUtils.getStartOfDay(last7Days),DateUtils.getEndOfDay(actualDate),DateUtils.getStartOfDay(yesterday),DateUtils.getEndOfDay(actualDate),"updatedDate",CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            val last30DaysFileList=documentRepo.getDocuments(currentUser,DateUtils.getStartOfDay(last30Days),DateUtils.getEndOfDay(actualDate),DateUtils.getStartOfDay(last7Days),DateUtils.getEndOfDay(actualDate),"updatedDate",CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            // The earlier list is bounded only by the start of the day 30 days back.
            val earlierFileList=documentRepo.getEarlierDocs(currentUser,DateUtils.getStartOfDay(last30Days),"updatedDate",CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            // A header is added only when its list has entries, and the sections keep the fixed
            // Today-to-Earlier order.
            if(todayFilesList.isNotEmpty()){
                dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))
                for(document in todayFilesList){
                    dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
                }
            }
            if(yesterdayFilesList.isNotEmpty()){
                dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_yesterday)))
                for(document in yesterdayFilesList){
                    dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
                }
            }
            if(last7DaysFileList.isNotEmpty()) {
                dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_7_days)))
                for(document in last7DaysFileList){
                    dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
                }
            }
            if(last30DaysFileList.isNotEmpty()){
                dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_30_days)))
                for(document in last30DaysFileList){
                    dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
                }
            }
            if(earlierFileList.isNotEmpty()){
                dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier)))
                for(document in earlierFileList){
                    dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
                }
            }
        }else if(CURRENT_SORT_FIELD=="name" || CURRENT_SORT_FIELD=="updatedDate"){
            // A sort field other than name or updatedDate matches neither branch and returns an
            // empty list.
            val documentList=documentRepo.getDocuments(currentUser!!,CURRENT_SORT_FIELD,CURRENT_SORT_ORDER,DocFilters.APPROVAL)
            // The Documents header is added even when documentList is empty, so this branch always
            // returns at least one row.
            dataList.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))
            for(document in documentList){
                dataList.add(DocumentListItem(DocumentListItem.ITEM,document))
            }
        }
        return dataList
    }

}
