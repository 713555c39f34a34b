package com.melvovex.trexa

/**
 * A titled link shown in a list, e.g. one licence page.
 */
class ListItem(val title: String, val url: String)
