/*
 * Lists document errors, each row showing an item's title above its message. A tap anywhere on a
 * row goes to the one click listener with ACTION_CLICK and the row's position at tap time.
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
import com.melvovex.trexa.entity.DocumentErrorItem

class DocumentErrorAdapter(private val context: Context,
                          private val fItems: ArrayList<DocumentErrorItem>,
                          private val clickListener: MyRecycleViewItemClickListener)
    : RecyclerView.Adapter<DocumentErrorAdapter.DocErrorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocErrorViewHolder {


        return DocErrorViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_doc_error, parent, false),clickListener)
    }

    /**
     * Both text fields are overwritten on every bind, so a recycled row never keeps another
     * error's text.
     */
    override fun onBindViewHolder(holder: DocErrorViewHolder, position: Int) {
        val item = fItems[position]
        holder.title.text = item.title
        holder.subTitle.text = item.message
    }

    override fun getItemCount(): Int {
        return fItems.size
    }

    class DocErrorViewHolder(view: View,clickListener: MyRecycleViewItemClickListener)
        : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        val subTitle: TextView = view.findViewById<View>(R.id.sub_title_txvw) as TextView
        init {
            // The handler is set once per holder on the whole row. adapterPosition is read at tap
            // time and can be NO_POSITION while the row is being removed.
            view.setOnClickListener {
                clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK,view)
            }
        }
    }
}
