/*
 * Mutable holder for total length, amount downloaded and an integer progress value.
 */
package com.melvovex.trexa.common

class DownloadProgress (var totalLength: Long, var totalDownloaded: Long, var progress: Int)
