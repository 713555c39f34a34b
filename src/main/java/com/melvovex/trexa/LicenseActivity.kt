/*
 * Shows a screen listing bundled licence pages, and a tap on a row opens BrowserActivity with that
 * row's title and asset URL. onCreate fills items before attaching the adapter. The adapter and
 * its click listener read the same items list, so a tapped position maps straight to an entry. The
 * toolbar's up button closes the screen.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View

import com.melvovex.trexa.common.MyRecycleViewItemClickListener

import kotlinx.android.synthetic.main.activity_licences.*

class LicenseActivity : BaseActivity(){
    val items = ArrayList<ListItem>()

    companion object {
        fun getInstance(context: Context): Intent {
            return Intent(context, LicenseActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licences)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // loadData clears the list first, so calling it again gives the same four entries rather
        // than duplicates.
        loadData()
        recycle_view.setHasFixedSize(true)
        recycle_view.layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)
        recycle_view.itemAnimator = DefaultItemAnimator()
        // This first read creates the lazy adapter, after items has already been filled.
        recycle_view.adapter = adapter
    }
    private fun loadData(){
        items.clear()
        items.add(ListItem("Retrofit", "file:///android_asset/licenses/retrofit.html"))
        items.add(ListItem("Picasso", "file:///android_asset/licenses/picasso.html"))
        items.add(ListItem("DBFlow", "file:///android_asset/licenses/dbflow.html"))
        items.add(ListItem("Rhino", "file:///android_asset/licenses/mozila_rhino.html"))
    }
    val adapter: LicenceItemAdapter by lazy {
        LicenceItemAdapter(this@LicenseActivity, items, object : MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // The position comes from the adapter and indexes the same list that the adapter
                // displays.
                val item = this@LicenseActivity.items[position]
                startActivity(BrowserActivity.getInstance(item.title, item.url, this@LicenseActivity))
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the up (home) item is handled here. Any other item, or a null item, returns false
        // so default menu handling runs.
        item?.itemId ?.let {
            if (android.R.id.home== it){
                finish()
                return true
            }
        }
        return false
    }
}
