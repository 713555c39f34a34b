/*
 * Shows a list of audio attachments, one row per item with the attachment's notes, and highlights
 * the row whose id matches the activity's currently playing item. Each view holder links its row
 * and its more button to the shared click listener. The listener gets the adapter position as it
 * is at click time, so a recycled row reports the item it shows now. The highlight is worked out
 * again on every bind, so after the playing item changes, the activity must notify the adapter
 * before the backgrounds update.
 */
package com.melvovex.trexa.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.melvovex.trexa.AudioAttachmentActivity
import com.melvovex.trexa.R
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.entity.DocumentListItem

/**
 * mode only decides whether the more button is shown. Every item must carry an Attachment as its
 * dataObject, because binding casts it.
 */
class AudioAttachmentListAdapter(private val activity: AudioAttachmentActivity,
                                 private val mode: Int,
                                 private var items: ArrayList<DocumentListItem>,
                                 private val listener: MyRecycleViewItemClickListener)
    : RecyclerView.Adapter<AudioAttachmentListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.attachment_audio_item, parent, false)

        return MyViewHolder(v, mode, listener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The cast throws ClassCastException if an item's dataObject is not an Attachment.
        val item = items[position].dataObject as Attachment
        holder.title.text = item.attachment_notes

        // Both branches are needed because recycled views keep their last background. Without the
        // else, a row highlighted for the playing item would stay highlighted when rebound to
        // another attachment.
        if (activity.currentPlayingItem != null && activity.currentPlayingItem?._id == item._id) {
            holder.view.setBackgroundResource(R.color.selected_item_color)
        } else {
            holder.view.setBackgroundResource(R.color.white)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyViewHolder(var view: View, mode: Int, clickListener: MyRecycleViewItemClickListener)
        : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = view.findViewById<View>(com.trexa.eform.R.id.icon_imgvw) as ImageView
        var title: TextView = view.findViewById<View>(com.trexa.eform.R.id.title_txvw) as TextView
        var moreBtn: ImageButton = view.findViewById<View>(com.trexa.eform.R.id.more_btn) as ImageButton

        init {
            if (mode == 1) {
                // In mode 1 the button is GONE, so only whole-row clicks reach the listener.
                moreBtn.visibility = View.GONE
            }

            moreBtn.setOnClickListener {
                // adapterPosition is read when the click happens, not when the holder is built. It
                // can be RecyclerView.NO_POSITION while the row is being removed.
                clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.MORE_BTN_CLICK, this.view)
            }
            view.setOnClickListener {
                clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, this.view)
            }
        }
    }
}
