// Stand-in for the H.264 codecs' surfaces: a decoder's rendered buffer reaches its output Surface as a frame, and signalEndOfInputStream ends a surface-fed encoder's output.
package device;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Otherwise Robolectric's pass-through codec: each queued input buffer comes out as an output buffer.
 */
@Implements(MediaCodec.class)
public class CodecShadow extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;
    private Surface surface;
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
