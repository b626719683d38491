package com.daasuu.gpuv.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Size

import com.daasuu.gpuv.composer.DecoderSurface
import com.daasuu.gpuv.composer.EncoderSurface
import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.MuxRender
import com.daasuu.gpuv.composer.Rotation
import com.daasuu.gpuv.egl.filter.GlFilter

import java.io.IOException
import java.nio.ByteBuffer

class CustomVideoComposer(
    private val mediaExtractor: MediaExtractor,
    private val trackIndex: Int = 0,
    private val outputFormat: MediaFormat,
    private val muxRender: MuxRender,
    private val filter: GlFilter,
    private val outSize: Size,
    private val videoRotation: Int
) {
    private val TAG = "VideoComposer"
    /**
     * One BufferInfo is shared by the decoder and encoder drains; each drain reads it fully before
     * the next dequeue overwrites it.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private val encoder: MediaCodec
    private val encoderSurface: EncoderSurface
    private var encoderStarted = false
    private var encoderOutputBuffers: Array<ByteBuffer>
    private var actualOutputFormat: MediaFormat? = null
    private val decoderSurface: DecoderSurface
    private val decoder: MediaCodec
    private var decoderStarted = false
    private var decoderInputBuffers: Array<ByteBuffer>
    var writtenPresentationTimeUs: Long = 0
        private set
    var decodedPresentationTimeUs: Long = 0
        private set
    private var isExtractorEOS = false
    private var isDecoderEOS = false
    private var isEncoderEOS = false

    private val DRAIN_STATE_NONE = 0
    private val DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1
    private val DRAIN_STATE_CONSUMED = 2

    fun getMaxTextureSize(): Int {
        return decoderSurface.getMaxTextureSize()
    }

    /**
     * The order is encoder, then decoder, then extractor, so output is freed downstream before
     * more input is pushed in. Returns true if any stage did work.
     */
    fun stepPipeline(): Boolean {
        var busy = false

        var status: Int
        while (drainEncoder().also { status = it } != DRAIN_STATE_NONE) {
            busy = true
        }

        // Loops only on format or buffer changes, so at most one decoded frame is rendered per
        // step.
        do {
            status = drainDecoder()
            if (status != DRAIN_STATE_NONE) {
                busy = true
            }
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY)

        while (drainExtractor().also { status = it } != DRAIN_STATE_NONE) {
            busy = true
        }
        return busy
    }

    fun isFinished(): Boolean {
        return isEncoderEOS
    }

    /**
     * Surfaces are released before their codecs; stop() is called only on codecs that reached
     * start().
     */
    fun release() {
        decoderSurface.release()
        encoderSurface.release()
        if (decoderStarted) decoder.stop()
        decoder.release()
        if (encoderStarted) encoder.stop()
        encoder.release()
    }

    init {
        mediaExtractor.selectTrack(trackIndex)
        encoder = try {
            MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
        } catch (e: IOException) {
            throw IllegalStateException(e)
        }

        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoderSurface = EncoderSurface(encoder.createInputSurface())
        // Made current before DecoderSurface is built below, so its GL setup runs while the
        // encoder surface's context is current.
        encoderSurface.makeCurrent()

        encoder.start()

        encoderStarted = true

        encoderOutputBuffers = encoder.outputBuffers

        val inputFormat = mediaExtractor.getTrackFormat(trackIndex)
        // The decoder is told the stream is unrotated; rotation is applied instead by
        // decoderSurface.setRotation.
        if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0)
        }

        decoderSurface = DecoderSurface(filter)
        decoderSurface.setRotation(Rotation.fromInt(videoRotation))
        decoderSurface.setOutputResolution(outSize)
        decoderSurface.setInputResolution(
            Size(
                inputFormat.getInteger(MediaFormat.KEY_WIDTH),
                inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
            )
        )
        decoderSurface.setFillMode(FillMode.PRESERVE_ASPECT_FIT)
        decoderSurface.completeParams()
        decoder = try {
            MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
        } catch (e: IOException) {
            throw IllegalStateException(e)
        }

        decoder.configure(inputFormat, decoderSurface.surface, null, 0)
        decoder.start()
        decoderStarted = true

        decoderInputBuffers = decoder.inputBuffers
    }

    private fun drainExtractor(): Int {
        if (isExtractorEOS) return DRAIN_STATE_NONE

        val sampleTrackIndex = mediaExtractor.sampleTrackIndex
        // A sample from another selected track is left for that track's reader, and no decoder
        // input buffer is taken.
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) {
            return DRAIN_STATE_NONE
        }

        val decoderInputBufferIndex = decoder.dequeueInputBuffer(0)
        if (decoderInputBufferIndex < 0) {
            return DRAIN_STATE_NONE
        }


        // A negative track index means no samples remain, so an empty end-of-stream buffer is
        // queued once.
        if (sampleTrackIndex < 0) {
            isExtractorEOS = true
            decoder.queueInputBuffer(
                decoderInputBufferIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
            return DRAIN_STATE_NONE
        }

        val decoderInputBuffer = decoderInputBuffers[decoderInputBufferIndex]
        val size = mediaExtractor.readSampleData(decoderInputBuffer, 0)
        val presentationTime = mediaExtractor.sampleTime
        val isKeyFrame = mediaExtractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0

        decoder.queueInputBuffer(
            decoderInputBufferIndex,
            0,
            size,
            presentationTime,
            if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        )
        mediaExtractor.advance()

        return DRAIN_STATE_CONSUMED
    }

    private fun drainDecoder(): Int {
        if (isDecoderEOS) return DRAIN_STATE_NONE

        val result = decoder.dequeueOutputBuffer(bufferInfo, 0)

        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }

        // The end-of-stream buffer is not rendered; its size is forced to 0 and the encoder's
        // input is closed.
        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoder.signalEndOfInputStream()
            isDecoderEOS = true
            bufferInfo.size = 0
        }

        val doRender = bufferInfo.size > 0
        // When doRender is true, the frame goes to the decoder surface, and awaitNewImage then
        // waits for it.
        decoder.releaseOutputBuffer(result, doRender)

        if (doRender) {
            decodedPresentationTimeUs = bufferInfo.presentationTimeUs
            decoderSurface.awaitNewImage()
            decoderSurface.drawImage()
            // Converts microseconds to nanoseconds: 33_333 us becomes 33_333_000 ns.
            encoderSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000)
            encoderSurface.swapBuffers()
        }

        return DRAIN_STATE_CONSUMED
    }

    private fun drainEncoder(): Int {
        if (isEncoderEOS) return DRAIN_STATE_NONE

        val result = encoder.dequeueOutputBuffer(bufferInfo, 0)

        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            // The output format must arrive exactly once, before any sample, because muxRender
            // needs it before writing.
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                if (actualOutputFormat != null) {
                    throw RuntimeException("Video output format changed twice.")
                }
                actualOutputFormat = encoder.outputFormat
                muxRender.setOutputFormat(MuxRender.SampleType.VIDEO, actualOutputFormat!!)
                muxRender.onSetOutputFormat()
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }

            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                encoderOutputBuffers = encoder.outputBuffers
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
        }

        if (actualOutputFormat == null) {
            throw RuntimeException("Could not determine actual output format.")
        }

        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            isEncoderEOS = true
            // The end-of-stream buffer is still passed to muxRender, with zero offset, size and
            // time.
            bufferInfo.set(0, 0, 0, bufferInfo.flags)
        }

        // Codec-config buffers are released without being written as samples.
        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }

        muxRender.writeSampleData(
            MuxRender.SampleType.VIDEO,
            encoderOutputBuffers[result],
            bufferInfo
        )
        writtenPresentationTimeUs = bufferInfo.presentationTimeUs
        encoder.releaseOutputBuffer(result, false)
        return DRAIN_STATE_CONSUMED
    }
}
