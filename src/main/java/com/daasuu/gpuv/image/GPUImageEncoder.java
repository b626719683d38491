package com.daasuu.gpuv.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.egl.filter.GlFilter;

/**
 * Draws a photo, placed like GPUImageRenderer places it, through a GlFilter into an offscreen EGL pbuffer of
 * width x height with its own context, current on the creating thread, where every call must come from.
 */
public class GPUImageEncoder {
    private static final String TAG = "GPUImageEncoder";

    private final ImageSurface imageSurface;

    public GPUImageEncoder(final int width, final int height, final GlFilter filter) {
        imageSurface = new ImageSurface(width, height, null);
        imageSurface.setFilter(filter);
    }

    /**
     * Uploads the photo. offsetX and offsetY are fractions of the output size (x right, y down), and rotation is
     * in degrees counter-clockwise; see ImageSurface.setPlacement.
     */
    public void setSource(final Bitmap bitmap, final float offsetX, final float offsetY, final float scale, final int rotation) {
        Log.d(TAG, "setSource: bitmap = (" + bitmap.getWidth() + " * " + bitmap.getHeight() + ")");
        imageSurface.setBitmap(bitmap);
        imageSurface.setPlacement(bitmap.getWidth(), bitmap.getHeight(), rotation, FillMode.CUSTOM, scale, offsetX, offsetY, true);
    }

    /**
     * Draws the photo through the filter and returns the upright frame as a width x height ARGB_8888 bitmap. The
     * GL objects, the filter and the EGL context are freed afterwards, so an encoder exports once.
     */
    public Bitmap export() {
        imageSurface.drawPhoto();
        imageSurface.drawFrame();
        final Bitmap bitmap = imageSurface.readFrame();
        imageSurface.release();
        return bitmap;
    }

    public int getMaximumTextureSize() {
        return imageSurface.getMaxTextureSize();
    }
}
