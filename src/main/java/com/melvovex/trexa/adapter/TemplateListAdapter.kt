/*
 * Shows a list of templates as thumbnail cards in a RecyclerView, every row using the same layout.
 * Binding sets the name, optionally a system-formatted update date, and a PDF thumbnail that
 * Picasso loads from a file path at the size read in init. Taps go to the shared click listener
 * with the holder's adapter position.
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
import com.melvovex.trexa.utils.Utils

import java.io.File
import java.util.ArrayList

class TemplateListAdapter(private val context: Context, private val isToHideDate: Boolean, private val fItems: ArrayList<Template>, private val clickListener: MyRecycleViewItemClickListener) : RecyclerView.Adapter<TemplateListAdapter.MyViewHolder>() {

    private var holder: RecyclerView.ViewHolder? = null
    private var height:Int = 150
    private var width:Int = 150

    /**
     * getDimension returns pixels as a float, and toInt truncates it; these values replace the 150
     * defaults before any binding happens.
     */
    init {
        height = context.resources.getDimension(R.dimen.thumb_height).toInt()
        width = context.resources.getDimension(R.dimen.thumb_width).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.templte_thumb_item, parent, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val template = fItems[position]
        holder.title.text = template.name ?: ""
        // The flag is constant per adapter, so the subtitle is never hidden on some rows and shown
        // on others.
        if (isToHideDate) {
            holder.subTitle.visibility = View.GONE
        } else {
            // Uses the system-formatted date, unlike the short date on the recent-templates cards.
            holder.subTitle.text = DateUtils.getSystemFormattedDate(context, template.updatedDate)
        }
        // Cancelling the old request on a recycled view stops an earlier row's thumbnail from
        // arriving after this one is bound.
        Picasso.with(context).cancelRequest(holder.imageView)
        holder.imageView.setImageResource(R.drawable.ic_doc_placeholder)

        // Without a usable path the placeholder set just above stays visible.
        if (Utils.validStr(template.pdfThumbPath)) {
            Picasso.with(context)
                    .load(File(template.pdfThumbPath))
                    .resize(width, height)
                    .into(holder.imageView)
        }
    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    class MyViewHolder(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title_txvw)
        val subTitle: TextView = view.findViewById(R.id.sub_title_txvw)
        var imageView: ImageView = view.findViewById(R.id.image_view)

        init {
            // adapterPosition is read at tap time, so it matches the current data; it is -1
            // (NO_POSITION) if the row was removed.
            view.setOnClickListener { v -> clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, v) }
        }
    }
}
