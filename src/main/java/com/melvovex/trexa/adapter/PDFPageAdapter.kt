/*
 * Pages through PDFItems, building one PDFPageFrag per item and keeping a reference to it on the
 * item, so getFragment can return the page that was created.
 */
package com.melvovex.trexa.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.melvovex.trexa.eFormApp.entity.PDFItem
import com.melvovex.trexa.fragments.PDFPageFrag

class PDFPageAdapter(fm:FragmentManager, items:List<PDFItem>): FragmentStatePagerAdapter(fm) {
    private val items:List<PDFItem> = items
    override fun getItem(position: Int): Fragment {
        val item = items[position]
        val frag = PDFPageFrag.newInstance(item)
        // getFragment relies on this stored reference, so it only returns a fragment for items the
        // pager has already requested.
        item.frag = frag//Hold the created fragment
        return frag
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles are one-based: pageCount 0 gives "1".
        return ""+(items[position].pageCount + 1)
    }

    fun getFragment(position: Int):PDFPageFrag{
        return items[position].getFrag()
    }

}
