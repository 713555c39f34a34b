/*
 * Builds the trash screen's document list and switches between that list and its empty
 * placeholder. loadDocuments queries documentRepo with the TRASH filter and flattens the results
 * into one list of header and item rows. The rows are grouped by update date when the sort is
 * "updatedDate" with the order flag false; otherwise they sit under a single header.
 * afterDataListDataLoaded then reads items to decide which view is shown, and afterView sets the
 * title and empty message and hides the add button. All three methods are overrides of
 * DocumentListFrag methods.
 */
package com.melvovex.trexa.fragments

import android.support.design.widget.FloatingActionButton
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

class TrashedDocumentFragment : DocumentListFrag() {

    /**
     * Shows the empty placeholder and hides the RecyclerView when items holds nothing, and the
     * reverse otherwise, so exactly one of the two is visible after each load. requireView throws
     * if the fragment has no view at that moment.
     */
    override fun afterDataListDataLoaded() {
        if (items.isEmpty()) {
            val emptyContainer: RelativeLayout = requireView().findViewById(R.id.empty_container)
            emptyContainer.visibility = View.VISIBLE
            val rView: RecyclerView = requireView().findViewById(R.id.document_r_view)
            rView.visibility = View.GONE
        } else {
            val emptyContainer: RelativeLayout = requireView().findViewById(R.id.empty_container)
            emptyContainer.visibility = View.GONE
            val rView: RecyclerView = requireView().findViewById(R.id.document_r_view)
            rView.visibility = View.VISIBLE
        }
    }

    /**
     * Casting activity to AppCompatActivity throws if the host is another activity type. The title
     * is set only when a support action bar exists, and the add button is always hidden on this
     * screen.
     */
    override fun afterView() {
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.drawer_menu_trash)
        }

        val message: MyTextView = requireView().findViewById(R.id.empty_view_message)
        message.setText(R.string.trash_empty_message)

        val addBtn: FloatingActionButton = requireView().findViewById(R.id.add_btn)
        addBtn.visibility = View.GONE
    }

    /**
     * Returns an ArrayList<DocumentListItem> typed as Any. If CURRENT_SORT_FIELD is neither "name"
     * nor "updatedDate", both branches are skipped and the list comes back empty. In either
     * branch, user!! throws a NullPointerException when no current user is returned.
     */
    override fun loadDocuments(): Any {
        val user = u.getCurrentUser()
        val dItems = ArrayList<DocumentListItem>()

        // Date grouping applies only to "updatedDate" with the order flag false. "updatedDate"
        // with the flag true takes the flat branch below.
        if (CURRENT_SORT_FIELD == "updatedDate" && !CURRENT_SORT_ORDER) {

            // Every window is derived from this one Date taken now, so all ranges share the same
            // reference day.
            val newDate = Date()
            val newDateYesterday = DateUtils.getYesterDay()

            // Example: if now falls on day D, newDate7 lands on D-7 and newDate30 on D-30 at the
            // same clock time. Only their start of day is used as a range bound.
            val newDate7 = DateUtils.addDays(newDate, -7)
            val newDate30 = DateUtils.addDays(newDate, -30)

            // Today runs from the start to the end of the current day, and the next query covers
            // the whole previous day.
            val todayDocuments = documentRepo.getDocuments(
                user!!,
                DateUtils.getStartOfDay(newDate),
                DateUtils.getEndOfDay(newDate),
                "updatedDate",
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )

            val yesterday = documentRepo.getDocuments(
                user,
                DateUtils.getStartOfDay(newDateYesterday),
                DateUtils.getEndOfDay(newDateYesterday),
                "updatedDate",
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )

            // Queries from the start of D-7 to the end of today. It also passes a second start/end
            // pair, from the start of yesterday to the end of today, and the repository decides
            // how the two pairs combine.
            val last7Documents = documentRepo.getDocuments(
                user,
                DateUtils.getStartOfDay(newDate7), DateUtils.getEndOfDay(newDate),
                DateUtils.getStartOfDay(newDateYesterday), DateUtils.getEndOfDay(newDate),
                "updatedDate",
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )

            // Follows the same pattern: D-30 through today, with a second pair from the start of
            // D-7 to the end of today.
            val last30Documents = documentRepo.getDocuments(
                user,
                DateUtils.getStartOfDay(newDate30), DateUtils.getEndOfDay(newDate),
                DateUtils.getStartOfDay(newDate7), DateUtils.getEndOfDay(newDate),
                "updatedDate",
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )

            // Fetches trashed documents updated before the start of D-30.
            val earlierDocuments = documentRepo.getEarlierDocs(
                user,
                DateUtils.getStartOfDay(newDate30),
                "updatedDate",
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )

            // Sections are appended in the fixed order today, yesterday, last 7, last 30, earlier.
            // A null or empty result adds no header, so a header never appears without items under
            // it.
            if (!todayDocuments.isNullOrEmpty()) {
                /**
                 * Add a section header
                 */
                dItems.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_today)))

                /**
                 * Now add all document items under above header
                 */
                for (doc in todayDocuments) {
                    dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }


            if (!yesterday.isNullOrEmpty()) {
                /**
                 * Add a section header
                 */
                dItems.add(
                    DocumentListItem(
                        DocumentListItem.HEADER,
                        getString(R.string.section_yesterday)
                    )
                )

                /**
                 * Now add all document items under above header
                 */
                for (doc in yesterday) {
                    dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }


            if (!last7Documents.isNullOrEmpty()) {
                /**
                 * Add a section header
                 */
                dItems.add(
                    DocumentListItem(
                        DocumentListItem.HEADER,
                        getString(R.string.section_last_7_days)
                    )
                )

                /**
                 * Now add all document items under above header
                 */
                for (doc in last7Documents) {
                    dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }


            if (!last30Documents.isNullOrEmpty()) {
                /**
                 * Add a section header
                 */
                dItems.add(
                    DocumentListItem(
                        DocumentListItem.HEADER,
                        getString(R.string.section_last_30_days)
                    )
                )

                /**
                 * Now add all document items under above header
                 */
                for (doc in last30Documents) {
                    dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }


            if (!earlierDocuments.isNullOrEmpty()) {
                /**
                 * Add a section header
                 */
                dItems.add(
                    DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_earlier))
                )

                /**
                 * Now add all document items under above header
                 */
                for (doc in earlierDocuments) {
                    dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
                }
            }

        } else if (CURRENT_SORT_FIELD == "name" || CURRENT_SORT_FIELD == "updatedDate") {

            // Flat branch: a single query sorted by the current field and order. Its Documents
            // header is added even when the list is empty, so afterDataListDataLoaded then sees a
            // non-empty items list.
            val documentList = documentRepo.getDocuments(
                user!!,
                CURRENT_SORT_FIELD,
                CURRENT_SORT_ORDER,
                DocFilters.TRASH
            )


            /**
             * Add a header
             */
            dItems.add(DocumentListItem(DocumentListItem.HEADER, getString(R.string.section_documents)))

            /**
             * Add all items under above header
             */
            for (doc in documentList) {
                dItems.add(DocumentListItem(DocumentListItem.ITEM, doc))
            }

        }

        return dItems
    }
}
