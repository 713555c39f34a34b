/*
 * A RecyclerView adapter that shows a mixed list of DocumentListItem rows, choosing a layout and
 * holder from each row's viewType: a horizontal strip of recent templates, section headers with an
 * optional sort button, document rows, and blank rows. onCreateViewHolder inflates the layout and
 * wires the click listeners once per holder. onBindViewHolder then fills the holder from the row's
 * dataObject, cast to the type that the viewType implies. Clicks reach the caller's listeners with
 * adapterPosition, so the caller resolves the row against the same items list.
 */
package com.melvovex.trexa.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.MyRecycleViewItemClickListener
import com.melvovex.trexa.common.constant.ApprovalStatusConfig
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.entity.TemplateListItem
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.HorizontalItemDecorator

class DocumentListAdapter(private val context: Context, private var items: ArrayList<DocumentListItem>,
						  private val closeClick: View.OnClickListener,
						  private val templateClick: MyRecycleViewItemClickListener,
						  private val documentClick: MyRecycleViewItemClickListener,
						  private val sortBtnClick: MyRecycleViewItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * A single Animation instance shared by every syncing row's indicator.
	 */
	val syncAnim = AnimationUtils.loadAnimation(context, R.anim.syncing_rotate)
	private val isTablet = Utils.isTablet(context)
	/**
	 * 5dp converted to pixels, used for all eight radii of the tablet status badge.
	 */
	private val corner: Float = Utils.convertDpToPixel(5f, context).toFloat()
	/**
	 * One drawable instance, shown after the title of every document shared by the current user.
	 */
	private var shareIcon = VectorDrawableCompat.create(context.resources, R.drawable.ic_share_with_other_row,
			context.theme)


	/**
	 * Each known viewType has its own layout; any unrecognised type falls through to the same
	 * blank row as EMPTY_ITEM, so it renders empty instead of failing.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

		var cell : RecyclerView.ViewHolder

		if (viewType == DocumentListItem.TEMPLATE_HEADER) {

			val v = LayoutInflater.from(parent.context).inflate(R.layout.document_list_template_header, parent, false)
			// The template data is read from items[0], not from the position being created, and
			// the holder copies it into its own list; later binds refresh that copy.
			cell = TemplateViewHolder(v, items[0].dataObject as ArrayList<TemplateListItem>, closeClick, templateClick)

		} else if (viewType == DocumentListItem.HEADER) {

			val v = LayoutInflater.from(parent.context).inflate(R.layout.document_section_item, parent, false)
			cell = SectionViewHolder(v, sortBtnClick)

		} else if (viewType == DocumentListItem.ITEM) {

			val v = LayoutInflater.from(parent.context).inflate(R.layout.document_item, parent, false)
			cell = MyViewHolder(v, documentClick)

		}else if (viewType == DocumentListItem.EMPTY_ITEM) {

			val v = LayoutInflater.from(parent.context).inflate(R.layout.dummpy_empty_row, parent, false)
			cell = EmptyViewHolder(v)

		}else{

			val v = LayoutInflater.from(parent.context).inflate(R.layout.dummpy_empty_row, parent, false)
			cell = EmptyViewHolder(v)
		}

		return cell
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


		if (holder is TemplateViewHolder) {
			// The nested adapter holds this same list object, so it is changed in place and then
			// the nested adapter is notified.
			holder.items.clear()
			holder.items.addAll(items[position].dataObject as ArrayList<TemplateListItem>)
			holder.adapter.notifyDataSetChanged()

		} else if (holder is SectionViewHolder) {
			val section = items[position]

			holder.title.setText(items[position].dataObject as String)

			// A present sortItem shows the button with an up arrow before its sortName when
			// ascending and a down arrow when descending; a null sortItem hides the button.
			if (section.sortItem != null) {
				holder.sort_btn.setVisibility(View.VISIBLE)
				if (section.sortItem!!.isAscending) {
					holder.sort_btn.setText("\u2191 " + section.sortItem?.sortName)

				} else {
					holder.sort_btn.setText("\u2193 " + section.sortItem?.sortName)
				}
			} else {
				holder.sort_btn.setVisibility(View.GONE)

			}


		} else if (holder is MyViewHolder) {

			val document = items[position].dataObject as Document

			// Null names are shown as empty text, so a recycled row never keeps the previous
			// document's title or template name.
			holder.title.text = if (document.name == null) "" else document.name

			holder.subTitle.text = if (document.templateName == null) "" else document.templateName

			holder.dateTxvw.text = DateUtils.getSystemFormattedDate(context, document.updatedDate)

			// Submitted documents get the green icon and others the blue one, but an invalid
			// document always gets orange; for example, a submitted but invalid document shows
			// orange.
			var iconId = if (document.isSubmitted) {
				R.drawable.ic_document_green
			} else {
				R.drawable.ic_document_blue
			}

			if (!document.isValid) {
				iconId = R.drawable.ic_document_orange;
			}


			holder.imageView.setImageResource(iconId)


			// Both branches set the compound drawables, so a recycled row loses the share icon
			// when the new document is not shared.
			if (document.isSharedByMe) {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, shareIcon, null)
			} else {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
			}

			// Non-syncing rows clear the animation as well as hiding the indicator, so a recycled
			// view does not keep spinning.
			if (document.documentModes == DocumentModes.DOCUMENT_MODE_IS_SYNCING) {
				holder.syncIndicator.setVisibility(View.VISIBLE)
				holder.syncIndicator.setAnimation(syncAnim)
			} else {
				holder.syncIndicator.setVisibility(View.GONE)
				holder.syncIndicator.clearAnimation()
			}

			val approvalId = document.approvalFlowId
			// The badge shows only when approvalFlowId is positive and approvalStatus is non-null.
			// The looked-up status must exist, because its color is unwrapped with !! below.
			if (approvalId > 0 && document.approvalStatus != null) {
				val status: ApprovalStatusConfig? = ApprovalStatusConfig.getStatus().get(document.approvalStatus);

				holder.statusTxvw.setVisibility(View.VISIBLE)
				holder.statusTxvw.setText(status?.displayTxt)

				//txt color for small and bg color for tablet
				if (isTablet) {
					// A new rounded rectangle filled with the status color is built on every
					// tablet bind.
					var statusBgColor = GradientDrawable()
					statusBgColor.shape = GradientDrawable.RECTANGLE
					statusBgColor.cornerRadii = floatArrayOf(corner, corner, corner, corner,
							corner, corner, corner, corner)
					statusBgColor.setColor(status?.color!!)
					holder.statusTxvw.background = statusBgColor

				} else {
					holder.statusTxvw.setTextColor(status?.color!!)
				}


			} else {
				// Documents without an approval flow have their badge hidden.
				holder.statusTxvw.setVisibility(View.GONE)
			}

		}

	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun getItemViewType(position: Int): Int {
		// Every item must carry a viewType; a null one throws here.
		return items[position].viewType!!
	}

	// Provide a reference to the views for each data item
	class MyViewHolder(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
		var title: TextView
		var subTitle: TextView
		var dateTxvw: TextView
		var imageView: ImageView
		var syncIndicator: ImageView
		var more_btn: ImageView
		var statusTxvw: TextView


		/**
		 * The child views are looked up once per holder. The more button and the row body both
		 * report ACTION_CLICK and differ only in the view passed. A long press reports
		 * ACTION_LONG_CLICK and returns true, which consumes the event so no ordinary click
		 * follows.
		 */
		init {
			title = view.findViewById<View>(R.id.title_txvw) as TextView
			subTitle = view.findViewById<View>(R.id.sub_title_txvw) as TextView
			dateTxvw = view.findViewById<View>(R.id.date_txvw) as TextView
			imageView = view.findViewById<View>(R.id.icon_imgvw) as ImageView
			syncIndicator = view.findViewById<View>(R.id.sync_indicator) as ImageView
			more_btn = view.findViewById<View>(R.id.more_btn) as ImageButton
			statusTxvw = view.findViewById<View>(R.id.status_txvw) as TextView

			more_btn.setOnClickListener {
				clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, it)
			}

			view.setOnClickListener { clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, view) }

			view.setOnLongClickListener {
				clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_LONG_CLICK, view)
				return@setOnLongClickListener true
			}
		}


	}


	/**
	 * The sort button reports adapterPosition, so the caller can tell which header was tapped.
	 */
	class SectionViewHolder(view: View, clickListener: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {
		var title: TextView
		var sort_btn: TextView


		init {
			title = view.findViewById(R.id.title_txvw) as TextView
			sort_btn = view.findViewById(R.id.sort_btn) as Button


			sort_btn.setOnClickListener { clickListener.onItemClick(adapterPosition, MyRecycleViewItemClickListener.ACTION_CLICK, it) }
		}

	}

	/**
	 * Holds a horizontal list of template items, backed by its own items list, which
	 * onBindViewHolder overwrites in place. The close button calls closeClick directly, with no
	 * position.
	 */
	class TemplateViewHolder(view: View, templateItems: ArrayList<TemplateListItem>, closeClick: View.OnClickListener, itemClick: MyRecycleViewItemClickListener) : RecyclerView.ViewHolder(view) {

		lateinit var adapter: RecentTemplateListAdapter
		var items = ArrayList<TemplateListItem>()
		private val templateItems: ArrayList<TemplateListItem> = templateItems
		var template_r_view: RecyclerView
		var close_btn: ImageView


		init {

			template_r_view = view.findViewById(R.id.template_r_view) as RecyclerView
			close_btn = view.findViewById(R.id.close_btn) as ImageView

			items.clear()
			items.addAll(this.templateItems)


			adapter = RecentTemplateListAdapter(view.context, true, items, itemClick)
			val mLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
			// The 17dp spacing decorator is added once in init, so rebinding does not stack extra
			// spacing.
			template_r_view.addItemDecoration(HorizontalItemDecorator(Utils.convertDpToPixel(17f, view.context)))
			template_r_view.setNestedScrollingEnabled(true)
			template_r_view.setLayoutManager(mLayoutManager)
			template_r_view.setItemAnimator(DefaultItemAnimator())
			template_r_view.setAdapter(adapter)
			adapter.notifyDataSetChanged()


			close_btn.setOnClickListener(closeClick)


		}

	}

	/**
	 * Has no views to fill; onBindViewHolder does nothing for this holder.
	 */
	class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {


	}


}
