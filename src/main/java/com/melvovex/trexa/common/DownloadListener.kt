/*
 * Callback interface that hands a DownloadProgress to implementers through onUpdate.
 */
package com.melvovex.trexa.common

public interface DownloadListener {
    open fun onUpdate(progress: DownloadProgress)
}
