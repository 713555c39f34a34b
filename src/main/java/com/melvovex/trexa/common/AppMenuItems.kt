/*
 * Holds a menu entry's icon, title and either an icon color or a Fragment; the chosen constructor
 * decides which one is set.
 */
package com.melvovex.trexa.common

import android.support.v4.app.Fragment

import com.melvovex.trexa.R

class AppMenuItems {
    var icon: Int = 0
    var title: Int = 0
    var frag: Fragment? = null
    /**
     * Stays -1 with the Fragment constructor; the other constructor defaults it to a color
     * resource.
     */
    var iconColor = -1
    constructor(icon: Int, title: Int, iconColor:Int= R.color.trexaIconColor) {
        this.icon = icon
        this.title = title
        this.iconColor = iconColor

    }
    constructor(icon: Int, title: Int,frag: Fragment) {
        this.icon = icon
        this.title = title
        this.frag = frag

    }
}
