/*
 * Shows a modal dialog that records microphone audio as AAC into a caller-supplied file and
 * reports the outcome to a listener. When the dialog is shown, init checks the RECORD_AUDIO
 * permission and either starts recording or asks for it, and onRequestPermissionsResult resumes
 * the flow. startRecord configures and starts MediaRecorder, then starts a repeating timer that
 * shows elapsed time. Save, Cancel and view destruction all pass through stopRecording and then
 * closeMe. A non-null mRecorder marks an active recording, and every one of these paths tests or
 * clears it.
 */
package com.melvovex.trexa.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.melvovex.trexa.BaseActivity
import com.melvovex.trexa.R
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.utils.Utils

import java.io.File
import java.io.IOException

class AudioRecorderFrag : DialogFragment() {
    /**
     * Must be assigned before the dialog is shown, as showFragment does, because init, startRecord
     * and closeMe all read it.
     */
    lateinit var params: RecordsParams
    var timeTxvw: TextView? = null
    var timer: CountDownTimer? = null
    /**
     * Wall-clock milliseconds at recording start, which each timer tick subtracts from the current
     * time.
     */
    var startTime: Long = 0

    companion object {
        fun showFragment(activity: BaseActivity, params: RecordsParams): AudioRecorderFrag {
            val frag = AudioRecorderFrag()
            frag.params = params

            val manager = activity.supportFragmentManager
            val transaction = manager.beginTransaction()
            val prev = manager
                    .findFragmentByTag("audio_recorder")
            // Removing any earlier dialog with the same tag in the same transaction leaves at most
            // one recorder dialog on screen.
            if (prev != null) {
                transaction.remove(prev)
            }
            // Adding the transaction to the back stack lets the back button pop it, which ends in
            // onDestroyView.
            transaction.addToBackStack(null)
            // Create and show the dialog.
            frag.show(transaction, "audio_recorder")
            return frag
        }

        const val MY_PERMISSIONS_REQUEST_AUDIO_RECORD = 9999
    }

    private fun init() {

        val permission = ContextCompat.checkSelfPermission(context as Activity,
                Manifest.permission.RECORD_AUDIO)

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the explanation dialog is shown instead of a request, and
            // no recording starts on this path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity,
                            Manifest.permission.RECORD_AUDIO)) {
                u.msgUtils.showPermissionDialog(R.string.permission_audio_title, R.string.permission_audio_message)
            } else {
                ActivityCompat.requestPermissions(context as Activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO), MY_PERMISSIONS_REQUEST_AUDIO_RECORD)
            }

        } else {

            startRecord()
        }
    }

    /**
     * On success the file is handed to the listener as written. Otherwise any partial file is
     * deleted before onCancel is called.
     */
    private fun closeMe(isSuccess: Boolean) {
        if (isSuccess) {

            params.listener.onComplete(params.file)

        } else {
            if (params.file.exists())
                params.file.delete()
            params.listener.onCancel()
        }
    }

    lateinit var u: UtilWrapper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        u = UtilWrapper(context);
    }

    /**
     * Non-null only from creation until stopRecording or a failed prepare.
     */
    var mRecorder: MediaRecorder? = null

    private fun startRecord() {
        mRecorder = MediaRecorder()

        mRecorder?.setOnInfoListener(

                object : MediaRecorder.OnInfoListener {
                    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
                        AppLogger.infoLog("MR:{$mr} WHAT:{$what} extra:{$extra}")
                    }

                }
        )
        val fullpath = params.file.absolutePath

        // MediaRecorder needs the audio source set before the output format, and the encoder set
        // after the format and before prepare.
        mRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        mRecorder?.setOutputFile(fullpath)
        mRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // At 128000 bits per second, one minute of audio comes to about 128000 × 60 / 8 = 960000
        // bytes.
        mRecorder?.setAudioEncodingBitRate(128000)
        mRecorder?.setAudioSamplingRate(44100)

        try {
            mRecorder?.prepare();

        } catch (e: IOException) {
            e.printStackTrace()
            // An unprepared recorder can neither start nor stop, so it is released and the user
            // is told.
            mRecorder?.release()
            mRecorder = null
            u.msgUtils.showError(e)
            return
        }
        // Reached only when prepare succeeded, because the catch branch returns early.
        mRecorder?.start();
        startTimer()
    }

    private fun startTimer() {
        startTime = System.currentTimeMillis()
        // The timer runs for 10 seconds with 1-second ticks, and onFinish restarts it so ticks
        // continue until cancel. Elapsed time comes from startTime, so restarts do not reset the
        // label. For example, 25 s after start the label shows 25000 ms, even though the timer is
        // in its third round.
        timer = object : CountDownTimer(10 * 1000, 1000) {
            override fun onFinish() {
                AppLogger.infoLog("timer onFinish")
                timer?.start()
            }

            override fun onTick(millisUntilFinished: Long) {
                val now = System.currentTimeMillis()
                val diff = now - startTime
                timeTxvw?.setText(Utils.convertToElapseTime(diff))
            }
        }

        timer?.start()
    }

    private fun stopRecording() {
        if (mRecorder != null) {
            // The recorder is stopped before it is released, and the timer is cancelled with it so
            // no tick updates the label afterwards.
            mRecorder!!.stop()
            mRecorder!!.release()
            mRecorder = null;
            timer?.cancel()
        }
    }

    override fun onDestroyView() {

        super.onDestroyView()
        // A recording still running here was closed by neither Save nor Cancel (e.g. back), so it
        // ends as a cancel: its partial file is deleted and the listener told once.
        val isRecording = mRecorder != null
        // isRecording is read first because stopRecording sets mRecorder to null.
        stopRecording()
        if (isRecording)
            closeMe(false)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            MY_PERMISSIONS_REQUEST_AUDIO_RECORD -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecord()
                } else {
                    // A denied or cancelled request only explains the need for the permission, and
                    // recording stays off.
                    u.msgUtils.showPermissionDialog(R.string.permission_audio_title, R.string.permission_audio_message)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val v = LayoutInflater.from(activity).inflate(R.layout.frag_audio_frag, null)
        // The label is bound here, before the show listener starts the timer, so every tick has a
        // view to update.
        timeTxvw = v.findViewById<View>(R.id.record_time_txvw) as TextView

        val builder = AlertDialog.Builder(context as Activity, R.style.TrexaDialog)
                .setTitle("New Voice Recording")
                .setView(v)
                .setPositiveButton(R.string.lbl_save, { dialog, id ->
                    stopRecording()
                    closeMe(true)
                    dialog.dismiss()
                })
                .setNegativeButton(R.string.lbl_cancel, { dialog, id ->

                    stopRecording()
                    closeMe(false)
                    dialog.dismiss()
                })

        val dialog = builder.create()
        // Touches outside the dialog are ignored, so only the buttons or back can close it.
        dialog.setCanceledOnTouchOutside(false)
        // The permission check and recording start are deferred until the dialog is visible.
        dialog.setOnShowListener {
            init()
        }
        return dialog
    }

    /**
     * file is both the MediaRecorder output path and the file deleted on cancel, and listener
     * receives the single outcome.
     */
    data class RecordsParams(var file: File, var lengthInSeconds: Long, var listener: RecordingListener)

    interface RecordingListener {
        fun onComplete(file: File)

        fun onCancel()
    }
}
