/*
 * Lists templates by name only in a RecyclerView, with one holder type whose tap reports the
 * item's adapter position to the shared click listener. The caller owns fItems and maps the
 * reported position back to a Template.
 */
package com.melvovex.trexa.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Template

import java.util.ArrayList

class TemplateActivityAdapter(private val fItems: ArrayList<Template>, private val clickListener: MyRecycleViewItemClickListener) : RecyclerView.Adapter<TemplateActivityAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.templte_actvity_item, parent, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val template = fItems[position]
        // A template with a null name shows an empty title rather than the text "null".
        holder.title.text = template.name ?: ""
    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    class MyViewHolder(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title_txvw)
        init {
            // The position is read when tapped, so it stays correct after items move; it is
            // NO_POSITION (-1) for an item already removed.
            view.setOnClickListener { v -> clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, v) }
        }
    }

}
