package com.daasuu.gpuv.animation;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Size;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.FillModeCustomItem;
import com.daasuu.gpuv.composer.Rotation;
import com.daasuu.gpuv.egl.filter.GlFilter;
import com.daasuu.gpuv.image.ImageSurface;

/**
 * Draws a still photo through a GlFilter into the encoder's EGL surface for each frame, placed as
 * GPUImageRenderer places it: the custom item's scale and translate fractions under FillMode.CUSTOM, turned by
 * the rotation. GL calls run on the encoder's context, current on the thread that called setup().
 */
class AnimationDecoderSurface {
    private final Size outputSize;
    private ImageSurface imageSurface;

    private FillModeCustomItem fillModeCustomItem;
    private Size inputResolution;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private boolean flipVertical;
    private Rotation rotation = Rotation.NORMAL;

    AnimationDecoderSurface(final Size outputSize) {
        this.outputSize = outputSize;
    }

    /**
     * The encoder's surface is current: the GL objects are made on its context. The EGL objects stay the
     * encoder's.
     */
    void setup(final EGLDisplay eglDisplay, final EGLContext eglContext, final EGLSurface eglSurface) {
        imageSurface = new ImageSurface(outputSize.getWidth(), outputSize.getHeight());
    }

    void setFillModeCustomItem(final FillModeCustomItem fillModeCustomItem) {
        this.fillModeCustomItem = fillModeCustomItem;
    }

    void setInputResolution(final Size inputResolution) {
        this.inputResolution = inputResolution;
    }

    void setFillMode(final FillMode fillMode) {
        this.fillMode = fillMode;
    }

    /**
     * True takes the uploaded bitmap's rows bottom up, which shows it upright in the encoded video.
     */
    void setFlipVertical(final boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    void setRotation(final Rotation rotation) {
        this.rotation = rotation;
    }

    void setBitmap(final Bitmap bitmap) {
        imageSurface.setBitmap(bitmap);
    }

    /**
     * Places the photo with the values set before and draws it into the photo framebuffer, which every frame
     * reuses. The custom item's rotate and video size are not used.
     */
    void completeParams() {
        imageSurface.setPlacement(inputResolution.getWidth(), inputResolution.getHeight(), rotation.getRotation(),
                fillMode, fillModeCustomItem.getScale(), fillModeCustomItem.getTranslateX(),
                fillModeCustomItem.getTranslateY(), flipVertical);
        imageSurface.drawPhoto();
    }

    /**
     * The old filter is released, and the new one is set up for the output size.
     */
    void setFilter(final GlFilter filter) {
        imageSurface.setFilter(filter);
    }

    /**
     * Draws the frame through the filter, with its current properties, into framebuffer 0, the encoder's surface.
     * With redrawPhoto false the photo framebuffer drawn by completeParams() is reused, as the photo is still and
     * only the filter changes between frames; true draws the photo pass again first.
     */
    void drawToDefaultFramebuffer(final boolean redrawPhoto) {
        if (redrawPhoto) {
            imageSurface.drawPhoto();
        }
        imageSurface.drawFrame();
    }

    int getMaxTextureSize() {
        return imageSurface.getMaxTextureSize();
    }

    /**
     * Frees the GL objects and the filter; the encoder's context must still be current.
     */
    void release() {
        imageSurface.release();
    }
}
