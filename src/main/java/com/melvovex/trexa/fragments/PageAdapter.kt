/*
 * Binds a list of ThumbItem entries to RecyclerView rows, each showing a page thumbnail loaded
 * through the PDF Picasso instance and a one-based page label. Each holder passes row clicks to
 * the supplied listener with the row's position, so the listener decides what a tap does.
 */
package com.melvovex.trexa.fragments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.database.tables.TrexaUser

class PageAdapter(context: Context, private val items: List<ThumbItem>, private val listener: MyRecycleViewItemClickListener) : RecyclerView.Adapter<PageAdapter.MyViewHolder>() {



    var picasso: Picasso = PDFUtils.getPDFPicasso(context)
    /**
     * Read once when the adapter is built; if no user is stored, the key below contains the text
     * null in place of an id.
     */
    var currentUser: TrexaUser? = Prefs(context).getCurrentUser()

    class MyViewHolder(view: View, listener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(com.trexa.eform.R.id.title_txvw)
        var iconImgvw: ImageView = view.findViewById(com.trexa.eform.R.id.image_view)


        init {
            view.setOnClickListener {
                // adapterPosition is read when the click happens, so it gives the row's current
                // place, not the place it was first bound at.
                listener.onItemClick(this.adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, view)
            }
        }


    }



    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items.get(position)

        // The key joins user, template and position, e.g. user 5, template 12, position 0 gives
        // user_5_template_12_page_0, so two rows have different keys whenever any of the three
        // differs.
        var uniqueKey = "user_" + currentUser?._id + "_template_" + item.template.serverId + "_page_" + position;

        picasso.load(item.file.absolutePath + "?page=" + (position) + "&uniqueKey=" + uniqueKey).into(holder.iconImgvw)
        holder.title.text =  "" + (position+1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.frag_pdf_page_slider_item, parent, false)
        return MyViewHolder(itemView, listener);
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
