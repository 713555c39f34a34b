/*
 * One FabMenu entry; title is a string resource id that becomes the row's label.
 */
package com.melvovex.trexa.fragments

data class FabItem(var title: Int,var icon: Int)
