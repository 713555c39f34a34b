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
import java.io.File

class PDFPageView : BaseFrag() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_pdf_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }

    /**
     * Must be assigned before onViewCreated runs, because init() reads it there; a fragment the
     * system recreates gets it back from the arguments that newInstance set.
     */
    lateinit var item: PDFPageItem

    private fun init() {
        if (!this::item.isInitialized) item = PDFPageItem(arguments!!.getInt("PAGE"), arguments!!.getSerializable("FILE") as File)
        val pdfPicasso = PDFUtils.getPDFPicasso(activity as Context)
        // The page goes in a query string on the file path and also serves as uniqueKey; page 3 of
        // /x/a.pdf gives "/x/a.pdf?page=3&uniqueKey=3".
        pdfPicasso.load(item.file.absolutePath + "?page=" + (item.pageNumber) + "&uniqueKey=" + item.pageNumber)
                .into(view?.findViewById<ImageView>(R.id.pdf_imgvw))
    }



    /**
     * newInstance sets item and also keeps its page and file in the arguments, which survive
     * recreation; a fragment built any other way reaches init() without them and throws.
     */
    companion object {

        /**
         * To create a new instance
         */
        fun newInstance(item: PDFPageItem): PDFPageView {
            val view = PDFPageView()
            view.item = item
            view.arguments = Bundle().apply { putInt("PAGE", item.pageNumber); putSerializable("FILE", item.file) }
            return view
        }
    }
}
