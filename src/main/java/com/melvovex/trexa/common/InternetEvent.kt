/*
 * Holds a single mutable connectivity flag, which defaults to false.
 */
package com.melvovex.trexa.common

data class InternetEvent (var isConnected: Boolean = false)
