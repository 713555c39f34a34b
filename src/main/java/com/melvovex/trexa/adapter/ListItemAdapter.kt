/*
 * Lists plain strings, one per row, each shown in the row's title view. A tap reports only the
 * holder's adapter position, with ACTION_CLICK and the tapped row view, to the listener. The
 * listener must look up the string in its own list, so that list has to match fItems in order.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener

class ListItemAdapter(private val context: Context
                      , private val fItems:ArrayList<String>
                      , private val clickListener: MyRecycleViewItemClickListener): RecyclerView.Adapter<ListItemAdapter.ListItemHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item,parent,false)
        return ListItemHolder(view,clickListener)
    }

    override fun onBindViewHolder(holder: ListItemHolder, position: Int) {
        val item = fItems[position]
        holder.title.text = item
    }

    override fun getItemCount(): Int {
        return fItems.size
    }


    class ListItemHolder(view: View,clickListener: MyRecycleViewItemClickListener):RecyclerView.ViewHolder(view){
        val title:TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        init {
            view.setOnClickListener {
                // The position is read when the tap happens, so it follows rows that have moved
                // since binding.
                clickListener.onItemClick(adapterPosition,MyRecycleViewItemClickListener.ACTION_CLICK,it)
            }
        }
    }


}
