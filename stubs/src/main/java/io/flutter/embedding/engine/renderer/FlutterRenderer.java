// Stand-in for Flutter's engine (a host program): hands out textures, each a real SurfaceTexture under its own id.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import java.util.concurrent.atomic.AtomicLong;

import io.flutter.view.TextureRegistry;

/**
 * Hands out SurfaceTextures under ids counting up from zero; unlike Flutter, no engine registers
 * or draws them.
 */
public final class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return surfaceTexture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                surfaceTexture.release();
            }
        };
    }
}
