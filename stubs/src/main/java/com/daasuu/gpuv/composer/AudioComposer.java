// Replacement for the vendored video library's audio pass-through (not served by any registry): copies the audio
// track's samples from the shared extractor into the muxer unchanged.
package com.daasuu.gpuv.composer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioComposer implements IAudioComposer {
    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private final MediaExtractor mediaExtractor;
    private final int trackIndex;
    private final MuxRender muxRender;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer buffer;
    private boolean isEOS;

    public AudioComposer(final MediaExtractor mediaExtractor, final int trackIndex, final MuxRender muxRender) {
        this.mediaExtractor = mediaExtractor;
        this.trackIndex = trackIndex;
        this.muxRender = muxRender;
    }

    /**
     * Hands the track's format to the muxer, which adds the audio track when it starts.
     */
    @Override
    public void setup() {
        final MediaFormat format = mediaExtractor.getTrackFormat(trackIndex);
        muxRender.setOutputFormat(MuxRender.SampleType.AUDIO, format);
        // Falls back to 64 KiB without KEY_MAX_INPUT_SIZE, which the library reads
        // unconditionally.
        final int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_BUFFER_SIZE;
        buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        muxRender.onSetOutputFormat();
    }

    @Override
    public boolean stepPipeline() {
        if (isEOS) return false;
        final int sampleTrackIndex = mediaExtractor.getSampleTrackIndex();
        if (sampleTrackIndex < 0) {
            // Only marks the end; the library also writes an empty end-of-stream sample to the
            // muxer.
            isEOS = true;
            return true;
        }
        if (sampleTrackIndex != trackIndex) return false;

        buffer.clear();
        final int sampleSize = mediaExtractor.readSampleData(buffer, 0);
        final boolean isKeyFrame = (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        bufferInfo.set(0, sampleSize, mediaExtractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxRender.writeSampleData(MuxRender.SampleType.AUDIO, buffer, bufferInfo);
        mediaExtractor.advance();
        return true;
    }

    @Override
    public boolean isFinished() {
        return isEOS;
    }

    @Override
    public void release() {
    }
}
