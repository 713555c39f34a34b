/*
 * Downloads template ZIP files on the IntentService's worker thread for the signed-in user. A bulk
 * request looks up the templates that still need downloading and queues one single-template intent
 * for each. A single-template request passes its server id to DownloadUtils. Both paths do nothing
 * when Prefs returns no current user.
 */
package com.melvovex.trexa.web.service

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.melvovex.trexa.common.DownloadUtils
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.database.repo.TemplateRepo

class TrexaZipDownloadService : IntentService("TrexaZipDownloadService") {


    //actions
    companion object{
        private val DOWNLOAD_ALL_ZIP = "com.melvovex.trexa.download_required_zip"
        private val STOP = "com.melvovex.trexa.download_required_stop"
        private val DOWNLOAD_ZIP = "com.melvovex.trexa.download_zip"

        fun downloadZip(context: Context,templateServerId:Long){
            val intent = Intent(context, TrexaZipDownloadService::class.java)
            intent.action = DOWNLOAD_ZIP
            intent.putExtra("template_id",templateServerId)
            context.startService(intent)
        }
        fun downloadRequiredZip(context: Context){
            val intent = Intent(context, TrexaZipDownloadService::class.java)
            intent.action = DOWNLOAD_ALL_ZIP
            context.startService(intent)
        }

        /**
         * The action is not read here: stopService stops the whole service, and onHandleIntent has
         * no STOP branch.
         */
        fun stopSync(context: Context){
            val intent = Intent(context, TrexaZipDownloadService::class.java)
            intent.action = STOP
            context.stopService(intent)
        }
    }

    private val templateRepo by lazy { TemplateRepo(this) }
    private val pref by lazy { Prefs(this) }
    private val downloadUtils by lazy { DownloadUtils(this) }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or an unknown action falls through and does no work.
        when(intent?.action){
            DOWNLOAD_ALL_ZIP-> downloadAllZIP()
            DOWNLOAD_ZIP-> downloadZIP(intent)
        }
    }

    private fun downloadZIP(intent: Intent) {
        val currentUser = pref.getCurrentUser()
        if(intent.hasExtra("template_id") && currentUser!=null){
            // The -1 default is not reached, because hasExtra was checked first.
            val templateId = intent.getLongExtra("template_id",-1L)
            try {
                // Failures are printed and swallowed, so one failed download does not end the
                // service before later queued intents run.
                downloadUtils.downloadTemplateZIP(templateId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun downloadAllZIP() {
        val currentUser = pref.getCurrentUser()
        if(currentUser!=null){
            val templates = templateRepo.getNeedsToDownloadTemplates(currentUser._id)
            for(tem in templates){
                // Each template becomes its own DOWNLOAD_ZIP intent, queued behind this one, so
                // the downloads run one by one after this loop returns.
                downloadZip(this,tem.serverId)
            }
        }
    }
}
