// Stand-in for the demuxer behind MediaExtractor: a library video's H.264 track, and an AAC track when it has audio, as small samples.
package device;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every sample is a sync sample; the video track has one per frame, the audio track one per 50 ms. Any number of
 * tracks may be selected; the next sample is the earliest of the selected tracks.
 */
@Implements(MediaExtractor.class)
public class DemuxerShadow {
    private static final long[] SAMPLE_US = {Device.FRAME_MS * 1000L, 50_000L};

    private final List<MediaFormat> formats = new ArrayList<>();
    private final Set<Integer> selected = new TreeSet<>();
    private final long[] nextUs = new long[2];
    private long durationUs;

    @Implementation
    protected void setDataSource(final Context context, final Uri uri, final Map<String, String> headers)
            throws FileNotFoundException {
        final Device.Media video = Device.video(uri.getPath());
        if (video == null) throw new FileNotFoundException("Not a library video: " + uri);
        durationUs = video.durationMs * 1000;
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, video.width, video.height);
        format.setInteger(MediaFormat.KEY_ROTATION, video.rotation);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        formats.add(format);
        if (video.hasAudio) {
            final MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            audio.setLong(MediaFormat.KEY_DURATION, durationUs);
            formats.add(audio);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(final int index) {
        return formats.get(index);
    }

    @Implementation
    protected void selectTrack(final int index) {
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(final int index) {
        selected.remove(index);
    }

    @Implementation
    protected void seekTo(final long timeUs, final int mode) {
        for (int track = 0; track < nextUs.length; track++) nextUs[track] = timeUs / SAMPLE_US[track] * SAMPLE_US[track];
    }

    /** The selected track whose next sample comes first, or -1 after the last sample. */
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        for (final int track : selected) {
            if (nextUs[track] < durationUs && (next < 0 || nextUs[track] < nextUs[next])) next = track;
        }
        return next;
    }

    @Implementation
    protected long getSampleTime() {
        final int track = getSampleTrackIndex();
        return track < 0 ? -1 : nextUs[track];
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    /** A length-prefixed NAL unit (video) or a few bytes (audio), at the offset; -1 after the last sample. */
    @Implementation
    protected int readSampleData(final ByteBuffer buffer, final int offset) {
        final int track = getSampleTrackIndex();
        if (track < 0) return -1;
        final byte[] sample = track == 0 ? Device.VIDEO_SAMPLE : new byte[]{0x21, 0x10, 0x04};
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length);
        buffer.position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        final int track = getSampleTrackIndex();
        if (track < 0) return false;
        nextUs[track] += SAMPLE_US[track];
        return getSampleTrackIndex() >= 0;
    }
}
