/*
 * Feeds a view pager one IntroSlide fragment per IntroSlideItem, built by IntroSlide.getInstance
 * when a position is requested. The state pager adapter may destroy and rebuild off-screen pages.
 */
package com.melvovex.trexa.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.melvovex.trexa.fragments.IntroSlide

class IntroSlidePageAdapter(fm:FragmentManager,
                            private val items: List<IntroSlide.IntroSlideItem>): FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        val item = items[position]
        return IntroSlide.getInstance(item)
    }

    override fun getCount(): Int {
        return items.size
    }
}
