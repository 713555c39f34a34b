/*
 * Shows templates in a searchable grid and returns the one the user taps to the caller as the
 * activity result. Each load runs a background query with the current search text and the current
 * user's id. It then replaces the contents of the shared items list that the adapter draws from
 * and refreshes the grid. Text changes, submits and sync events all rerun the load. A tap sends
 * the template back under "ITEM" with RESULT_OK, while back or home returns RESULT_CANCELED.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.melvovex.trexa.adapter.TemplateListAdapter
import com.melvovex.trexa.common.InternetEvent
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.VerticalItemDecorator

import kotlinx.android.synthetic.main.activity_template_gallery.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class TemplateGalleryActivity : BaseActivity() {
    var searchMenuItem: MenuItem? = null
    /**
     * The adapter is handed this one list, and loads change it in place, so the adapter always
     * sees the latest results.
     */
    val items = ArrayList<Template>()
    /**
     * Query text passed to every load; it starts empty and is overwritten by each text change or
     * submit.
     */
    private var search: String = ""
    private val documentRepo: DocumentRepo by lazy { DocumentRepo(this@TemplateGalleryActivity) }
    val tempRepo: TemplateRepo by lazy { TemplateRepo(this@TemplateGalleryActivity) }
    val adapter: TemplateListAdapter by lazy {
        TemplateListAdapter(this@TemplateGalleryActivity, false, items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                val intent = Intent()
                // The row index comes from the clicked view's layout position in the grid, not
                // from the position argument, and is used to index items.
                intent.putExtra("ITEM", items[recycle_view.getChildLayoutPosition(view)])
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_gallery)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        search_cancel_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideSearch()
            }
        })
        // Submit and change handle the query the same way, so results follow each keystroke and
        // each change starts its own background load.
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query != null) {
                    search = query
                    loadData()
                }
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                if (query != null) {
                    search = query
                    loadData()
                }
                return true
            }
        })

        recycle_view.addItemDecoration(VerticalItemDecorator(resources.getDimension(R.dimen.template_row_divider_height).toInt()))
        // The column count is read from a resource, so it can differ between configurations.
        recycle_view.setLayoutManager(GridLayoutManager(this@TemplateGalleryActivity, resources.getInteger(R.integer.no_template_column)))
        recycle_view.setItemAnimator(DefaultItemAnimator())
        recycle_view.setAdapter(adapter)

        loadData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("onConfig changed:")
        // No recreation happens here, so a new layout manager is built to reread the column count
        // for the new configuration, and the adapter is set again to rebind the rows.
        recycle_view.setLayoutManager(GridLayoutManager(this@TemplateGalleryActivity, resources.getInteger(R.integer.no_template_column)))
        recycle_view.setAdapter(adapter)
    }

    private fun loadData() {
        object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg params: Void): Any {
                // Runs off the main thread; the current user must be non-null or the !! throws.
                return tempRepo.getDefaultOrderTemplates(search, u.getCurrentUser()!!._id)
            }

            override fun onPostExecute(result: Any?) {
                if (result == result as ArrayList<Template>) {
                    items.clear()
                    items.addAll(result)
                    adapter.notifyDataSetChanged()
                    // The empty-results panel appears only when a search is active and nothing
                    // matched; with no search the grid stays visible even if it is empty.
                    if (Utils.validStr(search) && items.isEmpty()) {
                        empty_search_container.setVisibility(View.VISIBLE)
                        recycle_view.setVisibility(View.GONE)
                    } else {
                        empty_search_container.setVisibility(View.GONE)
                        recycle_view.setVisibility(View.VISIBLE)
                    }
                } else {
                    result as Exception
                    result.printStackTrace()
                }
            }
        }.execute()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.tempalte_gallery_menu, menu)
        // Kept so showSearch and hideSearch can hide or show the action; it stays null until the
        // menu is created, hence the checks there.
        searchMenuItem = menu?.findItem(R.id.action_search)
        return true
    }


    private fun showSearch() {
        if (searchMenuItem != null) {
            searchMenuItem?.setVisible(false)
        }
        search_container.setVisibility(View.VISIBLE)
        Utils.showKeyBoard(search_view, this)
    }

    private fun hideSearch() {
        search_container.setVisibility(View.GONE)
        // Clearing the text still fires onQueryTextChange with an empty query, which resets search
        // and reloads the full list.
        search_view.setQuery("", false)
        search_view.clearFocus()
        if (searchMenuItem != null) {
            searchMenuItem?.setVisible(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var status = true
        var id = item?.itemId
        // The home arrow goes through onBackPressed, so it cancels the same way back does.
        if (id == android.R.id.home) {
            onBackPressed()
        } else if (id == R.id.action_search) {
            showSearch()
        } else {
            // Returning false leaves unknown items to other handlers.
            status = false
        }
        return status
    }

    /**
     * Delivered on the main thread; a sync update reloads with the current search text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncUpdate(event: SyncUpdateEvent) = loadData()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetStatusChange(event: InternetEvent) {
        // Only a lost connection shows a toast; a restored connection does nothing.
        if (!event.isConnected) {
            u.msgUtils.showToast(R.string.err_document_internet_not_available)
        }
    }
}
