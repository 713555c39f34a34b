/*
 * Shows a list of ListItem entries as rows inflated from list_item, writing only each item's title
 * into the row's title_txvw view. Row taps go to the listener passed in, with the row's position
 * and ACTION_CLICK, so the caller maps the position back to its own list.
 */
package com.melvovex.trexa

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvovex.trexa.common.MyRecycleViewItemClickListener

import kotlinx.android.synthetic.main.list_item.view.*

import java.util.ArrayList

class LicenceItemAdapter(private val context: Context,
                          private val fItems: ArrayList<ListItem>, private val clickListener: MyRecycleViewItemClickListener)
    : RecyclerView.Adapter<LicenceItemAdapter.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false)
        return ItemHolder(v, clickListener)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // The list is the caller's own list, not a copy, so position indexes the same entries the
        // caller filled.
        val item = fItems[position]
        holder.title.text = item.title
    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    class ItemHolder(v: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.title_txvw
        init {
            v.setOnClickListener{
                // adapterPosition is read at tap time rather than bind time, so it gives the row's
                // current position.
                clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, it)
            }
        }
    }
}
