/*
 * A bottom sheet dialog fragment that shows a vertical list of menu items; tapping a row closes
 * the sheet and passes the tap to a listener supplied by the caller. getInstance sets the item
 * list and the listener as fields. onCreateDialog builds the dialog, opens it fully expanded and
 * closes it when the sheet is dragged down to collapsed or hidden. onCreateView inflates the
 * layout, then onViewCreated runs init, which wires the RecyclerView to an adapter whose clicks go
 * through a wrapper that first dismisses the stored dialog.
 */
package com.melvovex.trexa.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.AppMenuItems
import com.melvovex.trexa.common.MyRecycleViewItemClickListener

class BottomSheetMenu : BottomSheetDialogFragment() {


    private var items = ArrayList<AppMenuItems>()
    private var itemClickListener: MyRecycleViewItemClickListener? = null

    /**
     * Set in onCreateDialog so the click wrapper in init can close the sheet; null until the
     * dialog exists.
     */
    private var dialog: BottomSheetDialog? = null

    /**
     * Binds each AppMenuItems to one row; context is used to load and theme the vector icons.
     */
    class MenuAdapter(
            var context: Context,
            val items: ArrayList<AppMenuItems>,
            val listener: MyRecycleViewItemClickListener) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {


        /**
         * Each click reports the holder's adapterPosition at click time, with ACTION_CLICK, to the
         * listener passed in by the adapter.
         */
        class MenuViewHolder(view: View, listener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {

            var title: TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
            var icon: ImageView = view.findViewById<View>(com.trexa.eform.R.id.icon_imgvw) as ImageView


            init {

                view.setOnClickListener {
                    listener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, view)
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.menut_item, parent, false)

            return MenuViewHolder(itemView, listener)

        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {

            val item = items[position]

            holder.title.setText(item.title)

            // An icon of -1 means the row has no icon; clearing the image keeps a recycled row
            // from showing an earlier item's icon.
            if (item.icon != -1) {

                val mDrawable = VectorDrawableCompat.create(context.getResources(), item.icon, context.getTheme()) as Drawable

                // iconColor is resolved as a color resource and applied as a tint over the whole
                // vector.
                DrawableCompat.setTint(mDrawable, ContextCompat.getColor(holder.icon.context, item.iconColor))

                holder.icon.setImageDrawable(mDrawable)
            } else {
                holder.icon.setImageBitmap(null)
            }

        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    /**
     * Needs the fragment's view, which holds recycle_view, so it must run after onCreateView;
     * view!! throws if there is no view.
     */
    protected fun init() {

        // The wrapper dismisses the sheet first, then hands position, action and view to the
        // caller's listener, if one is set.
        val adapter = MenuAdapter(context as Activity, items,
                object : MyRecycleViewItemClickListener {
                    override fun onItemClick(pos: Int, action: Int, view: View) {

                        if (dialog != null) {

                            dialog?.dismiss()

                        }

                        itemClickListener?.onItemClick(pos, action, view)

                    }

                }
        )

        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)


        // Fixed size tells RecyclerView that changes to the adapter's contents do not change the
        // list's own size.
        view!!.findViewById<RecyclerView>(R.id.recycle_view).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.recycle_view).layoutManager = mLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recycle_view).adapter = adapter

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        init()
    }

    /**
     * The dialog is kept in a field as well as returned, for use by the click wrapper.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Runs when the dialog is shown; the bottom sheet view is only reachable through the
        // dialog at that point.
        dialog!!.setOnShowListener {
            // access the built-in bottom sheet
            val bottomSheet = (it as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)

            val mBehavior = BottomSheetBehavior.from<View>(bottomSheet)
            // Opens at full height instead of the default peek height.
            mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from<View>(bottomSheet).setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    // Dragging down to either state closes the whole dialog, so the sheet never
                    // rests half open.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                        it.dismiss()
                    }

                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })
            val handler = Handler()
            handler.postDelayed({ }, 1000)
        }


        // Window.statusBarColor only exists from API 21, and it takes effect only with the system
        // bar background flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dialog!!.window!!.statusBarColor = ContextCompat.getColor(context as Activity, R.color.trexaColorPrimary)
        }

        return dialog!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A menu the system recreates has neither items nor listener, so it closes.
        if (itemClickListener == null) dismiss()
    }

    /**
     * The inflated layout must contain recycle_view, which init looks up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.frag_bottom_sheet_menu, container, false)

    }

    companion object {

        /**
         * The items and listener are set as fields of the new fragment before it is shown; they
         * are not restored when the system recreates it.
         */
        fun getInstance(menuItems: ArrayList<AppMenuItems>, itemClickListener: MyRecycleViewItemClickListener): BottomSheetMenu {

            // Items and listener are assigned straight to the new fragment, so they exist only
            // until the system recreates it.
            val menu = BottomSheetMenu()

            menu.items = menuItems
            menu.itemClickListener = itemClickListener

            return menu
        }
    }

}
