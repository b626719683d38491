package com.daasuu.gpuv.image;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.Log;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.egl.filter.GlFilter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a photo, placed by crop offsets and scale and turned by its EXIF rotation, through a GlFilter on a
 * window surface built on the given SurfaceTexture, using its own EGL context. Every call must come from one
 * thread; each makes the context current first.
 */
public class GPUImageRenderer {
    private static final String TAG = "GPUImageRenderer";

    private final ImageSurface imageSurface;

    private volatile boolean drawing;

    public GPUImageRenderer(final int width, final int height, final SurfaceTexture surfaceTexture) {
        imageSurface = new ImageSurface(width, height, surfaceTexture);
    }

    /**
     * Uploads the photo and draws it. offsetX and offsetY are fractions of the output size (x right, y down), and
     * rotation is in degrees counter-clockwise; see ImageSurface.setPlacement.
     */
    public void setSource(final Bitmap bitmap, final float offsetX, final float offsetY, final float scale, final int rotation) {
        Log.d(TAG, "setSource: bitmap = (" + bitmap.getWidth() + " * " + bitmap.getHeight() + ")");
        imageSurface.makeCurrent();
        imageSurface.setBitmap(bitmap);
        imageSurface.setPlacement(bitmap.getWidth(), bitmap.getHeight(), rotation, FillMode.CUSTOM, scale, offsetX, offsetY, true);
        imageSurface.drawPhoto();
        drawFrame();
        imageSurface.swapBuffers();
    }

    /**
     * The old filter is released; null shows the photo unfiltered. Then the frame is drawn again.
     */
    public void setFilter(final GlFilter filter) {
        imageSurface.makeCurrent();
        imageSurface.setFilter(filter);
        redraw();
    }

    /**
     * Draws the frame again with the filter's current properties.
     */
    public void redraw() {
        imageSurface.makeCurrent();
        drawFrame();
        imageSurface.swapBuffers();
    }

    public boolean isDrawing() {
        return drawing;
    }

    public int getMaxTextureSize() {
        imageSurface.makeCurrent();
        return imageSurface.getMaxTextureSize();
    }

    /**
     * Draws the frame again, reads it back before the swap and returns it as {"image": PNG bytes,
     * "width": Integer, "height": Integer}.
     */
    public Map<String, Object> getPreview() {
        imageSurface.makeCurrent();
        drawFrame();
        final Bitmap bitmap = imageSurface.readFrame();
        imageSurface.swapBuffers();

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        final Map<String, Object> preview = new HashMap<>();
        preview.put("image", stream.toByteArray());
        preview.put("width", bitmap.getWidth());
        preview.put("height", bitmap.getHeight());
        bitmap.recycle();
        return preview;
    }

    /**
     * Frees the GL objects, the filter and the EGL context. The SurfaceTexture stays the caller's.
     */
    public void release() {
        imageSurface.makeCurrent();
        imageSurface.release();
    }

    private void drawFrame() {
        drawing = true;
        imageSurface.drawFrame();
        drawing = false;
    }
}
