/*
 * Shows an About screen whose rows come from a string array resource, and opens a browser page or
 * the license screen depending on which row is tapped. The rows go into items in onCreate. The
 * adapter is lazy, so it is built only when the RecyclerView is given it, after items is filled.
 * The toolbar's up arrow closes the screen.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.melvovex.trexa.adapter.ListItemAdapter
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import java.util.ArrayList

class AboutActivity : BaseActivity() {


    companion object {
        /**
         * Builds the explicit Intent callers use to open this screen, so they don't repeat the
         * class reference.
         */
        fun getInstance(context: Context): Intent {
            return Intent(context, AboutActivity::class.java)
        }
    }

    /**
     * Rows are filled in order in onCreate; the adapter reads this same list, so row index equals
     * array index.
     */
    val items = ArrayList<String>()

    /**
     * Row actions depend only on the tapped position, so the string array must stay in the order
     * terms, privacy, license.
     */
    val adapter: ListItemAdapter by lazy {
        ListItemAdapter(this@AboutActivity,items, object: MyRecycleViewItemClickListener{
            override fun onItemClick(pos: Int, action: Int, v: View) {

                // Any position past 2 matches no branch and does nothing; the title passed to the
                // browser is the tapped row's own text.
                when(pos){
                    0 ->  {
                        startActivity(BrowserActivity.getInstance(items[pos], resources.getString(R.string.terms_of_service_url), this@AboutActivity))
                    }

                    1 -> {
                        startActivity(BrowserActivity.getInstance(items[pos], resources.getString(R.string.privacy_policy_url), this@AboutActivity))
                    }

                    2 -> {
                        startActivity(LicenseActivity.getInstance(this@AboutActivity))
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must run before the adapter line below, because the lazy adapter is created there and
        // must see the filled list.
        for(m in resources.getStringArray(R.array.about_list)){
            items.add(m)
        }

        // Setup recycler view
        with(findViewById<RecyclerView>(R.id.recycle_view)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@AboutActivity, LinearLayoutManager.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
            // This first access creates the lazy adapter; the qualifier is needed because plain
            // adapter here would be the RecyclerView's own property.
            adapter = this@AboutActivity.adapter
        }
    }

    /**
     * Only the up arrow is handled, by finishing; false leaves other items to default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }
}
