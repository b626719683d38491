// Stand-in for the H.264 codecs' surfaces: a decoder's rendered buffer reaches its output Surface as a frame, an
// encoder's input Surface turns each frame swapped into it (EglShadow) into one encoded sample, and
// signalEndOfInputStream ends a surface-fed encoder's output.
package device;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Otherwise Robolectric's pass-through codec: each queued input buffer comes out as an output buffer.
 */
@Implements(MediaCodec.class)
public class CodecShadow extends ShadowMediaCodec {
    /** The encoders' input Surfaces still in use, each with its encoder. */
    private static final Map<Surface, CodecShadow> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject
    private MediaCodec codec;
    private Surface surface;
    /** Frames drawn to the output Surface (a decoder) or taken from the input Surface (an encoder). */
    private int frames;

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(final String[] keys, final Object[] values, final Surface surface,
                                    final MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") final Object descramblerBinder,
                                    final int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        this.surface = surface;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(final int index, final boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) drawFrame();
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(final int index, final long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        drawFrame();
    }

    /** A Surface of the encoder's own, which turns each frame swapped into it into an output buffer. */
    @Implementation
    protected Surface createInputSurface() {
        final Surface input = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(input, Shadow.extract(codec));
        return input;
    }

    /**
     * The encoder's output for a frame swapped into the window, if it is an encoder's input Surface: a queued input
     * of a few bytes at the time, which comes out as one output buffer, the first flagged as a key frame.
     */
    static void encodeFrame(final Object window, final long presentationTimeUs) {
        final CodecShadow encoder = inputSurfaces.get(window);
        if (encoder == null) return;
        final int index = encoder.codec.dequeueInputBuffer(-1);
        encoder.codec.getInputBuffer(index).put(Device.VIDEO_SAMPLE);
        encoder.codec.queueInputBuffer(index, 0, Device.VIDEO_SAMPLE.length, presentationTimeUs,
                encoder.frames++ == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /** Queues an empty end-of-stream input, which comes out as the end-of-stream output buffer. */
    @Implementation
    protected void signalEndOfInputStream() {
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Posts a frame to the SurfaceTexture behind the output Surface, which then reports it available. */
    private void drawFrame() {
        if (surface == null || !surface.isValid()) return;
        final Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.rgb(frames++ % 256, 128, 128));
        surface.unlockCanvasAndPost(canvas);
    }
}
