package com.daasuu.gpuv.image;

import android.graphics.Bitmap;

import com.daasuu.gpuv.egl.filter.GlFilter;

public class GPUImageEncoder {
    public GPUImageEncoder(int width, int height, GlFilter filter) {
    }

    public void setSource(Bitmap bitmap, float offsetX, float offsetY, float scale, int rotation) {
    }

    public Bitmap export() {
        return null;
    }

    public int getMaximumTextureSize() {
        return 0;
    }
}
