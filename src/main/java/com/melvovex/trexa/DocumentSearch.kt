/*
 * Searches documents from a toolbar search view and passes each query to the embedded
 * SearchDocumentFrag. Typed text is debounced through a Handler, so a search starts only after 800
 * ms without further changes. Submitting a query searches at once. Leaving the screen always
 * reports RESULT_CANCELED with a fade.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.SearchView
import android.view.MenuItem
import com.melvovex.trexa.fragments.SearchDocumentFrag
import kotlinx.android.synthetic.main.activity_document_search.*

class DocumentSearch : BaseActivity() {
    lateinit var frag:SearchDocumentFrag
    var runnable: Runnable? =null
    @JvmField
    val THRESHOLD_MILLIS: Long = 800
    val handler: Handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        frag = supportFragmentManager.findFragmentById(R.id.search_doc_frag) as SearchDocumentFrag
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Search only once typing has paused for THRESHOLD_MILLIS
                if (runnable != null) {
                    // Cancelling the pending search means typing "a", "ab", "abc" with gaps under
                    // 800 ms triggers one search, for "abc", 800 ms after the last keystroke.
                    handler.removeCallbacks(runnable)
                }
                runnable = object : Runnable {
                    override fun run() {
                        // A null query does nothing when the delay expires.
                        newText?.run { frag.search(this) }
                    }
                }
                handler.postDelayed(runnable, THRESHOLD_MILLIS)
                return true
            }
            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.run {  frag.search(this)  }
                return true
            }
        })
    }
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        // The fade replaces the default exit animation for this closing activity.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out)

    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed();true
            }
            else -> false
        }
    }
}
