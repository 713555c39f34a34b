/*
 * Gives a view pager one PDFPageView fragment per PDFPageItem, created fresh in getItem and kept
 * by nothing here, unlike the fragments in PDFPageAdapter.
 */
package com.melvovex.trexa.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.melvovex.trexa.entity.PDFPageItem
import com.melvovex.trexa.fragments.PDFPageView

class PDFViewerAdapter(fm:FragmentManager,private val items:ArrayList<PDFPageItem>): FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        val item = items[position]
        return  PDFPageView.newInstance(item)
    }

    override fun getCount(): Int {
        return items.size
    }
}
