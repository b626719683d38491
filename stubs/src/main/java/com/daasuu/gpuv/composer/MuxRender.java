// Replacement for the vendored video library's muxer front (not served by any registry): adds the tracks and
// starts the muxer once the video format is known, holding the samples written before that.
package com.daasuu.gpuv.composer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples written before onSetOutputFormat starts the muxer are copied back to back into one
 * direct buffer, which at least doubles when it runs short. A SampleInfo per sample keeps its
 * type, size, time and flags. Starting replays them in arrival order at their running offsets, and
 * later writes go straight to the muxer. Formats must be given through setOutputFormat before
 * onSetOutputFormat can start anything.
 */
public class MuxRender {
    private static final String TAG = "MuxRender";

    private final MediaMuxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private boolean started;
    private final List<SampleInfo> pendingSamples = new ArrayList<>();
    private ByteBuffer pendingBuffer = ByteBuffer.allocateDirect(0);

    public MuxRender(final MediaMuxer muxer) {
        this.muxer = muxer;
    }

    public void setOutputFormat(final SampleType sampleType, final MediaFormat format) {
        switch (sampleType) {
            case VIDEO:
                videoFormat = format;
                break;
            case AUDIO:
                audioFormat = format;
                break;
        }
    }

    /**
     * Starts the muxer when the video format has come, with the audio track too when its format was set before,
     * then writes the samples held so far in their order.
     */
    public void onSetOutputFormat() {
        if (started || videoFormat == null) return;

        videoTrackIndex = muxer.addTrack(videoFormat);
        Log.d(TAG, "Added track #" + videoTrackIndex + " with " + videoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        if (audioFormat != null) {
            audioTrackIndex = muxer.addTrack(audioFormat);
            Log.d(TAG, "Added track #" + audioTrackIndex + " with " + audioFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        }
        muxer.start();
        started = true;

        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int offset = 0;
        for (final SampleInfo sampleInfo : pendingSamples) {
            sampleInfo.writeToBufferInfo(bufferInfo, offset);
            pendingBuffer.limit(offset + sampleInfo.size).position(offset);
            muxer.writeSampleData(getTrackIndexForSampleType(sampleInfo.sampleType), pendingBuffer, bufferInfo);
            offset += sampleInfo.size;
        }
        pendingSamples.clear();
        pendingBuffer = ByteBuffer.allocateDirect(0);
    }

    public void writeSampleData(final SampleType sampleType, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        if (started) {
            muxer.writeSampleData(getTrackIndexForSampleType(sampleType), byteBuf, bufferInfo);
            return;
        }
        byteBuf.limit(bufferInfo.offset + bufferInfo.size);
        byteBuf.position(bufferInfo.offset);
        final int used = pendingBuffer.position();
        if (pendingBuffer.capacity() - used < bufferInfo.size) {
            final ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(2 * pendingBuffer.capacity(), used + bufferInfo.size))
                    .order(ByteOrder.nativeOrder());
            pendingBuffer.flip();
            grown.put(pendingBuffer);
            pendingBuffer = grown;
        }
        pendingBuffer.put(byteBuf);
        pendingSamples.add(new SampleInfo(sampleType, bufferInfo.size, bufferInfo));
    }

    private int getTrackIndexForSampleType(final SampleType sampleType) {
        switch (sampleType) {
            case VIDEO:
                return videoTrackIndex;
            case AUDIO:
                return audioTrackIndex;
            default:
                throw new AssertionError();
        }
    }

    public enum SampleType {VIDEO, AUDIO}

    private static class SampleInfo {
        private final SampleType sampleType;
        private final int size;
        private final long presentationTimeUs;
        private final int flags;

        private SampleInfo(final SampleType sampleType, final int size, final MediaCodec.BufferInfo bufferInfo) {
            this.sampleType = sampleType;
            this.size = size;
            presentationTimeUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
        }

        private void writeToBufferInfo(final MediaCodec.BufferInfo bufferInfo, final int offset) {
            bufferInfo.set(offset, size, presentationTimeUs, flags);
        }
    }
}
