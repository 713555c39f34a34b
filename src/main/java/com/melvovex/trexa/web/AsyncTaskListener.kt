/*
 * Callback pair used by the background tasks to report their outcome.
 */
package com.melvovex.trexa.web

interface AsyncTaskListener {
    fun onSuccess(item: Any?)
    fun onError(e: Exception)
}
