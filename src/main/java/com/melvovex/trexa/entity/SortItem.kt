/*
 * Holds a sort field name and a flag telling whether the order is ascending.
 */
package com.melvovex.trexa.entity

class SortItem (val sortName: String, val isAscending: Boolean) {

}
