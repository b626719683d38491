package com.daasuu.gpuv.image;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.daasuu.gpuv.egl.filter.GlFilter;

import java.util.HashMap;
import java.util.Map;

public class GPUImageRenderer {
    public GPUImageRenderer(int width, int height, SurfaceTexture surfaceTexture) {
    }

    public void setSource(Bitmap bitmap, float offsetX, float offsetY, float scale, int rotation) {
    }

    public void setFilter(GlFilter filter) {
    }

    public void redraw() {
    }

    public boolean isDrawing() {
        return false;
    }

    public int getMaxTextureSize() {
        return 0;
    }

    public Map<String, Object> getPreview() {
        return new HashMap<>();
    }

    public void release() {
    }
}
