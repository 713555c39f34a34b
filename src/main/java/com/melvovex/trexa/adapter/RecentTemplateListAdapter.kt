/*
 * Shows recent templates in a RecyclerView, where each item is either a template thumbnail card or
 * a single "view all" tile, chosen by the item's own view type. getItemViewType reads that type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only thumbnail cards
 * with name, optional date and a Picasso-loaded PDF thumbnail. Both holder kinds send taps to the
 * shared click listener with the holder's adapter position.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.entity.TemplateListItem
import com.melvovex.trexa.utils.Utils

import java.io.File
import java.util.ArrayList

class RecentTemplateListAdapter(private val context: Context, private val isToHideDate: Boolean, private val fItems: ArrayList<TemplateListItem>, private val clickListener: MyRecycleViewItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var holder: RecyclerView.ViewHolder? = null
    /**
     * Fallback pixel sizes, replaced in init by the thumb dimension resources; getDimension
     * returns pixels as a float, so toInt truncates (for example 120.6 becomes 120).
     */
    private var height:Int = 150
    private var width:Int = 150

    init {
        height = context.resources.getDimension(R.dimen.thumb_height).toInt()
        width = context.resources.getDimension(R.dimen.thumb_width).toInt()
    }

    /**
     * Items whose view type is TemplateListItem.VIEW_ALL get the "view all" layout; every other
     * type gets the thumbnail layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if(viewType == TemplateListItem.VIEW_ALL) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.templte_view_all_item, parent, false)
            holder = ViewAllView(view, clickListener)
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.templte_thumb_item, parent, false)
            holder = ItemViewHolder(view, clickListener)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // "View all" holders have nothing to bind, so only thumbnail holders are filled here.
        if(holder is ItemViewHolder) {

            // Any item that is not VIEW_ALL must carry a Template as its dataObject, or this cast
            // throws.
            val template = fItems[position].dataObject as Template
            holder.title.text = template.name ?: ""
            // isToHideDate is fixed for the adapter's lifetime, so the subtitle is either hidden
            // on every card or filled on every card.
            if (isToHideDate) {
                holder.subTitle.visibility = View.GONE
            } else {
                holder.subTitle.text = DateUtils.getShortDate(context, template.updatedDate)
            }
            // Holders are recycled, so a still-running load for the previous item is cancelled
            // first; otherwise an old thumbnail could land on this card later.
            Picasso.with(context).cancelRequest(holder.imageView)
            // The placeholder shows while the file loads, and stays for templates with no usable
            // thumbnail path.
            holder.imageView.setImageResource(R.drawable.ic_doc_placeholder)

            if (Utils.validStr(template.pdfThumbPath)) {
                // Decodes the thumbnail file scaled to the width and height read in init, which
                // keeps bitmap memory per card bounded.
                Picasso.with(context)
                        .load(File(template.pdfThumbPath))
                        .resize(width, height)
                        .into(holder.imageView)
            }
        }
    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    class ItemViewHolder(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title_txvw)
        val subTitle: TextView = view.findViewById(R.id.sub_title_txvw)
        var imageView: ImageView = view.findViewById(R.id.image_view)

        init {
            // adapterPosition is read at tap time rather than at bind time, so it follows later
            // inserts and removals; RecyclerView reports NO_POSITION (-1) if the item is already
            // gone.
            view.setOnClickListener { v -> clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, v) }
        }
    }

    class ViewAllView(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener { v -> clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, v) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return fItems[position].viewType
    }
}
