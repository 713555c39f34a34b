/*
 * Shows a PDF file as a swipeable pager with one item per page. A caller builds the launch intent
 * with getIntent, which carries the file path and title. onCreate sets up the toolbar and binds
 * the pager to an adapter that shares the items list, then calls loadData. loadData shows the
 * progress view, counts the pages on a background thread, and on the main thread refills items in
 * place and notifies the adapter. If loading fails, it shows the error instead.
 */
package com.melvovex.trexa

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.adapter.PDFViewerAdapter
import com.melvovex.trexa.entity.PDFPageItem
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils
import java.io.File

class PDFViewer : BaseActivity(){

    companion object {
        /**
         * The "FILE" and "TITLE" extra keys must match the ones read back by the file property and
         * by onCreate.
         */
        fun getIntent(context: Context, title: String, file: File): Intent {
            val intent = Intent(context, PDFViewer::class.java)
            intent.putExtra("FILE", file.absolutePath)
            intent.putExtra("TITLE", title)
            return intent
        }
    }

    /**
     * Lazy, so the intent extra is read on first access rather than during construction; the first
     * access is inside doInBackground.
     */
    val file : File by lazy {
        File(intent.getStringExtra("FILE"))
    }
    val items: ArrayList<PDFPageItem> = ArrayList<PDFPageItem>()
    /**
     * The adapter holds this same items list, so loads must change the list in place and never
     * replace it.
     */
    val adapter = PDFViewerAdapter(supportFragmentManager, items)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfviewer)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)

        title = intent.getStringExtra("TITLE")

        val pager = findViewById<ViewPager>(R.id.pager)
        //Set Pager margin
        pager.pageMargin = Utils.convertDpToPixel(10f, this)
        pager.adapter = adapter
        loadData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.infoLog("onConfig changed:")
        if (adapter != null) {
            // The adapter is re-attached after a configuration change, and the saved index is
            // restored without animation so the user stays on the same page.
            val newPos = findViewById<ViewPager>(R.id.pager).currentItem
            findViewById<ViewPager>(R.id.pager).adapter = adapter
            findViewById<ViewPager>(R.id.pager).setCurrentItem(newPos, false)

        }
    }

    override fun onBackPressed() {
        finish()
        closeSlideUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when{
            item != null && item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    //Methods
    private fun loadData() {
        object : AsyncTask<Void, Void, Any>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showPrg()
            }

            /**
             * Returns either the page list or the caught exception; onPostExecute chooses its
             * branch by the result's runtime type.
             */
            override fun doInBackground(vararg params: Void?): Any {
                try {
                    // This is the last page index because the loop range below is inclusive: 3
                    // pages gives 0..2 and three items, while 0 pages gives 0..-1 and an empty
                    // list.
                    val lastPageIndex = PDFUtils.getPDFCount(TrexaApp.instance, file) - 1
                    val list = ArrayList<PDFPageItem>()
                    for(i in 0..lastPageIndex){
                        list.add(PDFPageItem(i,file))
                    }
                    return list
                }catch (e: Exception){
                    e.printStackTrace()
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                hidePrg()
                when{
                    result is ArrayList<*> -> {
                        // Clearing first keeps a repeated load from appending duplicate pages.
                        items.clear()
                        items.addAll(result as ArrayList<PDFPageItem>)
                        adapter.notifyDataSetChanged()
                    }
                    result is Exception -> {
                        u.msgUtils.showError(result)
                    }
                }
            }
        }.execute()
    }

    /**
     * Progress and content views are always toggled as a pair, so only one of them is visible at a
     * time.
     */
    fun showPrg(){
        findViewById<RelativeLayout>(R.id.progress_view).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.content_view).visibility = View.GONE
    }

    fun hidePrg(){
        findViewById<RelativeLayout>(R.id.progress_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.content_view).visibility = View.VISIBLE
    }


}
