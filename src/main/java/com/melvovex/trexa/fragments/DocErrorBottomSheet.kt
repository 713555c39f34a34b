/*
 * Shows a list of document error items in a bottom sheet dialog and reports which row the user
 * picked. getInstance sets the items and the caller's click listener before the fragment is shown.
 * onCreateDialog builds the dialog and keeps it in a field, onCreateView inflates the layout, and
 * onViewCreated wires the list to a lazily built adapter. A row tap closes the dialog and then
 * passes position, action and view to the caller. The sheet opens fully expanded and closes itself
 * once it is collapsed or hidden.
 */
package com.melvovex.trexa.fragments

import android.app.Activity
import android.app.Dialog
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
import com.melvovex.trexa.R
import com.melvovex.trexa.adapter.DocumentErrorAdapter
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.entity.DocumentErrorItem
import kotlinx.android.synthetic.main.frag_doc_error.view.*

class DocErrorBottomSheet : BottomSheetDialogFragment() {

    // Set only by getInstance; a row click on an instance made any other way reads it unset and
    // throws.
    private lateinit var itemClickListener: MyRecycleViewItemClickListener
    var items = ArrayList<DocumentErrorItem>()
    private var dialog:BottomSheetDialog?=null

    // Built once, on its first use in init, from whatever list items holds then; the context must
    // be an Activity or the cast throws.
    private val adapter by lazy {
        DocumentErrorAdapter(context as Activity, items, object :
            MyRecycleViewItemClickListener {
            override fun onItemClick(position: Int, action: Int, view: View) {
                // The dialog is closed first, so the caller's listener runs after the sheet has
                // been dismissed.
                dialog?.dismiss()
                itemClickListener.onItemClick(position, action, view)
            }
        })

    }

    // Needs the inflated view, so it is only called from onViewCreated, after onCreateView has
    // returned the layout.
    private fun init() {
        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view!!.recycle_view.isNestedScrollingEnabled = true
        view!!.recycle_view.layoutManager = mLayoutManager
        view!!.recycle_view.itemAnimator = DefaultItemAnimator()
        view!!.recycle_view.adapter = adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Kept in the field so that the adapter's click handler can dismiss it.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs once the dialog is shown, when the sheet view exists and its behavior can be looked
        // up.
        dialog!!.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet!!).setBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(p0: View, p1: Float) {}
                    // Collapsing or hiding the sheet closes the dialog
                    override fun onStateChanged(p0: View, state: Int) {
                        when (state) {
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                bottomSheetDialog.dismiss()
                            }
                            BottomSheetBehavior.STATE_HIDDEN -> {
                                bottomSheetDialog.dismiss()
                            }
                        }
                    }
                }
            )
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Expanding does not close the sheet, because the callback only dismisses on collapsed
            // or hidden; dragging it down to collapsed closes it.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // statusBarColor needs API 21, and the system-bar flag must be set for that color to be
        // drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog!!.window!!.statusBarColor = ContextCompat.getColor(
                activity!!,
                R.color.trexaColorPrimary
            )
        }

        dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog as BottomSheetDialog
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the dialog adds this view itself.
        return inflater.inflate(R.layout.frag_doc_error, container, false)
    }

    companion object {

        fun getInstance(
            items: ArrayList<DocumentErrorItem>,
            itemClickListener: MyRecycleViewItemClickListener
        ): DocErrorBottomSheet {
            val d = DocErrorBottomSheet()
            d.items = items
            d.itemClickListener = itemClickListener
            return d
        }
    }
}
