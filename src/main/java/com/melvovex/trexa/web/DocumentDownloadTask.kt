/*
 * Downloads the ZIP for one document while showing a non-cancelable progress dialog. AsyncTask
 * runs onPreExecute first on the UI thread, so the lateinit views are set before the progress and
 * result callbacks use them. doInBackground hands download progress to publishProgress. It returns
 * either the download result or the caught exception, so errors reach the UI thread as values
 * instead of being thrown.
 */
package com.melvovex.trexa.web

import android.content.Context
import android.os.AsyncTask
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.melvovex.trexa.R
import com.melvovex.trexa.common.DownloadListener
import com.melvovex.trexa.common.DownloadProgress
import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.utils.MessageUtils
import com.melvovex.trexa.utils.Utils

class DocumentDownloadTask(context:Context,document: Document,taskListener:AsyncTaskListener):
    AsyncTask<Void, DownloadProgress, Any?>() {

    var context: Context = context
    var document: Document = document
    var taskListener: AsyncTaskListener = taskListener
    public lateinit var dialog: AlertDialog
    public lateinit var prgBar: ProgressBar
    public lateinit var size_txvw: TextView
    public lateinit var prec_txvw: TextView
    val msgUtils = MessageUtils(context)

    /**
     * The bar starts indeterminate until the first progress update arrives.
     */
    override fun onPreExecute() {
        val v = LayoutInflater.from(context).inflate(R.layout.prg_dlg, null)
        prgBar = v.findViewById(R.id.prg_bar)
        size_txvw = v.findViewById(R.id.size_txvw)
        prec_txvw = v.findViewById(R.id.prec_txvw)
        dialog = AlertDialog.Builder(context, R.style.TrexaDialog)
            .setView(v).setCancelable(false).create()
        prgBar.setIndeterminate(true)
        prgBar.setMax(100)
        // Requested before show, so the dialog is displayed without a title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }
    override fun doInBackground(vararg params: Void?): Any? {
        try {
            val documentPath = DownloadUtils(context).downloadDocumentZIP(
                document.serverId,
                object : DownloadListener {
                    var prevProgress = -1
                    override fun onUpdate(progressData: DownloadProgress) {
                        publishProgress(progressData)
                    }
                })
            return documentPath
        } catch (e: Exception) {
            e.printStackTrace()
            return e
        }
    }
    override fun onProgressUpdate(vararg values: DownloadProgress) {
        super.onProgressUpdate(*values)
        // Only the first published value is used. Progress 42 shows "42%", and the bar becomes
        // determinate on the 0 to 100 scale.
        val prgData = values[0]
        if (prgData != null) {
            prgBar.setIndeterminate(false)
            prgBar.setProgress(prgData.progress)
            size_txvw.setText(Utils.convertToFileSizeUnit(prgData.totalDownloaded)+ " / "+Utils.convertToFileSizeUnit(prgData.totalLength))
            prec_txvw.setText("" + prgData.progress + "%")
        }
    }

    /**
     * Dispatches on the result's runtime type: a Document goes to onSuccess, an Exception to
     * onError, and an InvalidResponse to handleNetworkErrors with the no-internet message. Any
     * other result, including null, only dismisses the dialog.
     */
    override fun onPostExecute(result: Any?) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (result is Document)
            taskListener.onSuccess(result)
        else if (result is Exception)
            taskListener.onError(result)
        else if(result is InvalidResponse)
            msgUtils.handleNetworkErrors(result,R.string.err_internet_not_available)
    }

}
