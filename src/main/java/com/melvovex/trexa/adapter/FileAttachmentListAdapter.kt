/*
 * Shows file attachments in a RecyclerView, one row per Attachment, with an icon chosen by file
 * extension, the file name and open and delete buttons. The extension-to-icon table is filled once
 * when the adapter is built, and onBindViewHolder reads it for each row, falling back to the txt
 * icon. The view holder wires the open button to one listener and the delete button to the other.
 * In mode 1 the delete button is removed and the open button is moved to the right edge.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.utils.Utils

class FileAttachmentListAdapter(private val context: Context,
                                private val mode:Int,
                                private var items: ArrayList<Attachment>,
                                private val listener: MyRecycleViewItemClickListener,
                                private val deleteClick: MyRecycleViewItemClickListener): RecyclerView.Adapter<FileAttachmentListAdapter.MyViewHolder>() {

    /**
     * Keys are matched exactly and case-sensitively, so "PDF" gets the txt icon; mp4 shares the
     * mpg drawable and jpeg shares the jpg drawable.
     */
    var map:HashMap<String,Int> = HashMap()

    init {
        map.put("avi",R.drawable.ic_file_type_avi)
        map.put("cad",R.drawable.ic_file_type_cad)
        map.put("doc",R.drawable.ic_file_type_doc)
        map.put("html",R.drawable.ic_file_type_html)
        map.put("mov",R.drawable.ic_file_type_mov)
        map.put("mp3",R.drawable.ic_file_type_mp3)
        map.put("mpg",R.drawable.ic_file_type_mpg)
        map.put("mp4",R.drawable.ic_file_type_mpg)
        map.put("pdf",R.drawable.ic_file_type_pdf)
        map.put("ppt",R.drawable.ic_file_type_ppt)
        map.put("psd",R.drawable.ic_file_type_psd)
        map.put("txt",R.drawable.ic_file_type_txt)
        map.put("zip",R.drawable.ic_file_type_zip)
        map.put("jpeg",R.drawable.ic_file_type_jpg)
        map.put("jpg",R.drawable.ic_file_type_jpg)
        map.put("png",R.drawable.ic_file_type_png)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_file_item,parent,false)
        return MyViewHolder(view,mode,listener,deleteClick)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val attachment = items[position]
        holder.title.text = attachment.file_name
        // Names that fail Utils.validStr skip the extension lookup and get the txt icon.
        if (Utils.validStr(attachment.file_name)) {
            // The extension is everything after the last dot: "report.final.pdf" gives "pdf". With
            // no dot, lastIndexOf returns -1, so the whole name such as "README" is used; it
            // matches no key and falls back to txt.
            val ext = attachment.file_name?.substring(attachment.file_name!!.lastIndexOf(".")+1)

            if (ext != null && map.containsKey(ext)) {
                holder.imageView.setImageResource(map[ext]!!)
            } else {
                holder.imageView.setImageResource(map["txt"]!!)
            }

        } else {
            holder.imageView.setImageResource(map["txt"]!!)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class MyViewHolder(view: View,
                       mode:Int,
                       clickListener: MyRecycleViewItemClickListener,
                       deleteClick: MyRecycleViewItemClickListener):RecyclerView.ViewHolder(view){
        /**
         * The title and icon views are public so onBindViewHolder can fill them; the two buttons
         * stay private because the holder wires them itself.
         */
        val imageView:ImageView = view.findViewById<View>(com.trexa.eform.R.id.icon_imgvw) as ImageView
        val title:TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        private val openBtn: ImageButton
        private val deleteButton: ImageButton
        init {
            deleteButton = view.findViewById<View>(R.id.delete_btn) as ImageButton
            openBtn = view.findViewById<View>(R.id.open_btn) as ImageButton

            // Because the delete button goes GONE, the open button gets new layout params that pin
            // it to the parent's right edge, centred vertically, with a 5dp right margin.
            if (mode == 1) {
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0,0,Utils.convertDpToPixel(5f,openBtn.context),0)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                openBtn.layoutParams = params
                deleteButton.visibility = View.GONE
            }
            // adapterPosition is read at tap time, so it reflects the row's current place;
            // RecyclerView reports -1 while the holder is not bound to a position. The delete tap
            // sends MORE_BTN_CLICK with the button itself as the view.
            deleteButton.setOnClickListener {
                deleteClick.onItemClick(adapterPosition,MyRecycleViewItemClickListener.MORE_BTN_CLICK, it)
            }
            // The open tap sends ACTION_CLICK with the whole row view, not the button.
            openBtn.setOnClickListener {
                clickListener.onItemClick(adapterPosition,MyRecycleViewItemClickListener.ACTION_CLICK,view)
            }
        }
    }

}
