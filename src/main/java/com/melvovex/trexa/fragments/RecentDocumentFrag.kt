/*
 * Builds the recent-documents screen: a row list with an optional strip of recent templates at the
 * top, then documents either split into age sections or under one header, depending on the current
 * sort. loadDocuments only builds and returns a list of DocumentListItem rows, reading the user,
 * the template and document repositories and the sort settings inherited from DocumentListFrag.
 * afterDataListDataLoaded then switches between the empty message and the RecyclerView based on
 * the inherited items list. afterView sets the action bar title and the empty-state text.
 */
package com.melvovex.trexa.fragments

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.constant.DocFilters
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.entity.TemplateListItem
import com.melvovex.trexa.view.MyTextView
import java.util.Date

class RecentDocumentFrag : DocumentListFrag() {

   override fun afterView() {
      val actionBar = (activity as AppCompatActivity).supportActionBar
      actionBar?.setTitle(R.string.drawer_menu_recent)
      (view!!.findViewById<View>(R.id.empty_view_message) as MyTextView).setText(R.string.recent_document_empty_message)
   }


   override fun loadDocuments(): Any {
      val currentUser = u.currentUser
      val items = ArrayList<DocumentListItem>()
      // With no current user this throws NullPointerException instead of returning a list with no
      // template strip.
      if (currentUser?.isToShowTemplateGallery() ?: throw NullPointerException()) {
         val templates = tempRepo.getRecentTemplates(currentUser?._id ?: throw NullPointerException())
         if (templates != null && !templates.isEmpty()) {
            val templateListItems = ArrayList<TemplateListItem>()
            for (template in templates) {
               templateListItems.add(TemplateListItem(TemplateListItem.ITEM, template))
            }
            // A "view all" tile is appended after the recent templates only when the user has more
            // than 10 active templates, e.g. 11 active gives the recent tiles plus one VIEW_ALL
            // tile.
            if (tempRepo.getActiveTemplateCount(currentUser!!._id) > 10) {
               templateListItems.add(TemplateListItem(TemplateListItem.VIEW_ALL, Template()))
            }
            items.add(DocumentListItem(DocumentListItem.TEMPLATE_HEADER, templateListItems))
         }
      }
      // Age sections are used only for updatedDate sorting with the order flag false; in every
      // other order the documents come back under a single header.
      if (CURRENT_SORT_FIELD.equals("updatedDate") && !CURRENT_SORT_ORDER) {
         val todayDate = Date()
         val yesterDayDate = DateUtils.getYesterDay()
         // The windows are measured from now, not from midnight; only their start and end days are
         // widened with getStartOfDay and getEndOfDay.
         val sevenDaysAgo = DateUtils.addDays(todayDate, -7)
         val thirtyDaysAgo = DateUtils.addDays(todayDate, -30)
         val todayDocs = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(todayDate), DateUtils.getEndOfDay(todayDate), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)
         val yesterDocs = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(yesterDayDate), DateUtils.getEndOfDay(yesterDayDate), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)
         // The second date range passed here is the span already covered by the newer sections
         val last7DayDocs = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(sevenDaysAgo), DateUtils.getEndOfDay(todayDate), DateUtils.getStartOfDay(yesterDayDate), DateUtils.getEndOfDay(todayDate), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)
         // With today as day 40, the last-7-days section covers days 33 to 38 and this one covers
         // days 10 to 32, because everything from the start of the previous window onward is left
         // out.
         val last30DayDocs = documentRepo.getDocuments(currentUser, DateUtils.getStartOfDay(thirtyDaysAgo), DateUtils.getEndOfDay(todayDate), DateUtils.getStartOfDay(sevenDaysAgo), DateUtils.getEndOfDay(todayDate), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)

         // Documents before the start of day 10 in the same example, which the 30-day window no
         // longer covers.
         val earlierDoc = documentRepo.getEarlierDocs(currentUser, DateUtils.getStartOfDay(thirtyDaysAgo), CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)
         // Sections are appended newest first, and a header is added only when its section has
         // documents, so no empty headings show.
         if (!todayDocs.isEmpty()) {
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))
            for (document in todayDocs) {
               items.add(DocumentListItem(DocumentListItem.ITEM, document))
            }
         }
         if (!yesterDocs.isEmpty()) {
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_yesterday)))
            for (document in yesterDocs) {
               items.add(DocumentListItem(DocumentListItem.ITEM, document))
            }
         }
         if (!last7DayDocs.isEmpty()) {
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_7_days)))
            for (document in last7DayDocs) {
               items.add(DocumentListItem(DocumentListItem.ITEM, document))
            }
         }
         if (!last30DayDocs.isEmpty()) {
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_last_30_days)))
            for (document in last30DayDocs) {
               items.add(DocumentListItem(DocumentListItem.ITEM, document))
            }
         }
         if (!earlierDoc.isEmpty()) {
            items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier)))
            for (document in earlierDoc) {
               items.add(DocumentListItem(DocumentListItem.ITEM, document))
            }
         }

      } else if (CURRENT_SORT_FIELD.equals("name") || CURRENT_SORT_FIELD.equals("updatedDate")) {
         // The header is added even when no documents come back, so in this branch the returned
         // list is never empty. A sort field other than name or updatedDate leaves only the
         // template strip, if any.
         val documents = documentRepo.getDocuments(currentUser, CURRENT_SORT_FIELD, CURRENT_SORT_ORDER, DocFilters.RECENT)
         items.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))
         for (document in documents) {
            items.add(DocumentListItem(DocumentListItem.ITEM, document))
         }
      }
      return items
   }

   override fun afterDataListDataLoaded() {
      // Both views are looked up first, and nothing changes unless both exist in the layout.
      if (view!!.findViewById<View>(R.id.empty_container) != null && view!!.findViewById<View>(R.id.document_r_view) != null) {
         if (items.isEmpty()) {
            (view!!.findViewById<View>(R.id.empty_container) as RelativeLayout).visibility = View.VISIBLE
            (view!!.findViewById<View>(R.id.document_r_view) as RecyclerView).visibility = View.GONE
         } else {
            (view!!.findViewById<View>(R.id.empty_container) as RelativeLayout).visibility = View.GONE
            (view!!.findViewById<View>(R.id.document_r_view) as RecyclerView).visibility = View.VISIBLE
         }
      }
   }
}
