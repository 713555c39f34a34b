/*
 * Plays one local audio file inside a fragment with a play/pause button, a close button, a seek
 * bar and elapsed and total time labels. showFragment creates the fragment, hands it the file and
 * listener, and puts it in a container; once the view exists, init wires the controls and
 * initPlayer prepares a MediaPlayer, whose prepared callback starts playback. play and pause start
 * and cancel a Runnable on progressHandler that copies the player position into the seek bar and
 * label once per interval. stop, reached from close, completion, a missing file and view
 * destruction, cancels that Runnable and releases the player, leaving mediaPlayer null so play,
 * pause and seeking do nothing.
 */
package com.melvovex.trexa.fragments

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import com.melvovex.trexa.BaseActivity
import com.melvovex.trexa.R
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyTextView
import java.io.File
import java.io.FileInputStream

class AudioPlayerFrag : BaseFrag(), MediaPlayer.OnCompletionListener {

    /**
     * Set only by showFragment and read during view setup, so both must be assigned before the
     * view is created.
     */
    lateinit var file: File
    lateinit var listener: PlayerListener
    var mediaPlayer: MediaPlayer? = null
    /**
     * Runs progressTracker; built with no looper argument, so it posts to the looper of the thread
     * that constructs the fragment.
     */
    var progressHandler = Handler()

    companion object {
        // Milliseconds between progress refreshes.
        private val PRG_UPDATE_INTERVAL: Long = 1000

        fun showFragment(
            id: Int,
            activity: BaseActivity,
            file: File, listener: PlayerListener
        ): AudioPlayerFrag {
            val frag = AudioPlayerFrag()
            frag.file = file
            frag.listener = listener
            // Because the transaction goes on the back stack, Back removes the player and restores
            // the previous fragment, and onDestroyView then releases the player.
            activity.supportFragmentManager.beginTransaction().replace(id, frag)
                .addToBackStack("test").commit()
            return frag
        }
    }

    interface PlayerListener {
        fun onPlay()
        fun onPause()
        fun onStop()
        fun onError(e: Exception)
    }

    private fun init() {
        requireView().findViewById<ImageView>(R.id.play_btn).setOnClickListener {
            toggle()
        }
        requireView().findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            listener.onStop()
            closeMe()
        }
        requireView().findViewById<SeekBar>(R.id.seek_bar)
            .setOnSeekBarChangeListener(seekBarChangeListener)

        initPlayer()
    }

    private fun toggle() {
        if (isPlaying()) pause() else play()
    }

    private fun initPlayer() {
        // At this point mediaPlayer is still null, so stop only cancels any pending progress
        // updates.
        if (!file.exists()) {
            listener.onError(Exception("File not found!"))
            stop()
            return
        }
        mediaPlayer = MediaPlayer()

        try {
            mediaPlayer?.setDataSource(FileInputStream(file).fd)
            // Registered before prepare() so it is in place when preparation finishes; this
            // callback is what starts playback.
            mediaPlayer?.setOnPreparedListener { play() }
            mediaPlayer?.prepare()
        } catch (e: Exception) {
            // A file that cannot be read or played is reported like a missing one.
            mediaPlayer?.release()
            mediaPlayer = null
            listener.onError(e)
            return
        }

        mediaPlayer?.setScreenOnWhilePlaying(true)
        mediaPlayer?.setOnCompletionListener(this)

        // The seek bar works in the player's milliseconds, so a three-minute track gives max
        // 180000 and any bar progress can go straight to seekTo.
        requireView().findViewById<SeekBar>(R.id.seek_bar).max =
            mediaPlayer?.duration!!
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 0
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress =
            mediaPlayer?.currentPosition!!
        requireView().findViewById<MyTextView>(R.id.total_time).text =
            Utils.getTimeString(mediaPlayer?.duration!!)
    }

    private fun play() {
        if (mediaPlayer != null) {
            mediaPlayer?.start()
            requireView().findViewById<ImageView>(R.id.play_btn)
                .setImageResource(R.drawable.ic_pause)

            startPrg()
            // The listener is told only after start() has been called and the button and progress
            // updates are switched over.
            listener.onPlay()
        }
    }

    private fun pause() {
        if (mediaPlayer != null) {
            mediaPlayer?.pause()
            requireView().findViewById<ImageView>(R.id.play_btn)
                .setImageResource(R.drawable.ic_play)
            stopPrg()
            listener.onPause()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stop()
    }

    private fun stop() {
        stopPrg()
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun isPlaying(): Boolean {
        return mediaPlayer != null && mediaPlayer!!.isPlaying
    }

    /**
     * The UI is reset before closing, and closeMe then releases the player, so a finished track is
     * never replayed from here.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        listener.onStop()
        stopPrg()
        requireView().findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.ic_play)
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 0
        requireView().findViewById<MyTextView>(R.id.current_time).text = "00:00"
        closeMe()
    }

    private fun startPrg() {
        progressHandler.postDelayed(progressTracker, PRG_UPDATE_INTERVAL)
    }

    private fun stopPrg() {
        progressHandler.removeCallbacks(progressTracker)
    }

    /**
     * The player is released before removal; the later onDestroyView calls stop again, which does
     * nothing once mediaPlayer is null.
     */
    private fun closeMe() {
        stop()
        this.activity!!.supportFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        init()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_audio_player, container, false)
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, byUser: Boolean) {
            // Progress set by progressTracker also fires this callback, and the byUser check keeps
            // each tick from seeking to the position it just read.
            if (byUser && mediaPlayer != null) {
                mediaPlayer?.seekTo(progress)
                requireView().findViewById<MyTextView>(R.id.current_time).text =
                    Utils.getTimeString(mediaPlayer?.currentPosition!!)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    private val progressTracker = object : Runnable {
        override fun run() {

            // Updates happen only while a player exists and both views are found; the Runnable is
            // re-posted in either case.
            if (mediaPlayer != null && (requireView().findViewById<SeekBar>(R.id.seek_bar)
                    ?: null) != null && (requireView().findViewById<MyTextView>(R.id.current_time)
                    ?: null) != null
            ) {
                val position = mediaPlayer?.currentPosition
                // The same millisecond position drives both the bar and the elapsed-time label, so
                // they stay in step.
                requireView().findViewById<SeekBar>(R.id.seek_bar).progress = position!!
                requireView().findViewById<MyTextView>(R.id.current_time).text =
                    Utils.getTimeString(position)
            }

            // reschedules itself until stopPrg() removes it
            progressHandler.postDelayed(
                this,
                PRG_UPDATE_INTERVAL
            )
        }
    }
}
