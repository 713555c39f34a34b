/*
 * Shows image attachments as rounded thumbnails with their notes as captions. Each
 * DocumentListItem carries an Attachment in dataObject. Picasso loads the image from attachmentDir
 * plus the file name. getItemViewType passes each item's viewType on, but onCreateViewHolder
 * ignores it and always inflates the same layout. Taps, long presses and the more button all go to
 * one listener and are told apart by action code.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.utils.RoundedTransformation
import com.melvovex.trexa.utils.Utils

import java.io.File

class ImageAttachmentListAdapter(private val context: Context,private val mode:Int, private val attachmentDir:File, private var items: ArrayList<DocumentListItem>
                                 , private val imageMoreBtnClick: MyRecycleViewItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_data_item,parent,false)
        return MyViewHolder(view,mode,imageMoreBtnClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyViewHolder) {
            val docListItem = items[position]
            // Each item's dataObject must be an Attachment, or this cast throws
            // ClassCastException.
            val attachment = docListItem.dataObject as Attachment
            // A null note shows as an empty caption.
            holder.title.text = attachment.attachment_notes ?: ""
            // A null or blank file name skips the image load entirely.
            if (attachment.file_name?.isBlank() == false) {
                // The image is scaled to the thumbnail dimensions, given 4dp rounded corners, and
                // centre-cropped into the icon view.
                Picasso.with(context).load(File(attachmentDir,attachment.file_name)).resizeDimen(R.dimen.attachment_thumb_width,R.dimen.attachment_thumb_height).transform(RoundedTransformation(Utils.convertDpToPixel(4f,context),0)).centerCrop().into(holder.imageView)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The value returned here reaches onCreateViewHolder as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    class MyViewHolder(view: View,
                       mode:Int,
                       clickListener: MyRecycleViewItemClickListener):RecyclerView.ViewHolder(view){
        var imageView:ImageView = view.findViewById<View>(com.trexa.eform.R.id.icon_imgvw) as ImageView
        var title:TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        var more_btn:ImageView = view.findViewById<View>(com.trexa.eform.R.id.more_btn) as ImageButton

        init {
            // INVISIBLE keeps the button's space in the layout, and in mode 1 no click listener is
            // attached to it.
            if (mode == 1) more_btn.visibility = View.INVISIBLE
            else {
                more_btn.setOnClickListener {
                    clickListener.onItemClick(adapterPosition,MyRecycleViewItemClickListener.MORE_BTN_CLICK,it)
                }
            }
            view.setOnClickListener{
                clickListener.onItemClick(adapterPosition,MyRecycleViewItemClickListener.ACTION_CLICK,view)
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            view.setOnLongClickListener {
                clickListener.onItemClick(adapterPosition,MyRecycleViewItemClickListener.ACTION_LONG_CLICK,view)
                return@setOnLongClickListener true
            }

        }
    }
}
