package com.melvovex.trexa.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class IntroSlide : BaseFrag() {
    var item:IntroSlideItem?=null

    /**
     * page is a layout resource id to inflate, and color is stored with it.
     */
    class IntroSlideItem(val page:Int,val color:Int)
    companion object {
        fun getInstance(introItem: IntroSlideItem) : IntroSlide{
            var slide=IntroSlide()
            slide.item=introItem
            return slide
        }
    }

    private fun init(){

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // item must be set through getInstance before the view is created; it is not restored
        // after recreation.
        return inflater.inflate(item!!.page,container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }
}
