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

class AnimationDecoderSurface {
    AnimationDecoderSurface(Size size) {
    }

    void setup(EGLDisplay eglDisplay, EGLContext eglContext, EGLSurface eglSurface) {
    }

    void setFillModeCustomItem(FillModeCustomItem item) {
    }

    void setInputResolution(Size size) {
    }

    void setFillMode(FillMode fillMode) {
    }

    void setFlipVertical(boolean flipVertical) {
    }

    void setRotation(Rotation rotation) {
    }

    void setBitmap(Bitmap bitmap) {
    }

    void completeParams() {
    }

    void setFilter(GlFilter filter) {
    }

    void drawToDefaultFramebuffer(boolean clear) {
    }

    int getMaxTextureSize() {
        return 0;
    }

    void release() {
    }
}
