/*
 * Wraps one ExoPlayer built from the application context, so every caller drives the same
 * playback. playAudio loads and starts a uri, and the seek, speed and progress helpers read or
 * change that player's state, clamping positions to the media's range. Segment mode runs a
 * coroutine on the main dispatcher that polls the position and pauses at an end time. A new
 * segment, exitPlaySegmentMode or playAudio cancels the previous poll. setPlayListener keeps at
 * most one listener attached.
 */
package com.tormevex.base.util

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.SimpleExoPlayer
import androidx.media3.common.AudioAttributes
import com.tormevex.base.ApplicationKt.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AudioPlayer {
    private val simpleExoPlayer = SimpleExoPlayer.Builder(application).build()

    private var playEventListener: Player.Listener? = null
    private var lastPlaySegmentJob: Job? = null

    private var isPlaySegmentMode = false

    init {
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()
        // Passing true lets the player manage audio focus itself.
        simpleExoPlayer.setAudioAttributes(audioAttributes, true)
    }

    @JvmStatic
    fun computePlayProgress(maxProgress: Float): Float {
        val duration = simpleExoPlayer.duration
        val currentPosition = simpleExoPlayer.currentPosition
        if (duration == 0L || currentPosition == 0L) {
            return 0f
        }
        // For example, position 30000 ms of a 120000 ms duration with maxProgress 100 gives 25. An
        // unknown duration, which is negative, makes the ratio negative, and the 0f branch catches
        // it.
        val pro = (currentPosition / duration.toFloat()) * maxProgress
        return if (pro < 0f) {
            0f
        } else if (maxProgress < pro) {
            maxProgress
        } else {
            pro
        }
    }

    @JvmStatic
    fun computePlayProgress(maxProgress: Int) = computePlayProgress(maxProgress.toFloat())

    @JvmStatic
    fun curPlayUri(): Uri? = simpleExoPlayer.currentMediaItem?.playbackProperties?.uri

    @JvmStatic
    fun currentPosition(): Long {
        val time = simpleExoPlayer.currentPosition
        return if (time < 0) {
            0
        } else {
            time
        }
    }

    @JvmStatic
    fun duration(): Long {
        val time = simpleExoPlayer.duration
        // Duration is negative while it is unknown, so callers get 0 instead.
        return if (time < 0) {
            0
        } else {
            time
        }
    }

    @JvmStatic
    fun exitPlaySegmentMode() {
        isPlaySegmentMode = false
        lastPlaySegmentJob?.cancel()
        lastPlaySegmentJob = null
    }

    @JvmStatic
    fun forwardTimeMs(timeMs: Long) {
        var seekPos = simpleExoPlayer.currentPosition + timeMs
        // This caps the target at the end of the media: at 170000 ms of 180000 ms, forwarding
        // 15000 seeks to 180000.
        if (seekPos > simpleExoPlayer.duration) {
            seekPos = simpleExoPlayer.duration
        }
        seekTo(seekPos)
    }

    @JvmStatic
    fun getSpeed(): Float = simpleExoPlayer.playbackParameters.speed

    @JvmStatic
    fun isPlayEnded() = simpleExoPlayer.playbackState == Player.STATE_ENDED

    @JvmStatic
    fun isPlaying() = simpleExoPlayer.isPlaying

    fun isPlaySegmentMode() = isPlaySegmentMode

    @JvmStatic
    fun pause() {
        simpleExoPlayer.pause()
    }

    @JvmStatic
    fun play() {
        simpleExoPlayer.play()
    }

    @JvmStatic
    fun playAudio(uri: Uri) {
        // This cancels any segment poll so it cannot pause or seek the new media.
        // isPlaySegmentMode itself is left unchanged.
        lastPlaySegmentJob?.cancel()
        lastPlaySegmentJob = null
        val mediaItem = MediaItem.fromUri(uri)
        simpleExoPlayer.setMediaItem(mediaItem)

        simpleExoPlayer.prepare()

        simpleExoPlayer.play()
    }

    @JvmStatic
    fun release() {
        // Speed goes back to normal before the player stops and clears its items. The player and
        // any listener set through setPlayListener stay attached for reuse.
        setSpeed(1f)
        simpleExoPlayer.stop()
        simpleExoPlayer.clearMediaItems()
    }

    @JvmStatic
    fun rewindTimeMs(timeMs: Long) {
        var seekPos = simpleExoPlayer.currentPosition - timeMs
        if (seekPos < 0) {
            seekPos = 0
        }
        seekTo(seekPos)
    }

    @JvmStatic
    fun seekTo(positionMs: Long) {
        simpleExoPlayer.seekTo(positionMs)
    }

    @JvmStatic
    fun seekTo(progress: Float, maxProgress: Float) {
        val duration = simpleExoPlayer.duration
        // Maps progress onto the media: progress 50 of 200 on an 80000 ms track gives 20000 ms.
        // Results below 0 or past the duration are clamped below.
        val newPositionMs: Long = if (duration == 0L) {
            0L
        } else {
            (duration * (progress / maxProgress)).toLong()
        }
        if (newPositionMs < 0) {
            simpleExoPlayer.seekTo(0)
        } else if (simpleExoPlayer.duration < newPositionMs) {
            simpleExoPlayer.seekTo(simpleExoPlayer.duration)
        } else {
            simpleExoPlayer.seekTo(newPositionMs)
        }
    }

    @JvmStatic
    fun setPlayListener(eventListener: Player.Listener) {
        // The previous listener is removed first, so events are never delivered to two listeners
        // set through this method.
        playEventListener?.let {
            simpleExoPlayer.removeListener(it)
        }
        playEventListener = eventListener
        simpleExoPlayer.addListener(eventListener)
    }

    @JvmStatic
    fun setPlaySegmentMode(
        startTimeMs: Long,
        endTimeMs: Long,
        backToStartPos: Boolean = false,
        keepPlaySegmentState: Boolean = false
    ) {
        isPlaySegmentMode = true
        lastPlaySegmentJob?.cancel()
        // The job lives in its own scope and is not tied to any lifecycle. It ends only when it is
        // cancelled through this field or when it returns after reaching the end time.
        lastPlaySegmentJob = CoroutineScope(Dispatchers.Main).launch {
            simpleExoPlayer.seekTo(startTimeMs)
            delay(100)
            // Poll every 100 ms; stop at the segment end, and keep guarding it if requested
            while (true) {
                if (simpleExoPlayer.currentPosition >= endTimeMs) {
                    simpleExoPlayer.pause()
                    if (backToStartPos) {
                        simpleExoPlayer.seekTo(startTimeMs)
                    } else {
                        simpleExoPlayer.seekTo(endTimeMs)
                    }
                    // With keepPlaySegmentState the loop keeps running, so any later playback past
                    // endTimeMs is paused and repositioned again. Otherwise the job ends, but
                    // isPlaySegmentMode stays true until exitPlaySegmentMode.
                    if (!keepPlaySegmentState) {
                        return@launch
                    }
                }
                delay(100)
            }
        }
    }

    @JvmStatic
    fun setSpeed(speed: Float) {
        // The second argument is pitch, held at 1 so that speed changes do not shift pitch.
        val newParams: PlaybackParameters = PlaybackParameters(speed, 1f)
        simpleExoPlayer.playbackParameters = newParams
    }

    @JvmStatic
    fun stop() {
        simpleExoPlayer.stop()
    }
}
