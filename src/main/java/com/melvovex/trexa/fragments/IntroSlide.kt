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
            slide.arguments=Bundle().apply { putInt("PAGE",introItem.page) }
            return slide
        }
    }

    private fun init(){

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The page comes from the arguments that getInstance set, so it is restored after
        // recreation, while item is not.
        return inflater.inflate(arguments!!.getInt("PAGE"),container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }
}
