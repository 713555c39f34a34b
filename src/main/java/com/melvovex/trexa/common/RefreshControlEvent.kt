/*
 * Wraps a single JsonControl in a mutable data-class holder.
 */
package com.melvovex.trexa.common

import com.melvovex.trexa.eFormApp.entity.JsonControl

data class RefreshControlEvent(var jsonControl: JsonControl)
