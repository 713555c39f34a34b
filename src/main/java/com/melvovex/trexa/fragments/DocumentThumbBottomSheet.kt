/*
 * Shows every page of a template's PDF as a horizontal strip of thumbnails in a bottom sheet, and
 * passes a tapped page on to the caller's listener. getInstance sets the template and the
 * listener. onViewCreated calls init, which sets up recycle_view and starts loadData. loadData
 * counts the pages on an AsyncTask and adds one ThumbItem per page index to items on the main
 * thread. onCreateDialog keeps the dialog so that an adapter click can dismiss it; it also expands
 * the sheet on show and closes it once it is collapsed or hidden.
 */
package com.melvovex.trexa.fragments

import android.app.Dialog
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.R
import com.melvovex.trexa.TrexaApp
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.HorizontalItemDecorator
import kotlinx.android.synthetic.main.frag_pdf_page_slider.view.*
import java.io.File

class DocumentThumbBottomSheet : BottomSheetDialogFragment() {

    private lateinit var template: Template
    /**
     * Assigned in onCreateDialog and read by the adapter's click handler. Until then it is null,
     * so a click made before that would only reach the caller's listener.
     */
    private var dialog: BottomSheetDialog? = null
    private lateinit var itemClickListener: MyRecycleViewItemClickListener
    companion object {
        fun getInstance(template: Template,
                        itemClickListener: MyRecycleViewItemClickListener)
                :DocumentThumbBottomSheet {
            // The template and listener are set as plain fields, not arguments, so a fragment
            // recreated by the system has neither and closes itself in onCreate.
            val documentThumbBottomSheet=DocumentThumbBottomSheet()
            documentThumbBottomSheet.template=template
            documentThumbBottomSheet.itemClickListener=itemClickListener
            return documentThumbBottomSheet
        }
    }

    /**
     * The pages are read on a background thread and added here by onPostExecute, on the main
     * thread, before it calls notifyDataSetChanged.
     */
    val items=ArrayList<ThumbItem>()

    private fun init(){
        // Horizontal and not reversed, so page 0 sits at the start of the strip.
        val layoutManager=LinearLayoutManager(activity
                , LinearLayoutManager.HORIZONTAL,false)
        // The gap between thumbnails is 8 dp, converted to pixels for the current screen density
        // before it is handed to the decorator.
        requireView().recycle_view.addItemDecoration(HorizontalItemDecorator(
                Utils.convertDpToPixel(8f,activity)))
        requireView().recycle_view.setNestedScrollingEnabled(true)
        requireView().recycle_view.setLayoutManager(layoutManager)
        requireView().recycle_view.setItemAnimator(DefaultItemAnimator())
        // This is the first read of the lazy pageAdapter, so the adapter is built here with
        // activity!!. init must therefore run while the fragment is attached, and loadData fills
        // items only after the adapter is in place.
        requireView().recycle_view.setAdapter(pageAdapter)
        loadData()
    }

    /**
     * The adapter is given the same items list that onPostExecute later fills and then reports
     * with notifyDataSetChanged.
     */
    private val pageAdapter by lazy {
        PageAdapter(activity!!
                ,items
                ,object : MyRecycleViewItemClickListener {
            // The sheet is dismissed first, and then position, action and view are passed
            // unchanged to the listener from getInstance.
            override fun onItemClick(position: Int, action: Int, view: View) {
                dialog?.dismiss()
                itemClickListener.onItemClick(position,action,view)
            }
        })
    }

    private fun loadData() {
        object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg params: Void): Any {
                try {
                    // The template's PDF path is opened as a File; the page count is read from it
                    // and every ThumbItem refers to it.
                    val file=File(template.getTemplatePDFFile())
                    val pagecount=PDFUtils.getPDFCount(TrexaApp.instance, file)
                    val pages=ArrayList<ThumbItem>()
                    // Page indices run from 0 to pagecount-1, so a count of 3 gives ThumbItems 0,
                    // 1 and 2. A count of 0 or less gives an empty range and no items.
                    for (i in 0..pagecount-1){
                        pages.add(ThumbItem(i,file,template))
                    }
                    // onPostExecute adds these to items on the main thread. On failure the
                    // exception is returned and the list stays empty.
                    return pages
                } catch (err: Exception) {
                    err.printStackTrace()
                    return err
                }

            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // This runs on the main thread, so items only changes where the adapter reads it.
                if (result is ArrayList<*>) items.addAll(result as ArrayList<ThumbItem>)
                // This runs for every result, an exception included, so the adapter is refreshed
                // even when nothing was added.
                pageAdapter.notifyDataSetChanged()
            }
        }.execute()


    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isInitialized tests the lateinit field without throwing, which is what lets this check
        // run on a fragment whose template was never set.
        if (!this::template.isInitialized) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater
                              , container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout holds recycle_view, which init reaches through requireView().
        return inflater.inflate(R.layout.frag_pdf_page_slider,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog. The result
        // is stored so that the show listener and the adapter can use it.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        this.dialog!!.setOnShowListener { dialog1 ->
            val d = dialog1 as BottomSheetDialog

            // design_bottom_sheet is the support library's id for the sheet container inside a
            // BottomSheetDialog, and BottomSheetBehavior.from needs that view.
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet)

            BottomSheetBehavior.from<View>(bottomSheetInternal).setBottomSheetCallback(object :BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }

                // the sheet is closed as soon as it is collapsed or hidden
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if(newState== BottomSheetBehavior.STATE_HIDDEN|| newState== BottomSheetBehavior.STATE_COLLAPSED){
                        dialog1.dismiss()
                    }
                }
            })
            // The sheet is forced open on every show. Because a collapse closes the dialog, the
            // sheet never rests half open.
            BottomSheetBehavior.from(bottomSheetInternal)
                    .state=BottomSheetBehavior.STATE_EXPANDED
        }
        // statusBarColor exists from API 21, and it only takes effect once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= 21) {
            this.dialog!!.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.dialog!!.window.statusBarColor = ContextCompat.getColor(activity!!,R.color.trexaColorPrimary)
        }
        // Dimming is cleared, so the screen behind the sheet keeps its normal brightness.
        this.dialog!!.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return this.dialog as BottomSheetDialog
    }
}
