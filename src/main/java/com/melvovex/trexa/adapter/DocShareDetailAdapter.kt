/*
 * Lists the people a document is shared with, one row per ShareDetail showing its email and an
 * icon for its permission. Each row has two actions. The remove button reports to removeListener
 * and the share-mode area reports to editPermissionListener. Both send ACTION_CLICK, so callers
 * can tell the actions apart only by which listener fires. Click positions index the same list the
 * adapter binds from, so a caller that changes that list must notify the adapter.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.web.response.ShareDetail

class DocShareDetailAdapter(private val context: Context,
                            private val fItems: ArrayList<ShareDetail>,
                            private val removeListener: MyRecycleViewItemClickListener,
                            private val editPermissionListener: MyRecycleViewItemClickListener) :
        RecyclerView.Adapter<DocShareDetailAdapter.MyViewHolder>() {

    private var holder: RecyclerView.ViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        return MyViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_doc_share_detail, parent, false),
                removeListener, editPermissionListener)
    }

    /**
     * Every bind sets both the email and the icon, so nothing from an earlier binding survives on
     * a recycled row.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = fItems[position]

        holder.title.text = item.email

        // Permission values are matched exactly; only these three strings set an icon, any other
        // clears it.
        if (item.permission == "MODIFY") {
            holder.icon_imgvw.setImageResource(R.drawable.ic_edit)
        } else if (item.permission == "READ_ONLY") {
            holder.icon_imgvw.setImageResource(R.drawable.ic_view)
        } else if (item.permission == "CAN_SIGNATURE") {
            holder.icon_imgvw.setImageResource(R.drawable.ic_signature)
        } else {
            // Clearing the image stops a recycled row from showing the icon of the share it was
            // last bound to.
            holder.icon_imgvw.setImageDrawable(null)
        }

    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    /**
     * Click handlers are set once per holder, not per bind. They read adapterPosition at click
     * time, so a recycled holder reports the item it currently shows, or NO_POSITION while the row
     * is being removed.
     */
    class MyViewHolder(view: View, removeListener: MyRecycleViewItemClickListener,
                       editPermissionListener: MyRecycleViewItemClickListener)
        : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        var share_mode_btn: LinearLayout = view.findViewById<View>(R.id.share_mode_btn) as LinearLayout
        var remove_btn: ImageView = view.findViewById<View>(R.id.remove_btn) as ImageView
        var icon_imgvw: ImageView = view.findViewById<View>(com.trexa.eform.R.id.icon_imgvw) as ImageView

        init {
            remove_btn.setOnClickListener {
                // The view passed is the remove button itself, not the whole row.
                removeListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, it)
            }

            share_mode_btn.setOnClickListener {
                // Here the view passed is the share-mode layout that was tapped.
                editPermissionListener.onItemClick(adapterPosition,
                        MyRecycleViewItemClickListener.ACTION_CLICK, it)
            }
        }
    }
}
