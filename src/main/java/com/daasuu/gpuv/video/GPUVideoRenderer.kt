/*
 * Plays a video with ExoPlayer into the input texture of a VideoRendererSurface and redraws each
 * decoded frame through a GL filter onto the output SurfaceTexture. Player calls run on
 * playerExecutor and GL work on gpuThreadExecutor; the frame and size callbacks share their flags
 * under lock. The constructor sets the output size, installs the frame listener and builds the
 * player asynchronously, and setSource must come before start or showFrame because setMediaSource
 * reads sourceUri. Input parameters are completed only once the player reports a video size, and
 * frames that arrive earlier are dropped. dispose stops the player and releases the surface, each
 * on its own executor.
 */
package com.daasuu.gpuv.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import android.util.Size
import com.daasuu.gpuv.egl.filter.GlFilter
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoFrameMetadataListener
import com.google.android.exoplayer2.video.VideoListener
import java.util.concurrent.Executor

/**
 * onFrameDone is invoked on the GPU executor at the start of every draw task, before the readiness
 * check; progressListener receives positions in milliseconds.
 */
class GPUVideoRenderer(
    outSurface: SurfaceTexture,
    width: Int,
    height: Int,
    private val context: Context,
    private val gpuThreadExecutor: Executor,
    private val playerExecutor: Executor,
    val textureId: Long,
    private val progressListener: (Long) -> Unit,
    val onFrameDone: () -> Unit
) {
    /**
     * Set by setSource; when true, reaching STATE_ENDED while playWhenReady is set seeks back to
     * the clip start.
     */
    private var loopVideo = false
    /**
     * Held by the frame listener and by the size-change task; the public methods write the flags
     * without it.
     */
    internal val lock = Any()
    /**
     * True only after completeParams succeeds following a reported video size; cleared by
     * setMediaSource, by dispose and by a failed completion, and while false every frame is
     * dropped.
     */
    internal var surfaceParamsCompleted = false
    /**
     * Cleared by showFrame's in-clip seek so the next metadata callback reports nothing, then set
     * back to true by that callback.
     */
    private var notifyProgress = true
    internal lateinit var player: SimpleExoPlayer


    internal val rendererSurface: VideoRendererSurface
    /**
     * Clip bounds in milliseconds, 0 when null; player positions are relative to startPosition.
     */
    private var startPosition = 0L
    private var endPosition = 0L

    /**
     * Lets onVideoSizeChanged draw right away when a frame came in before the size was known.
     */
    internal var firstFrameAvailable = false
    /**
     * Counters used only in log output, reset on loop and on each new media source.
     */
    internal var skippedFrames = 0
    internal var totalFrames = 0
    private lateinit var sourceUri : Uri
    private lateinit var mediaSource: MediaSource

    /**
     * Set by showFrame so playback pauses after one frame is drawn.
     */
    internal var stopAfterFrame = false
    var isDisposing = false
    /**
     * Set inside the draw task rather than when it is queued; while true, new frames go to
     * skipFrame instead of being drawn.
     */
    var isDrawing = false

    private val eventListener = object : Player.EventListener {
        // An error only stops playback; the player is not released here.
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.d(TAG, "onPlayerError: $error", error)
            player.playWhenReady = false
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Log.d(TAG, "onPlayerStateChanged: id = $textureId, playWhenReady = $playWhenReady, playbackState = ${playbackState}")

            // Example: with startPosition 2000 and currentPosition 3000, 5000 is reported before
            // seeking to 0.
            if (playWhenReady && playbackState == Player.STATE_ENDED && loopVideo) {
                Log.d(TAG, "onPlayerStateChanged: loop video position = ${player.currentPosition + startPosition}, frames = ${skippedFrames}/${totalFrames}")
                totalFrames = 0
                skippedFrames = 0
                progressListener(player.currentPosition + startPosition)
                player.seekTo(0)
            }
        }
    }

    private val videoListener = object : VideoListener {
        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            Log.d(TAG, "onSurfaceSizeChanged: ($width, $height)")
        }

        override fun onRenderedFirstFrame() {
            Log.d(TAG, "onRenderedFirstFrame: id = $textureId, firstFrame = $firstFrameAvailable, paramsCompleted = $surfaceParamsCompleted")
        }

        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            Log.d(TAG, "onVideoSizeChanged: id = $textureId, size = ($width, $height), firstFrame = $firstFrameAvailable, paramsCompleted = $surfaceParamsCompleted")
            // Resolution and parameter setup touch GL state, so they run on the GPU executor under
            // lock.
            gpuThreadExecutor.execute {
                synchronized(lock) {
                    Log.d(TAG, "onVideoSizeChanged: id = $textureId, setInputResolution($width, $height), firstFrame = $firstFrameAvailable, paramsCompleted = $surfaceParamsCompleted, isDisposing = $isDisposing")
                    if (isDisposing) {
                        Log.e(TAG, "onVideoSizeChanged: surface already disposed  id = $textureId CRASHE!!!!")
                        return@execute
                    }
                    rendererSurface.setInputResolution(Size(width, height))

                    try {
                        // On failure the flag stays false, so later frames are dropped, and
                        // playback is paused on the player executor.
                        rendererSurface.completeParams()
                        surfaceParamsCompleted = true
                        if (firstFrameAvailable) {
                            rendererSurface.drawImage()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "onVideoSizeChanged: surfaceParams initialization error: ${e.message}", e)
                        surfaceParamsCompleted = false
                        playerExecutor.execute {
                            if (player.playWhenReady) {
                                player.playWhenReady = false
                            }
                        }
                    }
                }
            }
        }

    }

    init {

        rendererSurface = VideoRendererSurface(outSurface)

        Log.d(TAG, "init: start id = $textureId,")

        // The output size is fixed once here; the input size is completed later in
        // onVideoSizeChanged.
        rendererSurface.setOutputResolution(Size(width, height))
        rendererSurface.completeParams()

        Log.d(TAG, "init: done id = $textureId,")
        rendererSurface.previewTexture.setOnFrameAvailableListener {
            synchronized(lock) {
                if (!firstFrameAvailable) firstFrameAvailable = true
                // Frames arriving before parameters are complete or during disposal are not
                // consumed at all.
                if (!surfaceParamsCompleted || isDisposing) {
                    Log.e(
                        TAG,
                        "textureFrameAvailable: ${it.timestamp}, surface not ready or already disposed id = $textureId CRASHE!!!!"
                    )
                    return@synchronized
                }

                totalFrames++
                Log.d(
                    TAG,
                    "textureFrameAvailable: id = $textureId, ${it.timestamp}, isDrawing = ${isDrawing}, params = $surfaceParamsCompleted"
                )

                if (!isDrawing) {
                    gpuThreadExecutor.execute {
                        // The flags are checked again because dispose or setMediaSource may have
                        // cleared them after this task was queued.
                        isDrawing = true
                        onFrameDone()

                        if (!surfaceParamsCompleted || isDisposing) {
                            Log.e(
                                TAG,
                                "textureFrameAvailable: drawFrame - surface already disposed  id = $textureId CRASHE!!!!"
                            )
                            isDrawing = false
                            return@execute
                        }

                        try {
                            rendererSurface.drawImage()
                        } catch (e: Exception) {
                            Log.e(TAG, "textureFrameAvailable: drawFrameError: ${e.message}", e)
                            playerExecutor.execute {
                                if (player.playWhenReady) {
                                    player.playWhenReady = false
                                }
                            }
                        }
                        isDrawing = false
                        // Completes showFrame: after the single requested frame is drawn, playback
                        // pauses.
                        if (stopAfterFrame) {
                            stopAfterFrame = false
                            pause()
                        }
                    }
                } else {
                    // A frame is still being drawn, so this one is consumed without drawing
                    Log.e(TAG, "textureFrameAvailable: id = $textureId, skipFrame ${it.timestamp}, skipped = ${skippedFrames}")
                    // Skipped frames are still consumed on the GPU executor so that the texture
                    // keeps receiving new frames.
                    gpuThreadExecutor.execute {
                        if (!surfaceParamsCompleted || isDisposing) {
                            Log.e(
                                TAG,
                                "textureFrameAvailable: skipFrame - surface already disposed  id = $textureId CRASHE!!!!"
                            )
                            return@execute
                        }

                        skippedFrames++
                        try {
                            rendererSurface.skipFrame()
                        } catch (e: Exception) {
                            Log.e(TAG, "textureFrameAvailable: skipFrameError: ${e.message}", e)
                            playerExecutor.execute {
                                if (player.playWhenReady) {
                                    player.playWhenReady = false
                                }
                            }
                        }
                    }
                }
            }
        }

        // The player is assigned asynchronously, so player-touching tasks must be queued on this
        // executor after this one.
        playerExecutor.execute {
            initExoPlayer()
        }
    }

    fun getMaxTextureSize(): Int {
        return rendererSurface.maxTextureSize
    }

    /**
     * The flags are set on the caller's thread first so that queued GPU tasks and frame callbacks
     * bail out; no ordering between player release and surface release is enforced.
     */
    fun dispose() {
        Log.d(TAG, "dispose: dispose id = $textureId,")
        surfaceParamsCompleted = false
        isDisposing = true
        playerExecutor.execute {
            player.playWhenReady = false
            player.removeVideoListener(videoListener)
            player.removeListener(eventListener)
            player.release()
        }

        gpuThreadExecutor.execute {
            Log.d(TAG, "dispose: dispose surface id = $textureId,")
            rendererSurface.release()
            Log.d(TAG, "dispose: dispose surface done id = $textureId,")
        }
    }

    fun setSource(source: Uri, loopVideo: Boolean) {
        Log.d(TAG, "setSource: id = $textureId, thread = ${Thread.currentThread().name}")
        this.sourceUri = source
        this.loopVideo = loopVideo
    }

    fun isPlaying() : Boolean {
        // Needed because player is assigned on the player executor after construction.
        if (!::player.isInitialized) return false

        return player.playWhenReady
    }

    fun start(start: Long?, end: Long?) {
        Log.d(TAG, "start: id = $textureId, start = $start, end = $end")
        stopAfterFrame = false
        playerExecutor.execute {
            // Equal bounds reuse the prepared clip: start(1000, 4000) twice seeks to 0 the second
            // time instead of preparing again.
            if (start == startPosition && end == endPosition) {
                player.seekTo(0)
                player.playWhenReady = true
            } else {
                setMediaSource(start, end)
                player.playWhenReady = true
            }
        }
    }

    fun stop() {
        Log.d(TAG, "stop: id = $textureId,")
        playerExecutor.execute {
            player.playWhenReady = false
            Log.d(TAG, "stop: id = $textureId, frames = $skippedFrames/$totalFrames")
        }
    }

    fun pause() {
        playerExecutor.execute {
            player.playWhenReady = false
            Log.d(TAG, "pause: id = $textureId, frames = $skippedFrames/$totalFrames")
        }
    }

    fun resume() {
        playerExecutor.execute {
            player.playWhenReady = true
        }
    }

    fun showFrame(position: Long, cutPosition: Long?) {
        playerExecutor.execute {
            Log.d(TAG, "showFrame: $position, currentPosition = ${player.currentPosition}, startPosition = $startPosition, cutPosition = $cutPosition")
            // Example: position 5000 with startPosition 2000 seeks to 3000 in the loaded clip;
            // otherwise a new clip from position to cutPosition is prepared and played for one
            // frame.
            if (player.videoFormat != null && position >= startPosition) {
                Log.d(TAG, "showFrame: seek to ${position - startPosition}")
                notifyProgress = false
                player.seekTo(position - startPosition)
            } else {
                stopAfterFrame = true
                setMediaSource(position, cutPosition)
                player.playWhenReady = true
            }
        }
    }

    fun setFilter(filter: GlFilter) {
        // The filter is swapped on the GPU executor, where it is drawn.
        gpuThreadExecutor.execute {
            Log.d(TAG, "setFilter: id = $textureId,")
            rendererSurface.setFilter(filter)
            // A redraw is only needed while paused; during playback the next frame picks up the
            // new filter. The player is read on the player executor, the redraw runs on this one.
            playerExecutor.execute {
                if (!player.playWhenReady) gpuThreadExecutor.execute {
                    if (firstFrameAvailable && surfaceParamsCompleted) {
                        Log.d(TAG, "setFilter: redraw")
                        rendererSurface.drawImage()
                    }
                }
            }

        }
    }

    /**
     * Reads the flags on the caller's thread; unlike setFilter it does not check
     * firstFrameAvailable before redrawing.
     */
    fun updateFilter() {
        Log.d(TAG, "updateFilter: id = $textureId, paramsCompleted = $surfaceParamsCompleted, playing = ${isPlaying()}")
        if (!surfaceParamsCompleted) return
        if (isPlaying()) return
        gpuThreadExecutor.execute {
            Log.d(TAG, "updateFilter: redraw")
            rendererSurface.drawImage()
        }
    }

    private fun initExoPlayer() {
        val trackSelector = DefaultTrackSelector()
        player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        player.addListener(eventListener)


        player.setVideoFrameMetadataListener(object : VideoFrameMetadataListener {
            override fun onVideoFrameAboutToBeRendered(
                presentationTimeUs: Long,
                releaseTimeNs: Long,
                format: Format,
                mediaFormat: MediaFormat?
            ) {
                // Microseconds to milliseconds, e.g. 1500000 becomes 1500; a time of 0 is never
                // reported.
                val time = presentationTimeUs / (1000L)
                Log.d(TAG, "progressListener: id = $textureId, time = $time, notify = $notifyProgress")
                if (time > 0 && notifyProgress) {
                    progressListener(time)
                }
                // Reset on every callback, so a showFrame seek suppresses only one report.
                notifyProgress = true
            }
        })
        player.volume = 0f
        // CLOSEST_SYNC seeks land on the nearest sync frame, so showFrame may show a frame near,
        // not at, the requested position.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)

        player.addVideoListener(videoListener)

        // The decoder renders into the renderer's input surface, whose texture fires the frame
        // listener.
        player.setVideoSurface(rendererSurface.getSurface())
    }

    private fun setMediaSource(start: Long? = null, end: Long? = null) {
        Log.d(TAG, "setMediaSource: start = $start, end = $end")
        totalFrames = 0
        skippedFrames = 0
        startPosition = start ?: 0
        endPosition = end ?: 0
        val userAgent = Util.getUserAgent(context, "com.example.player")
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent)
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val source = mediaSourceFactory.createMediaSource(sourceUri)
        // Milliseconds to microseconds for ClippingMediaSource, e.g. start 2000 becomes 2000000.
        val clipStart = start?.times(1000) ?: 0L
        // The clip end is extended by 50 ms past the requested end
        val clipEnd = end?.plus(50)?.times(1000) ?: Long.MIN_VALUE
        // Example: end 4000 gives a clip end of 4050000 µs; a null end passes Long.MIN_VALUE,
        // which ExoPlayer treats as the end of the source.
        mediaSource = ClippingMediaSource(
            source,
            clipStart,
            clipEnd,
            false,
            false,
            false
        )

        player.prepare(mediaSource)
        // Reset after prepare so that frames of the new clip are dropped until a size callback
        // completes the parameters again.
        firstFrameAvailable = false
        surfaceParamsCompleted = false
    }


    companion object {
        private const val TAG = "GPUVideoRenderer"
    }
}
