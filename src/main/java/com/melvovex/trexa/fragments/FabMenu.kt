package com.melvovex.trexa.fragments

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvovex.trexa.R
import com.melvovex.trexa.utils.Utils

/**
 * Full-screen, transparent dialog that lists one inflated row per FabItem. Tapping the background
 * dismisses it.
 */
class FabMenu : DialogFragment() {
    var items=ArrayList<FabItem>()
    var clickListener:View.OnClickListener?=null
    val viewItems=ArrayList<View>()

    companion object {
        fun getInstance(menuItems:ArrayList<FabItem>
                        ,itemClickListener:View.OnClickListener)
                :FabMenu{
            var menu=FabMenu()
            menu.items=menuItems
            menu.clickListener=itemClickListener
            return menu
        }
    }
    override fun onCreateView(inflater: LayoutInflater
                              , container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_fab_menu,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        intiView()
    }

    /**
     * A tap on the root view dismisses the menu, while taps inside child views are handled by
     * those views.
     */
    fun intiView(){
        view?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                closeMenu()
            }
        })
        for(fabItem in items){
            viewItems.add(getMenuView(fabItem))
        }
    }

    private fun getMenuView(fabItem: FabItem): View {
        // Each row is added straight into the parent_coordinate layout of the inflated view, so
        // this only works after onCreateView.
        val coordinatorLayout = view?.findViewById<CoordinatorLayout>(R.id.parent_coordinate) as CoordinatorLayout
        val viewItem=LayoutInflater.from(activity).inflate(R.layout.fab_menu_item,coordinatorLayout,false)
        coordinatorLayout.addView(viewItem)
        val textView=viewItem.findViewById<View>(R.id.fab_menu_title) as TextView
        val button=viewItem.findViewById<View>(R.id.fab_btn) as FloatingActionButton
        textView.setText(fabItem.title)
        viewItem.setOnClickListener(clickListener)
        button.setOnClickListener(clickListener)
        return viewItem

    }

    fun openMenu(){
        for (myView in viewItems){
            myView.setVisibility(View.VISIBLE)
            // Rows slide upward by 100 dp in pixels. openMenu must be called after the rows have
            // been built in intiView.
            myView.animate().translationY(-Utils.convertDpToPixel(100f,activity).toFloat())
        }
    }
    fun closeMenu(){
        dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val relativeLayout = RelativeLayout(activity)
        relativeLayout.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
        val dialog = Dialog(activity)
        // Feature id 1 is Window.FEATURE_NO_TITLE.
        dialog.requestWindowFeature(1)
        dialog.setContentView(relativeLayout)
        // Colour 0 is fully transparent, and the -1 sizes are MATCH_PARENT, so the dialog window
        // covers the screen with no frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        dialog.window!!.setLayout(-1, -1)
        return dialog
    }
}
