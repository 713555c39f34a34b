/*
 * Shows a frameless, full-screen dialog with one row per FabItem, each row a label and a floating
 * action button, and every tap goes to one shared listener. getInstance sets items and the
 * listener. onViewCreated runs initView, which closes the menu on a background tap and inflates
 * the rows into parent_coordinate, keeping them in viewItems. openMenu then slides every stored
 * row upward. The listener receives the tapped view and has to tell the rows apart by itself.
 */
package com.melvovex.trexa.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvovex.trexa.R
import com.melvovex.trexa.utils.Utils

class FabMenu : DialogFragment() {
    /**
     * Both this list and clickListener are plain fields, so a fragment recreated by the system
     * starts with no rows and a null listener.
     */
    var items=ArrayList<FabItem>()
    var clickListener:View.OnClickListener?=null
    /**
     * Filled by initView in the same order as items; openMenu animates each of them.
     */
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
        initView()
    }

    fun initView(){
        // The root view fills the dialog, so a tap that no row handles lands here and closes the
        // menu.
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
        // This cast throws if view is null or has no parent_coordinate, so rows can only be built
        // after onCreateView.
        val coordinatorLayout = view?.findViewById<CoordinatorLayout>(R.id.parent_coordinate) as CoordinatorLayout
        // Passing the parent with attachToRoot false gives the row CoordinatorLayout layout
        // params, and addView on the next line attaches it.
        val viewItem=LayoutInflater.from(activity).inflate(R.layout.fab_menu_item,coordinatorLayout,false)
        coordinatorLayout.addView(viewItem)
        val textView=viewItem.findViewById<View>(R.id.fab_menu_title) as TextView
        val button=viewItem.findViewById<View>(R.id.fab_btn) as FloatingActionButton
        textView.setText(fabItem.title)
        // The row and its button share one listener, which receives whichever of the two views was
        // tapped.
        viewItem.setOnClickListener(clickListener)
        button.setOnClickListener(clickListener)
        return viewItem

    }

    fun openMenu(){
        for (myView in viewItems){
            myView.setVisibility(View.VISIBLE)
            // Rows slide upward by 100 dp in pixels. openMenu must be called after the rows have
            // been built in initView.
            myView.animate().translationY(-Utils.convertDpToPixel(100f,activity).toFloat())
        }
    }
    fun closeMenu(){
        dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This empty layout only serves as the dialog's first content; DialogFragment later sets
        // the view from onCreateView as the content.
        val relativeLayout = RelativeLayout(activity)
        relativeLayout.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val dialog = Dialog(activity)
        // Removes the title bar, so nothing but the content appears in the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(relativeLayout)
        // A transparent background and MATCH_PARENT sizes make the dialog window cover the screen
        // with no frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }
}
