/*
 * Shows the user's templates in a vertical list and reloads them from the repository on a
 * background task. A reload happens when the screen opens, when the search text changes, when the
 * user pulls to refresh, and when a sync update event arrives. The search field is shared state:
 * each reload reads its current value, so it must be set before loadData is called. Each result
 * refills the items list in place and notifies the adapter. Tapping a row opens that template's
 * document screen. The options menu opens a search bar and hides the search action while the bar
 * is open.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.melvovex.trexa.adapter.TemplateActivityAdapter
import com.melvovex.trexa.common.InternetEvent
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.SyncUpdateEvent
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.utils.Utils
import kotlinx.android.synthetic.main.activity_template_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TemplateList : BaseActivity() {

    var searchMenuItem: MenuItem? = null
    val tempRepo: TemplateRepo by lazy {
        TemplateRepo(this)
    }
    private var search: String = ""
    /**
     * This list is passed to the adapter when the adapter is created, so loadData refills this
     * same instance instead of assigning a new list.
     */
    val items = ArrayList<Template>()
    val adapter: TemplateActivityAdapter by lazy {
        TemplateActivityAdapter(items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // The position indexes items directly, so items must stay in step with what the
                // adapter last showed.
                startActivity(TemplateDocument.getIntent(this@TemplateList, items[position]))
            }

        })
    }

    /**
     * Gives any caller that started this screen for a result a cancelled result before the screen
     * finishes.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        closeSlideUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_list)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        search_cancel_btn.setOnClickListener {
            hideSearch()
        }
        search_view.setOnQueryTextListener(object : android.support.v7.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Each change reloads at once with the new text, so the list filters as the user
                // types.
                newText?.let {
                    search = newText
                    loadData()
                }
                return true
            }

            // Submitting does the same as a text change, so pressing search only repeats the
            // current filter.
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let {
                    search = query
                    loadData()
                }

                return true
            }

        })

        // A fixed size lets RecyclerView skip measuring itself again when the item contents
        // change.
        template_r_view.setHasFixedSize(true)
        template_r_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        template_r_view.itemAnimator = DefaultItemAnimator()
        template_r_view.adapter = adapter
        // Pull-to-refresh reuses loadData, and the spinner is stopped in onPostExecute.
        swipe_refresh.setOnRefreshListener {
            loadData()
        }
        loadData()
    }

    /**
     * Queries the repository off the main thread with the current search text and user id, then
     * replaces the list on the main thread. For example, a search of "inv" with no matches shows
     * the empty-search container and hides the list, while an empty search with no templates
     * leaves an empty list visible.
     */
    private fun loadData() {
        object : AsyncTask<Void, Void, Any?>() {
            override fun onPreExecute() {
            }

            override fun doInBackground(vararg params: Void?): Any? {
                return tempRepo.getDefaultOrderTemplates(search, u.currentUser?._id)
            }

            override fun onPostExecute(result: Any?) {
                // This clears the refresh indicator for every reload, whatever started it.
                swipe_refresh.isRefreshing = false
                // The cast throws for a null or non-list result
                if (result == result as ArrayList<Template>) {
                    items.clear()
                    items.addAll(result)
                    adapter.notifyDataSetChanged()
                    // The empty-search message is shown only when validStr accepts the search
                    // text. Otherwise an empty result still shows the list view.
                    if (Utils.validStr(search) && items.isEmpty()) {
                        empty_search_container.visibility = View.VISIBLE
                        template_r_view.visibility = View.GONE
                    } else {
                        empty_search_container.visibility = View.GONE
                        template_r_view.visibility = View.VISIBLE
                    }
                } else {
                    (result as Exception).printStackTrace()
                }
            }
        }.execute()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.tempalte_list_menu, menu)
        // This is kept so that showSearch and hideSearch can hide and restore the search action.
        searchMenuItem = menu?.findItem(R.id.action_search)
        return true
    }

    private fun showSearch() {
        searchMenuItem?.isVisible = false
        search_container.visibility = View.VISIBLE
        Utils.showKeyBoard(search_view, this)
    }

    private fun hideSearch() {
        search_container.visibility = View.GONE
        // Clearing the query fires onQueryTextChange with an empty string, which resets search and
        // reloads the unfiltered list.
        search_view.setQuery("", false)
        search_view.clearFocus()
        searchMenuItem?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_search -> {
                showSearch()
                true
            }
            else -> false
        }
    }

    /**
     * Delivered on the main thread, so the AsyncTask in loadData is started from the main thread
     * as it must be.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncUpdate(event: SyncUpdateEvent) {
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetStatusChange(event: InternetEvent) {
        // Only a lost connection is reported, and regaining the connection does nothing here.
        if (!event.isConnected) {
            u.msgUtils.showToast(R.string.err_document_internet_not_available)
        }
    }
}
