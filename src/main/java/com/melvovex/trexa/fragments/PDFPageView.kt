package com.melvovex.trexa.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.melvovex.trexa.R
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.entity.PDFPageItem

class PDFPageView : BaseFrag() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_pdf_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }

    /**
     * Must be assigned before onViewCreated runs, because init() reads it there.
     */
    lateinit var item: PDFPageItem

    private fun init() {
        val pdfPicasso = PDFUtils.getPDFPicasso(activity as Context)
        // The page goes in a query string on the file path and also serves as uniqueKey; page 3 of
        // /x/a.pdf gives "/x/a.pdf?page=3&uniqueKey=3".
        pdfPicasso.load(item.file.absolutePath + "?page=" + (item.pageNumber) + "&uniqueKey=" + item.pageNumber)
                .into(view?.findViewById<ImageView>(R.id.pdf_imgvw))
    }



    /**
     * newInstance is the only place item is set, so a fragment built any other way reaches init()
     * with item uninitialised and throws.
     */
    companion object {

        /**
         * To create a new instance
         */
        fun newInstance(item: PDFPageItem): PDFPageView {
            val view = PDFPageView()
            view.item = item
            return view
        }
    }
}
