/*
 * Renders a bitmap through a GlFilter into an MP4 file, with one frame every 33 ms from cutStart
 * to cutEnd. The constructor builds the drawing surface, an MPEG-4 muxer, an AVC output format and
 * an AnimationComposer that ties them together. Callers set the image with setSource and a
 * per-frame callback with setRequestFilter, then call export. export steps through the frame
 * times: for each one it runs the callback, then draws and encodes the frame, and at the end it
 * finishes the encoder and stops the muxer. dispose releases the muxer, surface and composer,
 * logging failures instead of throwing.
 */
package com.daasuu.gpuv.animation

import android.graphics.Bitmap
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.util.Size
import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.FillModeCustomItem
import com.daasuu.gpuv.composer.MuxRender
import com.daasuu.gpuv.composer.Rotation
import com.daasuu.gpuv.egl.filter.GlFilter

class GPUAnimationEncoder(private val width: Int, private val height: Int,
                          private val cutStart: Int,
                          private val cutEnd: Int,
                          private val savePath: String,
                          private val filter: GlFilter) {

    private fun calcBitRate(width: Int, height: Int): Int {
        // For example, 1280x720 gives 921,600 pixels × 7.5 = 6,912,000 bits per second.
        val bitrate = (7.5 * width.toDouble() * height).toInt()
        Log.i(TAG, "bitrate=$bitrate")
        return bitrate
    }

    private val TAG: String = "GPUAnimationEncoder"

    private val decoderSurface: AnimationDecoderSurface
    private val mediaMuxer: MediaMuxer
    private val animationComposer: AnimationComposer

    private val frameTimesRange: LongProgression
    private var requestFilter: ((Long) -> Unit)? = null

    init {
        decoderSurface = AnimationDecoderSurface(Size(width, height))
        mediaMuxer = MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val bitrate = calcBitRate(width, height)

        Log.d(TAG, "init: textureSize = ($width * $height), bitrate = $bitrate")
        val outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        // 30 fps matches the 33 ms frame step; an I-frame interval of 1 asks for a key frame about
        // every second.
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        // The surface color format means frames arrive through the encoder's input surface rather
        // than through input buffers.
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)

        val muxRender = MuxRender(mediaMuxer)

        animationComposer = AnimationComposer(outputFormat, muxRender, decoderSurface)

        // Frame times are in ms and the range is inclusive: 0..100 step 33 gives 0, 33, 66, 99.
        // cutEnd itself appears only when it falls on a step, and the range is empty when cutStart
        // > cutEnd.
        frameTimesRange = (cutStart.toLong() .. cutEnd.toLong())
                .step(33 /* 30fps */)
    }


    fun setRequestFilter(action: (Long) -> Unit) {
        requestFilter = action
    }

    fun getMaxTextureSize(): Int {
       return decoderSurface.maxTextureSize.also{
           Log.d(TAG, "getMaxTextureSize: $it")
       }
    }

    fun setSource(bitmap: Bitmap, offsetX: Float, offsetY: Float, scale: Float, rotation: Int) {
        // All settings, including the bitmap, are applied before completeParams is called.
        decoderSurface.setFillModeCustomItem(FillModeCustomItem(scale, 0f, offsetX, offsetY, 0f, 0f))
        decoderSurface.setInputResolution(Size(bitmap.width, bitmap.height))
        decoderSurface.setFillMode(FillMode.CUSTOM)
        decoderSurface.setFlipVertical(true)
        decoderSurface.setRotation(Rotation.fromInt(rotation))
        decoderSurface.setBitmap(bitmap)
        decoderSurface.completeParams()
    }

    private fun renderFrame(frameTime: Long): Boolean {
        // Without setRequestFilter, export fails on the first frame; the callback gets the frame
        // time before drawing, so it can adjust state for that frame.
        val request = requestFilter
                ?: throw RuntimeException("RequestFilter action is null")
        request.invoke(frameTime)

        var busy = false

        // When drawNextFrame reports no encoder output, a 10 ms pause gives the encoder time
        // before the next frame.
        if (!animationComposer.drawNextFrame(frameTime)) {
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                // The interrupt cancels the export: the flag is kept and the loop ends.
                Thread.currentThread().interrupt()
                throw e
            }
        } else {
            busy = true
        }

        return busy
    }

    fun export(onProgressChange: (Long) -> Unit) {
        // The filter is attached before the first frame is drawn.
        decoderSurface.setFilter(filter)

        val startTime = System.currentTimeMillis()
        Log.d(TAG, "export: start")
        // onProgressChange receives the current frame time in ms, not a fraction of the total.
        frameTimesRange.forEach {
            Log.d(TAG, "export: frameTime = $it")
            renderFrame(it)
            onProgressChange.invoke(it)
            Log.d(TAG, "export: frameTime = " + it + " done counter = 1")
        }
        // The encoder is told that no frame follows and writes the frames it still holds; then
        // the muxer is stopped and released here. A later dispose catches and logs the error from
        // stopping it again.
        animationComposer.finish()
        mediaMuxer.stop()
        val endTime = System.currentTimeMillis()
        Log.d(TAG, "export: end, time = " + (endTime - startTime))

        mediaMuxer.release()
    }

    fun dispose() {
        Log.d(TAG, "dispose: ")
        // Each resource is released in its own try, so one failure does not skip the others; the
        // muxer's release runs in finally even if stop throws.
        try {
            mediaMuxer.stop()
        } catch (e: Exception) {
            Log.e(TAG, "dispose: error while releasing MediaMuxer", e)
        } finally {
            mediaMuxer.release()
        }
        try {
            decoderSurface.release()
        } catch (e: Exception) {
            Log.e(TAG, "dispose: error while releasing DecoderSurface", e)
        }
        try {
            animationComposer.release()
        } catch (e: Exception) {
            Log.e(TAG, "dispose: error while releasing AnimationComposer", e)
        }
    }

}
