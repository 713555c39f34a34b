/*
 * Runs a document search and shows the results as plain rows, with no headers or template strip.
 * search stores the query, shows the refresh spinner and calls loadData. loadDocuments then either
 * asks the server, filtered by the TEMPLATE_ID intent extra, and saves each result locally, or,
 * when offline, queries the local repository. afterView hides the add button and makes any scroll
 * hide the keyboard while it is open.
 */
package com.melvovex.trexa.fragments

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import com.raizlabs.android.dbflow.config.FlowManager
import com.melvovex.trexa.R
import com.melvovex.trexa.database.AppDatabase
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.response.DocumentHeader
import com.melvovex.trexa.web.response.PageResponse
import java.io.IOException
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import retrofit2.Response

class SearchDocumentFrag : DocumentListFrag() {
    /**
     * Written only by the keyboard listener that afterView registers after its one-second delay.
     */
    var isKeyBoardOpen: Boolean = false
    /**
     * While this is empty, loadDocuments returns no rows.
     */
    var searchQuery: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun afterView() {
        // Track keyboard visibility so that scrolling the list can hide it; a screen left within
        // the second has no activity by then and is skipped.
        view?.postDelayed({
            KeyboardVisibilityEvent.setEventListener(
                    activity ?: return@postDelayed,
                    KeyboardVisibilityEventListener { isOpen -> isKeyBoardOpen = isOpen })

        }, 1000)
        view!!.findViewById<FloatingActionButton>(R.id.add_btn).visibility = View.GONE
        view!!.findViewById<RecyclerView>(R.id.document_r_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Every scroll state change, including settling to idle, hides the keyboard while
                // it is open.
                if (isKeyBoardOpen) {
                    AppLogger.infoLog("Hiding keyboard")
                    Utils.hideKeyBoard(activity)
                }
            }
        })
    }

    fun search(query: String) {
        // The spinner is started only for a non-empty query, but loadData still runs for an empty
        // one, which clears the list.
        if (query.length > 0 && view!!.findViewById<View>(R.id.swipe_refresh) != null) {
            (view!!.findViewById<View>(R.id.swipe_refresh) as SwipeRefreshLayout).isRefreshing = true
        }
        searchQuery = query
        loadData()
    }

    /**
     * Returns 0 when the launching intent has no TEMPLATE_ID extra.
     */
    private fun getTemplateId(): Long {
        if (activity!!.intent.hasExtra("TEMPLATE_ID")) {
            return activity!!.intent.getLongExtra("TEMPLATE_ID", 0)
        }
        return 0;
    }


    override fun afterDataListDataLoaded() {
        // The "no results" view is used only for a real query with no rows; with no query the list
        // stays visible even when empty.
        if (Utils.validStr(searchQuery) && items.isEmpty()) {
            (view!!.findViewById<View>(R.id.empty_search_container) as RelativeLayout).visibility = View.VISIBLE
            (view!!.findViewById<View>(R.id.document_r_view) as RecyclerView).visibility = View.GONE
        } else {
            (view!!.findViewById<View>(R.id.empty_search_container) as RelativeLayout).visibility = View.GONE
            (view!!.findViewById<View>(R.id.document_r_view) as RecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Retrofit's execute() blocks the calling thread until the server answers or the call fails
     * with an IOException.
     */
    @Throws(IOException::class)
    override fun loadDocuments(): Any {
        val currentUser = u.currentUser
        val items = ArrayList<DocumentListItem>()
        val docs = ArrayList<Document>()
        if (searchQuery.length > 0) {
            if (NetWorkUtils.isInternetAvailable(activity)) {
                val apiCall = NetWorkUtils.getInstance(activity).webCall.searchDocuments(searchQuery, getTemplateId())
                val response: Response<PageResponse<DocumentHeader>>? = apiCall.execute()
                // A failed HTTP status leaves the list empty; the local search is used only when
                // there is no connection.
                if (response!!.isSuccessful) {
                    val documentResponse = response!!.body()
                    if (documentResponse != null) {
                        // Store the server results locally and collect the saved documents
                        FlowManager.getDatabase<AppDatabase>(AppDatabase::class.java).executeTransaction { databaseWrapper ->
                            for (response in documentResponse.data) {
                                // Each result is saved on its own, so one failed save drops only
                                // that document. A missing user also lands here once for each
                                // result.
                                try {
                                    val document = documentRepo.saveByServerId(response, currentUser?._id
                                            ?: throw NullPointerException())
                                    docs.add(document)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            } else {
                // Offline, results come only from documents already stored on the device.
                val localDocs = searchLocal(searchQuery)
                if (localDocs != null) {
                    docs.addAll(localDocs)
                }
            }

            if (!docs.isEmpty()) {
                for (document in docs) {
                    items.add(DocumentListItem(DocumentListItem.ITEM, document))
                }
            }
        }
        return items
    }

    private fun searchLocal(query: String): List<Document>? {
        val currentUser = u.currentUser
        if (Utils.validStr(query)) {
            // Throws if there is no current user.
            return documentRepo.searchDocument(currentUser!!._id, query, getTemplateId())
        }
        return null
    }


}
