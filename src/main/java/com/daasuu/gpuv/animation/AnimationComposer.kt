/*
 * Encodes frames that AnimationDecoderSurface draws into the encoder's input surface, and hands
 * the encoded output to MuxRender as the video track. The constructor configures and starts the
 * encoder, then gives its EGL display, context and surface to the decoder surface, so drawing
 * lands in the encoder input. drawNextFrame first drains pending output, then draws one frame and
 * swaps it with its timestamp. finish signals end of input and drains until the end-of-stream
 * buffer. drainEncoder is the only place output leaves the codec, and it passes the format to the
 * muxer before any sample is written.
 */
package com.daasuu.gpuv.animation

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.daasuu.gpuv.composer.EncoderSurface
import com.daasuu.gpuv.composer.MuxRender
import java.io.IOException
import java.nio.ByteBuffer

/**
 * - transformer
 * - encoder
 */
internal class AnimationComposer(private val outputFormat: MediaFormat, private val muxRender: MuxRender,
                                 private val decoderSurface: AnimationDecoderSurface) {
    private val TAG = "AnimationComposer"

    /**
     * These states drive the loops in drawNextFrame and finish: NONE means nothing more is ready
     * now, while SHOULD_RETRY_IMMEDIATELY and CONSUMED mean another dequeue may yield more output.
     */
    private val DRAIN_STATE_NONE = 0
    private val DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1
    private val DRAIN_STATE_CONSUMED = 2

    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * outputFormat must carry a MIME type; an IOException from codec creation is rethrown
     * unchecked, so construction fails.
     */
    private val encoder: MediaCodec = try {
        MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
    } catch (e: IOException) {
        throw IllegalStateException(e)
    }

    private lateinit var encoderSurface: EncoderSurface

    /**
     * Set once, from the first INFO_OUTPUT_FORMAT_CHANGED; any sample dequeued before it makes
     * drainEncoder throw.
     */
    private var actualOutputFormat: MediaFormat? = null
    private var encoderStarted: Boolean = false
    private var writtenPresentationTimeUs: Long = 0
    private var isEncoderEOS: Boolean = false
    private lateinit var encoderOutputBuffers: Array<ByteBuffer>

    val isFinished: Boolean
        get() = isEncoderEOS


    init {
        // MediaCodec needs configure before createInputSurface, and the input surface must exist
        // before start.
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoderSurface = EncoderSurface(encoder.createInputSurface())
        // The encoder surface's EGL context is made current so that decoderSurface.setup builds
        // its GL state on the same display, context and surface.
        encoderSurface.makeCurrent()
        encoder.start()

        encoderStarted = true
        encoderOutputBuffers = encoder.outputBuffers

        decoderSurface.setup(encoderSurface.eglDisplay, encoderSurface.eglContext, encoderSurface.eglSurface)
    }

    fun release() {
        encoderSurface.release()
        if (encoderStarted)
            encoder.stop()
        encoder.release()
    }


    /**
     * Signals the end of input and drains the encoder until its end-of-stream buffer, so every
     * frame drawn is written.
     */
    fun finish() {
        encoder.signalEndOfInputStream()
        // Each pass waits up to TIMEOUT_USEC, so this blocks until the encoder emits its
        // end-of-stream buffer.
        while (!isFinished) drainEncoder()
    }

    /**
     * @param frameTime [ms]
     * @return true : if an effective frame has been update.
     */
    fun drawNextFrame(frameTime: Long): Boolean {
        /** loop while data writing is done. */
        Log.d(TAG, "drawNextFrame: " + "start frameTime = " + frameTime)
        var busy = false
        // Pending output is written before the next frame is drawn; busy becomes true if at least
        // one drain step handled a format change, a config buffer or a sample.
        while (drainEncoder() != DRAIN_STATE_NONE) {
            busy = true
        }

        /** draw the video frame to decoder output surface */
        decoderSurface.drawToDefaultFramebuffer(false)
        // frameTime is in milliseconds, so multiplying by 1,000,000 gives nanoseconds; for
        // example, 33 ms becomes 33,000,000.
        encoderSurface.setPresentationTime(frameTime * 1000000)
        encoderSurface.swapBuffers() // task customer <-> encoder

        Log.d(TAG, "drawNextFrame: " + "done frameTime = " + frameTime + ", busy = " + busy + "}")
        return busy
    }

    private fun drainEncoder(): Int {
        // Once end of stream is seen, nothing more is dequeued, which lets the loop in finish end.
        if (isEncoderEOS) return DRAIN_STATE_NONE

        val result = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
        Log.d(TAG, "drainEncoder: dequeue = $result")
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> {
                run {
                    Log.d(TAG, "drainEncoder: INFO_TRY_AGAIN_LATER")
                }
                return DRAIN_STATE_NONE
            }

            // The track format must reach the muxer before any sample; a second change throws
            // because the track is already set.
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                if (actualOutputFormat != null) {
                    throw RuntimeException("Video output format changed twice.")
                }
                actualOutputFormat = encoder.outputFormat
                muxRender.setOutputFormat(MuxRender.SampleType.VIDEO, actualOutputFormat!!)
                muxRender.onSetOutputFormat()
                Log.d(TAG, "drainEncoder: DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY")

                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }

            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                // not expected for an encoder
                encoderOutputBuffers = encoder.outputBuffers
                Log.d(TAG, "drainEncoder: DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY")
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
        }

        if (actualOutputFormat == null) {
            throw RuntimeException("Could not determine actual output format.")
        }

        // The end-of-stream buffer is cut to size 0 but still passed to the muxer below with its
        // flags; this call then returns CONSUMED, and every later call returns NONE.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            isEncoderEOS = true
            bufferInfo.set(0, 0, 0, bufferInfo.flags)
        }

        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            Log.d(TAG, "drainEncoder: releaseOutputBuffer1")
            /** SPS or PPS, which should be passed by MediaFormat. */
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }

        // result is a real output buffer index here, because the info codes handled above return
        // early.
        val encodedData = encoderOutputBuffers[result]
        Log.d(TAG, "drainEncoder: encodedData.size = " + bufferInfo.size + ", offset = " + bufferInfo.offset)
        muxRender.writeSampleData(MuxRender.SampleType.VIDEO, encodedData, bufferInfo)
        writtenPresentationTimeUs = bufferInfo.presentationTimeUs

        Log.d(TAG, "drainEncoder: releaseOutputBuffer2 presentationTime = $writtenPresentationTimeUs")
        encoder.releaseOutputBuffer(result, false)
        Log.d(TAG, "drainEncoder: DRAIN_STATE_CONSUMED")

        return DRAIN_STATE_CONSUMED
    }

    companion object {
        /**
         * Each dequeueOutputBuffer call blocks at most this long.
         */
        private const val TIMEOUT_USEC = 10000L // 10[msec]
    }
}
